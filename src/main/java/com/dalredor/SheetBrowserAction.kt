package com.dalredor

import android.app.Dialog
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

private class SheetBrowserAction(private val onBrowser: () -> Unit, private val closing: Ref.BooleanRef, private val dialog: Dialog, private val sheet: LinearLayout, private val maxSheetHeight: Int) : () -> Unit {
    override fun invoke() {
        // The browser action runs first; if it throws, closeSheet is never reached.
        onBrowser()
        closeSheet(closing, dialog, sheet, maxSheetHeight, false)
    }
}
