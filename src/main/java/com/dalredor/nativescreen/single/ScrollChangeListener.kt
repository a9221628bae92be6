package com.dalredor.nativescreen.single

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

/**
 * Forwards each scroll event to SingleScreenView.handleScrollChange with the captured views and
 * Ref boxes; Ref holders let changes made there stay visible to anyone holding the same box.
 */
class ScrollChangeListener(
    private val screen: SingleScreenView,
    private val flag1: Ref.BooleanRef,
    private val flag2: Ref.BooleanRef,
    private val scrollView: ScrollView,
    private val progressBar: ProgressBar,
    private val key: String,
    private val userId: Long,
    private val label: String,
    private val countRef: Ref.IntRef,
    private val dialog: Dialog,
    private val items: List<*>,
    private val layout: LinearLayout
) : View.OnScrollChangeListener {
    override fun onScrollChange(view: View?, i: Int, i2: Int, i3: Int, i4: Int) {
        SingleScreenView.handleScrollChange(screen, flag1, flag2, scrollView, progressBar, key, userId, label, countRef, dialog, items, layout, view, i, i2, i3, i4)
    }
}
