/*
 * Deletes one comment on the server and then removes it from the screen. If the server response
 * does not confirm success, nothing is removed locally; ensureCommentMutationSucceeded stands
 * between the request and the local removal. Either way, the comment id is cleared from
 * screen.commentActionBusyIds on the main handler.
 */
package com.dalredor.nativescreen.single

import com.dalredor.Session
import com.dalredor.nativescreen.net.FkApiClient
import org.json.JSONObject

internal class DeleteCommentRequest(
    private val apiBase: String,
    private val session: Session,
    private val commentId: String,
    private val screen: SingleScreenView,
) : Runnable {
    override fun run() {
        try {
            val headers = mapOf(
                "x-fk-user-id" to session.userId.toString(),
                "x-fk-session" to session.sessionToken,
            )
            val body = JSONObject()
                .put("userID", session.userId)
                .put("commentID", commentId)
                .put("comment_id", commentId)
                .toString()
            val responseText = FkApiClient.signedRequest(apiBase, "/DeleteComment", "POST", extraHeaders = headers, bodyJson = body)
            // This check runs before anything is posted, so an exception here skips the local
            // removal and goes to the failure branch.
            screen.ensureCommentMutationSucceeded(responseText)
            screen.mainHandler.post {
                screen.commentActionBusyIds.remove(commentId)
                // Removal comes first so that the later visibility and summary updates see the
                // shortened comment list.
                screen.removeCommentById(commentId)
                screen.notifyReviewsAdaptersChanged()
                screen.updateCommentsSheetVisibility()
                screen.updateReviewsVisibility()
                screen.updateCommentsSummaryCard()
                screen.showInlineToast("دیدگاه حذف شد")
            }
        } catch (_: Throwable) {
            screen.mainHandler.post {
                screen.commentActionBusyIds.remove(commentId)
                screen.notifyReviewsAdaptersChanged()
                screen.showInlineToast("حذف دیدگاه انجام نشد")
            }
        }
    }
}
