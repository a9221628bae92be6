/*
 * Collects typed references to the nineteen views of the home_card_item layout, with a
 * LinearLayout as the root. inflate builds the layout and hands its root to bind, or a caller may
 * pass an existing root to bind directly. bind checks each required id in turn and builds the
 * binding only after all are present. The first id that is absent stops the process with an
 * exception that names it. The fields are final, so a binding never switches to a different view
 * tree after bind returns.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalredor.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

public final class HomeCardItemBinding implements ViewBinding {
  /**
   * Same object as cardRoot; kept separately because getRoot must return it as the ViewBinding
   * root.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView badgeEpisode;

  @NonNull
  public final TextView badgeRating;

  @NonNull
  public final TextView badgeSeason;

  @NonNull
  public final LinearLayout badgeStack;

  @NonNull
  public final View cardBorder;

  @NonNull
  public final View cardBottomGrad;

  @NonNull
  public final MaterialCardView cardClip;

  @NonNull
  public final FrameLayout cardFrame;

  @NonNull
  public final ShapeableImageView cardImage;

  @NonNull
  public final TextView cardMetaLeft;

  @NonNull
  public final TextView cardMetaRight;

  @NonNull
  public final LinearLayout cardMetaRow;

  @NonNull
  public final TextView cardMore;

  @NonNull
  public final FrameLayout cardOuter;

  /**
   * Filled from the root itself rather than by an id search, so it equals getRoot().
   */
  @NonNull
  public final LinearLayout cardRoot;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final ImageView cardWatchlistRemoveIcon;

  @NonNull
  public final FrameLayout cardWatchlistRemoveWrap;

  private HomeCardItemBinding(@NonNull LinearLayout rootView, @NonNull TextView badgeEpisode,
      @NonNull TextView badgeRating, @NonNull TextView badgeSeason, @NonNull LinearLayout badgeStack,
      @NonNull View cardBorder, @NonNull View cardBottomGrad, @NonNull MaterialCardView cardClip,
      @NonNull FrameLayout cardFrame, @NonNull ShapeableImageView cardImage,
      @NonNull TextView cardMetaLeft, @NonNull TextView cardMetaRight,
      @NonNull LinearLayout cardMetaRow, @NonNull TextView cardMore,
      @NonNull FrameLayout cardOuter, @NonNull LinearLayout cardRoot, @NonNull TextView cardTitle,
      @NonNull ImageView cardWatchlistRemoveIcon,
      @NonNull FrameLayout cardWatchlistRemoveWrap) {
    this.rootView = rootView;
    this.badgeEpisode = badgeEpisode;
    this.badgeRating = badgeRating;
    this.badgeSeason = badgeSeason;
    this.badgeStack = badgeStack;
    this.cardBorder = cardBorder;
    this.cardBottomGrad = cardBottomGrad;
    this.cardClip = cardClip;
    this.cardFrame = cardFrame;
    this.cardImage = cardImage;
    this.cardMetaLeft = cardMetaLeft;
    this.cardMetaRight = cardMetaRight;
    this.cardMetaRow = cardMetaRow;
    this.cardMore = cardMore;
    this.cardOuter = cardOuter;
    this.cardRoot = cardRoot;
    this.cardTitle = cardTitle;
    this.cardWatchlistRemoveIcon = cardWatchlistRemoveIcon;
    this.cardWatchlistRemoveWrap = cardWatchlistRemoveWrap;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeCardItemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no LayoutParams from a container until someone adds it
    // to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeCardItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the call returns the card's own root rather than the parent;
    // a non-null parent still supplies the LayoutParams type used for the root.
    View root = inflater.inflate(R.layout.home_card_item, parent, false);
    if (attachToParent) {
      // A true flag with a null parent throws here, since addView is called on the parent
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeCardItemBinding bind(@NonNull View rootView) {
    int id;
    // Each failure breaks out of this block with id left at the missing view's id, which the
    // message code after the block reads.
    missingId: {
      // The order of lookups decides what is reported: if badge_rating and card_title are both
      // missing, the exception names badge_rating, because the search never reaches card_title.
      id = R.id.badge_episode;
      // The generic lookup casts to TextView on assignment; if a view with this id exists but is
      // not a TextView, a ClassCastException is thrown instead of the missing-view error.
      TextView badgeEpisode = ViewBindings.findChildViewById(rootView, id);
      if (badgeEpisode == null) {
        break missingId;
      }

      id = R.id.badge_rating;
      TextView badgeRating = ViewBindings.findChildViewById(rootView, id);
      if (badgeRating == null) {
        break missingId;
      }

      id = R.id.badge_season;
      TextView badgeSeason = ViewBindings.findChildViewById(rootView, id);
      if (badgeSeason == null) {
        break missingId;
      }

      id = R.id.badge_stack;
      LinearLayout badgeStack = ViewBindings.findChildViewById(rootView, id);
      if (badgeStack == null) {
        break missingId;
      }

      id = R.id.card_border;
      View cardBorder = ViewBindings.findChildViewById(rootView, id);
      if (cardBorder == null) {
        break missingId;
      }

      id = R.id.card_bottom_grad;
      View cardBottomGrad = ViewBindings.findChildViewById(rootView, id);
      if (cardBottomGrad == null) {
        break missingId;
      }

      id = R.id.card_clip;
      MaterialCardView cardClip = ViewBindings.findChildViewById(rootView, id);
      if (cardClip == null) {
        break missingId;
      }

      id = R.id.card_frame;
      FrameLayout cardFrame = ViewBindings.findChildViewById(rootView, id);
      if (cardFrame == null) {
        break missingId;
      }

      id = R.id.card_image;
      ShapeableImageView cardImage = ViewBindings.findChildViewById(rootView, id);
      if (cardImage == null) {
        break missingId;
      }

      id = R.id.card_meta_left;
      TextView cardMetaLeft = ViewBindings.findChildViewById(rootView, id);
      if (cardMetaLeft == null) {
        break missingId;
      }

      id = R.id.card_meta_right;
      TextView cardMetaRight = ViewBindings.findChildViewById(rootView, id);
      if (cardMetaRight == null) {
        break missingId;
      }

      id = R.id.card_meta_row;
      LinearLayout cardMetaRow = ViewBindings.findChildViewById(rootView, id);
      if (cardMetaRow == null) {
        break missingId;
      }

      id = R.id.card_more;
      TextView cardMore = ViewBindings.findChildViewById(rootView, id);
      if (cardMore == null) {
        break missingId;
      }

      id = R.id.card_outer;
      FrameLayout cardOuter = ViewBindings.findChildViewById(rootView, id);
      if (cardOuter == null) {
        break missingId;
      }

      // The search covers only views under the root, so the root is cast instead of looked up; a
      // non-LinearLayout root throws ClassCastException here.
      LinearLayout cardRoot = (LinearLayout) rootView;

      id = R.id.card_title;
      TextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.card_watchlist_remove_icon;
      ImageView cardWatchlistRemoveIcon = ViewBindings.findChildViewById(rootView, id);
      if (cardWatchlistRemoveIcon == null) {
        break missingId;
      }

      id = R.id.card_watchlist_remove_wrap;
      FrameLayout cardWatchlistRemoveWrap = ViewBindings.findChildViewById(rootView, id);
      if (cardWatchlistRemoveWrap == null) {
        break missingId;
      }

      // The root is cast once more for rootView, so rootView and cardRoot receive the same
      // instance.
      return new HomeCardItemBinding((LinearLayout) rootView, badgeEpisode, badgeRating,
          badgeSeason, badgeStack, cardBorder, cardBottomGrad, cardClip, cardFrame, cardImage,
          cardMetaLeft, cardMetaRight, cardMetaRow, cardMore, cardOuter, cardRoot, cardTitle,
          cardWatchlistRemoveIcon, cardWatchlistRemoveWrap);
    }
    // Turns the failing int id into a readable package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is ever returned; a layout missing any one of these ids always ends here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
