/*
 * Loads the first page of the user's lists for the current post (20 per page) from /myListsForItem
 * and opens the lists dialog on the main thread. If that response can't be parsed or holds no
 * lists, fetchCompatibleMyLists is asked instead, and its result is treated as a single final
 * page. On success and on failure alike, myListsBusy and the loading indicator are cleared on the
 * main thread before the destroyed check, so they are reset even for a destroyed view.
 */
package com.dalredor.nativescreen.single

import com.dalredor.Session
import com.dalredor.nativescreen.net.FkApiClient
import com.dalredor.util.SafeUserMessage

internal class OpenMyListsPickerAction(
        private val session: Session,
        private val apiBase: String,
        private val view: SingleScreenView,
) : () -> Unit {
override fun invoke() {
    try {
        // The same identity headers are used for the signed request and for the fallback lookup.
        val headers =
                mapOf(
                        "x-fk-user-id" to session.userId.toString(),
                        "x-fk-session" to session.sessionToken
                )
        val resp =
                FkApiClient.signedRequest(
                        apiBase = apiBase,
                        path = "/myListsForItem",
                        method = "GET",
                        query =
                                mapOf(
                                        "userID" to session.userId.toString(),
                                        "itemID" to view.postId.toString(),
                                        "page" to "1",
                                        "per_page" to "20",
                                ),
                        headers = headers
                )
        // A parse exception is swallowed here, so it leads to the fallback rather than to the
        // error toast.
        val parsedPage = runCatching { view.parseMyListsForItemResponse(resp) }.getOrNull()
        // An unparsable or empty first page falls back to the compatible lists lookup.
        val firstPage =
                if (parsedPage != null && parsedPage.items.isNotEmpty()) {
                    parsedPage
                } else {
                    val fallbackChoices =
                            view.fetchCompatibleMyLists(
                                    apiBase = apiBase,
                                    userId = session.userId,
                                    headers = headers
                            )
                    // Fallback lists form one page with hasMore false, so the dialog starts with
                    // no further pages to load.
                    SingleScreenView.MyListsPage(
                            items = fallbackChoices,
                            page = 1,
                            hasMore = false
                    )
                }

        view.mainHandler.post {
            view.myListsBusy = false
            view.setMyListsLoading(false)
            if (!view.destroyed) {
                view.showMyListsDialog(
                        choices = firstPage.items,
                        apiBase = apiBase,
                        userId = session.userId,
                        sessionToken = session.sessionToken,
                        initialHasMore = firstPage.hasMore
                )
            }
        }
    } catch (e: Throwable) {
        // Failures from the request or the fallback land here; SafeUserMessage builds the toast
        // text from the throwable, with a fixed default message.
        view.mainHandler.post {
            view.myListsBusy = false
            view.setMyListsLoading(false)
            if (!view.destroyed) {
                view.showInlineToast(SafeUserMessage.fromThrowable(e, "دریافت لیست‌ها انجام نشد"))
            }
        }
    }
}
}
