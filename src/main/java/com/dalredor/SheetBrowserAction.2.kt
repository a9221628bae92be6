package com.dalredor

import android.app.Dialog
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

/** Open-in-browser action in the method sheet: runs the action, then closes the sheet. */
internal class SheetBrowserAction(
    private val closing: Ref.BooleanRef,
    private val onBrowser: () -> Unit,
    private val sheet: LinearLayout,
    private val maxSheetHeight: Int,
    private val dialog: Dialog,
    private val closeSheet: (Ref.BooleanRef, Dialog, LinearLayout, Int, Boolean) -> Unit
) : () -> Unit {
    /**
     * onBrowser runs before closeSheet. An exception from it leaves the sheet open.
     */
    override fun invoke() = onBrowser().also { closeSheet(closing, dialog, sheet, maxSheetHeight, false) }
}
