/*
 * Forwards each scroll change to SingleScreenView.handleScrollChange, together with the dialog,
 * list views, credentials and paging state captured at construction. The paging state is held in
 * Ref boxes (pageLoading, hasMore, nextPage). Because of that, changes handleScrollChange makes to
 * them persist between scroll events and are visible to anything else holding the same boxes.
 * items is a mutable list passed by reference for the same reason.
 */
package com.dalredor.nativescreen.single

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

class ScrollChangeListener(
    private val screen: SingleScreenView,
    private val pageLoading: Ref.BooleanRef,
    private val hasMore: Ref.BooleanRef,
    private val scrollView: ScrollView,
    private val progressBar: ProgressBar,
    private val apiBase: String,
    private val userId: Long,
    private val sessionToken: String,
    private val nextPage: Ref.IntRef,
    private val dialog: Dialog,
    private val items: MutableList<SingleScreenView.MyListChoice>,
    private val layout: LinearLayout
) : View.OnScrollChangeListener {
    override fun onScrollChange(view: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        SingleScreenView.handleScrollChange(screen, pageLoading, hasMore, scrollView, progressBar, apiBase, userId, sessionToken, nextPage, dialog, items, layout, view, scrollX, scrollY, oldScrollX, oldScrollY)
    }
}
