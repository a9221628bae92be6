/*
 * Shows a hero section: a horizontal carousel of cards over a large background image and an info
 * block of title, subtitle, plot and badges. bind hands the items to the row adapter, then, after
 * the list is laid out, pads the list so a card can sit in the middle, centers position 0 once,
 * and styles the cards. Scroll, idle and layout events restyle each card by its distance from the
 * list's center. They also pick the card nearest the center, and its item drives the dots and a
 * delayed refresh of the texts and background. D-pad down on the list or any attached card leaves
 * the hero through the parent's HomeSectionAdapter, or else through onRequestDown.
 */
package com.dalredor.nativescreen.home

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.dalredor.R
import kotlin.math.abs

/**
 * onOpenSingle receives an item's postId when a card is opened. onRequestDown receives this
 * holder's adapter position, or 0 when it has none, and is used only when the parent's adapter is
 * not a HomeSectionAdapter.
 */
internal class HeroVH(
    view: View,
    private val dims: HomeDimens,
    private val sharedPool: RecyclerView.RecycledViewPool,
    private val onOpenSingle: (Long) -> Unit,
    private val onRequestDown: (Int) -> Unit,
) : RecyclerView.ViewHolder(view) {

    private val bg: ImageView = view.findViewById(R.id.hero_bg)
    private val info: View = view.findViewById(R.id.hero_info)
    private val title: TextView = view.findViewById(R.id.hero_title)
    private val year: TextView = view.findViewById(R.id.hero_year)
    private val subtitle: TextView = view.findViewById(R.id.hero_subtitle)
    private val plot: TextView = view.findViewById(R.id.hero_plot)
    private val pill1: TextView = view.findViewById(R.id.hero_pill_1)
    private val pill2: TextView = view.findViewById(R.id.hero_pill_2)
    private val pill3: TextView = view.findViewById(R.id.hero_pill_3)
    private val dots: LinearLayout = view.findViewById(R.id.hero_dots)
    private val list: RecyclerView = view.findViewById(R.id.hero_list)

    private val density = itemView.resources.displayMetrics.density
    /**
     * Converts dp to pixels and truncates toward zero; at density 2.0, dp(6) is 12.
     */
    private fun dp(v: Int) = (v * density).toInt()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * The last scheduled hero refresh, kept so that a newer updateHero call can cancel it.
     */
    private var pending: Runnable? = null
    /**
     * The last background image string sent to Coil, used to skip reloading the same image.
     */
    private var currentBg: String? = null

    private val snapHelper = LinearSnapHelper()
    /**
     * A copy of the submitted items, read by position when the centered card changes.
     */
    private var heroItems: List<HomeItem> = emptyList()
    /**
     * The centered position last synced, so unforced syncs during a scroll do work only when it
     * changes.
     */
    private var centeredAdapterPos = -1
    /**
     * Only the first bind with items snaps to position 0, so later binds keep the current scroll.
     */
    private var initialSnapDone = false

    /**
     * The row adapter's first callback refreshes the hero straight from an item, and the second
     * opens the item's postId when it has one.
     */
    private val adapter = HomeRowItemAdapter(
        dims,
        true,
        false,
        { updateHero(it) },
        { item -> item.postId?.let(onOpenSingle) },
        null,
    )

    /**
     * While scrolling, the hero syncs only when the centered card changes. Once the list goes
     * idle, it is forced, so the settled card always refreshes.
     */
    private val sliderScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            applySliderTransforms()
            syncHeroWithCenteredCard()
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                applySliderTransforms()
                syncHeroWithCenteredCard(force = true)
            }
        }
    }

    init {
        // The holder is sized to dims.baseH only when its view already has layout params.
        itemView.layoutParams?.let {
            it.height = dims.baseH
            itemView.layoutParams = it
        }

        // Inset the info block from the page edges.
        info.setPadding(dims.pagePad + dp(8), info.paddingTop, dims.pagePad + dp(8), info.paddingBottom)
        (info.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.marginStart = dims.pagePad + dp(8)
            it.marginEnd = dims.pagePad + dp(8)
            it.bottomMargin = dp(10)
            info.layoutParams = it
        }

        list.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        list.setHasFixedSize(false)
        // There is no item animator, so the transforms set in applySliderTransforms are not
        // overridden by change animations.
        list.itemAnimator = null
        list.setRecycledViewPool(sharedPool)
        list.setItemViewCacheSize(12)
        list.addItemDecoration(HorizontalSpaceDecoration(dims.itemGap))
        list.clipToPadding = false
        // With clipping off, scaled, lifted and shifted cards can draw past the padding and the
        // list bounds.
        list.clipChildren = false
        list.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        // These side paddings are provisional; updateSliderSidePadding replaces them once the list
        // has a width.
        list.setPaddingRelative(dims.pagePad, dp(10), dims.pagePad, dp(8))

        // Carousel lane height and offset from the top of the hero.
        (list.layoutParams as? FrameLayout.LayoutParams)?.let {
            // The extra 84dp leaves room for the center card, which is scaled up to 1.32 times its
            // size and raised off the lane.
            it.height = (dims.sliderH + dp(84)).coerceAtLeast(dims.sliderH)
            // For example, baseH 600 at density 2 gives 108px, which beats the 104px floor.
            it.topMargin = (dims.baseH * 0.18f).toInt().coerceAtLeast(dp(52))
            list.layoutParams = it
        }

        list.adapter = adapter
        // After a fling, the snap helper settles the nearest card onto the list's center.
        snapHelper.attachToRecyclerView(list)
        list.addOnScrollListener(sliderScrollListener)
        // Any layout change, such as a new width, reruns padding, transforms and a forced sync.
        list.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateSliderSidePadding()
            applySliderTransforms()
            syncHeroWithCenteredCard(force = true)
        }

        // A focused card gets the key events, not the list, so each attached card carries the
        // listener as well.
        val downKeyListener = View.OnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@OnKeyListener false
            // Returning true consumes the key, so default focus search does not also move focus
            // downward.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val pager = itemView.parent as? RecyclerView
                    val sectionAdapter = pager?.adapter as? HomeSectionAdapter
                    if (sectionAdapter != null) {
                        sectionAdapter.focusFirstRowFromHero()
                        true
                    } else {
                        onRequestDown(bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: 0)
                        true
                    }
                }
                else -> false
            }
        }
        list.setOnKeyListener(downKeyListener)
        list.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            // The listener is removed on detach, so recycled card views do not keep it outside
            // this list.
            override fun onChildViewAttachedToWindow(view: View) = view.setOnKeyListener(downKeyListener)
            override fun onChildViewDetachedFromWindow(view: View) = view.setOnKeyListener(null)
        })
    }

    fun focusFirstItem(onDone: (() -> Unit)? = null) {
        focusItemAt(0, onDone)
    }

    /**
     * The list jumps to the index first so its view can exist. The lookup is posted to run after
     * that layout. If the index has no view, focus falls back to position 0.
     */
    fun focusItemAt(index: Int, onDone: (() -> Unit)? = null) {
        centerPosition(index, immediate = true)
        list.post {
            val v = list.findViewHolderForAdapterPosition(index)?.itemView
            if (v != null) {
                v.requestFocus()
                onDone?.invoke()
            } else if (index != 0) {
                focusFirstItem(onDone)
            } else {
                // Nor is the first item (an empty list): nothing takes focus, and the caller is
                // told so.
                onDone?.invoke()
            }
        }
    }

    /**
     * The focused card's position, or else the first visible one; that is -1 when nothing is laid
     * out, and 0 without a LinearLayoutManager.
     */
    val focusedIndex: Int
        get() {
            val focus = list.findFocus()
            val holderPos = focus?.let { list.findContainingViewHolder(it)?.bindingAdapterPosition }
            if (holderPos != null) return holderPos
            val lm = list.layoutManager as? LinearLayoutManager
            return lm?.findFirstVisibleItemPosition() ?: 0
        }

    fun bind(section: HomeSection.Hero) {
        heroItems = section.items
        adapter.submitItems(section.items)

        // Posting waits until the list has a measured width, which the padding and centering math
        // need.
        list.post {
            updateSliderSidePadding()
            // With no items, only the padding is updated, and the dots and hero keep their
            // previous content.
            if (heroItems.isEmpty()) return@post
            renderDots(0, heroItems.size)
            if (!initialSnapDone) {
                centerPosition(0, immediate = true)
                initialSnapDone = true
            }
            applySliderTransforms()
            syncHeroWithCenteredCard(force = true)
        }
    }

    private fun updateSliderSidePadding() {
        // For example, a width of 1000 and sliderW 400 give 300 per side, so the first and last
        // cards can reach the center. The value never drops below pagePad.
        val side = ((list.width - dims.sliderW) / 2).coerceAtLeast(dims.pagePad)
        // Setting the padding triggers a layout, which fires the layout listener again; returning
        // when nothing changes ends that loop.
        if (side == list.paddingStart && side == list.paddingEnd) return
        list.setPaddingRelative(side, list.paddingTop, side, list.paddingBottom)
    }

    private fun centerPosition(position: Int, immediate: Boolean) {
        val lm = list.layoutManager as? LinearLayoutManager ?: return
        // Positions outside the list, including any position when it is empty, are ignored.
        if (position !in 0 until adapter.itemCount) return
        // This offset puts a card's start edge where the card ends up centered. It counts from
        // inside the start padding. For example, width 1000, sliderW 400 and padding 300 give 0.
        val centerOffset = ((list.width - dims.sliderW) / 2 - list.paddingStart).coerceAtLeast(0)
        if (immediate) {
            lm.scrollToPositionWithOffset(position, centerOffset)
        } else {
            list.smoothScrollToPosition(position)
        }
    }

    private fun applySliderTransforms() {
        // Before the first layout, the width is 0 and there is no center to measure from.
        if (list.width == 0) return
        val centerX = list.width / 2f
        // This is the distance from the center at which a card is fully faded; sliderW 400 gives
        // 380.
        val influence = (dims.sliderW * 0.95f).coerceAtLeast(1f)
        for (i in 0 until list.childCount) {
            val child = list.getChildAt(i)
            val childCenter = (child.left + child.right) / 2f
            // A card centered 190px right of the middle with an influence of 380 gets signed 0.5.
            // Farther cards are clamped to ±1.
            val signed = ((childCenter - centerX) / influence).coerceIn(-1f, 1f)
            val dist = abs(signed)
            val focus = 1f - dist

            // Scale, fade, lift and tilt each card by its distance from the center.
            val scale = 0.74f + 0.58f * focus
            child.scaleX = scale
            child.scaleY = scale
            child.alpha = 0.28f + 0.72f * focus
            child.translationY = dp(28) * dist
            child.translationX = dp(14) * signed
            child.rotationY = -19f * signed
            child.rotation = -1.6f * signed
            // A higher Z draws the center card above its overlapping neighbours.
            child.translationZ = dp(26) * focus
        }
    }

    /**
     * Callers pass force after idle, layout or bind, so the hero refreshes even when the centered
     * position is unchanged.
     */
    private fun syncHeroWithCenteredCard(force: Boolean = false) {
        val centered = findCenteredAdapterPosition()
        if (centered == RecyclerView.NO_POSITION) return
        if (!force && centered == centeredAdapterPos) return

        centeredAdapterPos = centered
        // The dots are updated before the item lookup, so they move even if heroItems has no entry
        // at that position.
        renderDots(centered, heroItems.size)
        val item = heroItems.getOrNull(centered) ?: return
        updateHero(item)
    }

    /**
     * The child whose horizontal center is closest to the list's center wins, and on a tie the
     * earlier child is kept.
     */
    private fun findCenteredAdapterPosition(): Int {
        if (list.childCount == 0) return RecyclerView.NO_POSITION
        val centerX = list.width / 2f
        var bestPos = RecyclerView.NO_POSITION
        var bestDist = Float.MAX_VALUE
        for (i in 0 until list.childCount) {
            val child = list.getChildAt(i)
            val childCenter = (child.left + child.right) / 2f
            val dist = abs(childCenter - centerX)
            if (dist < bestDist) {
                bestDist = dist
                bestPos = list.getChildAdapterPosition(child)
            }
        }
        return bestPos
    }

    private fun updateHero(item: HomeItem) {
        // Each call cancels the pending refresh. Only a call followed by 45ms without another one
        // changes the views, so a fast scroll refreshes once.
        pending?.let { handler.removeCallbacks(it) }
        val r = Runnable {
            val faTitle = item.faName?.trim()
            val enTitle = item.title?.trim()
            val releaseText = item.release?.trim()
            // A blank faName falls back to the trimmed title, and to an empty string if both are
            // missing.
            val primaryTitle = faTitle?.takeIf { it.isNotBlank() } ?: enTitle.orEmpty()

            title.text = primaryTitle

            val subtitleParts = buildList {
                // title is added to the subtitle only when it differs from the main title, so the
                // same text never shows twice.
                if (!enTitle.isNullOrBlank() && enTitle != primaryTitle) add(enTitle)
                if (!releaseText.isNullOrBlank()) add(releaseText)
            }
            subtitle.text = subtitleParts.joinToString("  •  ")
            // When there are no parts, the joined text is empty and the subtitle row is hidden.
            subtitle.visibility = if (subtitle.text.isNullOrBlank()) View.GONE else View.VISIBLE
            year.visibility = View.GONE

            plot.text = item.faPlot.orEmpty()
            plot.visibility = if (plot.text.isNullOrBlank()) View.GONE else View.VISIBLE

            // For example, imdbRate " 7.8 " becomes "IMDb 7.8". A blank or missing rate adds no
            // badge.
            val ratingText = item.imdbRate?.trim()?.takeIf { it.isNotBlank() }?.let { "IMDb $it" }
            val badges = listOf(
                item.genre?.trim()?.takeIf { it.isNotBlank() },
                item.country?.trim()?.takeIf { it.isNotBlank() },
                ratingText,
            ).filterNotNull()

            // All pills are hidden first, so pills from the previous item do not linger when this
            // one has fewer badges.
            listOf(pill1, pill2, pill3).forEach { it.visibility = View.GONE }
            // The badges fill pills in the order genre, country, rating, and missing ones shift
            // the rest left.
            badges.take(3).forEachIndexed { idx, value ->
                val tv = listOf(pill1, pill2, pill3)[idx]
                tv.text = value
                tv.visibility = View.VISIBLE
            }

            val poster = pickImg(item, true)
            // A blank image string or the same string as before leaves the current background in
            // place.
            if (!poster.isNullOrBlank() && poster != currentBg) {
                currentBg = poster
                val imageLoader = Coil.imageLoader(bg.context)
                val request = ImageRequest.Builder(bg.context)
                    .data(poster)
                    .target(bg)
                    .crossfade(220)
                    .allowHardware(true)
                    .size(dims.baseW, dims.baseH)
                    .build()
                imageLoader.enqueue(request)
            }
        }
        pending = r
        handler.postDelayed(r, 45)
    }

    private fun renderDots(active: Int, total: Int) {
        // The dot count stays between 1 and 7. With 10 items there are 7 dots, and positions 6 to
        // 9 all light the last dot.
        val clampedTotal = total.coerceIn(1, 7)
        // The dots are rebuilt only when their count changes; otherwise the existing ones are
        // restyled.
        if (dots.childCount != clampedTotal) {
            dots.removeAllViews()
            repeat(clampedTotal) {
                val dot = View(itemView.context)
                val lp = LinearLayout.LayoutParams(dp(6), dp(6)).apply {
                    marginStart = dp(3)
                    marginEnd = dp(3)
                }
                dot.layoutParams = lp
                dots.addView(dot)
            }
        }
        for (i in 0 until dots.childCount) {
            val dot = dots.getChildAt(i)
            val isActive = i == active.coerceIn(0, dots.childCount - 1)
            val lp = dot.layoutParams as LinearLayout.LayoutParams
            // The active dot widens from 6dp to 18dp, and its layout params are reassigned only
            // when the width changes.
            val newWidth = if (isActive) dp(18) else dp(6)
            if (lp.width != newWidth) {
                lp.width = newWidth
                dot.layoutParams = lp
            }
            dot.background = dot.context.getDrawable(
                if (isActive) R.drawable.home_hero_dot_active else R.drawable.home_hero_dot_inactive
            )
        }
    }
}
