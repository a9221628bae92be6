/*
 * Binds one horizontal row of TV cards to a RecyclerView and drives D-pad focus inside the row and
 * out of it. Each holder sizes its card to the adapter's fixed pixel dimensions, shows the item
 * name as an overlay title and loads the item image. Focus changes toggle a border and report the
 * position and key through onFocus, and clicks report the section key, item and position through
 * onClick. Up and down are handed to onMoveRow, while left and right move focus along the row
 * according to the item's layout direction or open the navigation menu at the row's start. When
 * the next card is not laid out yet, focusAfterScroll scrolls to it and focuses it once it
 * attaches, with a 300 ms fallback; clearPendingScroll resets that waiting state.
 */
package com.dalredor.nativescreen.taxtv

import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.dalredor.MainActivity
import com.dalredor.R
import com.dalredor.nativescreen.NativeFonts
import com.dalredor.nativescreen.NativeImageLoader
import com.google.android.material.card.MaterialCardView

/**
 * cardW and cardH are pixel sizes for the card's clip, frame and image, and the outer view is
 * larger by a density-based border margin. rowIndex identifies this row to onMoveRow, and the
 * three callbacks are handed unchanged to every holder.
 */
internal class TaxRowAdapter(
    private val items: List<TaxTvItem>,
    private val sectionKey: String,
    private val rowIndex: Int,
    private val cardW: Int,
    private val cardH: Int,
    private val onClick: (String, TaxTvItem, Int) -> Unit,
    private val onMoveRow: (rowIndex: Int, direction: Int) -> Boolean,
    private val onFocus: (localPos: Int, itemKey: String) -> Unit,
) : RecyclerView.Adapter<TaxRowAdapter.VH>() {

    init {
        // With stable ids, RecyclerView can match existing views to items across full data
        // changes, so a focused card can keep its view; the ids come from getItemId below.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        // getOrNull passes null to makeItemKey for an out-of-range position instead of throwing;
        // the key's String hash is widened to Long as the id.
        return makeItemKey(items.getOrNull(position)).hashCode().toLong()
    }

    class VH(
        view: View,
        private val cardW: Int,
        private val cardH: Int,
        private val rowIndex: Int,
        private val onClick: (String, TaxTvItem, Int) -> Unit,
        private val onMoveRow: (rowIndex: Int, direction: Int) -> Boolean,
        private val onFocus: (localPos: Int, itemKey: String) -> Unit,
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Position recorded at bind time, used wherever bindingAdapterPosition is NO_POSITION,
         * such as during pending adapter updates.
         */
        private var index: Int = 0
        private var section: String = ""
        private var item: TaxTvItem? = null
        /**
         * Computed once per bind by makeItemKey and reported through onFocus.
         */
        private var itemKey: String = ""
        /**
         * Non-null only while focusAfterScroll waits for its target to attach; it is internal so
         * code outside the holder can clear it.
         */
        internal var pendingAttachListener: RecyclerView.OnChildAttachStateChangeListener? = null
        private var pendingScroll: Boolean = false
        /**
         * -1 means no scroll is pending; otherwise it holds the adapter position that should
         * receive focus.
         */
        private var pendingTarget: Int = -1
        private var pendingTimeout: Runnable? = null

        private val cardOuter: View = view.findViewById(R.id.card_outer)
        private val cardBorder: View = view.findViewById(R.id.card_border)
        private val cardClip: MaterialCardView = view.findViewById(R.id.card_clip)
        private val frame: View = view.findViewById(R.id.card_frame)
        private val image: ImageView = view.findViewById(R.id.card_image)
        private val title: TextView = view.findViewById(R.id.card_title)
        private val overlayTitle: TextView = view.findViewById(R.id.card_more)
        private val metaRow = view.findViewById<LinearLayout>(R.id.card_meta_row)
        private val metaLeft = view.findViewById<TextView>(R.id.card_meta_left)
        private val metaRight = view.findViewById<TextView>(R.id.card_meta_right)
        private val badgeStack = view.findViewById<View>(R.id.badge_stack)
        private val badgeRating = view.findViewById<TextView>(R.id.badge_rating)
        private val cardBottomGrad = view.findViewById<View>(R.id.card_bottom_grad)

        init {
            // Row item is focusable; badges and the meta row are hidden.
            itemView.layoutDirection = View.LAYOUT_DIRECTION_RTL
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true

            cardBorder.visibility = View.GONE
            badgeStack.visibility = View.GONE
            badgeRating.visibility = View.GONE

            metaRow.visibility = View.GONE
            cardBottomGrad.visibility = View.VISIBLE

            // The frame and image share one dark fill, so a card with no image or a load still in
            // progress shows that color.
            frame.setBackgroundColor(Color.parseColor("#131616"))
            image.setBackgroundColor(Color.parseColor("#131616"))

            title.gravity = Gravity.START
            title.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            title.visibility = View.GONE

            overlayTitle.visibility = View.VISIBLE
            overlayTitle.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            // In RTL, `start` is the right edge.
            overlayTitle.gravity = Gravity.START or Gravity.BOTTOM
            // The padding is relative, so 12dp sits on the start side, which is the right edge in
            // RTL, and 10dp keeps the title off the bottom.
            val pad = dp(itemView.context, 12)
            overlayTitle.setPaddingRelative(pad, 0, 0, dp(itemView.context, 10))
            overlayTitle.setTextColor(0xFFFFFFFF.toInt())
            overlayTitle.textSize = 13f
            // Keeps the current typeface when NativeFonts.regular returns null.
            overlayTitle.typeface = NativeFonts.regular(itemView.context) ?: overlayTitle.typeface

            // Align all text inside the card to the view start.
            metaLeft.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            metaRight.textAlignment = View.TEXT_ALIGNMENT_VIEW_START

            // The border shows only while focused. On focus gain the holder reports its position
            // and, if it is its own pending scroll target, ends that wait.
            itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    cardBorder.visibility = View.VISIBLE
                    val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: index
                    onFocus(pos, itemKey)
                    if (pendingScroll && pendingTarget == pos) {
                        clearPendingScroll(itemView.parent as? RecyclerView)
                    }
                } else {
                    cardBorder.visibility = View.GONE
                }
            }
            itemView.setOnClickListener {
                // A holder that has never been bound has no item, so its clicks are ignored.
                val clicked = item ?: return@setOnClickListener
                val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: index
                onClick(section, clicked, pos)
            }

            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // The Boolean from onMoveRow decides whether the key is consumed, so the
                        // row owner can let focus search continue, for example at the first or
                        // last row.
                        onMoveRow(rowIndex, -1)
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        onMoveRow(rowIndex, +1)
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        val rv = itemView.parent as? RecyclerView
                        val count = rv?.adapter?.itemCount ?: 0
                        val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: index
                        // Returning false when the holder is detached or the row is empty lets the
                        // system's default focus search handle the key.
                        if (rv == null || count <= 0 || pos < 0) return@setOnKeyListener false

                        val rtl = itemView.layoutDirection == View.LAYOUT_DIRECTION_RTL
                        // In RTL rows LEFT moves to the next item and is consumed at the last one;
                        // in LTR rows LEFT at the first item opens the navigation menu.
                        val next = if (rtl) pos + 1 else pos - 1
                        if (!rtl && pos == 0) {
                            (itemView.context as? MainActivity)?.openMenuFromContent()
                                ?: rv.rootView?.findViewById<View>(R.id.menu_list)?.requestFocus()
                            return@setOnKeyListener true
                        }
                        // In RTL, LEFT from pos 3 of 5 targets 4, while LEFT from pos 4 is
                        // consumed so focus cannot leave the row past its end.
                        if (rtl && pos == count - 1) return@setOnKeyListener true

                        if (next >= 0 && next < count && next != pos) {
                            // Stops any fling first so the layout stays put while the target is
                            // found or scrolled to.
                            rv.stopScroll()
                            val lm = rv.layoutManager as? LinearLayoutManager
                            val child = lm?.findViewByPosition(next)
                            // If the target view is already laid out it takes focus at once;
                            // otherwise the holder scrolls and waits for it.
                            if (child != null) child.requestFocus() else focusAfterScroll(rv, next)
                        }
                        // The key is consumed even when no move was possible, which keeps focus on
                        // the current card.
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        val rv = itemView.parent as? RecyclerView
                        val count = rv?.adapter?.itemCount ?: 0
                        val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: index
                        if (rv == null || count <= 0 || pos < 0) return@setOnKeyListener false

                        val rtl = itemView.layoutDirection == View.LAYOUT_DIRECTION_RTL
                        // In RTL rows RIGHT moves to the previous item and opens the navigation
                        // menu at the first one; in LTR rows it is consumed at the last item.
                        val next = if (rtl) pos - 1 else pos + 1
                        // Mirror of LEFT: in RTL, RIGHT from pos 0 opens the menu. The menu_list
                        // lookup runs when the MainActivity call chain yields null, such as when
                        // the context is not a MainActivity.
                        if (rtl && pos == 0) {
                            (itemView.context as? MainActivity)?.openMenuFromContent()
                                ?: rv.rootView?.findViewById<View>(R.id.menu_list)?.requestFocus()
                            return@setOnKeyListener true
                        }
                        // In LTR, RIGHT at the last card is consumed, matching RTL LEFT at the
                        // end.
                        if (!rtl && pos == count - 1) return@setOnKeyListener true

                        if (next >= 0 && next < count && next != pos) {
                            rv.stopScroll()
                            val lm = rv.layoutManager as? LinearLayoutManager
                            val child = lm?.findViewByPosition(next)
                            if (child != null) child.requestFocus() else focusAfterScroll(rv, next)
                        }
                        true
                    }
                    else -> false
                }
            }
        }

        private fun focusAfterScroll(rv: RecyclerView, targetPos: Int) {
            // Repeated presses toward the same target while one scroll is pending are ignored; a
            // different target first cancels the earlier wait.
            if (pendingScroll && pendingTarget == targetPos) return
            clearPendingScroll(rv)
            pendingScroll = true
            pendingTarget = targetPos
            // Blocking descendants stops cards that scroll in from taking focus on their own, and
            // focusing the RecyclerView itself keeps focus inside the row during the scroll.
            rv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

            // Keep focus in the row while scrolling to prevent leaving RecyclerView.
            rv.isFocusable = true
            rv.isFocusableInTouchMode = true
            rv.requestFocus()

            val listener = object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    val holder = rv.getChildViewHolder(view)
                    // The listener fires for every child that attaches while scrolling, and only
                    // the target position ends the wait.
                    if (holder.bindingAdapterPosition == targetPos) {
                        rv.removeOnChildAttachStateChangeListener(this)
                        pendingAttachListener = null
                        // Descendant focus must be allowed again before requestFocus, because a
                        // blocked child cannot take focus.
                        rv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                        view.requestFocus()
                        clearPendingScroll(rv)
                    }
                }

                override fun onChildViewDetachedFromWindow(view: View) {}
            }
            pendingAttachListener = listener
            rv.addOnChildAttachStateChangeListener(listener)

            rv.scrollToPosition(targetPos)

            // Fallback for when no matching attach is seen, for example when the target was
            // already attached. After 300 ms it focuses the target's holder if one exists;
            // otherwise focus stays on the RecyclerView.
            pendingTimeout = Runnable {
                rv.removeOnChildAttachStateChangeListener(listener)
                pendingAttachListener = null
                rv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                val holder = rv.findViewHolderForAdapterPosition(targetPos)
                holder?.itemView?.requestFocus()
                clearPendingScroll(rv)
            }
            // Posted on this holder's view, so clearPendingScroll removes it from that same view.
            itemView.postDelayed(pendingTimeout!!, 300L)
        }

        internal fun clearPendingScroll(rv: RecyclerView?) {
            // Each step checks for null, so calling this with nothing pending only resets the
            // fields and restores descendant focusability.
            pendingScroll = false
            pendingTarget = -1
            pendingAttachListener?.let { listener ->
                rv?.removeOnChildAttachStateChangeListener(listener)
            }
            pendingAttachListener = null
            pendingTimeout?.let { runnable ->
                itemView.removeCallbacks(runnable)
            }
            pendingTimeout = null
            rv?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }

        fun bind(sectionKey: String, item: TaxTvItem, index: Int, total: Int) {
            this.section = sectionKey
            this.item = item
            this.index = index
            this.itemKey = makeItemKey(item)
            // Clears any explicit right-focus target so the key listener above decides where RIGHT
            // goes.
            itemView.nextFocusRightId = View.NO_ID

            val scale = itemView.resources.displayMetrics.density
            // With density 2.0, the padding is 10 px, so a 300×170 px card gets a 320×190 px outer
            // view that leaves room for the border.
            val borderPaddingPx = (5 * scale).toInt()
            cardClip.layoutParams.apply {
                width = cardW
                height = cardH
            }.also { cardClip.layoutParams = it }
            cardOuter.layoutParams.apply {
                width = cardW + borderPaddingPx * 2
                height = cardH + borderPaddingPx * 2
            }.also { cardOuter.layoutParams = it }
            frame.layoutParams = frame.layoutParams.apply { width = cardW; height = cardH }
            image.layoutParams = image.layoutParams.apply { width = cardW; height = cardH }
            title.layoutParams = title.layoutParams.apply { width = cardW }

            // A null or blank name shows "-", so the overlay is never empty.
            overlayTitle.text = (item.name ?: "").trim().ifBlank { "-" }

            val img = (item.image ?: "").trim()
            // The URL is trimmed first, so a whitespace-only image counts as missing.
            if (img.isNotBlank()) {
                NativeImageLoader.get(itemView.context).enqueue(
                    ImageRequest.Builder(image.context)
                        .data(img)
                        .target(image)
                        .crossfade(false)
                        .allowHardware(true)
                        .build()
                )
            } else {
                NativeImageLoader.get(itemView.context).enqueue(
                    ImageRequest.Builder(image.context).data(null).target(image).build()
                )
                image.setImageDrawable(null)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // attachToRoot must be false because RecyclerView attaches the item view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.home_card_item, parent, false)
        return VH(view, cardW, cardH, rowIndex, onClick, onMoveRow, onFocus)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(sectionKey, items[position], position, items.size)
    }

    override fun getItemCount(): Int = items.size
}
