/*
 * Collects typed references to the fifteen views of the home_section_hero layout, whose root is a
 * FrameLayout, including the RecyclerView heroList and three separate TextViews heroPill1 to
 * heroPill3. inflate builds the layout without attaching it, optionally adds it to the parent, and
 * passes the root to bind. bind looks up the ids in a fixed order and builds the binding only when
 * all fifteen are found. The first missing id ends the process with an exception that names that
 * id.
 */
package com.dalredor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalredor.R;

public final class HomeSectionHeroBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the root view that bind received, cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView heroBg;

  @NonNull
  public final LinearLayout heroDots;

  @NonNull
  public final LinearLayout heroInfo;

  /**
   * The binding only holds this RecyclerView; it sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView heroList;

  @NonNull
  public final LinearLayout heroMetaRow;

  /**
   * The three pills are separate fields resolved from hero_pill_1, hero_pill_2 and hero_pill_3;
   * none of them is optional.
   */
  @NonNull
  public final TextView heroPill1;

  @NonNull
  public final TextView heroPill2;

  @NonNull
  public final TextView heroPill3;

  @NonNull
  public final TextView heroPlot;

  @NonNull
  public final View heroShade;

  @NonNull
  public final TextView heroSubtitle;

  @NonNull
  public final TextView heroTitle;

  @NonNull
  public final LinearLayout heroTitleRow;

  @NonNull
  public final TextView heroYear;

  /**
   * Private, so a binding can only come from bind, after every argument has been found.
   */
  private HomeSectionHeroBinding(@NonNull FrameLayout rootView, @NonNull ImageView heroBg,
      @NonNull LinearLayout heroDots, @NonNull LinearLayout heroInfo,
      @NonNull RecyclerView heroList, @NonNull LinearLayout heroMetaRow,
      @NonNull TextView heroPill1, @NonNull TextView heroPill2, @NonNull TextView heroPill3,
      @NonNull TextView heroPlot, @NonNull View heroShade, @NonNull TextView heroSubtitle,
      @NonNull TextView heroTitle, @NonNull LinearLayout heroTitleRow,
      @NonNull TextView heroYear) {
    this.rootView = rootView;
    this.heroBg = heroBg;
    this.heroDots = heroDots;
    this.heroInfo = heroInfo;
    this.heroList = heroList;
    this.heroMetaRow = heroMetaRow;
    this.heroPill1 = heroPill1;
    this.heroPill2 = heroPill2;
    this.heroPill3 = heroPill3;
    this.heroPlot = heroPlot;
    this.heroShade = heroShade;
    this.heroSubtitle = heroSubtitle;
    this.heroTitle = heroTitle;
    this.heroTitleRow = heroTitleRow;
    this.heroYear = heroYear;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeSectionHeroBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is supplied, so the root's layout_ attributes produce no LayoutParams until it is
    // placed in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeSectionHeroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the hero root itself; if it attached, it would
    // return the parent, and bind would search the wrong tree.
    View root = inflater.inflate(R.layout.home_section_hero, parent, false);
    if (attachToParent) {
      // Throws if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeSectionHeroBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out with id still set to the failing id, which the code after the
    // block uses for the message.
    missingId: {
      // The order of lookups decides the report: with hero_dots and hero_year both absent, only
      // hero_dots is named, because the search stops at the first miss.
      id = R.id.hero_bg;
      ImageView heroBg = ViewBindings.findChildViewById(rootView, id);
      if (heroBg == null) {
        break missingId;
      }

      id = R.id.hero_dots;
      LinearLayout heroDots = ViewBindings.findChildViewById(rootView, id);
      if (heroDots == null) {
        break missingId;
      }

      id = R.id.hero_info;
      LinearLayout heroInfo = ViewBindings.findChildViewById(rootView, id);
      if (heroInfo == null) {
        break missingId;
      }

      id = R.id.hero_list;
      // The generic lookup casts to RecyclerView on assignment, so a view with this id but a
      // different class throws ClassCastException rather than the missing-view error.
      RecyclerView heroList = ViewBindings.findChildViewById(rootView, id);
      if (heroList == null) {
        break missingId;
      }

      id = R.id.hero_meta_row;
      LinearLayout heroMetaRow = ViewBindings.findChildViewById(rootView, id);
      if (heroMetaRow == null) {
        break missingId;
      }

      id = R.id.hero_pill_1;
      TextView heroPill1 = ViewBindings.findChildViewById(rootView, id);
      if (heroPill1 == null) {
        break missingId;
      }

      id = R.id.hero_pill_2;
      TextView heroPill2 = ViewBindings.findChildViewById(rootView, id);
      if (heroPill2 == null) {
        break missingId;
      }

      id = R.id.hero_pill_3;
      TextView heroPill3 = ViewBindings.findChildViewById(rootView, id);
      if (heroPill3 == null) {
        break missingId;
      }

      id = R.id.hero_plot;
      TextView heroPlot = ViewBindings.findChildViewById(rootView, id);
      if (heroPlot == null) {
        break missingId;
      }

      id = R.id.hero_shade;
      View heroShade = ViewBindings.findChildViewById(rootView, id);
      if (heroShade == null) {
        break missingId;
      }

      id = R.id.hero_subtitle;
      TextView heroSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (heroSubtitle == null) {
        break missingId;
      }

      id = R.id.hero_title;
      TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
      if (heroTitle == null) {
        break missingId;
      }

      id = R.id.hero_title_row;
      LinearLayout heroTitleRow = ViewBindings.findChildViewById(rootView, id);
      if (heroTitleRow == null) {
        break missingId;
      }

      id = R.id.hero_year;
      TextView heroYear = ViewBindings.findChildViewById(rootView, id);
      if (heroYear == null) {
        break missingId;
      }

      // Unlike the card bindings, no field here holds the root; a root that is not a FrameLayout
      // throws ClassCastException on this cast.
      return new HomeSectionHeroBinding((FrameLayout) rootView, heroBg, heroDots, heroInfo,
          heroList, heroMetaRow, heroPill1, heroPill2, heroPill3, heroPlot, heroShade,
          heroSubtitle, heroTitle, heroTitleRow, heroYear);
    }
    // getResourceName gives the full package:type/entry name of the id whose lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
