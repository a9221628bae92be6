/*
 * Shows a fixed list of history items as poster cards in a RecyclerView, with stable ids taken
 * from each item's id. Sizes come from setItemSize: onCreateViewHolder uses them for new rows, and
 * bind reapplies them on every bind. The first bind of each item id plays a staggered entrance
 * animation, and later binds show the card at rest until clearEntranceAnimationState resets this.
 * On non-touch devices cards take focus, enlarge and show a border, and report focus. Clicks on
 * any device report the item and its position.
 */
package com.dalredor.nativescreen.history

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.request.ImageRequest
import com.dalredor.R
import com.google.android.material.card.MaterialCardView
import kotlin.math.max

internal class HistoryAdapter(
    private val items: List<HistoryItem>,
    private val imageLoader: ImageLoader,
    private val isTouchDevice: Boolean,
    private val onItemClick: (HistoryItem, Int) -> Unit,
    private val onItemFocus: (HistoryItem, Int) -> Unit
) : RecyclerView.Adapter<HistoryAdapter.VH>() {

    /**
     * Ids that have already played their entrance. Two items sharing an id share one entry, so
     * only the first of them animates.
     */
    private val animatedIds = HashSet<Long>()
    private val entranceInterpolator = DecelerateInterpolator(1.25f)

    init {
        setHasStableIds(true)
    }

    /**
     * Defaults apply until setItemSize is called.
     */
    var itemWidthPx: Int = 280; private set
    var itemHeightPx: Int = 160; private set
    var posterWidthPx: Int = 280; private set
    var posterHeightPx: Int = 160; private set

    /**
     * Does not notify the adapter, so existing rows take the new sizes only when they are rebound.
     */
    fun setItemSize(itemW: Int, itemH: Int, posterW: Int, posterH: Int) {
        itemWidthPx = itemW
        itemHeightPx = itemH
        posterWidthPx = posterW
        posterHeightPx = posterH
    }

    /**
     * After clearing, each item animates again on its next bind.
     */
    fun clearEntranceAnimationState() {
        animatedIds.clear()
    }

    override fun getItemId(position: Int): Long = items[position].id

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.history_card_item, parent, false) as FrameLayout
        // Touch devices get non-focusable cards, so VH's focus styling never applies there.
        view.isFocusable = !isTouchDevice
        view.isFocusableInTouchMode = !isTouchDevice
        view.clipChildren = false
        view.clipToPadding = false
        view.layoutParams = RecyclerView.LayoutParams(itemWidthPx, itemHeightPx)
        return VH(view, isTouchDevice, onItemClick, onItemFocus)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.bind(item, position, itemWidthPx, itemHeightPx, posterWidthPx, posterHeightPx, imageLoader)
        holder.itemView.animateItemEntranceIfNeeded(item.id, position)
    }

    private fun View.animateItemEntranceIfNeeded(itemId: Long, position: Int) {
        // On a repeat bind, any running animation is cancelled and the final values are forced. A
        // recycled view may still carry mid-animation alpha or offsets from another item.
        if (!animatedIds.add(itemId)) {
            animate().cancel()
            alpha = 1f
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
            return
        }
        // 16dp, for example 32px at density 2.
        val translateY = 16f * resources.displayMetrics.density
        // Stagger of 24ms per position, capped at position 12. Position 5 waits 120ms, and
        // position 40 waits 288ms.
        val delay = (position.coerceAtMost(12)) * 24L
        animate().cancel()
        alpha = 0f
        translationY = translateY
        scaleX = 0.988f
        scaleY = 0.988f
        animate()
            .alpha(1f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay(delay)
            .setDuration(290L)
            .setInterpolator(entranceInterpolator)
            .start()
    }

    /**
     * The listeners are set once in init and read item and index, which bind overwrites. Each
     * event therefore reports the most recently bound item, and clicks before the first bind do
     * nothing.
     */
    class VH(
        val root: FrameLayout,
        val isTouchDevice: Boolean,
        val onItemClick: (HistoryItem, Int) -> Unit,
        val onItemFocus: (HistoryItem, Int) -> Unit
    ) : RecyclerView.ViewHolder(root) {

        private val cardOuter: View = root.findViewById(R.id.card_outer)
        private val cardBorder: View = root.findViewById(R.id.card_border)
        private val cardClip: View = root.findViewById(R.id.card_clip)
        private val frame: View = root.findViewById(R.id.card_frame)
        private val poster: ImageView = root.findViewById(R.id.card_image)
        private val title: TextView = root.findViewById(R.id.card_title)
        private val progressFill: View = root.findViewById(R.id.progress_fill)

        private var item: HistoryItem? = null
        private var index = 0

        init {
            // 12dp corner radius for the clipped poster card.
            val radius = 12f * root.resources.displayMetrics.density
            // The border stays hidden except while the card holds focus.
            cardBorder.visibility = View.GONE
            (cardClip as? MaterialCardView)?.let {
                it.radius = radius
                it.setCardBackgroundColor(Color.TRANSPARENT)
                it.clipToOutline = true
            }
            root.layoutDirection = View.LAYOUT_DIRECTION_RTL
            title.gravity = Gravity.END
            title.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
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
                // Touch mode clears any focus listener and forces the unfocused look.
                root.onFocusChangeListener = null
                cardOuter.scaleX = 1f
                cardOuter.scaleY = 1f
                cardBorder.visibility = View.GONE
            }
            root.setOnClickListener { item?.let { onItemClick(it, index) } }
        }

        fun bind(
            itemData: HistoryItem,
            position: Int,
            itemW: Int,
            itemH: Int,
            posterW: Int,
            posterH: Int,
            loader: ImageLoader
        ) {
            item = itemData
            index = position
            // Half of any extra item width becomes a margin around the poster, and max keeps it at
            // 0 if the poster is wider. For example, itemW 280 and posterW 240 give padO 20, so
            // cardOuter is 280 wide and posterH+40 tall.
            val padO = max(0, (itemW - posterW) / 2)
            // This cast relies on the RecyclerView.LayoutParams set in onCreateViewHolder.
            root.layoutParams = (root.layoutParams as RecyclerView.LayoutParams).apply {
                width = itemW
                height = itemH
            }
            cardClip.layoutParams = cardClip.layoutParams.apply {
                width = posterW
                height = posterH
            }
            cardOuter.layoutParams = cardOuter.layoutParams.apply {
                width = posterW + padO * 2
                height = posterH + padO * 2
            }
            frame.layoutParams = frame.layoutParams.apply {
                width = posterW
                height = posterH
            }
            poster.layoutParams = (poster.layoutParams as FrameLayout.LayoutParams).apply {
                width = posterW
                height = posterH
            }

            title.text = itemData.title

            // Pivot at the left edge so the fill scales out from the left.
            progressFill.pivotX = 0f
            // Progress is clamped to 0..100. 45 gives 0.45, 150 gives full width, and -5 gives
            // none.
            val fraction = itemData.progress.coerceIn(0, 100) / 100f
            progressFill.scaleX = fraction

            // The decode size uses the item width, not the poster width, with the poster height.
            if (!itemData.thumb.isNullOrBlank()) {
                val req = ImageRequest.Builder(poster.context)
                    .data(itemData.thumb)
                    .target(poster)
                    .size(itemW, posterH)
                    .allowHardware(true)
                    .crossfade(false)
                    .build()
                loader.enqueue(req)
            } else {
                // A blank thumb leaves the poster empty instead of keeping the recycled holder's
                // previous image.
                poster.setImageDrawable(null)
            }
        }
    }
}
