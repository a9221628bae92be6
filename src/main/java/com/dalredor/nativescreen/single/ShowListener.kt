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
    private val focusFirstRow: Boolean,
    private val items: MutableList<SingleScreenView.MyListChoice>,
    private val pageLoading: Ref.BooleanRef,
    private val hasMore: Ref.BooleanRef,
    private val scrollView: ScrollView,
    private val progressBar: ProgressBar,
    private val apiBase: String,
    private val userId: Long,
    private val sessionToken: String,
    private val nextPage: Ref.IntRef,
    private val layout: LinearLayout
) : DialogInterface.OnShowListener {
    /**
     * Forwards the dialog's show event to handleDialogShow; focusFirstRow is fixed when the listener
     * is built, while the Ref boxes stay mutable across calls.
     */
    override fun onShow(dialogInterface: DialogInterface?) {
        SingleScreenView.handleDialogShow(screen, dialog, focusFirstRow, items, pageLoading, hasMore, scrollView, progressBar, apiBase, userId, sessionToken, nextPage, layout, dialogInterface)
    }
}
