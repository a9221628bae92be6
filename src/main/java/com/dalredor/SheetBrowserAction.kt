package com.dalredor

import android.app.Dialog
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

import com.dalredor.closeSheet as closeSheetTopLevel

/** Open-in-browser action in the method sheet: runs the action, then closes the sheet. */
internal class SheetBrowserAction(
    private val closing: Ref.BooleanRef,
    private val onBrowser: () -> Unit,
    private val sheet: LinearLayout,
    private val maxSheetHeight: Int,
    private val dialog: Dialog,
    private val closeSheet: (Ref.BooleanRef, Dialog, LinearLayout, Int, Boolean) -> Unit
) : () -> Unit {
    /** The sheet's own close, the top-level [closeSheetTopLevel]. */
    constructor(onBrowser: () -> Unit, closing: Ref.BooleanRef, dialog: Dialog, sheet: LinearLayout, maxSheetHeight: Int) :
        this(closing, onBrowser, sheet, maxSheetHeight, dialog, ::closeSheetTopLevel)

    /**
     * onBrowser runs before closeSheet. An exception from it leaves the sheet open.
     */
    // The browser action runs first; if it throws, closeSheet is never reached.
    override fun invoke() = onBrowser().also { closeSheet(closing, dialog, sheet, maxSheetHeight, false) }
}
