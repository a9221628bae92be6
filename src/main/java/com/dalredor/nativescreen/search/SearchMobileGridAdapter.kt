/*
 * Shows a fixed list of QueryItem as poster cards in a RecyclerView, and passes an item's id to
 * onOpenSingle when its card is tapped. The adapter keeps the current card and poster sizes, set
 * through setItemSize, and hands them to each holder's bind. bind resizes the card views, builds
 * the title and rating badge from the subtitle, and loads the poster with Coil. The first bind of
 * each id plays a fade-and-slide entrance, and later binds of that id snap the view to rest. Call
 * setItemSize before views are created or bound, because onCreateViewHolder and bind read those
 * fields.
 */
package com.dalredor.nativescreen.search

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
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

import androidx.recyclerview.widget.RecyclerView

import coil.ImageLoader
import coil.dispose
import coil.request.ImageRequest

import com.dalredor.R
import com.dalredor.nativescreen.querygrid.QueryItem

internal class SearchMobileGridAdapter(
    private val items: List<QueryItem>,
    private val imageLoader: ImageLoader,
    private val onOpenSingle: (Long) -> Unit
) : RecyclerView.Adapter<SearchMobileGridAdapter.VH>() {

    /**
     * Holds the ids that have already played the entrance. add returns false for a repeat, which
     * is how animateItemEntranceIfNeeded picks between animating and resetting. Only
     * clearEntranceAnimationState empties it, so ids stay here after their items scroll away.
     */
    private val animatedIds = HashSet<Long>()
    private val entranceInterpolator = DecelerateInterpolator(1.25f)

    /**
     * These pixel sizes are used until setItemSize is called.
     */
    private var itemWidthPx: Int = 200
    private var itemHeightPx: Int = 320
    private var posterWidthPx: Int = 200
    private var posterHeightPx: Int = 300

    init {
        // Stable ids let RecyclerView match views to items by QueryItem.id. Items with the same id
        // would share one id and one entry in animatedIds.
        setHasStableIds(true)
    }

    /**
     * Only stores the sizes and rebinds nothing, so views already on screen keep their old size
     * until they are bound again.
     */
    fun setItemSize(itemW: Int, itemH: Int, posterW: Int, posterH: Int) {
        itemWidthPx = itemW
        itemHeightPx = itemH
        posterWidthPx = posterW
        posterHeightPx = posterH
    }

    fun clearEntranceAnimationState() {
        animatedIds.clear()
    }

    override fun getItemId(position: Int): Long = items[position].id

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.home_card_item, parent, false) as LinearLayout

        // Size is set here and again in bind, so a holder created before a size change still gets
        // the new size when it is rebound.
        val lp = RecyclerView.LayoutParams(itemWidthPx, itemHeightPx)
        v.layoutParams = lp

        v.isFocusable = false
        v.isClickable = true

        v.clipChildren = false
        v.clipToPadding = false

        return VH(v, onOpenSingle)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.bind(item, itemWidthPx, itemHeightPx, posterWidthPx, posterHeightPx, imageLoader)
        animateItemEntranceIfNeeded(holder.itemView, item.id, position)
    }

    private fun animateItemEntranceIfNeeded(view: View, itemId: Long, position: Int) {
        // For an id that has already animated, any running animation is cancelled and all four
        // properties are reset. A recycled view may still carry a half-finished entrance from
        // another item.
        if (!animatedIds.add(itemId)) {
            view.animate().cancel()
            view.alpha = 1f
            view.translationY = 0f
            view.scaleX = 1f
            view.scaleY = 1f
            return
        }

        val density = view.resources.displayMetrics.density
        val startTranslation = 16f * density
        // Delay grows by 20 ms per position and stops growing at position 12. For example,
        // position 3 waits 60 ms and position 30 waits 240 ms.
        val startDelay = (position.coerceAtMost(12) * 20L)

        // Cancelling first stops an earlier animation on this recycled view from overwriting the
        // start values set below.
        view.animate().cancel()
        view.alpha = 0f
        view.translationY = startTranslation
        view.scaleX = 0.988f
        view.scaleY = 0.988f

        view.animate()
            .alpha(1f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay(startDelay)
            .setDuration(270L)
            .setInterpolator(entranceInterpolator)
            .start()
    }

    class VH(
        private val root: LinearLayout,
        private val onOpenSingle: (Long) -> Unit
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

        /**
         * The last bound item, read when the click happens. This lets the one listener set in init
         * serve every rebind, and a click before any bind does nothing.
         */
        private var item: QueryItem? = null

        init {
            root.layoutDirection = View.LAYOUT_DIRECTION_RTL

            cardBorder.visibility = View.GONE
            cardBottomGrad.visibility = View.VISIBLE
            badgeStack.visibility = View.GONE
            metaRow.visibility = View.GONE

            title.gravity = Gravity.CENTER
            title.textAlignment = View.TEXT_ALIGNMENT_CENTER
            title.maxLines = 1
            title.ellipsize = TextUtils.TruncateAt.END

            root.setOnClickListener {
                val bound = item ?: return@setOnClickListener
                onOpenSingle(bound.id)
            }
        }

        fun bind(
            item: QueryItem,
            itemW: Int,
            itemH: Int,
            posterW: Int,
            posterH: Int,
            loader: ImageLoader
        ) {
            this.item = item

            // The casts require the root to sit in a RecyclerView, the poster's parent to be a
            // FrameLayout and the title's parent to be a LinearLayout. Assigning layoutParams back
            // makes the new sizes take effect.
            root.layoutParams = (root.layoutParams as RecyclerView.LayoutParams).apply {
                width = itemW
                height = itemH
            }

            cardOuter.layoutParams = cardOuter.layoutParams.apply {
                width = posterW
                height = posterH
            }
            cardClip.layoutParams = cardClip.layoutParams.apply {
                width = posterW
                height = posterH
            }
            frame.layoutParams = frame.layoutParams.apply {
                width = posterW
                height = posterH
            }

            // Poster FrameLayout.LayoutParams
            (poster.layoutParams as FrameLayout.LayoutParams).apply {
                width = posterW
                height = posterH
                poster.layoutParams = this
            }

            // Title width: برابر پوستر (بدون شرط)
            (title.layoutParams as LinearLayout.LayoutParams).apply {
                width = posterW
                title.layoutParams = this
            }

            // Text
            val (year, rate) = splitMeta(item.subtitle)
            title.text = if (!year.isNullOrBlank()) "${item.title} $year" else item.title
            setRating(rate)

            val posterUrl = item.poster
            if (!posterUrl.isNullOrBlank()) {
                // The request size matches the poster's pixel size, so the decoded image is no
                // larger than the view needs.
                val req = ImageRequest.Builder(poster.context)
                    .data(posterUrl)
                    .target(poster)
                    .size(posterW, posterH)
                    .allowHardware(true)
                    .crossfade(false)
                    .build()
                loader.enqueue(req)
            } else {
                // With no URL a pending load is cancelled and the old image cleared, so a recycled
                // view does not show another item's poster.
                poster.dispose()
                poster.setImageDrawable(null)
                frame.setBackgroundColor(Color.parseColor("#131616"))
                poster.setBackgroundColor(Color.parseColor("#131616"))
            }
        }

        /**
         * Each value comes from the first match of its pattern: a four-digit number after a label
         * and a colon, and a run of digits and dots after "IMDB:". Spaces around the colon are
         * allowed. A value is null when its pattern is absent, so "IMDB : 7.8" gives a null year
         * and rate "7.8".
         */
        private fun splitMeta(subtitle: String?): Pair<String?, String?> {
            if (subtitle.isNullOrBlank()) return null to null
            val year = Regex("""سال\s*:\s*([0-9]{4})""").find(subtitle)?.groupValues?.getOrNull(1)
            val rate = Regex("""IMDB\s*:\s*([0-9.]+)""").find(subtitle)?.groupValues?.getOrNull(1)
            return year to rate
        }

        /**
         * A blank rate hides the badge. Otherwise "7.8" becomes "7.8/10" with "/10" drawn at 65%
         * size.
         */
        private fun setRating(rate: String?) {
            if (rate.isNullOrBlank()) {
                badgeRating.visibility = View.GONE
            } else {
                val txt = "$rate/10"
                val sp = SpannableString(txt)
                // The rate holds only digits and dots, so the first '/' is always the appended one
                // and the span starts there.
                val slash = txt.indexOf('/')
                if (slash >= 0) {
                    sp.setSpan(
                        RelativeSizeSpan(0.65f),
                        slash,
                        txt.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                badgeRating.text = sp
                badgeRating.visibility = View.VISIBLE
            }
        }
    }
}
