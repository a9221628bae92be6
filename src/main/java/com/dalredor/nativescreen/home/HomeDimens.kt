/*
 * Derives home-screen pixel sizes from the display width and density: each dp value is scaled by
 * density and truncated, widths are clamped to minimums, and each card height follows from its
 * width by a fixed ratio.
 */
package com.dalredor.nativescreen.home

import android.content.Context

class HomeDimens(
    val baseW: Int,
    val baseH: Int,
    val pagePad: Int,
    val rowGap: Int,
    val itemGap: Int,
    val posterW: Int, val posterH: Int,
    val wideW: Int, val wideH: Int,
    val sliderW: Int, val sliderH: Int,
) {
    companion object {
        fun from(ctx: Context): HomeDimens {
            val dm = ctx.resources.displayMetrics
            val w = dm.widthPixels
            val d = dm.density
            fun dp(v: Int) = (v * d).toInt()
            // Base height grows with screen width and is clamped; at 1080 px and density 3, 928 +
            // 132 = 1060, which lies inside 990..1410.
            val baseH = ((w * 0.86f).toInt() + dp(44)).coerceIn(dp(330), dp(470))
            val pagePad = dp(10)
            val rowGap = dp(14)
            val itemGap = dp(8)
            val avail = (w - pagePad * 2).coerceAtLeast(dp(220)).toFloat()
            // About 3.3 posters fit across: with 1020 px available, 1020 / 3.3 − 24 gives 285 px
            // wide, so 427 px tall.
            val posterW = ((avail / 3.3f) - itemGap).toInt().coerceAtLeast(dp(88))
            val posterH = (posterW * 1.5f).toInt()
            val wideW = ((avail / 1.5f) - itemGap).toInt().coerceAtLeast(dp(130))
            val wideH = (wideW * 0.56f).toInt()
            val sliderW = ((avail / 3.0f) - itemGap).toInt().coerceAtLeast(dp(96))
            val sliderH = (sliderW * 1.62f).toInt()
            return HomeDimens(w, baseH, pagePad, rowGap, itemGap, posterW, posterH, wideW, wideH, sliderW, sliderH)
        }
    }
}
