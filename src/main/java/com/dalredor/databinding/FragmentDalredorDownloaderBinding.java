/*
 * Binds fragment_dalredor_downloader to a LinearLayout root and eleven required descendant views.
 * Both inflate overloads end in bind, which resolves the eleven IDs one after another. bind keeps
 * the current ID so a failed lookup can be reported by name. It calls the private constructor only
 * when no view is missing, so every public field is final and set to a found view.
 */
package com.dalredor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalredor.R;

/**
 * Holds typed references to the views of fragment_dalredor_downloader: header texts, three stat
 * values, a filter row, the list and an empty state.
 */
public final class FragmentDalredorDownloaderBinding implements ViewBinding {
  /**
   * Unlike ActivityDalredorDownloaderBinding, this binding has no btn_back or header_title field.
   * Code moved between the activity and fragment layouts must not rely on those.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout downloadsEmpty;

  @NonNull
  public final TextView downloadsEmptySubtitle;

  @NonNull
  public final TextView downloadsEmptyTitle;

  @NonNull
  public final TextView downloadsHeaderSubtitle;

  @NonNull
  public final TextView downloadsHeaderTitle;

  /**
   * Uses the same downloads_rv ID as ActivityDalredorDownloaderBinding; each binding resolves it
   * only within the root it was given.
   */
  @NonNull
  public final RecyclerView downloadsRv;

  @NonNull
  public final TextView downloadsStatActiveValue;

  @NonNull
  public final TextView downloadsStatAllValue;

  @NonNull
  public final TextView downloadsStatDoneValue;

  @NonNull
  public final LinearLayout downloadsStatsRow;

  @NonNull
  public final LinearLayout filterRow;

  /**
   * Private, so an instance can only come from bind, which has already checked each argument for
   * null.
   */
  private FragmentDalredorDownloaderBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout downloadsEmpty, @NonNull TextView downloadsEmptySubtitle,
      @NonNull TextView downloadsEmptyTitle, @NonNull TextView downloadsHeaderSubtitle,
      @NonNull TextView downloadsHeaderTitle, @NonNull RecyclerView downloadsRv,
      @NonNull TextView downloadsStatActiveValue, @NonNull TextView downloadsStatAllValue,
      @NonNull TextView downloadsStatDoneValue, @NonNull LinearLayout downloadsStatsRow,
      @NonNull LinearLayout filterRow) {
    this.rootView = rootView;
    this.downloadsEmpty = downloadsEmpty;
    this.downloadsEmptySubtitle = downloadsEmptySubtitle;
    this.downloadsEmptyTitle = downloadsEmptyTitle;
    this.downloadsHeaderSubtitle = downloadsHeaderSubtitle;
    this.downloadsHeaderTitle = downloadsHeaderTitle;
    this.downloadsRv = downloadsRv;
    this.downloadsStatActiveValue = downloadsStatActiveValue;
    this.downloadsStatAllValue = downloadsStatAllValue;
    this.downloadsStatDoneValue = downloadsStatDoneValue;
    this.downloadsStatsRow = downloadsStatsRow;
    this.filterRow = filterRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDalredorDownloaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached root with no parent layout params; the caller has to add getRoot() to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDalredorDownloaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root that bind expects;
    // attaching to the parent is a separate step below.
    View root = inflater.inflate(R.layout.fragment_dalredor_downloader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDalredorDownloaderBinding bind(@NonNull View rootView) {
    int id;
    // All eleven lookups share one id variable, and each assignment comes before its lookup, so at
    // any break id is the ID just searched for. For example, with the first ten views present and
    // filter_row absent, id is R.id.filter_row and the exception names it.
    missingId: {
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

      id = R.id.downloads_header_subtitle;
      TextView downloadsHeaderSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (downloadsHeaderSubtitle == null) {
        break missingId;
      }

      id = R.id.downloads_header_title;
      TextView downloadsHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (downloadsHeaderTitle == null) {
        break missingId;
      }

      id = R.id.downloads_rv;
      RecyclerView downloadsRv = ViewBindings.findChildViewById(rootView, id);
      if (downloadsRv == null) {
        break missingId;
      }

      id = R.id.downloads_stat_active_value;
      TextView downloadsStatActiveValue = ViewBindings.findChildViewById(rootView, id);
      if (downloadsStatActiveValue == null) {
        break missingId;
      }

      id = R.id.downloads_stat_all_value;
      TextView downloadsStatAllValue = ViewBindings.findChildViewById(rootView, id);
      if (downloadsStatAllValue == null) {
        break missingId;
      }

      id = R.id.downloads_stat_done_value;
      TextView downloadsStatDoneValue = ViewBindings.findChildViewById(rootView, id);
      if (downloadsStatDoneValue == null) {
        break missingId;
      }

      id = R.id.downloads_stats_row;
      LinearLayout downloadsStatsRow = ViewBindings.findChildViewById(rootView, id);
      if (downloadsStatsRow == null) {
        break missingId;
      }

      id = R.id.filter_row;
      LinearLayout filterRow = ViewBindings.findChildViewById(rootView, id);
      if (filterRow == null) {
        break missingId;
      }

      // The root cast runs only after all eleven lookups succeed. A root that is not a
      // LinearLayout therefore fails with ClassCastException only when every child exists.
      return new FragmentDalredorDownloaderBinding((LinearLayout) rootView, downloadsEmpty,
          downloadsEmptySubtitle, downloadsEmptyTitle, downloadsHeaderSubtitle,
          downloadsHeaderTitle, downloadsRv, downloadsStatActiveValue, downloadsStatAllValue,
          downloadsStatDoneValue, downloadsStatsRow, filterRow);
    }
    // Turns the integer in id into a readable resource name for the message. The exception thrown
    // is a NullPointerException, even though the cause is a view absent from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
