/*
 * Shows one home row's cards in a RecyclerView, shaped as slider, wide or poster cards.
 * submitItems wraps HomeItems in RowItem.Item and lets ListAdapter diff them by id.
 * onBindViewHolder passes each item and the row settings to VH.bind, which resets recycled view
 * state, sizes the card from HomeDimens, loads the image and fills the title and badges. It then
 * plays an entrance animation, which seenIds limits to once per id. A RowItem.More entry renders
 * as a text-only card that calls onOpenQuery with its title and params.
 */
package com.dalredor.nativescreen.home

import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import com.dalredor.R
import com.google.android.material.card.MaterialCardView

/**
 * isWide and onOpenQuery are var because updateConfig replaces them after construction; isSlider
 * and the other callbacks stay fixed for the adapter's life.
 */
internal class HomeRowItemAdapter(
    private val dims: HomeDimens,

    private val isSlider: Boolean,

    private var isWide: Boolean,
    private val onItemFocused: ((HomeItem) -> Unit)?,
    private val onItemClicked: (HomeItem) -> Unit,
    private var onOpenQuery: ((title: String, query: String) -> Unit)?
) : ListAdapter<RowItem, HomeRowItemAdapter.VH>(RowDiff()) {

    init {
        // Stable ids let RecyclerView keep a view and its focus tied to the same item across
        // updates; getItemId returns RowItem.id, so ids must be unique within one list.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long = getItem(position).id

    /**
     * More cards get view type 1 and regular items 0, so the two never share a recycled holder,
     * though both inflate the same layout.
     */
    override fun getItemViewType(position: Int): Int =
        if (getItem(position) is RowItem.More) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.home_card_item, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        holder.bind(item, dims, isSlider, isWide, onItemFocused, onItemClicked, onOpenQuery)
        animateItemEntranceIfNeeded(holder.itemView, item.id, position)
    }

    /**
     * Replaces the row's items. Items keep stable ids so DiffUtil can match them,
     * and the set of already-animated ids is reset so the new list animates in.
     */
    fun submitItems(items: List<HomeItem>) {
        val newList = items.mapTo(ArrayList<RowItem>(items.size)) { RowItem.Item(it) }

        // reset seen ids for a fresh submit
        seenIds.clear()

        // Because seenIds was cleared first, any card bound after this submit animates in again,
        // even if its id was in the previous list.
        submitList(newList)
    }

    fun updateConfig(isWide: Boolean, onOpenQuery: ((String, String) -> Unit)?) {
        // Only a real change of isWide forces a rebind; a new onOpenQuery is just stored and
        // reaches each card at its next bind, since bind captures the callback in the click
        // listener.
        val changed = this.isWide != isWide
        this.isWide = isWide
        this.onOpenQuery = onOpenQuery

        // Only wide/poster shape change should rebind (size/badges change)
        if (changed && itemCount > 0) {
            // Rebinding every position resizes the cards and switches between wide badges and
            // poster layout. Their ids are already in seenIds, so they do not replay the entrance.
            notifyItemRangeChanged(0, itemCount)
        }
    }

    // Ids that already played their entrance animation
    private val seenIds = HashSet<Long>()

    /**
     * One interpolator is shared by every entrance animation in this adapter.
     */
    private val entranceInterpolator = DecelerateInterpolator(1.25f)

    private fun animateItemEntranceIfNeeded(view: View, id: Long, position: Int) {
        // If slider => no entrance animation
        if (isSlider) {
            // A recycled view may still be mid-animation from an earlier item, so the animator is
            // cancelled and every animated property is put back to rest; otherwise the card could
            // stay faded or shifted.
            view.animate().cancel()
            view.alpha = 1f
            view.translationY = 0f
            view.scaleX = 1f
            view.scaleY = 1f
            return
        }

        // Normal rows => animate only once per unique ID
        val isNew = seenIds.add(id)
        // HashSet.add returns false when the id is already present, so one call both checks and
        // marks the id.
        if (!isNew) {
            view.animate().cancel()
            view.alpha = 1f
            view.translationY = 0f
            view.scaleX = 1f
            view.scaleY = 1f
            return
        }

        val dp = view.resources.displayMetrics.density
        // The start offset is 16dp in pixels, for example 32px at density 2.0.
        val fromY = 16f * dp

        // Each position waits 22ms more than the previous one, capped at position 10: position 3
        // waits 66ms, and position 25 waits the maximum of 220ms.
        val delay = (position.coerceAtMost(10) * 22L)

        view.animate().cancel()
        view.alpha = 0f
        view.translationY = fromY
        view.scaleX = 0.988f
        view.scaleY = 0.988f

        // Moves from invisible, 16dp lower and 98.8% scale to rest in 280ms, slowing toward the
        // end.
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
     * areContentsTheSame relies on RowItem's equals, which decides whether an item with the same
     * id is rebound.
     */
    private class RowDiff : DiffUtil.ItemCallback<RowItem>() {
        override fun areItemsTheSame(oldItem: RowItem, newItem: RowItem): Boolean =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: RowItem, newItem: RowItem): Boolean =
            oldItem == newItem
    }

    /**
     * Each holder looks up its subviews once at inflation and reuses them for every item it is
     * bound to.
     */
    class VH(view: View) : RecyclerView.ViewHolder(view) {

        private val cardOuter: View = view.findViewById(R.id.card_outer)
        private val cardBorder: View = view.findViewById(R.id.card_border)
        private val cardClip: MaterialCardView = view.findViewById(R.id.card_clip)

        private val frame: View = view.findViewById(R.id.card_frame)
        private val image: ImageView = view.findViewById(R.id.card_image)

        private val title: TextView = view.findViewById(R.id.card_title)
        private val metaRow: LinearLayout = view.findViewById(R.id.card_meta_row)

        private val metaLeft: TextView = view.findViewById(R.id.card_meta_left)
        private val metaRight: TextView = view.findViewById(R.id.card_meta_right)

        private val moreOverlay: TextView = view.findViewById(R.id.card_more)

        private val badgeStack: View = view.findViewById(R.id.badge_stack)
        private val badgeEpisode: TextView = view.findViewById(R.id.badge_episode) // Wide: قسمت...
        private val badgeSeason: TextView = view.findViewById(R.id.badge_season)   // Wide: فصل...
        private val badgeRating: TextView = view.findViewById(R.id.badge_rating)

        private val cardBottomGrad: View = view.findViewById(R.id.card_bottom_grad)

        init {
            // Clipping to the outline makes the image follow the rounded corner radius that bind
            // sets on cardClip.
            cardClip.clipToOutline = true
        }

        /**
         * A rate such as "8.1" is shown as "8.1/10", with the part from the first slash onward at
         * 65% size. A null or blank rate hides the badge.
         */
        private fun setRatingText(rate: String?) {
            if (!rate.isNullOrBlank()) {
                val full = "$rate/10"

                val span = SpannableString(full)
                val slash = full.indexOf('/')
                if (slash >= 0) {
                    span.setSpan(
                        RelativeSizeSpan(0.65f),
                        slash,
                        full.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                // The font is loaded again on every call that has a rate.
                badgeRating.typeface =
                    ResourcesCompat.getFont(itemView.context, R.font.iranyekanx_bold)

                badgeRating.text = span
                badgeRating.visibility = View.VISIBLE
            } else {
                badgeRating.visibility = View.GONE
            }
        }

        /**
         * Everything a previous item could have changed is reset first. Then the card is sized for
         * the row shape, and the method branches into the More card or into image, text and
         * listeners for a regular item.
         */
        fun bind(
            item: RowItem,
            dims: HomeDimens,
            isSlider: Boolean,
            isWide: Boolean,
            onItemFocused: ((HomeItem) -> Unit)?,
            onItemClicked: (HomeItem) -> Unit,
            onOpenQuery: ((String, String) -> Unit)?
        ) {
            // -------- reset (prevents recycler weirdness) --------
            // Focusable as the layout declares it, so keys reach every card.
            itemView.isFocusable = true
            // Not focusable in touch mode, so a tap clicks at once instead of first taking focus.
            itemView.isFocusableInTouchMode = false

            cardBorder.visibility = View.GONE
            // Listeners are cleared before the branches set them again, so a More card never keeps
            // a focus listener left by an item card.
            itemView.setOnFocusChangeListener(null)
            itemView.setOnKeyListener(null)
            itemView.scaleX = 1f
            itemView.scaleY = 1f
            itemView.alpha = 1f
            itemView.translationX = 0f
            itemView.translationY = 0f
            itemView.translationZ = 0f
            itemView.rotation = 0f
            itemView.rotationY = 0f
            cardOuter.scaleX = 1f
            cardOuter.scaleY = 1f

            // reset badges
            badgeStack.visibility = View.GONE
            // Badges and the gradient start hidden; only the wide and poster branches show them
            // again.
            badgeRating.visibility = View.GONE
            cardBottomGrad.visibility = View.GONE

            // size this VH correctly for current row type
            val w = if (isSlider) dims.sliderW else if (isWide) dims.wideW else dims.posterW
            // The slider check comes first, so a slider row uses slider sizes even if isWide is
            // true.
            val h = if (isSlider) dims.sliderH else if (isWide) dims.wideH else dims.posterH

            // corners
            val dp = itemView.resources.displayMetrics.density
            // For example, at density 3.0 a slider card gets an 84px corner radius and other cards
            // get 36px.
            cardClip.radius = if (isSlider) 28f * dp else 12f * dp

            // card container and internals share the same size
            val clipLp = cardClip.layoutParams
            // The clip, outer, frame and image views all get the same width and height so the
            // picture fills the rounded card exactly. Reassigning layoutParams makes each view lay
            // out again.
            clipLp.width = w
            clipLp.height = h
            cardClip.layoutParams = clipLp

            val outerLp = cardOuter.layoutParams
            outerLp.width = w
            outerLp.height = h
            cardOuter.layoutParams = outerLp

            val frameLp = frame.layoutParams
            frameLp.width = w
            frameLp.height = h
            frame.layoutParams = frameLp

            val imageLp = image.layoutParams
            imageLp.width = w
            imageLp.height = h
            image.layoutParams = imageLp

            // Title and meta row widths follow card width
            val titleLp = title.layoutParams
            titleLp.width = w
            title.layoutParams = titleLp

            val metaLp = metaRow.layoutParams
            metaLp.width = w
            metaRow.layoutParams = metaLp

            // A More card hides the picture and text, shows a fixed label over a dark background,
            // and only opens the query on click.
            if (item is RowItem.More) {
                moreOverlay.visibility = View.VISIBLE
                image.visibility = View.INVISIBLE
                title.visibility = View.GONE
                metaRow.visibility = View.GONE

                moreOverlay.text = "مشاهده همه"
                // The background is opaque here, while item cards set it transparent so their
                // image shows through.
                cardClip.setCardBackgroundColor(0xFF0F1014.toInt())
                cardBottomGrad.visibility = View.GONE

                itemView.setOnClickListener {
                    // onOpenQuery is captured as it was at bind time; when it is null, a click
                    // does nothing.
                    if (onOpenQuery != null) {
                        onOpenQuery.invoke(item.title, item.params)
                    }
                }

                itemView.setOnFocusChangeListener(null)
                return
            }

            // Past the More branch, bind expects the RowItem to be an Item.
            val data = (item as RowItem.Item).data

            // ---------------- Image chooser (per row type) ----------------
            moreOverlay.visibility = View.GONE
            image.visibility = View.VISIBLE
            cardClip.setCardBackgroundColor(0x00000000)

            val url = if (isSlider) {
                // sliders prefer thumbnail first
                data.thumbnail ?: data.wallpaper ?: data.bg
            } else {
                // Non-slider rows leave the choice to pickImg, passing the row shape.
                pickImg(data, isWide)
            }

            // The decode size matches the card's pixel size, so large images are not decoded at
            // full resolution.
            if (!url.isNullOrBlank()) {
                val loader = Coil.imageLoader(image.context)
                loader.enqueue(
                    ImageRequest.Builder(image.context)
                        .data(url)
                        .target(image)
                        .crossfade(false)
                        .allowHardware(true)

                        // decode at the displayed card size
                        .size(w, h)

                        .build()
                )
            } else {
                // Cancels a pending load and clears the picture, so a recycled card does not show
                // the previous item's image.
                image.dispose()
                image.setImageDrawable(null)
            }

            // ---------------- Text mapping (per row type) ----------------
            val baseTitle = data.title ?: data.faName ?: ""
            // The title falls back to faName and then to an empty string, so the text view never
            // receives null.
            val year = data.release

            // Only poster rows add the year; wide rows never show it, because isPoster is false
            // for them.
            val isPoster = (!isSlider && !isWide)
            // An item counts as a series when post_type is "series" in any case or a season or
            // part is set. For example, a poster movie titled "Dune" with release "2021" shows
            // "Dune 2021", while a series keeps the bare title.
            val isSeries = data.postType.equals("series", ignoreCase = true) ||
                    !data.season.isNullOrBlank() ||
                    !data.part.isNullOrBlank()

            // سال داخل تایتل فقط برای پوستر و کنارهم
            val titleWithYear =
                if (isPoster && !isSeries && !year.isNullOrBlank()) "$baseTitle $year" else baseTitle

            if (isSlider) {
                // Hero: no title, no year, no stars
                title.visibility = View.GONE
                metaRow.visibility = View.GONE
                badgeStack.visibility = View.GONE
                badgeRating.visibility = View.GONE
                cardBottomGrad.visibility = View.GONE
            } else if (isWide) {
                // Wide: title, episode/season badges and rating; meta row hidden
                title.visibility = View.VISIBLE
                metaRow.visibility = View.GONE

                // --- TITLE (bind) ---

                title.text = titleWithYear

                // badges
                val epText = data.part?.let { "قسمت $it" }
                // season and part come from optStringAny, so each is null or non-blank, and the
                // checks below act as null checks.
                val seasonText = data.season?.let { "فصل $it" }

                if (!epText.isNullOrBlank()) {
                    badgeEpisode.text = epText
                    badgeEpisode.visibility = View.VISIBLE
                } else badgeEpisode.visibility = View.GONE

                if (!seasonText.isNullOrBlank()) {
                    badgeSeason.text = seasonText
                    badgeSeason.visibility = View.VISIBLE
                } else badgeSeason.visibility = View.GONE

                // The stack is shown only when at least one of its two badges is visible.
                badgeStack.visibility =
                    if (badgeEpisode.visibility == View.VISIBLE || badgeSeason.visibility == View.VISIBLE) View.VISIBLE
                    else View.GONE

                // rating
                setRatingText(data.imdbRate?.trim())

                // The bottom gradient is shown for wide and poster cards and hidden for sliders
                // and More cards.
                cardBottomGrad.visibility = View.VISIBLE
            } else {
                // Poster: title (with year for non-series) and rating; meta row hidden
                title.visibility = View.VISIBLE
                metaRow.visibility = View.GONE

                // --- TITLE (bind) ---
                title.text = titleWithYear

                // rating
                setRatingText(data.imdbRate?.trim())

                cardBottomGrad.visibility = View.VISIBLE
            }

            // ---------------- Click + Focus ----------------
            itemView.setOnClickListener {
                // A click reports the item as focused before reporting the click, so the focus
                // callback also fires for touch taps, where focus does not change.
                onItemFocused?.invoke(data)
                onItemClicked(data)
            }

            itemView.setOnFocusChangeListener { _, hasFocus ->
                // no border on focus
                cardBorder.visibility = View.GONE

                // Losing focus reports nothing; only gaining focus passes the item to
                // onItemFocused.
                if (hasFocus) onItemFocused?.invoke(data)
            }
        }
    }
}
