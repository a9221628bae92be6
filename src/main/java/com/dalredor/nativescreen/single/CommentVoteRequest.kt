/*
 * Sends a like or dislike for one comment and applies the server's reply to the screen. run() does
 * the network request and response parsing on whatever thread executes it, then posts every screen
 * change to screen.mainHandler. The comment's id is cleared from screen.commentVoteBusyIds on both
 * success and failure, so the comment does not stay marked busy once the request ends.
 */
package com.dalredor.nativescreen.single

import com.dalredor.Session
import com.dalredor.nativescreen.net.FkApiClient
import org.json.JSONObject

internal class CommentVoteRequest(
    private val apiBase: String,
    private val session: Session,
    private val commentId: String,
    private val target: SingleScreenView.VoteChoice,
    private val screen: SingleScreenView,
) : Runnable {
    override fun run() {
        try {
            val headers = mapOf(
                "x-fk-user-id" to session.userId.toString(),
                "x-fk-session" to session.sessionToken,
            )
            // The same vote word goes into four keys and the comment id into two, so whichever key
            // the endpoint reads gets the value; any choice other than DISLIKE is sent as "like".
            val body = JSONObject()
                .put("postID", screen.postId)
                .put("commentID", commentId)
                .put("comment_id", commentId)
                .put("userID", session.userId)
                .put("type", if (target == SingleScreenView.VoteChoice.DISLIKE) "dislike" else "like")
                .put("action", if (target == SingleScreenView.VoteChoice.DISLIKE) "dislike" else "like")
                .put("vote", if (target == SingleScreenView.VoteChoice.DISLIKE) "dislike" else "like")
                .put("status", if (target == SingleScreenView.VoteChoice.DISLIKE) "dislike" else "like")
                .toString()
            val responseText = FkApiClient.signedRequest(apiBase, "/likeDislikeComments", "POST", extraHeaders = headers, bodyJson = body)
            // Both extractors run on the raw response text. If either throws, the catch block runs
            // and no counts are applied.
            val parsedCounts = screen.extractCommentVoteCounts(responseText)
            val parsedState = screen.extractCommentVoteState(responseText)
            screen.mainHandler.post {
                screen.commentVoteBusyIds.remove(commentId)
                // A null result from either extractor leaves that part of the screen unchanged,
                // but the busy flag is still cleared and the adapters refreshed.
                if (parsedCounts != null) {
                    screen.updateCommentVotesById(commentId, parsedCounts.first, parsedCounts.second)
                }
                if (parsedState != null) {
                    screen.commentVoteStates[commentId] = parsedState
                }
                screen.notifyReviewsAdaptersChanged()
            }
        } catch (_: Throwable) {
            screen.mainHandler.post {
                screen.commentVoteBusyIds.remove(commentId)
                screen.notifyReviewsAdaptersChanged()
                screen.showInlineToast("ثبت رای دیدگاه انجام نشد")
            }
        }
    }
}
