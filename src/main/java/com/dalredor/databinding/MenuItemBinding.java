/*
 * Inflates or binds the menu_item layout and exposes its icon, title and root container. bind
 * finds the icon and the title by id, stopping at the first one missing. It reports that id's
 * resource name in a NullPointerException. The root must be a ConstraintLayout.
 */
package com.dalredor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalredor.R;

public final class MenuItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView menuIcon;

  @NonNull
  public final ConstraintLayout menuItemRoot;

  @NonNull
  public final TextView menuTitle;

  private MenuItemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView menuIcon,
      @NonNull ConstraintLayout menuItemRoot, @NonNull TextView menuTitle) {
    this.rootView = rootView;
    this.menuIcon = menuIcon;
    this.menuItemRoot = menuItemRoot;
    this.menuTitle = menuTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated against parent for layout parameters but attached separately, so the
    // layout root is what gets bound. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.menu_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuItemBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.menu_icon;
      ImageView menuIcon = ViewBindings.findChildViewById(rootView, id);
      if (menuIcon == null) {
        break missingId;
      }

      // menuItemRoot is not looked up by id; it is the root view itself, so it and getRoot return
      // the same object.
      ConstraintLayout menuItemRoot = (ConstraintLayout) rootView;

      id = R.id.menu_title;
      TextView menuTitle = ViewBindings.findChildViewById(rootView, id);
      if (menuTitle == null) {
        break missingId;
      }

      // The cast fails with ClassCastException for a root of another type, though the earlier cast
      // would already have thrown.
      return new MenuItemBinding((ConstraintLayout) rootView, menuIcon, menuItemRoot, menuTitle);
    }
    // Reached only by a break, so id names the child that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
