package com.dalredor

import android.app.Dialog
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

import com.dalredor.closeSheet as closeSheetTopLevel

/** ADM download-manager action in the method sheet: runs the action, then closes the sheet. */
internal class SheetAdmAction(
    private val closing: Ref.BooleanRef,
    private val onAdm: () -> Unit,
    private val sheet: LinearLayout,
    private val maxSheetHeight: Int,
    private val dialog: Dialog,
    private val closeSheet: (Ref.BooleanRef, Dialog, LinearLayout, Int, Boolean) -> Unit
) : () -> Unit {
    /** The sheet's own close, the top-level [closeSheetTopLevel]. */
    constructor(onAdm: () -> Unit, closing: Ref.BooleanRef, dialog: Dialog, sheet: LinearLayout, maxSheetHeight: Int) :
        this(closing, onAdm, sheet, maxSheetHeight, dialog, ::closeSheetTopLevel)

    /**
     * onAdm runs first, then the sheet closes with the same false flag as the other actions.
     */
    // The action runs before closing; an exception skips closeSheet and leaves the sheet open.
    override fun invoke() = onAdm().also { closeSheet(closing, dialog, sheet, maxSheetHeight, false) }
}
