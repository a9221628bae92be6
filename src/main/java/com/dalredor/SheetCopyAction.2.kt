package com.dalredor

import android.app.Dialog
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

/** Copy-link action in the method sheet: runs the copy, then closes the sheet. */
internal class SheetCopyAction(
    private val closing: Ref.BooleanRef,
    private val onCopy: () -> Unit,
    private val sheet: LinearLayout,
    private val maxSheetHeight: Int,
    private val dialog: Dialog,
    private val closeSheet: (Ref.BooleanRef, Dialog, LinearLayout, Int, Boolean) -> Unit
) : () -> Unit {
    /**
     * onCopy runs first. If it throws, closeSheet is skipped and the sheet stays open.
     */
    override fun invoke() = onCopy().also { closeSheet(closing, dialog, sheet, maxSheetHeight, false) }
}
