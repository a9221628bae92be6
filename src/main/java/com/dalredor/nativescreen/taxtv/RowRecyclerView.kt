package com.dalredor.nativescreen.taxtv

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * RowRecyclerView — custom RecyclerView that handles D-pad focus navigation
 * within a row, preventing focus from escaping to non-descendant views.
 */
internal class RowRecyclerView(ctx: Context) : RecyclerView(ctx) {
    override fun focusSearch(focused: View?, direction: Int): View? {
        // Intercept LEFT and RIGHT to prevent focus from escaping the row
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            val next = super.focusSearch(focused, direction)
            // A miss or a target outside this row keeps focus where it is, falling back to the row
            // itself when nothing is focused.
            return when {
                next == null -> focused ?: this
                next === focused -> next
                next.isDescendantOfThis() -> next
                else -> focused ?: this
            }
        }
        return super.focusSearch(focused, direction)
    }

    private fun View.isDescendantOfThis(): Boolean {
        var p: View? = this
        while (p != null && p !== this@RowRecyclerView) {
            // A parent that is not a View ends the walk with null, meaning not inside this row.
            p = p.parent as? View
        }
        return p === this@RowRecyclerView
    }
}
