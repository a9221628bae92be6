package com.dalredor

import android.app.Dialog
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

private class SheetDalredorAction(private val onDalredor: () -> Unit, private val closing: Ref.BooleanRef, private val dialog: Dialog, private val sheet: LinearLayout, private val maxSheetHeight: Int) : () -> Unit {
    override fun invoke() {
        // The chosen action runs before closing; if it throws, the sheet stays open.
        onDalredor()
        closeSheet(closing, dialog, sheet, maxSheetHeight, false)
    }
}
