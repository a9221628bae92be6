package com.dalredor

import android.app.Dialog
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

private class SheetAdmAction(private val onAdm: () -> Unit, private val closing: Ref.BooleanRef, private val dialog: Dialog, private val sheet: LinearLayout, private val maxSheetHeight: Int) : () -> Unit {
    override fun invoke() {
        // The action runs before closing; an exception skips closeSheet and leaves the sheet open.
        onAdm()
        closeSheet(closing, dialog, sheet, maxSheetHeight, false)
    }
}
