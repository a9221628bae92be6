package com.dalredor.nativescreen.taxtv

import android.content.Context
import android.util.TypedValue
import android.view.KeyEvent

private fun dp(ctx: Context, v: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()

private fun makeItemKey(it: TaxTvItem?): String {
    if (it == null) return ""
    return listOf(
        (it.taxonomy ?: "").trim(),
        it.termId ?: "",
        (it.slug ?: "").trim(),
        (it.name ?: "").trim()
    ).joinToString("|")
}

/**
 * Blocks only moving forward past the last item: RIGHT normally, LEFT in RTL. An empty list or
 * negative position never blocks.
 */
private fun shouldBlockEdge(keyCode: Int, pos: Int, count: Int, rtl: Boolean): Boolean {
    if (count <= 0 || pos < 0) return false
    val last = count - 1
    return if (rtl) {
        keyCode == KeyEvent.KEYCODE_DPAD_LEFT && pos >= last
    } else {
        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && pos >= last
    }
}
