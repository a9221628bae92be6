/*
 * Shows a fixed list of QueryItem entries as RecyclerView cards, sized in pixels from values given
 * to setItemSize. onCreateViewHolder inflates a card and sets up its listeners once per holder.
 * onBindViewHolder then passes the item and position to the holder, which resizes the card, builds
 * the title and rating badge from the subtitle text and starts a Coil poster load. A set of item
 * ids shared by all binds makes the fade-and-rise entrance play once per id, until
 * clearEntranceAnimationState empties the set.
 */
package com.dalredor.nativescreen.querygrid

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
import coil.dispose
import coil.request.ImageRequest
import com.dalredor.R
import com.google.android.material.card.MaterialCardView

internal class QueryGridAdapter(
    private val items: List<QueryItem>,
    private val imageLoader: ImageLoader,
    private val onItemClick: (QueryItem, Int) -> Unit,
    private val onItemFocus: (QueryItem, Int) -> Unit,
    private val focusMode: Boolean,
) : RecyclerView.Adapter<QueryGridAdapter.VH>() {

    /**
     * Default pixel sizes until setItemSize is called. Every bind reads them, and new holders take
     * the item size for their initial layout params.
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
     * Only stores the values. Cards already bound keep their old sizes until they are bound again,
     * because nothing here triggers a rebind.
     */
    fun setItemSize(itemW: Int, itemH: Int, posterW: Int, posterH: Int, metaH: Int) {
        itemWidthPx = itemW
        itemHeightPx = itemH
        posterWidthPx = posterW
        posterHeightPx = posterH
        metaHeightPx = metaH
    }

    /**
     * Ids whose entrance has already played. Two items sharing an id would share one entrance.
     */
    private val animatedIds = HashSet<Long>()
    private val entranceInterpolator = DecelerateInterpolator(1.25f)

    /**
     * After this, each id animates again on its next bind.
     */
    fun clearEntranceAnimationState() {
        animatedIds.clear()
    }

    init {
        // Called from init because RecyclerView rejects this change once the adapter has
        // observers. The ids come from QueryItem.id.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long = items[position].id

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // attachToRoot is false so RecyclerView can attach the view itself. The cast requires the
        // layout's root to be a LinearLayout.
        val root = LayoutInflater.from(parent.context).inflate(R.layout.home_card_item, parent, false) as LinearLayout
        // Focusable only in focus mode. Without it, taps go straight to the click listener, which
        // always works because the view is clickable.
        root.isFocusable = focusMode
        root.isFocusableInTouchMode = focusMode
        root.isClickable = true

        // Allow the focus zoom to render outside bounds
        root.clipChildren = false
        root.clipToPadding = false

        // Starting size only; bind sets width and height again every time.
        root.layoutParams = RecyclerView.LayoutParams(itemWidthPx, itemHeightPx)
        return VH(root, onItemClick, onItemFocus, focusMode)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.bind(item, position, itemWidthPx, itemHeightPx, posterWidthPx, posterHeightPx, imageLoader)
        animateItemEntranceIfNeeded(holder.itemView, item.id, position)
    }

    private fun animateItemEntranceIfNeeded(view: View, itemId: Long, position: Int) {
        // add returns false when the id is already present, which means this item has been shown
        // before.
        val firstSeen = animatedIds.add(itemId)
        if (!firstSeen) {
            // A recycled view may still be mid-animation from another item, so the animation is
            // cancelled and the view snaps to its resting state.
            view.animate().cancel()
            view.alpha = 1f
            view.translationY = 0f
            view.scaleX = 1f
            view.scaleY = 1f
            return
        }

        // A 16 dp rise; at density 2.0 the card starts 32 px lower.
        val rise = 16f * view.resources.displayMetrics.density
        // Staggers cards by 22 ms per position, capped at position 10. Position 3 waits 66 ms, and
        // no card waits longer than 220 ms.
        val delay = (position.coerceAtMost(10) * 22L)

        // The old animation is cancelled before the start values are set, so it cannot overwrite
        // them.
        view.animate().cancel()
        view.alpha = 0f
        view.translationY = rise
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

    /**
     * Finds the card's subviews once and keeps the current item and position. The click and focus
     * listeners, set once in init, read these fields on every later bind.
     */
    class VH(
        val root: LinearLayout,
        val onItemClick: (QueryItem, Int) -> Unit,
        val onItemFocus: (QueryItem, Int) -> Unit,
        private val focusMode: Boolean,
    ) : RecyclerView.ViewHolder(root) {

        private val cardOuter: View = root.findViewById(R.id.card_outer)
        private val cardBorder: View = root.findViewById(R.id.card_border)
        private val cardClip: View = root.findViewById(R.id.card_clip)
        private val frame: View = root.findViewById(R.id.card_frame)
        private val poster: ImageView = root.findViewById(R.id.card_image)

        private val cardBottomGrad: View = root.findViewById(R.id.card_bottom_grad)
        private val badgeStack: View = root.findViewById(R.id.badge_stack)
        private val badgeRating: TextView = root.findViewById(R.id.badge_rating)
        private val title: TextView = root.findViewById(R.id.card_title)
        private val metaRow: View = root.findViewById(R.id.card_meta_row)
        private val metaLeft: TextView = root.findViewById(R.id.card_meta_left)
        private val metaRight: TextView = root.findViewById(R.id.card_meta_right)

        private var item: QueryItem? = null
        private var index: Int = 0

        /**
         * 12 dp corner radius, used for the poster clip.
         */
        private val radiusPx = 12f * root.resources.displayMetrics.density

        init {
            // The border starts hidden. In focus mode it is shown only while the card holds focus.
            cardBorder.visibility = View.GONE

            cardBottomGrad.visibility = View.VISIBLE
            badgeStack.visibility = View.GONE
            badgeRating.visibility = View.GONE

            (cardClip as? MaterialCardView)?.let { mcv ->
                mcv.radius = radiusPx
                // A transparent background plus outline clipping rounds the poster's corners, but
                // only when cardClip is a MaterialCardView.
                mcv.setCardBackgroundColor(android.graphics.Color.TRANSPARENT)
                mcv.clipToOutline = true
            }

            // RTL alignment
            root.layoutDirection = View.LAYOUT_DIRECTION_RTL
            // END resolves against layout direction, so the text follows the RTL direction set on
            // root and metaRow.
            title.gravity = Gravity.END
            title.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
            metaRow.layoutDirection = View.LAYOUT_DIRECTION_RTL
            (metaRow as? LinearLayout)?.gravity = Gravity.END
            metaLeft.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
            metaRight.textAlignment = View.TEXT_ALIGNMENT_VIEW_END

            if (focusMode) {
                // On focus the outer card grows by 6%, the border appears and the item is
                // reported. Losing focus undoes both without a callback. clipChildren=false on
                // root lets the enlarged card draw outside its bounds.
                root.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        cardOuter.scaleX = 1.06f
                        cardOuter.scaleY = 1.06f
                        cardBorder.visibility = View.VISIBLE
                        item?.let { onItemFocus(it, index) }
                    } else {
                        cardOuter.scaleX = 1.0f
                        cardOuter.scaleY = 1.0f
                        cardBorder.visibility = View.GONE
                    }
                }
            } else {
                root.onFocusChangeListener = null
            }

            root.setOnClickListener {
                // item is null until the first bind, so a click before then is ignored.
                item?.let { onItemClick(it, index) }
            }
        }

        fun bind(
            item: QueryItem,
            position: Int,
            itemW: Int,
            itemH: Int,
            posterW: Int,
            posterH: Int,
            loader: ImageLoader,
        ) {
            this.item = item
            index = position

            // Half the spare width on each side, never negative. For example, itemW 260 and
            // posterW 240 give 10, so cardOuter is 260 wide and posterH + 20 tall.
            val gutter = maxOf(0, (itemW - posterW) / 2)

            // root
            val rootLp = root.layoutParams as RecyclerView.LayoutParams
            rootLp.width = itemW
            rootLp.height = itemH
            // The params are assigned back so the view requests a new layout.
            root.layoutParams = rootLp

            // clip radius holder
            val clipLp = cardClip.layoutParams
            clipLp.width = posterW
            clipLp.height = posterH
            cardClip.layoutParams = clipLp

            // outer
            val outerLp = cardOuter.layoutParams
            outerLp.width = posterW + gutter * 2
            outerLp.height = posterH + gutter * 2
            cardOuter.layoutParams = outerLp

            // frame
            val frameLp = frame.layoutParams
            frameLp.width = posterW
            frameLp.height = posterH
            frame.layoutParams = frameLp

            // poster
            val posterLp = poster.layoutParams as FrameLayout.LayoutParams
            posterLp.width = posterW
            posterLp.height = posterH
            poster.layoutParams = posterLp

            // text widths
            (title.layoutParams as LinearLayout.LayoutParams).apply {
                width = posterW
            }.also { title.layoutParams = it }

            (metaRow.layoutParams as LinearLayout.LayoutParams).apply {
                width = posterW
            }.also { metaRow.layoutParams = it }

            // Overlay visibility
            cardBottomGrad.visibility = View.VISIBLE
            badgeStack.visibility = View.GONE
            metaRow.visibility = View.GONE

            // title + year, rating
            val (year, rate) = splitMeta(item.subtitle)
            title.text = if (!year.isNullOrBlank()) "${item.title} $year" else item.title
            setRatingText(rate)

            // Image load (size hint)
            if (!item.poster.isNullOrBlank()) {
                // The request targets the poster view, so Coil replaces any earlier request still
                // pending on that view.
                val req = ImageRequest.Builder(poster.context)
                    .data(item.poster)
                    .target(poster)
                    .apply {
                        // The width hint is itemW rather than posterW, so with a gutter the image
                        // is decoded slightly wider than it is drawn.
                        this.size(itemW, posterH)
                        allowHardware(true)
                        // Crossfade is off, so recycled cards switch images without a fade.
                        crossfade(false)
                    }
                    .build()
                loader.enqueue(req)
            } else {
                // Cancels a pending load and clears the previous poster, so a recycled card does
                // not show another item's image.
                poster.dispose()
                poster.setImageDrawable(null)
            }
        }

        /**
         * Returns two nulls for null or blank input. Each part is searched on its own, so either
         * one can be missing while the other is found.
         */
        private fun splitMeta(meta: String?): Pair<String?, String?> {
            if (meta.isNullOrBlank()) return null to null

            // "سال : 2025"
            val year = Regex("سال\\s*:\\s*([0-9]{4})").find(meta)?.groupValues?.getOrNull(1)

            // "IMDB : 8.7"
            val rating = Regex("IMDB\\s*:\\s*([0-9.]+)").find(meta)?.groupValues?.getOrNull(1)
            return year to rating
        }

        private fun setRatingText(rate: String?) {
            // The badge must be hidden here because a recycled card may still be showing another
            // item's rating.
            if (rate.isNullOrBlank()) {
                badgeRating.visibility = View.GONE
                return
            }
            val full = "$rate/10"
            val sp = SpannableString(full)
            val slash = full.indexOf('/')
            // Shrinks "/10" to 65% size. In "8.7/10" the slash is at index 3, so the span covers 3
            // to 6.
            if (slash >= 0) sp.setSpan(RelativeSizeSpan(0.65f), slash, full.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            badgeRating.typeface = ResourcesCompat.getFont(itemView.context, R.font.iranyekanx_bold)
            badgeRating.text = sp
            badgeRating.visibility = View.VISIBLE
        }
    }
}
