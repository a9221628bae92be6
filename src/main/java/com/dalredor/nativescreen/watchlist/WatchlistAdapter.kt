/*
 * Displays a list of QueryItem entries as poster cards in a RecyclerView, with callbacks for
 * click, key focus and removal. The adapter stores pixel sizes, a set of ids being removed and a
 * set of ids already animated, and passes these into VH.bind for each row. VH wires its listeners
 * once at creation, and they report whatever item and position the last bind stored. Each id plays
 * its entrance animation once until clearEntranceAnimationState resets that history.
 */
package com.dalredor.nativescreen.watchlist

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.request.ImageRequest
import com.dalredor.R
import com.dalredor.nativescreen.querygrid.QueryItem
import com.google.android.material.card.MaterialCardView

/**
 * The items list is read by position and each QueryItem.id serves as the stable id and as the key
 * for both id sets, so ids should be unique and the list should not change without a matching
 * notify call.
 */
class WatchlistAdapter(
  private val items: List<QueryItem>,
  private val imageLoader: ImageLoader,
  private val isTouchDevice: Boolean,
  private val onItemClick: (QueryItem, Int) -> Unit,
  private val onItemFocus: (QueryItem, Int) -> Unit,
  private val onRemoveClick: (QueryItem, Int) -> Unit,
) : RecyclerView.Adapter<WatchlistAdapter.VH>() {
  init {
    // RecyclerView throws if stable ids are toggled after an observer is registered, so this runs
    // in init before the adapter can be attached.
    setHasStableIds(true)
  }
  /**
   * HashSet.add returns false for an id already present, which is how a repeat bind skips the
   * entrance animation.
   */
  private val animatedIds = HashSet<Long>()
  private val entranceInterpolator = DecelerateInterpolator(1.25f)
  /**
   * These defaults apply until setItemSize is called; onCreateViewHolder and onBindViewHolder both
   * read the current values.
   */
  var itemWidthPx: Int = 240
    private set
  var itemHeightPx: Int = 360
    private set
  var posterWidthPx: Int = 240
    private set
  var posterHeightPx: Int = 360
    private set
  var metaHeightPx: Int = 52
    private set
  /**
   * Ids in this set get a dimmed, disabled remove button on bind.
   */
  private val removingIds = HashSet<Long>()

  /**
   * Only stores the sizes and sends no notify call, so rows already on screen keep their old size
   * until they are rebound.
   */
  fun setItemSize(itemW: Int, itemH: Int, posterW: Int, posterH: Int, metaH: Int) {
    itemWidthPx = itemW
    itemHeightPx = itemH
    posterWidthPx = posterW
    posterHeightPx = posterH
    metaHeightPx = metaH
  }

  /**
   * Searches linearly for the id; if it is not in items, the set still changes but no row is
   * redrawn.
   */
  fun setRemoving(itemId: Long, removing: Boolean) {
    if (removing) removingIds.add(itemId) else removingIds.remove(itemId)
    val idx = items.indexOfFirst { it.id == itemId }
    if (idx >= 0) notifyItemChanged(idx)
  }

  /**
   * After this, the next bind of every id replays its entrance animation.
   */
  fun clearEntranceAnimationState() {
    animatedIds.clear()
  }

  override fun getItemId(position: Int): Long = items[position].id

  override fun getItemCount(): Int = items.size

  class VH(
    val root: LinearLayout,
    val isTouchDevice: Boolean,
    val onItemClick: (QueryItem, Int) -> Unit,
    val onItemFocus: (QueryItem, Int) -> Unit,
    val onRemoveClick: (QueryItem, Int) -> Unit,
  ) : RecyclerView.ViewHolder(root) {
    private val cardOuter: View = root.findViewById(R.id.card_outer)
    private val cardBorder: View = root.findViewById(R.id.card_border)
    private val cardClip: View = root.findViewById(R.id.card_clip)
    private val frame: View = root.findViewById(R.id.card_frame)
    private val poster: ImageView = root.findViewById(R.id.card_image)
    private val removeWrap: FrameLayout = root.findViewById(R.id.card_watchlist_remove_wrap)
    private val removeIcon: ImageView = root.findViewById(R.id.card_watchlist_remove_icon)
    private val cardBottomGrad: View = root.findViewById(R.id.card_bottom_grad)
    private val badgeStack: View = root.findViewById(R.id.badge_stack)
    private val badgeRating: TextView = root.findViewById(R.id.badge_rating)
    private val title: TextView = root.findViewById(R.id.card_title)
    private val metaRow: View = root.findViewById(R.id.card_meta_row)
    private val metaLeft: TextView = root.findViewById(R.id.card_meta_left)
    private val metaRight: TextView = root.findViewById(R.id.card_meta_right)
    /**
     * Holds the row's current item and position for the listeners set in init; item is null before
     * the first bind, so a click or focus then does nothing.
     */
    private var item: QueryItem? = null
    private var index: Int = 0

    init {
      val density = root.resources.displayMetrics.density
      // The corner radius is 12 dp in pixels, so 24 px at density 2.
      val cardRadius = 12f * density
      cardBorder.visibility = View.GONE
      cardBottomGrad.visibility = View.VISIBLE
      badgeStack.visibility = View.GONE
      badgeRating.visibility = View.GONE
      (cardClip as? MaterialCardView)?.let { clip ->
        clip.radius = cardRadius
        clip.setCardBackgroundColor(Color.TRANSPARENT)
        clip.clipToOutline = true
      }
      root.layoutDirection = View.LAYOUT_DIRECTION_RTL
      title.gravity = Gravity.END
      title.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
      metaRow.layoutDirection = View.LAYOUT_DIRECTION_RTL
      (metaRow as? LinearLayout)?.gravity = Gravity.END
      metaLeft.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
      metaRight.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
      removeWrap.visibility = View.VISIBLE
      // The remove button is left out of key focus traversal, so only the card root takes focus,
      // and the button still responds to clicks.
      removeWrap.isFocusable = false
      removeWrap.isFocusableInTouchMode = false
      removeWrap.isClickable = true
      removeWrap.isEnabled = true
      removeIcon.setImageResource(R.drawable.ic_watchlist_remove)
      // On key-driven devices, focus enlarges the card by 6%, shows the border and reports the
      // item, and losing focus undoes both; touch devices drop the listener and reset that state.
      if (!isTouchDevice) {
        root.setOnFocusChangeListener { _, hasFocus ->
          if (hasFocus) {
            cardOuter.scaleX = 1.06f
            cardOuter.scaleY = 1.06f
            cardBorder.visibility = View.VISIBLE
            item?.let { onItemFocus(it, index) }
          } else {
            cardOuter.scaleX = 1f
            cardOuter.scaleY = 1f
            cardBorder.visibility = View.GONE
          }
        }
      } else {
        root.onFocusChangeListener = null
        cardOuter.scaleX = 1f
        cardOuter.scaleY = 1f
        cardBorder.visibility = View.GONE
      }
      root.setOnClickListener {
        item?.let { onItemClick(it, index) }
      }
      removeWrap.setOnClickListener {
        item?.let { onRemoveClick(it, index) }
      }
    }

    fun bind(
      itemData: QueryItem,
      position: Int,
      itemW: Int,
      itemH: Int,
      posterW: Int,
      posterH: Int,
      loader: ImageLoader,
      removing: Boolean,
    ) {
      item = itemData
      index = position
      // The inset is half the extra item width, never below 0: itemW 260, posterW 240 and posterH
      // 360 give an inset of 10 and an outer card of 260 by 380.
      val inset = ((itemW - posterW) / 2).coerceAtLeast(0)
      root.layoutParams = (root.layoutParams as RecyclerView.LayoutParams).apply {
        width = itemW
        height = itemH
      }
      cardClip.layoutParams = cardClip.layoutParams.apply {
        width = posterW
        height = posterH
      }
      cardOuter.layoutParams = cardOuter.layoutParams.apply {
        width = posterW + inset * 2
        height = posterH + inset * 2
      }
      frame.layoutParams = frame.layoutParams.apply {
        width = posterW
        height = posterH
      }
      poster.layoutParams = (poster.layoutParams as FrameLayout.LayoutParams).apply {
        width = posterW
        height = posterH
      }
      title.layoutParams = (title.layoutParams as LinearLayout.LayoutParams).apply {
        width = posterW
      }
      metaRow.layoutParams = (metaRow.layoutParams as LinearLayout.LayoutParams).apply {
        width = posterW
      }
      cardBottomGrad.visibility = View.VISIBLE
      badgeStack.visibility = View.GONE
      // The meta row is always hidden here, and the year is shown in the title instead.
      metaRow.visibility = View.GONE
      // While a removal is pending, the button shows at 45% opacity and ignores clicks.
      removeWrap.alpha = if (removing) 0.45f else 1f
      removeWrap.isEnabled = !removing

      val (year, rate) = splitMeta(itemData.subtitle)
      title.text = if (!year.isNullOrBlank()) "${itemData.title} $year" else itemData.title
      setRatingText(rate)

      val url = itemData.poster
      if (!url.isNullOrBlank()) {
        val req =
          ImageRequest.Builder(poster.context)
            .data(url)
            .target(poster)
            .apply {
              // The requested width is the item width rather than the poster width, with the
              // poster height.
              size(itemW, posterH)
              allowHardware(true)
              crossfade(false)
            }
            .build()
        loader.enqueue(req)
      } else {
        // Clearing the image stops a recycled holder from showing the previous row's poster.
        poster.setImageDrawable(null)
      }
    }

    /**
     * Returns the four-digit number after the first label and the digits and dots after "IMDB:",
     * each null when absent; for example, "IMDB: 7.8" yields a null year and "7.8".
     */
    private fun splitMeta(subtitle: String?): Pair<String?, String?> {
      if (subtitle.isNullOrBlank()) return null to null
      val year = Regex("""سال\s*:\s*([0-9]{4})""").find(subtitle)?.groupValues?.getOrNull(1)
      val rate = Regex("""IMDB\s*:\s*([0-9.]+)""").find(subtitle)?.groupValues?.getOrNull(1)
      return year to rate
    }

    private fun setRatingText(rate: String?) {
      if (rate.isNullOrBlank()) {
        badgeRating.visibility = View.GONE
        return
      }
      // "7.8" becomes "7.8/10", and the span covers indices 3 to 6, so "/10" is drawn at 65% size.
      val base = "${rate}/10"
      val spannable = SpannableString(base)
      val slash = base.indexOf('/')
      if (slash >= 0) {
        spannable.setSpan(
          RelativeSizeSpan(0.65f),
          slash,
          base.length,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
      }
      // The font is looked up again on every bind that has a rating.
      badgeRating.typeface =
        ResourcesCompat.getFont(itemView.context, R.font.iranyekanx_bold)
      badgeRating.text = spannable
      badgeRating.visibility = View.VISIBLE
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
    val inflater = LayoutInflater.from(parent.context)
    // Passing the parent with attach set to false inflates the layout against it without adding
    // the view to it.
    val root = inflater.inflate(R.layout.home_card_item, parent, false) as LinearLayout
    root.isFocusable = !isTouchDevice
    root.isFocusableInTouchMode = !isTouchDevice
    root.clipChildren = false
    root.clipToPadding = false
    // These are the initial layout params; bind overwrites the width and height on every bind.
    root.layoutParams = RecyclerView.LayoutParams(itemWidthPx, itemHeightPx)
    return VH(root, isTouchDevice, onItemClick, onItemFocus, onRemoveClick)
  }

  override fun onBindViewHolder(holder: VH, position: Int) {
    val itemData = items[position]
    holder.bind(
      itemData = itemData,
      position = position,
      itemW = itemWidthPx,
      itemH = itemHeightPx,
      posterW = posterWidthPx,
      posterH = posterHeightPx,
      loader = imageLoader,
      removing = removingIds.contains(itemData.id),
    )
    // This runs after bind so that the animation shows the new row content.
    animateItemEntranceIfNeeded(holder.itemView, itemData.id, position)
  }

  private fun animateItemEntranceIfNeeded(view: View, itemId: Long, position: Int) {
    // For an id that has already animated, any running animation is cancelled and the view is
    // snapped to its final state, so a recycled view never stays faded or shifted.
    if (!animatedIds.add(itemId)) {
      view.animate().cancel()
      view.alpha = 1f
      view.translationY = 0f
      view.scaleX = 1f
      view.scaleY = 1f
      return
    }
    val density = view.resources.displayMetrics.density
    // Stagger the entrance by position, capped so later items don't wait too long.
    val delay = position.coerceAtMost(12) * 22L
    // Position 5 waits 110 ms, and any position from 12 on waits 264 ms; cancelling first stops an
    // earlier animation from fighting the new start values.
    view.animate().cancel()
    view.alpha = 0f
    view.translationY = 16f * density
    view.scaleX = 0.988f
    view.scaleY = 0.988f
    view.animate()
      .alpha(1f)
      .translationY(0f)
      .scaleX(1f)
      .scaleY(1f)
      .setStartDelay(delay)
      .setDuration(280L)
      .setInterpolator(entranceInterpolator)
      .start()
  }
}
