/*
 * Binds the home_section_text layout: a LinearLayout root holding a TextView with the id
 * home_text. inflate builds the layout and passes its root to bind, which either returns the
 * binding or throws when home_text is absent.
 */
package com.dalredor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalredor.R;

/**
 * A view binding for a layout that hosts a single TextView.
 */
public final class HomeSectionTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView homeText;

  /**
   * Reached only from bind, so homeText is never null.
   */
  private HomeSectionTextBinding(@NonNull LinearLayout rootView, @NonNull TextView homeText) {
    this.rootView = rootView;
    this.homeText = homeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeSectionTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeSectionTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns this layout's root for bind to use.
    View root = inflater.inflate(R.layout.home_section_text, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeSectionTextBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set before the lookup so the message code after the block can name it if the view is
      // missing.
      id = R.id.home_text;
      TextView homeText = ViewBindings.findChildViewById(rootView, id);
      if (homeText == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new HomeSectionTextBinding((LinearLayout) rootView, homeText);
    }
    // Reached only when home_text is absent; its full resource name goes into the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
