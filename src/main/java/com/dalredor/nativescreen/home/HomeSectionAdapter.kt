/*
 * Renders the home screen as a vertical list of hero, text, row, spacer and cinematic sections,
 * and moves D-pad focus between them. Hero and row holders receive lambdas at creation that call
 * back into focusFirstRowFromHero, focusNextRow and focusPrevRow. Those scroll the host list, then
 * focus an item over one or more posted frames, retrying while the target holder is not laid out
 * yet. captureFocusSnapshot and restoreFocusSnapshot save and return focus to a section and item.
 * safeRequestChildFocus guards every requestChildFocus call made here.
 */
package com.dalredor.nativescreen.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dalredor.R

/**
 * hostList is the vertical RecyclerView this adapter feeds; every focus and scroll method queries
 * it. sharedPool and dims are handed unchanged to each hero and row holder.
 */
internal class HomeSectionAdapter(
    private val hostList: RecyclerView,
    private val dims: HomeDimens,
    private val sharedPool: RecyclerView.RecycledViewPool,
    private val onOpenSingle: (Long) -> Unit,
    private val onOpenQuery: (title: String, paramsJson: String) -> Unit,
) : ListAdapter<HomeSection, RecyclerView.ViewHolder>(Diff()) {

    /**
     * Stable ids come from HomeSection.stableId, which Diff also uses for item identity, so each
     * section in a list needs a distinct stableId.
     */
    init { setHasStableIds(true) }

    override fun getItemId(position: Int): Long = getItem(position).stableId

    // View types: 0 = Hero, 1 = Text, 2 = Row, 3 = Spacer, 4 = Cinematic
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is HomeSection.Hero -> 0
        is HomeSection.Text -> 1
        is HomeSection.Row -> 2
        is HomeSection.Spacer -> 3
        is HomeSection.Cinematic -> 4
    }

    /**
     * The else branch builds a RowVH, so type 2 and any unknown type get a row holder. The up/down
     * lambdas capture this adapter, so key handling inside holders ends in the focus methods
     * below.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> HeroVH(
                inf.inflate(R.layout.home_section_hero, parent, false),
                dims, sharedPool, onOpenSingle,
                onRequestDown = { focusFirstRowFromHero() },
            )
            1 -> TextVH(inf.inflate(R.layout.home_section_text, parent, false))
            // A spacer needs no layout; it is a bare View created in code.
            3 -> SpacerVH(View(parent.context))
            4 -> CinematicVH(
                inf.inflate(R.layout.home_section_cinematic, parent, false),
                onOpenSingle,
            )
            else -> RowVH(
                inf.inflate(R.layout.home_section_row, parent, false),
                dims, sharedPool, onOpenSingle, onOpenQuery,
                onRequestUp = { pos -> focusPrevRow(pos) },
                onRequestDown = { pos -> focusNextRow(pos) },
            )
        }
    }

    /**
     * Each cast holds only because getItemViewType and onCreateViewHolder map the same section
     * kind to the same holder class.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        when {
            item is HomeSection.Hero -> (holder as HeroVH).bind(item)
            item is HomeSection.Cinematic -> (holder as CinematicVH).bind(item)
            item is HomeSection.Text -> (holder as TextVH).bind(item)
            item is HomeSection.Row -> (holder as RowVH).bind(item)
            item is HomeSection.Spacer -> (holder as SpacerVH).bind()
        }
    }

    /**
     * Re-sends requestChildFocus for the section that holds the current focus, so the list can
     * realign it. Returns quietly when nothing is focused or the focus is outside any holder.
     */
    fun recenterOnFocused() {
        val focused = hostList.findFocus() ?: return
        val vh = hostList.findContainingViewHolder(focused) ?: return
        safeRequestChildFocus(hostList, vh.itemView, focused)
    }

    /** Snapshot of the current focus position (the hero, or a row and its item). */
    fun captureFocusSnapshot(): HomeFragment.FocusSnapshot? {
        // A hero maps to section 0 with the hero's own focusedIndex. A row maps to its adapter
        // position and the focused inner item, with 0 when no inner focus is found. Any other
        // section returns null.
        val f = hostList.findFocus() ?: return null
        val vh = hostList.findContainingViewHolder(f) ?: return null
        return when (vh) {
            is HeroVH -> HomeFragment.FocusSnapshot(0, vh.focusedIndex, isHero = true)
            is RowVH -> {
                val rowPos = vh.bindingAdapterPosition
                // NO_POSITION occurs while the holder's item is being removed or changed; no
                // snapshot is taken then.
                if (rowPos == RecyclerView.NO_POSITION) return null
                val rl = vh.itemView.findViewById<RecyclerView>(R.id.section_list)
                val cf = rl?.findFocus()
                val ivh = if (rl != null && cf != null) rl.findContainingViewHolder(cf) else null
                HomeFragment.FocusSnapshot(rowPos, ivh?.bindingAdapterPosition ?: 0, isHero = false)
            }
            else -> null
        }
    }

    /**
     * The hero path scrolls to the top and waits one frame for layout before focusing. If the hero
     * holder is still missing, it calls onDone anyway. Row snapshots go through focusRowItem and
     * its retries.
     */
    fun restoreFocusSnapshot(snapshot: HomeFragment.FocusSnapshot, onDone: (() -> Unit)? = null) {
        if (snapshot.isHero) {
            hostList.scrollToPosition(0)
            hostList.post {
                val vh = hostList.findViewHolderForAdapterPosition(0) as? HeroVH
                if (vh != null) vh.focusItemAt(snapshot.itemPos, onDone)
                else onDone?.invoke()
            }
        } else {
            focusRowItem(snapshot.sectionPos, snapshot.itemPos, attempt = 0, onDone = onDone)
        }
    }

    fun hasHero(): Boolean = itemCount > 0 && getItem(0) is HomeSection.Hero

    /**
     * Counts Row sections from 0 through pos and subtracts one. For [Hero, Text, Row, Text, Row],
     * pos 4 gives 1 and pos 2 gives 0. A non-row pos yields the index of the last row above it, or
     * -1 when there is none. pos must be below itemCount.
     */
    fun rowIndexForPosition(pos: Int): Int {
        var count = -1
        for (i in 0..pos) {
            if (getItem(i) is HomeSection.Row) count++
            if (i == pos) break
        }
        return count
    }

    /**
     * True only for the first Row section in a list that starts with a hero.
     */
    private fun isFirstRowAfterHero(pos: Int): Boolean {
        return hasHero() && rowIndexForPosition(pos) == 0
    }

    fun isRowPosition(pos: Int): Boolean = pos in 0 until itemCount && getItem(pos) is HomeSection.Row

    fun isTextPosition(pos: Int): Boolean = pos in 0 until itemCount && getItem(pos) is HomeSection.Text

    /**
     * Scans downward, skipping Text and Spacer. A laid-out hero or cinematic has a non-RowVH
     * holder, and an unlaid one is not a Row, so only rows are ever chosen. When no row lies
     * below, nothing happens. CENTER alignment is set for the target before focusing item 0.
     */
    private fun focusNextRow(fromPos: Int) {
        for (i in (fromPos + 1) until itemCount) {
            val item = getItem(i)
            val isTitle = item is HomeSection.Text
            val isSpacer = item is HomeSection.Spacer
            if (!isTitle && !isSpacer) {
                val vh = hostList.findViewHolderForAdapterPosition(i)
                // A section not laid out yet counts only when it is a row.
                if (vh is RowVH || (vh == null && item is HomeSection.Row)) {
                    (hostList.layoutManager as? HomeCenteringLayoutManager)
                        ?.setNextAlignMode(HomeCenteringLayoutManager.AlignMode.CENTER, i)
                    focusRowItem(i, itemPos = 0, attempt = 0)
                    return
                }
            }
        }
    }

    /**
     * Called from HeroVH's DOWN key listener; focuses the first item of the first row after the
     * hero.
     */
    fun focusFirstRowFromHero() {
        // Posting defers the search until pending layout has run. forceRowPos snaps the found row
        // to the top, then pushes the hero off screen. When no row exists, nothing is focused.
        if (!hasHero()) return
        hostList.post {
            // Finds the first row after the hero, skipping Text and Spacer sections.
            var target = -1
            for (i in 1 until itemCount) {
                if (getItem(i) is HomeSection.Row) {
                    target = i
                    break
                }
            }
            if (target != -1) focusRowItem(target, itemPos = 0, attempt = 0, forceRowPos = true)
        }
    }

    /**
     * Tries three times to find the hero holder: after snapping to offset 0 in this frame, then
     * one frame after scrollToPosition, then 80 ms later. If all fail, it gives up silently. Once
     * a holder is found, the focus call itself is posted one more frame.
     */
    fun focusHeroFirstItem() {
        if (!hasHero()) return
        hostList.post {
            hostList.stopScroll()
            (hostList.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
            val vh = hostList.findViewHolderForAdapterPosition(0) as? HeroVH
            if (vh != null) {
                hostList.post { vh.focusFirstItem() }
            } else {
                hostList.scrollToPosition(0)
                hostList.post {
                    val retryVh = hostList.findViewHolderForAdapterPosition(0) as? HeroVH
                    if (retryVh != null) retryVh.focusFirstItem()
                    else hostList.postDelayed({
                        val lateVh = hostList.findViewHolderForAdapterPosition(0) as? HeroVH
                        lateVh?.focusFirstItem()
                    }, 80)
                }
            }
        }
    }

    /**
     * Scans upward, skipping Text and Spacer. If fromPos is past the end of a shrunken list, the
     * loop stops at once and nothing is focused. Cinematic sections are passed over like in
     * focusNextRow.
     */
    private fun focusPrevRow(fromPos: Int) {
        val count = itemCount
        for (i in (fromPos - 1) downTo 0) {
            if (i >= count) break
            val item = getItem(i)
            val isTitle = item is HomeSection.Text
            val isSpacer = item is HomeSection.Spacer
            if (!isTitle && !isSpacer) {
                val vh = hostList.findViewHolderForAdapterPosition(i)
                // A hero above, laid out or recycled, means scrolling fully to the top before
                // focusing its first item a frame later, on the holder laid out by then.
                if (vh is HeroVH || item is HomeSection.Hero) {
                    hostList.stopScroll()
                    hostList.scrollToPosition(0)
                    hostList.post {
                        (hostList.layoutManager as? LinearLayoutManager)
                            ?.scrollToPositionWithOffset(0, 0)
                        hostList.post { (hostList.findViewHolderForAdapterPosition(0) as? HeroVH)?.focusFirstItem() }
                    }
                    return
                }
                // A section not laid out yet counts only when it is a row.
                if (vh is RowVH || (vh == null && item is HomeSection.Row)) {
                    (hostList.layoutManager as? HomeCenteringLayoutManager)
                        ?.setNextAlignMode(HomeCenteringLayoutManager.AlignMode.TITLE_TOP, i)
                    // The first row after the hero snaps to the top with forceRowPos and
                    // suppresses the next centering request. With a title directly above, the
                    // title line lands at the top; otherwise forceTopOffset puts the row itself
                    // there. Other rows align their title to the top after focus.
                    val firstAfterHero = isFirstRowAfterHero(i)
                    if (firstAfterHero) {
                        // The first row after the hero always scrolls up to its title line,
                        // wherever the row before it sits in the stack.
                        if (isTextPosition(i - 1)) {
                            focusRowItem(i, itemPos = 0, attempt = 0, forceRowPos = true, suppressCenter = true)
                        } else {
                            focusRowItem(i, itemPos = 0, attempt = 0, forceRowPos = true, forceTopOffset = true, suppressCenter = true)
                        }
                    } else {
                        focusRowItem(i, itemPos = 0, attempt = 0, alignTitleTop = true)
                    }
                    return
                }
            }
        }
    }

    /**
     * attempt 0 does the scrolling. Each attempt then waits a frame for the row holder and, after
     * the inner scroll, another frame for the item. Missing holders or unfocusable targets retry
     * with attempt + 1 and no further scrolling, for up to seven tries. Every path ends in either
     * a retry or exactly one onDone call.
     */
    private fun focusRowItem(
        pos: Int,
        itemPos: Int,
        attempt: Int,
        forceRowPos: Boolean = false,
        forceTopOffset: Boolean = false,
        suppressCenter: Boolean = false,
        alignTitleTop: Boolean = false,
        onDone: (() -> Unit)? = null,
    ) {
        if (pos !in 0 until itemCount) {
            onDone?.invoke()
            return
        }
        // When a Text header (title) sits directly above this row, it becomes the scroll target,
        // so the title and the row show together.
        val scrollTarget = if (pos > 0 && isTextPosition(pos - 1)) pos - 1 else pos
        if (attempt == 0) {
            hostList.stopScroll()
            if (forceRowPos) {
                (hostList.layoutManager as? LinearLayoutManager)
                    ?.let {
                        // forceTopOffset ignores the title and places the row itself at offset 0.
                        if (forceTopOffset) it.scrollToPositionWithOffset(pos, 0)
                        else it.scrollToPositionWithOffset(scrollTarget, 0)
                    }
                    ?: hostList.scrollToPosition(if (forceTopOffset) pos else scrollTarget)
            } else {
                // No scroll ahead when the target is already visible; only a target outside the
                // viewport is scrolled to, since findViewHolder would return null for it.
                val lm = hostList.layoutManager as? LinearLayoutManager
                // Without a LinearLayoutManager, both bounds are NO_POSITION, the target counts as
                // not visible, and it is always scrolled to.
                val firstVisible = lm?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
                val lastVisible = lm?.findLastVisibleItemPosition() ?: RecyclerView.NO_POSITION
                val targetVisible = firstVisible != RecyclerView.NO_POSITION &&
                    lastVisible != RecyclerView.NO_POSITION &&
                    scrollTarget in firstVisible..lastVisible
                if (!targetVisible) {
                    hostList.scrollToPosition(scrollTarget)
                }
            }
        }
        hostList.post {
            val vh = hostList.findViewHolderForAdapterPosition(pos) as? RowVH
            if (vh == null) {
                if (attempt < 6) {
                    focusRowItem(pos, itemPos, attempt + 1, forceRowPos, forceTopOffset, suppressCenter, alignTitleTop, onDone)
                } else {
                    onDone?.invoke()
                }
                return@post
            }
            val rowList = vh.itemView.findViewById<RecyclerView>(R.id.section_list)
            if (rowList == null) {
                onDone?.invoke()
                return@post
            }
            val rowItemCount = rowList.adapter?.itemCount ?: 0
            if (rowItemCount == 0) {
                onDone?.invoke()
                return@post
            }
            // Clamps into the row's range: itemPos 9 in a 4-item row focuses item 3.
            val safeItem = itemPos.coerceIn(0, rowItemCount - 1)
            rowList.scrollToPosition(safeItem)
            rowList.post {
                val rowContainer = vh.itemView
                val itemHolder = rowList.findViewHolderForAdapterPosition(safeItem)
                // When the wanted item is not laid out yet, this falls back to the row's first
                // child, which may be a different item.
                val target = itemHolder?.itemView ?: rowList.getChildAt(0)
                if (target == null || !target.isFocusable) {
                    // Focusing the container keeps the row in place while the next attempt waits
                    // for a focusable item.
                    safeRequestChildFocus(hostList, rowContainer, rowContainer)
                    if (attempt < 6) {
                        focusRowItem(pos, itemPos, attempt + 1, forceRowPos, forceTopOffset, suppressCenter, alignTitleTop, onDone)
                    } else {
                        onDone?.invoke()
                    }
                    return@post
                }
                // suppressCenter must be set before requestFocus, since focus triggers the request
                // that the layout manager is told to skip for pos.
                if (suppressCenter) {
                    (hostList.layoutManager as? HomeCenteringLayoutManager)?.suppressNextRequestFor(pos)
                }
                target.requestFocus()
                // A defensive requestChildFocus from the row container to the item view.
                if (isDescendant(rowContainer, target)) {
                    safeRequestChildFocus(hostList, rowContainer, target)
                } else {
                    safeRequestChildFocus(hostList, rowContainer, rowContainer)
                }
                if (alignTitleTop) {
                    hostList.post {
                        (hostList.layoutManager as? HomeCenteringLayoutManager)
                            ?.alignRowTitleTop(rowContainer)
                    }
                }

                // onDone runs whether or not requestFocus took, so the caller is never left
                // waiting.
                onDone?.invoke()

                // Pushes the hero one pixel above the padded top. For a hero bottom of 540 and
                // paddingTop 48, gap is 493 and the bottom ends at 47. A hero already recycled is
                // left alone.
                if (forceRowPos) {
                    // Pushes the hero (position 0) fully out of the visible area.
                    hostList.post {
                        val first = hostList.findViewHolderForAdapterPosition(0)
                        val firstView = first?.itemView
                        if (firstView != null) {
                            val heroBottom = firstView.bottom
                            val topBound = hostList.paddingTop
                            val gap = heroBottom - topBound + 1
                            if (gap > 0) {
                                hostList.scrollBy(0, gap)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks up the parent chain from child. A view counts as its own descendant, and a null child
     * returns false.
     */
    private fun isDescendant(parent: View, child: View?): Boolean {
        var cur = child
        while (cur != null && cur !== parent) {
            cur = cur.parent as? View
        }
        return cur === parent
    }

    /**
     * Skips the call when either view is detached or sits outside parent. Any exception thrown by
     * requestChildFocus is swallowed.
     */
    private fun safeRequestChildFocus(parent: RecyclerView, child: View, focused: View) {
        if (!child.isAttachedToWindow || !focused.isAttachedToWindow) return
        if (!isDescendant(parent, child) || !isDescendant(parent, focused)) return
        runCatching { parent.requestChildFocus(child, focused) }
    }

    /**
     * Identity is stableId; equal ids with unequal contents, by equals, rebind in place instead of
     * replacing the holder.
     */
    private class Diff : DiffUtil.ItemCallback<HomeSection>() {
        override fun areItemsTheSame(oldItem: HomeSection, newItem: HomeSection) =
            oldItem.stableId == newItem.stableId

        override fun areContentsTheSame(oldItem: HomeSection, newItem: HomeSection) =
            oldItem == newItem
    }
}
