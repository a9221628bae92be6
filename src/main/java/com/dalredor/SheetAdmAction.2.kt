package com.dalredor

import android.app.Dialog
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

/** ADM download-manager action in the method sheet: runs the action, then closes the sheet. */
internal class SheetAdmAction(
    private val closing: Ref.BooleanRef,
    private val onAdm: () -> Unit,
    private val sheet: LinearLayout,
    private val maxSheetHeight: Int,
    private val dialog: Dialog,
    private val closeSheet: (Ref.BooleanRef, Dialog, LinearLayout, Int, Boolean) -> Unit
) : () -> Unit {
    /**
     * onAdm runs first, then the sheet closes with the same false flag as the other actions.
     */
    override fun invoke() = onAdm().also { closeSheet(closing, dialog, sheet, maxSheetHeight, false) }
}
