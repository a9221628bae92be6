package com.dalredor.nativescreen.single

import android.app.Dialog
import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

class ShowListener(
    private val screen: SingleScreenView,
    private val dialog: Dialog,
    private val flag: Boolean,
    private val items: List<*>,
    private val flag1: Ref.BooleanRef,
    private val flag2: Ref.BooleanRef,
    private val scrollView: ScrollView,
    private val progressBar: ProgressBar,
    private val key: String,
    private val userId: Long,
    private val label: String,
    private val countRef: Ref.IntRef,
    private val layout: LinearLayout
) : DialogInterface.OnShowListener {
    /**
     * Forwards the dialog's show event to handleDialogShow; flag is fixed when the listener is
     * built, while the Ref boxes stay mutable across calls.
     */
    override fun onShow(di: DialogInterface?) {
        SingleScreenView.handleDialogShow(screen, dialog, flag, items, flag1, flag2, scrollView, progressBar, key, userId, label, countRef, layout, di)
    }
}
