package com.dalredor.nativescreen.querygrid

import android.widget.LinearLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.internal.Ref
import kotlin.math.max

internal class QueryGridScrollListener(
    private val actionsOverlay: Ref.ObjectRef<LinearLayout?>,
    private val collapsedHeaderOffset: Ref.FloatRef,
    private val numCols: Int,
    private val screen: QueryGridScreenView
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val actionsHeight = actionsOverlay.element?.height?.toFloat() ?: 0f
        // The offset stays within 0 and the overlay height. Height 120, offset 100, dy 50 gives
        // 120. Nothing moves until the overlay has been laid out.
        if (dy != 0 && actionsHeight > 0f) {
            collapsedHeaderOffset.element =
                (collapsedHeaderOffset.element + dy).coerceIn(0f, actionsHeight)
            actionsOverlay.element?.translationY = -collapsedHeaderOffset.element
        }

        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val totalItems = layoutManager.itemCount
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        // Request the next page once within three rows (at least nine items) of the end.
        val triggerBefore = max(numCols * 3, 9)
        // With 4 columns triggerBefore is 12, so 40 items trigger once the last visible position
        // reaches 28. This repeats on every scroll event inside that window.
        if (totalItems > 0 && lastVisible >= totalItems - triggerBefore) {
            screen.maybeLoadNext()
        }
    }
}
