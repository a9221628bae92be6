/*
 * Gives callers direct, typed references to every view in the history_card_item layout, so they
 * never look views up by id themselves. Callers get a binding either from inflate, which builds
 * the layout and passes its root to bind, or by calling bind on a root they already have. bind
 * resolves each id in a fixed order. It then either returns a binding with every field filled, or
 * throws naming the first id it could not find. All fields are final and set once, so a binding
 * stays tied to the one view tree it was built from.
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

public final class HistoryCardItemBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot; it is the same object that bind stores in
   * cardRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View cardBorder;

  @NonNull
  public final MaterialCardView cardClip;

  @NonNull
  public final FrameLayout cardFrame;

  @NonNull
  public final ShapeableImageView cardImage;

  @NonNull
  public final FrameLayout cardOuter;

  @NonNull
  public final LinearLayout cardOverlay;

  @NonNull
  public final ImageView cardPlay;

  /**
   * Not found by id: bind stores the root view itself here, so cardRoot and getRoot() always refer
   * to the same FrameLayout.
   */
  @NonNull
  public final FrameLayout cardRoot;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final View progressFill;

  @NonNull
  public final FrameLayout progressTrack;

  /**
   * Private, so instances come only from bind, which passes a view for every argument only after
   * each lookup has succeeded.
   */
  private HistoryCardItemBinding(@NonNull FrameLayout rootView, @NonNull View cardBorder,
      @NonNull MaterialCardView cardClip, @NonNull FrameLayout cardFrame,
      @NonNull ShapeableImageView cardImage, @NonNull FrameLayout cardOuter,
      @NonNull LinearLayout cardOverlay, @NonNull ImageView cardPlay,
      @NonNull FrameLayout cardRoot, @NonNull TextView cardTitle, @NonNull View progressFill,
      @NonNull FrameLayout progressTrack) {
    this.rootView = rootView;
    this.cardBorder = cardBorder;
    this.cardClip = cardClip;
    this.cardFrame = cardFrame;
    this.cardImage = cardImage;
    this.cardOuter = cardOuter;
    this.cardOverlay = cardOverlay;
    this.cardPlay = cardPlay;
    this.cardRoot = cardRoot;
    this.cardTitle = cardTitle;
    this.progressFill = progressFill;
    this.progressTrack = progressTrack;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HistoryCardItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to turn the root's layout_ attributes into
    // LayoutParams, so those attributes are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HistoryCardItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach: with attach set it would return the parent
    // instead of the new root, and bind needs the root. The parent, when given, is still used to
    // build the root's LayoutParams.
    View root = inflater.inflate(R.layout.history_card_item, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true; passing a null parent with true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HistoryCardItemBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: each failed lookup breaks out while id still holds the failing id, and the
    // code after the block turns that id into the error message.
    missingId: {
      // Lookups stop at the first miss in this order, so if card_clip and card_title are both
      // absent, only card_clip is reported.
      id = R.id.card_border;
      // findChildViewById is generic, so its result is cast to the declared type on assignment; a
      // view with this id but an incompatible class throws ClassCastException instead of breaking
      // out.
      View cardBorder = ViewBindings.findChildViewById(rootView, id);
      if (cardBorder == null) {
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

      id = R.id.card_outer;
      FrameLayout cardOuter = ViewBindings.findChildViewById(rootView, id);
      if (cardOuter == null) {
        break missingId;
      }

      id = R.id.card_overlay;
      LinearLayout cardOverlay = ViewBindings.findChildViewById(rootView, id);
      if (cardOverlay == null) {
        break missingId;
      }

      id = R.id.card_play;
      ImageView cardPlay = ViewBindings.findChildViewById(rootView, id);
      if (cardPlay == null) {
        break missingId;
      }

      // The lookup searches only views below the root, so the root is taken directly; a root that
      // is not a FrameLayout fails here with ClassCastException.
      FrameLayout cardRoot = (FrameLayout) rootView;

      id = R.id.card_title;
      TextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.progress_fill;
      View progressFill = ViewBindings.findChildViewById(rootView, id);
      if (progressFill == null) {
        break missingId;
      }

      id = R.id.progress_track;
      FrameLayout progressTrack = ViewBindings.findChildViewById(rootView, id);
      if (progressTrack == null) {
        break missingId;
      }

      return new HistoryCardItemBinding((FrameLayout) rootView, cardBorder, cardClip, cardFrame,
          cardImage, cardOuter, cardOverlay, cardPlay, cardRoot, cardTitle, progressFill,
          progressTrack);
    }
    // getResourceName expands the failing int id into its full package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
