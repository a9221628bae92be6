/*
 * Lazily loads the four bundled font weights as platform Typefaces for View-based code, caching
 * each weight in its own volatile field after the first request.
 */
package com.dalredor.nativescreen

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.dalredor.R

object NativeFonts {
    @Volatile private var regular: Typeface? = null
    @Volatile private var medium: Typeface? = null
    @Volatile private var demiBold: Typeface? = null
    @Volatile private var bold: Typeface? = null

    /**
     * A failed load caches null, so the next call finds the field empty and tries again. Two
     * threads that race on the first call may each load the font, and the last write is kept.
     */
    fun regular(ctx: Context): Typeface? = regular ?: load(ctx, R.font.iranyekanx_regular).also { regular = it }
    fun medium(ctx: Context): Typeface? = medium ?: load(ctx, R.font.iranyekanx_medium).also { medium = it }
    fun demiBold(ctx: Context): Typeface? = demiBold ?: load(ctx, R.font.iranyekanx_demibold).also { demiBold = it }
    fun bold(ctx: Context): Typeface? = bold ?: load(ctx, R.font.iranyekanx_bold).also { bold = it }

    /**
     * Any exception from getFont becomes null, so callers must handle a missing Typeface.
     */
    private fun load(ctx: Context, fontRes: Int): Typeface? = runCatching {
        ResourcesCompat.getFont(ctx, fontRes)
    }.getOrNull()
}
