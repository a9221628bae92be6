package com.dalredor

import android.app.Dialog
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

import com.dalredor.closeSheet as closeSheetTopLevel

/** In-app download action in the method sheet: runs the download, then closes the sheet. */
internal class SheetDalredorAction(
    private val closing: Ref.BooleanRef,
    private val onDalredor: () -> Unit,
    private val sheet: LinearLayout,
    private val maxSheetHeight: Int,
    private val dialog: Dialog,
    private val closeSheet: (Ref.BooleanRef, Dialog, LinearLayout, Int, Boolean) -> Unit
) : () -> Unit {
    /** The sheet's own close, the top-level [closeSheetTopLevel]. */
    constructor(onDalredor: () -> Unit, closing: Ref.BooleanRef, dialog: Dialog, sheet: LinearLayout, maxSheetHeight: Int) :
        this(closing, onDalredor, sheet, maxSheetHeight, dialog, ::closeSheetTopLevel)

    /**
     * The download starts before the close. If onDalredor throws, closeSheet never runs.
     */
    // The chosen action runs before closing; if it throws, the sheet stays open.
    override fun invoke() = onDalredor().also { closeSheet(closing, dialog, sheet, maxSheetHeight, false) }
}
