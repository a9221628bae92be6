package com.dalredor.nativescreen.search

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts hGap only between columns and vGap only between rows, so a row takes its cells plus
 * hGap * (columns - 1), which is what the fixed cell width assumes. Column 1 of 3 with hGap 30 gets
 * 10 px on its start side and 20 px on its end side. Start is the right side in RTL.
 */
internal class SearchGridSpacingDecoration(
    private val hGap: Int,
    private val vGap: Int
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val columns = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val column = position % columns
        val startOffset = column * hGap / columns
        val endOffset = hGap - (column + 1) * hGap / columns
        if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            outRect.right = startOffset
            outRect.left = endOffset
        } else {
            outRect.left = startOffset
            outRect.right = endOffset
        }
        // The first row sits on the list's own top padding.
        outRect.top = if (position >= columns) vGap else 0
    }
}
