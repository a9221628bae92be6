/*
 * Binds activity_splash: a FrameLayout root holding seven required views, which are three
 * TextViews, a ProgressBar, a Button, a LinearLayout and a nested FrameLayout. Callers get an
 * instance through inflate, or by passing an already inflated root to bind. bind resolves the
 * seven IDs in order and constructs the binding only after all of them succeed. Every field is
 * final and non-null, so once a binding exists, callers can use these views without null checks.
 */
package com.dalredor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalredor.R;

public final class ActivitySplashBinding implements ViewBinding {
  /**
   * bind searches this root for all seven children, and getRoot returns it unchanged.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button retryBtn;

  @NonNull
  public final LinearLayout splashContainer;

  /**
   * A FrameLayout found by ID among the root's descendants. findChildViewById does not return the
   * root itself, so this is always a view separate from rootView.
   */
  @NonNull
  public final FrameLayout splashLogoHost;

  @NonNull
  public final TextView stageText;

  @NonNull
  public final TextView versionText;

  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull TextView errorText,
      @NonNull ProgressBar progress, @NonNull Button retryBtn,
      @NonNull LinearLayout splashContainer, @NonNull FrameLayout splashLogoHost,
      @NonNull TextView stageText, @NonNull TextView versionText) {
    this.rootView = rootView;
    this.errorText = errorText;
    this.progress = progress;
    this.retryBtn = retryBtn;
    this.splashContainer = splashContainer;
    this.splashLogoHost = splashLogoHost;
    this.stageText = stageText;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and then calling addView gives the same final tree as attaching in the
    // inflater. It returns the layout root rather than the parent, and bind needs that root.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order. With both stage_text and version_text absent, the break fires at
    // stage_text and the message names only that ID.
    missingId: {
      id = R.id.error_text;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.retry_btn;
      Button retryBtn = ViewBindings.findChildViewById(rootView, id);
      if (retryBtn == null) {
        break missingId;
      }

      id = R.id.splash_container;
      LinearLayout splashContainer = ViewBindings.findChildViewById(rootView, id);
      if (splashContainer == null) {
        break missingId;
      }

      id = R.id.splash_logo_host;
      FrameLayout splashLogoHost = ViewBindings.findChildViewById(rootView, id);
      if (splashLogoHost == null) {
        break missingId;
      }

      id = R.id.stage_text;
      TextView stageText = ViewBindings.findChildViewById(rootView, id);
      if (stageText == null) {
        break missingId;
      }

      id = R.id.version_text;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      return new ActivitySplashBinding((FrameLayout) rootView, errorText, progress, retryBtn,
          splashContainer, splashLogoHost, stageText, versionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
