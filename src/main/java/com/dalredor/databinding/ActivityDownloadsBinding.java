/*
 * Gives typed access to the activity_downloads layout: a LinearLayout root plus nine required
 * descendants, including a ProgressBar, a ScrollView and a LinearLayout with ID links_container.
 * inflate builds the view tree, and bind resolves the nine IDs in declaration order. The private
 * constructor runs only when every lookup succeeds, so a returned instance has no null fields. A
 * layout that lacks any of these IDs, or whose root is not a LinearLayout, cannot produce a
 * binding.
 */
package com.dalredor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalredor.R;

/**
 * Instances come only from bind, called directly or through inflate, because the constructor is
 * private.
 */
public final class ActivityDownloadsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  /**
   * Typed as ConstraintLayout here, while ActivityDalredorDownloaderBinding types the same ID as
   * LinearLayout. Code shared by the two screens cannot treat downloadHeaderBar as a single type.
   */
  @NonNull
  public final ConstraintLayout downloadHeaderBar;

  @NonNull
  public final ProgressBar downloadLoading;

  @NonNull
  public final TextView downloadTitle;

  @NonNull
  public final TextView downloadTopMessage;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final LinearLayout linksContainer;

  @NonNull
  public final ScrollView linksScroll;

  private ActivityDownloadsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ConstraintLayout downloadHeaderBar, @NonNull ProgressBar downloadLoading,
      @NonNull TextView downloadTitle, @NonNull TextView downloadTopMessage,
      @NonNull TextView emptyText, @NonNull TextView headerTitle,
      @NonNull LinearLayout linksContainer, @NonNull ScrollView linksScroll) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.downloadHeaderBar = downloadHeaderBar;
    this.downloadLoading = downloadLoading;
    this.downloadTitle = downloadTitle;
    this.downloadTopMessage = downloadTopMessage;
    this.emptyText = emptyText;
    this.headerTitle = headerTitle;
    this.linksContainer = linksContainer;
    this.linksScroll = linksScroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout object that was passed to bind.
    return rootView;
  }

  @NonNull
  public static ActivityDownloadsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root is created detached and without parent
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDownloadsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater returns the layout's own root; a given parent only
    // shapes its layout params.
    View root = inflater.inflate(R.layout.activity_downloads, parent, false);
    // The root is attached before bind runs, so if bind throws for a missing view, the new root is
    // still left inside parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDownloadsBinding bind(@NonNull View rootView) {
    int id;
    // The first failed lookup leaves the block, and later IDs are not checked. Only one missing
    // view is reported per call, even when several are absent.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.download_header_bar;
      ConstraintLayout downloadHeaderBar = ViewBindings.findChildViewById(rootView, id);
      if (downloadHeaderBar == null) {
        break missingId;
      }

      id = R.id.download_loading;
      ProgressBar downloadLoading = ViewBindings.findChildViewById(rootView, id);
      if (downloadLoading == null) {
        break missingId;
      }

      id = R.id.download_title;
      TextView downloadTitle = ViewBindings.findChildViewById(rootView, id);
      if (downloadTitle == null) {
        break missingId;
      }

      id = R.id.download_top_message;
      TextView downloadTopMessage = ViewBindings.findChildViewById(rootView, id);
      if (downloadTopMessage == null) {
        break missingId;
      }

      id = R.id.empty_text;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.header_title;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.links_container;
      LinearLayout linksContainer = ViewBindings.findChildViewById(rootView, id);
      if (linksContainer == null) {
        break missingId;
      }

      id = R.id.links_scroll;
      ScrollView linksScroll = ViewBindings.findChildViewById(rootView, id);
      if (linksScroll == null) {
        break missingId;
      }

      return new ActivityDownloadsBinding((LinearLayout) rootView, btnBack, downloadHeaderBar,
          downloadLoading, downloadTitle, downloadTopMessage, emptyText, headerTitle,
          linksContainer, linksScroll);
    }
    // Reached only through a break. getResourceName turns the integer ID into a name of the form
    // package:id/entry, for example ending in id/links_scroll when that is the first ID not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
