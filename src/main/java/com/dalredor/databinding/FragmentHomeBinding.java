/*
 * Binds fragment_home, whose FrameLayout root must hold descendants with the IDs home_error,
 * home_error_text, home_list, home_retry_btn and home_swipe_refresh. bind looks these five up in
 * order and throws on the first one not found. The root itself fills a sixth field, homeRoot,
 * without any lookup.
 */
package com.dalredor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalredor.R;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout homeError;

  @NonNull
  public final TextView homeErrorText;

  @NonNull
  public final RecyclerView homeList;

  @NonNull
  public final Button homeRetryBtn;

  /**
   * Always the same object as rootView, so homeRoot and getRoot() are interchangeable.
   */
  @NonNull
  public final FrameLayout homeRoot;

  @NonNull
  public final SwipeRefreshLayout homeSwipeRefresh;

  private FragmentHomeBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout homeError,
      @NonNull TextView homeErrorText, @NonNull RecyclerView homeList,
      @NonNull Button homeRetryBtn, @NonNull FrameLayout homeRoot,
      @NonNull SwipeRefreshLayout homeSwipeRefresh) {
    this.rootView = rootView;
    this.homeError = homeError;
    this.homeErrorText = homeErrorText;
    this.homeList = homeList;
    this.homeRetryBtn = homeRetryBtn;
    this.homeRoot = homeRoot;
    this.homeSwipeRefresh = homeSwipeRefresh;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // When attachToParent is true, parent must be non-null. The add happens before bind, so if
    // bind then throws, the root stays in parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    // If home_swipe_refresh is the only view not found, the four earlier lookups succeed and
    // homeRoot is assigned. The break then leaves id as R.id.home_swipe_refresh for the message.
    missingId: {
      id = R.id.home_error;
      LinearLayout homeError = ViewBindings.findChildViewById(rootView, id);
      if (homeError == null) {
        break missingId;
      }

      id = R.id.home_error_text;
      TextView homeErrorText = ViewBindings.findChildViewById(rootView, id);
      if (homeErrorText == null) {
        break missingId;
      }

      id = R.id.home_list;
      RecyclerView homeList = ViewBindings.findChildViewById(rootView, id);
      if (homeList == null) {
        break missingId;
      }

      id = R.id.home_retry_btn;
      Button homeRetryBtn = ViewBindings.findChildViewById(rootView, id);
      if (homeRetryBtn == null) {
        break missingId;
      }

      // homeRoot is the root view itself, taken by a cast because findChildViewById searches only
      // the root's children. A root that is not a FrameLayout throws ClassCastException here,
      // before home_swipe_refresh is checked.
      FrameLayout homeRoot = (FrameLayout) rootView;

      id = R.id.home_swipe_refresh;
      SwipeRefreshLayout homeSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (homeSwipeRefresh == null) {
        break missingId;
      }

      return new FragmentHomeBinding((FrameLayout) rootView, homeError, homeErrorText, homeList,
          homeRetryBtn, homeRoot, homeSwipeRefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
