package com.dalredor

import android.app.Dialog
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

private class SheetCopyAction(private val onCopy: () -> Unit, private val closing: Ref.BooleanRef, private val dialog: Dialog, private val sheet: LinearLayout, private val maxSheetHeight: Int) : () -> Unit {
    override fun invoke() {
        // The copy action runs first; if it throws, closeSheet is never reached.
        onCopy()
        closeSheet(closing, dialog, sheet, maxSheetHeight, false)
    }
}
