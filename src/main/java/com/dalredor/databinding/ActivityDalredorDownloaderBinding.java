/*
 * Binds the activity_dalredor_downloader layout to a LinearLayout root and eight child views, so
 * callers get typed, non-null references. Either inflate overload builds the view tree and hands
 * its root to bind. bind looks up each required child in a fixed order and builds the instance
 * only when all eight are found. The references never change after construction, so an instance
 * stays tied to the tree it was made from.
 */
package com.dalredor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalredor.R;

/**
 * Holds typed references to the views of activity_dalredor_downloader. All fields are final and set
 * only through bind.
 */
public final class ActivityDalredorDownloaderBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. bind casts the view it receives to
   * LinearLayout, so a layout whose root is another type fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final LinearLayout downloadHeaderBar;

  @NonNull
  public final LinearLayout downloadsEmpty;

  @NonNull
  public final TextView downloadsEmptySubtitle;

  @NonNull
  public final TextView downloadsEmptyTitle;

  @NonNull
  public final RecyclerView downloadsRv;

  @NonNull
  public final LinearLayout filterRow;

  @NonNull
  public final TextView headerTitle;

  private ActivityDalredorDownloaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull LinearLayout downloadHeaderBar,
      @NonNull LinearLayout downloadsEmpty, @NonNull TextView downloadsEmptySubtitle,
      @NonNull TextView downloadsEmptyTitle, @NonNull RecyclerView downloadsRv,
      @NonNull LinearLayout filterRow, @NonNull TextView headerTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.downloadHeaderBar = downloadHeaderBar;
    this.downloadsEmpty = downloadsEmpty;
    this.downloadsEmptySubtitle = downloadsEmptySubtitle;
    this.downloadsEmptyTitle = downloadsEmptyTitle;
    this.downloadsRv = downloadsRv;
    this.filterRow = filterRow;
    this.headerTitle = headerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDalredorDownloaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDalredorDownloaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the parent only supplies layout params and the
    // inflater returns the layout's own root. That root is what bind needs; attaching happens by
    // hand below.
    View root = inflater.inflate(R.layout.activity_dalredor_downloader, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDalredorDownloaderBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the ID before its lookup, so a null result breaks out of this labeled block
    // with id naming the first view not found. For example, if btn_back is present but
    // download_header_bar is absent, id is left as R.id.download_header_bar and the thrown message
    // ends with that resource name.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.download_header_bar;
      LinearLayout downloadHeaderBar = ViewBindings.findChildViewById(rootView, id);
      if (downloadHeaderBar == null) {
        break missingId;
      }

      id = R.id.downloads_empty;
      LinearLayout downloadsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (downloadsEmpty == null) {
        break missingId;
      }

      id = R.id.downloads_empty_subtitle;
      TextView downloadsEmptySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (downloadsEmptySubtitle == null) {
        break missingId;
      }

      id = R.id.downloads_empty_title;
      TextView downloadsEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (downloadsEmptyTitle == null) {
        break missingId;
      }

      id = R.id.downloads_rv;
      RecyclerView downloadsRv = ViewBindings.findChildViewById(rootView, id);
      if (downloadsRv == null) {
        break missingId;
      }

      id = R.id.filter_row;
      LinearLayout filterRow = ViewBindings.findChildViewById(rootView, id);
      if (filterRow == null) {
        break missingId;
      }

      id = R.id.header_title;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      return new ActivityDalredorDownloaderBinding((LinearLayout) rootView, btnBack,
          downloadHeaderBar, downloadsEmpty, downloadsEmptySubtitle, downloadsEmptyTitle,
          downloadsRv, filterRow, headerTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
