package com.dalredor

import android.app.Dialog
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

import com.dalredor.closeSheet as closeSheetTopLevel

/** Copy-link action in the method sheet: runs the copy, then closes the sheet. */
internal class SheetCopyAction(
    private val closing: Ref.BooleanRef,
    private val onCopy: () -> Unit,
    private val sheet: LinearLayout,
    private val maxSheetHeight: Int,
    private val dialog: Dialog,
    private val closeSheet: (Ref.BooleanRef, Dialog, LinearLayout, Int, Boolean) -> Unit
) : () -> Unit {
    /** The sheet's own close, the top-level [closeSheetTopLevel]. */
    constructor(onCopy: () -> Unit, closing: Ref.BooleanRef, dialog: Dialog, sheet: LinearLayout, maxSheetHeight: Int) :
        this(closing, onCopy, sheet, maxSheetHeight, dialog, ::closeSheetTopLevel)

    /**
     * onCopy runs first. If it throws, closeSheet is skipped and the sheet stays open.
     */
    // The copy action runs first; if it throws, closeSheet is never reached.
    override fun invoke() = onCopy().also { closeSheet(closing, dialog, sheet, maxSheetHeight, false) }
}
