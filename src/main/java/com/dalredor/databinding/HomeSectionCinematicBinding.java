/*
 * Binds the home_section_cinematic layout, whose root is a FrameLayout that holds one ComposeView
 * with the id home_cinematic_compose. inflate builds the layout and passes its root to bind. bind
 * returns the binding only when that view is found under the root, and throws otherwise.
 */
package com.dalredor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalredor.R;

/**
 * A view binding for a layout that hosts a Jetpack Compose view.
 */
public final class HomeSectionCinematicBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Non-null whenever a binding exists, because bind throws instead of returning without it.
   */
  @NonNull
  public final ComposeView homeCinematicCompose;

  private HomeSectionCinematicBinding(@NonNull FrameLayout rootView,
      @NonNull ComposeView homeCinematicCompose) {
    this.rootView = rootView;
    this.homeCinematicCompose = homeCinematicCompose;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeSectionCinematicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeSectionCinematicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attached by the inflater, so the call returns this layout's own root for bind to use.
    View root = inflater.inflate(R.layout.home_section_cinematic, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeSectionCinematicBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set before the lookup so that, after a break, the message code knows which view was
      // missing.
      id = R.id.home_cinematic_compose;
      ComposeView homeCinematicCompose = ViewBindings.findChildViewById(rootView, id);
      if (homeCinematicCompose == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here.
      return new HomeSectionCinematicBinding((FrameLayout) rootView, homeCinematicCompose);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
