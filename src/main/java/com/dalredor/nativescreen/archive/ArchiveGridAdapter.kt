/*
 * Shows a fixed list of QueryItem entries as poster cards in a RecyclerView grid and passes the
 * tapped item's id to onOpenSingle. Pixel sizes from setItemSize reach each holder through bind,
 * which resizes the card, poster, frame and title. The title gets a year appended and the rating
 * badge a "/10" suffix, both parsed from the subtitle. Coil loads the poster. Stable ids let
 * animatedIds remember which items already ran the fade-and-slide entrance, so scrolling back does
 * not replay it; clearEntranceAnimationState and forgetAnimatedItem reset that memory.
 */
package com.dalredor.nativescreen.archive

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

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import coil.ImageLoader
import coil.dispose
import coil.request.ImageRequest

import com.dalredor.R
import com.dalredor.nativescreen.querygrid.QueryItem

internal class ArchiveGridAdapter(
    private val items: List<QueryItem>,
    private val imageLoader: ImageLoader,
    private val onOpenSingle: (Long) -> Unit
) : RecyclerView.Adapter<ArchiveGridAdapter.VH>() {

    /**
     * These defaults apply until setItemSize is called.
     */
    private var itemWidthPx = 200
    private var itemHeightPx = 320
    private var posterWidthPx = 200
    private var posterHeightPx = 300
    /**
     * Ids whose entrance animation has started. HashSet.add returns false for an id already
     * present, and that result picks the branch in animateItemEntranceIfNeeded.
     */
    private val animatedIds = HashSet<Long>()
    private val entranceInterpolator = DecelerateInterpolator(1.25f)

    init {
        // getItemId returns item.id, so ids must be unique. A duplicate id would also be treated
        // as already animated and would skip its entrance.
        setHasStableIds(true)
    }

    /**
     * Does not notify the adapter. New values reach holders created afterwards and each later
     * bind, so existing cards keep their old size until they are rebound.
     */
    fun setItemSize(itemW: Int, itemH: Int, posterW: Int, posterH: Int) {
        itemWidthPx = itemW
        itemHeightPx = itemH
        posterWidthPx = posterW
        posterHeightPx = posterH
    }

    /**
     * After clearing, every item animates again the next time it is bound.
     */
    fun clearEntranceAnimationState() {
        animatedIds.clear()
    }

    fun forgetAnimatedItem(itemId: Long) {
        animatedIds.remove(itemId)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.home_card_item, parent, false) as LinearLayout
        // Sets the RecyclerView.LayoutParams type that VH.bind later casts to.
        v.layoutParams = RecyclerView.LayoutParams(itemWidthPx, itemHeightPx)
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

    // Items already animated once are reset to their resting state instead of animating again.
    private fun animateItemEntranceIfNeeded(view: View, itemId: Long, position: Int) {
        // For example, the first bind of id 42 adds it and animates. A later rebind finds 42
        // present, cancels any running animation and snaps to the final values, because a recycled
        // view may be mid-animation or still hold another item's values.
        if (!animatedIds.add(itemId)) {
            view.animate().cancel()
            view.alpha = 1f
            view.translationY = 0f
            view.scaleX = 1f
            view.scaleY = 1f
            return
        }

        // Converts an 18dp offset to pixels; at density 2.0 this is 36px.
        val offset = 18f * view.resources.displayMetrics.density
        // Staggers cards by position, capped at 10. Position 3 waits 72ms, and any position of 10
        // or more waits 240ms.
        val delay = (position.coerceAtMost(10) * 24).toLong()

        // Cancelling before setting the start values stops an earlier animation on this recycled
        // view from overwriting them.
        view.animate().cancel()
        view.alpha = 0f
        view.translationY = offset
        view.scaleX = 0.986f
        view.scaleY = 0.986f
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay(delay)
            .setDuration(300L)
            .setInterpolator(entranceInterpolator)
            .start()
    }

    class VH(
        private val root: LinearLayout,
        private val onOpenSingle: (Long) -> Unit
    ) : RecyclerView.ViewHolder(root) {

        /**
         * Set in bind and read by the click listener, so taps before the first bind do nothing.
         */
        private var item: QueryItem? = null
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
            // Reads item at click time, so the id passed is always that of the item currently
            // bound.
            root.setOnClickListener { item?.let { onOpenSingle(it.id) } }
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
            // Assumes the RecyclerView.LayoutParams assigned in onCreateViewHolder.
            val rootLp = root.layoutParams as RecyclerView.LayoutParams
            rootLp.width = itemW
            rootLp.height = itemH
            root.layoutParams = rootLp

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

            poster.layoutParams = (poster.layoutParams as FrameLayout.LayoutParams).apply {
                width = posterW
                height = posterH
            }

            title.layoutParams = (title.layoutParams as LinearLayout.LayoutParams).apply {
                width = posterW
            }

            // For a subtitle holding "2020" after the year label and "7.5" after "IMDB:", the
            // title becomes "<title> 2020" and the badge shows 7.5.
            val (year, rating) = splitMeta(item.subtitle)
            title.text = if (year.isNullOrBlank()) item.title else "${item.title} $year"
            setRating(rating)

            val imgUrl = item.poster
            // A pending load is cancelled and the drawable cleared, so a recycled holder does not
            // show the previous item's poster.
            if (imgUrl.isNullOrBlank()) {
                poster.dispose()
                poster.setImageDrawable(null)
                frame.setBackgroundColor(Color.parseColor("#131616"))
                poster.setBackgroundColor(Color.parseColor("#131616"))
                return
            }

            // Decodes at the poster's pixel size with no crossfade, so the image appears at once.
            val req = ImageRequest.Builder(poster.context)
                .data(imgUrl)
                .target(poster)
                .size(posterW, posterH)
                .allowHardware(true)
                .crossfade(false)
                .build()
            loader.enqueue(req)
        }

        // Extracts the year and IMDB rating from a subtitle like "سال: 2020 ... IMDB: 7.5".
        private fun splitMeta(subtitle: String?): Pair<String?, String?> {
            // A null or blank subtitle yields no year and no rating, which hides the badge and
            // leaves the title unchanged.
            if (subtitle.isNullOrBlank()) return null to null
            val yearRegex = Regex("""سال\s*:\s*([0-9]{4})""")
            val year = yearRegex.find(subtitle)?.groupValues?.getOrNull(1)
            // The rating pattern accepts digits and dots, so "7.5" and "10" both match. The first
            // match in the subtitle wins.
            val ratingRegex = Regex("""IMDB\s*:\s*([0-9.]+)""")
            val rating = ratingRegex.find(subtitle)?.groupValues?.getOrNull(1)
            return year to rating
        }

        private fun setRating(rate: String?) {
            // Hiding the badge here clears a rating left over from the item this holder showed
            // before.
            if (rate.isNullOrBlank()) {
                badgeRating.visibility = View.GONE
                return
            }
            // For "7.5" the text is "7.5/10": the slash sits at index 3, and indices 3 to 6 are
            // drawn at 65% size.
            val full = rate + "/10"
            val ss = SpannableString(full)
            val slash = full.indexOf('/')
            if (slash >= 0) {
                ss.setSpan(
                    RelativeSizeSpan(0.65f),
                    slash,
                    full.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // Resolves the font from resources on every bind that shows a rating.
            badgeRating.typeface = ResourcesCompat.getFont(itemView.context, R.font.iranyekanx_bold)
            badgeRating.text = ss
            badgeRating.visibility = View.VISIBLE
        }
    }
}
