package com.dalredor

import android.app.Dialog
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

/**
 * Closes a method sheet once: the first call sets [closing], slides [sheet] down by
 * [maxSheetHeight] and then dismisses [dialog]; later calls (a second tap while it slides) do
 * nothing. [immediate] dismisses without the slide.
 */
internal fun closeSheet(closing: Ref.BooleanRef, dialog: Dialog, sheet: LinearLayout, maxSheetHeight: Int, immediate: Boolean) {
    if (closing.element) return
    closing.element = true
    if (immediate || !sheet.isAttachedToWindow) {
        runCatching { dialog.dismiss() }
        return
    }
    sheet.animate().cancel()
    sheet.animate()
        .translationY(maxSheetHeight.toFloat())
        .setDuration(180)
        .withEndAction { runCatching { dialog.dismiss() } }
        .start()
}
