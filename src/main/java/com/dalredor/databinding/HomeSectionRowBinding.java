/*
 * Binds the home_section_row layout, whose root is a LinearLayout holding a RecyclerView and two
 * TextViews. inflate builds the layout, optionally attaches it to the parent, and passes its root
 * to bind. bind returns the binding only when all three child views are found, and otherwise
 * throws naming the first absent id.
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

public final class HomeSectionRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView sectionList;

  @NonNull
  public final TextView sectionMore;

  @NonNull
  public final TextView sectionTitle;

  /**
   * Only bind calls this, once all three lookups have succeeded.
   */
  private HomeSectionRowBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView sectionList,
      @NonNull TextView sectionMore, @NonNull TextView sectionTitle) {
    this.rootView = rootView;
    this.sectionList = sectionList;
    this.sectionMore = sectionMore;
    this.sectionTitle = sectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeSectionRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeSectionRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the code below, so this call returns the row's own root and not the
    // parent.
    View root = inflater.inflate(R.layout.home_section_row, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent set to true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeSectionRowBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so a break leaves it naming the absent view.
    missingId: {
      // Checked in this order: if section_list and section_title are both missing, only
      // section_list is reported.
      id = R.id.section_list;
      RecyclerView sectionList = ViewBindings.findChildViewById(rootView, id);
      if (sectionList == null) {
        break missingId;
      }

      id = R.id.section_more;
      TextView sectionMore = ViewBindings.findChildViewById(rootView, id);
      if (sectionMore == null) {
        break missingId;
      }

      id = R.id.section_title;
      TextView sectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (sectionTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new HomeSectionRowBinding((LinearLayout) rootView, sectionList, sectionMore,
          sectionTitle);
    }
    // Turns the failing int id into its package:type/entry resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
