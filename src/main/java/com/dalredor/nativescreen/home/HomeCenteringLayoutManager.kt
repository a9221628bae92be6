package com.dalredor.nativescreen.home

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalredor.R

/**
 * Vertical LinearLayoutManager for the home screen:
 *   1. Aligns a focused row vertically, either centred or with its section
 *      title near the top, intercepting [requestChildRectangleOnScreen].
 *   2. When a row below the hero is focused, scrolls far enough that the hero
 *      is moved past the top of the viewport plus a small margin.
 */
class HomeCenteringLayoutManager(
    context: Context,
    private val rowGap: Int,
) : LinearLayoutManager(context, VERTICAL, false) {

    enum class AlignMode { CENTER, TITLE_TOP }

    private var hostRecycler: RecyclerView? = null
    private var nextAlignMode: AlignMode? = null
    private var nextAlignPos: Int? = null
    private var stickyAlignPos: Int = -1
    private var stickyAlignMode: AlignMode = AlignMode.CENTER
    private var suppressPos: Int = -1

    /**
     * One-shot alignment: a null targetPos applies the mode to whichever child next requests a
     * rectangle.
     */
    fun setNextAlignMode(mode: AlignMode, targetPos: Int? = null) {
        nextAlignMode = mode
        nextAlignPos = targetPos
    }

    /**
     * Only the single next request for pos is ignored; a later call replaces the earlier position.
     */
    fun suppressNextRequestFor(pos: Int) {
        suppressPos = pos
    }

    /**
     * Scrolls [child]'s section title to the top of the viewport with a smooth
     * animation and remembers that alignment for this position.
     */
    fun alignRowTitleTop(child: View) {
        val rv = hostRecycler ?: return
        val pos = getPosition(child)
        if (pos != RecyclerView.NO_POSITION) {
            stickyAlignPos = pos
            stickyAlignMode = AlignMode.TITLE_TOP
        }
        scrollChild(rv, child, AlignMode.TITLE_TOP, immediate = false)
    }

    /**
     * hostRecycler is needed by alignRowTitleTop and scrollToPositionWithOffset to reach the view
     * and its adapter.
     */
    override fun onAttachedToWindow(view: RecyclerView) { super.onAttachedToWindow(view); hostRecycler = view }
    /**
     * Cleared only if it matches, so detaching from another RecyclerView keeps the current host.
     */
    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) { super.onDetachedFromWindow(view, recycler); if (hostRecycler === view) hostRecycler = null }

    override fun requestChildRectangleOnScreen(
        parent: RecyclerView, child: View, rect: Rect, immediate: Boolean
    ): Boolean {
        val pos = getPosition(child)
        // The suppression is used up here and the request declined, so focus moves without
        // scrolling.
        if (pos == suppressPos) { suppressPos = -1; return false }
        val declared = nextAlignMode
        // Once used, the declared mode becomes sticky for this position. A mode aimed at another
        // position stays pending.
        if (declared != null && (nextAlignPos == null || nextAlignPos == pos)) {
            nextAlignMode = null; nextAlignPos = null
            stickyAlignPos = pos; stickyAlignMode = declared
            return scrollChild(parent, child, declared, immediate)
        }
        // Only the most recent sticky position keeps its mode; every other row is centred.
        val mode = if (stickyAlignPos == pos) stickyAlignMode else AlignMode.CENTER
        return scrollChild(parent, child, mode, immediate)
    }

    /**
     * When the target is a text item directly followed by a row, and that row
     * is the first one after the hero, the offset is forced to 0.
     */
    override fun scrollToPositionWithOffset(position: Int, offset: Int) {
        val adapter = hostRecycler?.adapter as? HomeSectionAdapter
        if (adapter != null && adapter.isTextPosition(position)) {
            val next = position + 1
            if (next < adapter.itemCount && adapter.isRowPosition(next)) {
                val rowIndex = adapter.rowIndexForPosition(next)
                // Before the first row after a hero, the caller's offset is ignored and 0 is used.
                val adjustedOffset = if (adapter.hasHero() && rowIndex == 0) 0 else offset
                super.scrollToPositionWithOffset(position, adjustedOffset)
                return
            }
        }
        super.scrollToPositionWithOffset(position, offset)
    }

    private fun scrollChild(
        parent: RecyclerView, child: View, mode: AlignMode, immediate: Boolean
    ): Boolean {
        // Adapters other than HomeSectionAdapter, and non-row positions, get the default handling
        // with an empty rect.
        val adapter = parent.adapter as? HomeSectionAdapter
            ?: return super.requestChildRectangleOnScreen(parent, child, Rect(), immediate)
        val pos = getPosition(child)
        if (pos == RecyclerView.NO_POSITION || !adapter.isRowPosition(pos)) {
            return super.requestChildRectangleOnScreen(parent, child, Rect(), immediate)
        }

        val top = parent.paddingTop
        val avail = parent.height - parent.paddingBottom - top
        // Nothing to align into when padding fills the view or it has no height yet.
        if (avail <= 0) return false
        val childH = child.height
        val itemTop: Int
        val targetTop: Int
        if (mode == AlignMode.TITLE_TOP) {
            val title = child.findViewById<View>(R.id.section_title)
            if (title != null) {
                itemTop = child.top + title.top
                targetTop = top + maxOf(0, rowGap / 2)
            } else {
                // Without a section_title view, TITLE_TOP falls back to centring.
                itemTop = child.top
                targetTop = top + (avail - childH) / 2
            }
        } else {
            itemTop = child.top
            // Example: avail 1000, childH 400 gives targetTop = top + 300. A child taller than
            // avail gets a target above top.
            targetTop = top + (avail - childH) / 2
        }
        var dy = itemTop - targetTop

        // For rows below the hero, make sure the resulting scroll offset is at
        // least the hero height plus a small margin.
        if (adapter.hasHero() && pos > 0) {
            // When position 0 has no view holder, the full available height is used as the hero
            // height.
            val firstH = parent.findViewHolderForAdapterPosition(0)?.itemView?.height ?: avail
            val scrollAfter = parent.computeVerticalScrollOffset() + dy
            // Example: rowGap 42, hero 600 gives minScroll 610. A zero or negative rowGap adds 1
            // px.
            val minScroll = firstH + (if (rowGap > 0) rowGap / 4 else 1)
            if (scrollAfter < minScroll) {
                dy += minScroll - scrollAfter
            }
        }

        val tolerance = if (rowGap > 0) rowGap / 4 else 2
        // Small corrections are skipped and reported as unhandled to avoid jitter; rowGap 42 gives
        // 10 px.
        if (kotlin.math.abs(dy) <= tolerance) return false

        if (!immediate) {
            // Duration scales with the distance in dp, clamped to a fixed range.
            val density = parent.resources.displayMetrics.density
            // Example: density 2, dy 300 gives 150 dp * 0.8 = 120 ms. Results are clamped to
            // 120..260 ms.
            val dur = (kotlin.math.abs(dy) / density * 0.8f).toInt().coerceIn(MIN_SMOOTH_MS, MAX_SMOOTH_MS)
            parent.smoothScrollBy(0, dy, smoothInterpolator, dur)
        } else {
            parent.scrollBy(0, dy)
        }
        return true
    }

    private val smoothInterpolator = LinearOutSlowInInterpolator()
    private val MIN_SMOOTH_MS = 120
    private val MAX_SMOOTH_MS = 260
}
