/*
 * Fetches the next page of the user's lists for the current post and appends any new rows to the
 * open lists dialog. The fetch runs on whichever thread calls invoke, and every view change is
 * posted to mainHandler. Ref holders shared with the dialog carry the page number, the in-flight
 * flag and the has-more flag between calls, so each successful call advances nextPage and clears
 * pageLoading. On failure the spinner is hidden and a toast is shown, while nextPage and hasMore
 * keep their values.
 */
package com.dalredor.nativescreen.single

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.dalredor.util.SafeUserMessage
import kotlin.jvm.internal.Ref

internal class LoadNextPageAction(
        private val view: SingleScreenView,
        private val apiBase: String,
        private val userId: Long,
        private val sessionToken: String,
        private val nextPage: Ref.IntRef,
        private val dialog: Dialog,
        private val pageLoading: Ref.BooleanRef,
        private val choices: MutableList<SingleScreenView.MyListChoice>,
        private val list: LinearLayout,
        private val loadingMore: ProgressBar,
        private val hasMore: Ref.BooleanRef,
) : () -> Unit {
    override fun invoke() {
        try {
            val pageResult =
                    view.fetchMyListsForItemPage(
                            apiBase = apiBase,
                            userId = userId,
                            sessionToken = sessionToken,
                            page = nextPage.element
                    )
            view.mainHandler.post {
                // Results are dropped if the view was destroyed or the dialog dismissed while the
                // request ran.
                if (view.destroyed || !dialog.isShowing) return@post
                pageLoading.element = false
                // Ids of rows already shown, so that pages which overlap add no repeated rows.
                val known = choices.mapTo(HashSet()) { it.id }
                val newItems = pageResult.items.filter { it.id !in known }
                if (newItems.isNotEmpty()) {
                    // The spinner is moved back to the end of the list after the new rows.
                    list.removeView(loadingMore)
                    newItems.forEach { item ->
                        choices.add(item)
                        SingleScreenView.addChoiceRow(view, list, apiBase, userId, sessionToken, item)
                    }
                    list.addView(
                            loadingMore,
                            LinearLayout.LayoutParams(view.dp(34), view.dp(50)).apply {
                                gravity = Gravity.CENTER_HORIZONTAL
                                topMargin = view.dp(6)
                                bottomMargin = view.dp(8)
                            }
                    )
                }
                // The next page follows the page number the server reported, not the one
                // requested.
                nextPage.element = pageResult.page + 1
                // Paging stops when the server reports no more or when a page brings nothing new;
                // a page of only repeated ids sets hasMore to false even if the server reported
                // more.
                hasMore.element = pageResult.hasMore && newItems.isNotEmpty()
                loadingMore.visibility = if (hasMore.element) View.VISIBLE else View.GONE
            }
        } catch (t: Throwable) {
            view.mainHandler.post {
                if (!dialog.isShowing) return@post
                pageLoading.element = false
                loadingMore.visibility = View.GONE
                view.showInlineToast(
                        SafeUserMessage.fromThrowable(t, "دریافت ادامه لیست‌ها انجام نشد")
                )
            }
        }
    }
}
