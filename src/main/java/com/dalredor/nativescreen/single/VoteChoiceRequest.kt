/*
 * Submits a like or dislike vote for the current post and replaces the screen's counts,
 * satisfaction and vote choice with what the server returns. A reply must be a JSON object
 * carrying non-negative likedCount and dislikedCount, or it is treated as a failure. On failure
 * only the busy flag is cleared and the buttons are redrawn; the stored counts and choice stay
 * unchanged. Both outcomes are skipped if the screen is destroyed by the time the main handler
 * runs them.
 */
package com.dalredor.nativescreen.single

import com.dalredor.Session
import com.dalredor.nativescreen.net.FkApiClient
import com.dalredor.util.SafeUserMessage
import org.json.JSONObject
import org.json.JSONTokener

internal class VoteChoiceRequest(
    private val apiBase: String,
    private val session: Session,
    private val requestedVote: String,
    private val screen: SingleScreenView,
    private val currentChoice: SingleScreenView.VoteChoice,
) : Runnable {
    override fun run() {
        try {
            // The requested vote string is sent unchanged under three keys.
            val body = JSONObject()
                .put("userID", session.userId)
                .put("postID", screen.postId)
                .put("type", requestedVote)
                .put("vote", requestedVote)
                .put("action", requestedVote)
                .toString()
            val headers = mapOf(
                "x-fk-user-id" to session.userId.toString(),
                "x-fk-session" to session.sessionToken,
            )
            val responseText = FkApiClient.signedRequest(
                baseUrl = apiBase,
                path = "/likeDislike",
                method = "POST",
                extraHeaders = headers,
                bodyJson = body,
            )
            val raw = JSONTokener(responseText).nextValue() as? JSONObject
                ?: throw IllegalStateException("INVALID_VOTE_RESPONSE")
            // Counts may be wrapped in a "data" object or sit at the top level.
            val data = raw.opt("data") as? JSONObject ?: raw
            // The -1 defaults mark a missing or non-numeric count, which the check below turns
            // into a failure.
            val likedCount = data.optInt("likedCount", -1)
            val dislikedCount = data.optInt("dislikedCount", -1)
            if (likedCount < 0 || dislikedCount < 0) {
                throw IllegalStateException("INVALID_VOTE_COUNTS")
            }

            val message = data.optString("message").trim()
            val votedNormalized = data.optString("vote").trim().lowercase()
            // The vote field in the reply decides the new choice. Without a recognised value, a
            // message containing the marker text means the vote was cleared, and otherwise the
            // choice from before the request is kept.
            val nextChoice = when (votedNormalized) {
                "like" -> SingleScreenView.VoteChoice.LIKE
                "dislike" -> SingleScreenView.VoteChoice.DISLIKE
                "remove", "unvote", "none", "clear" -> SingleScreenView.VoteChoice.NONE
                else -> when {
                    message.contains("حذف") -> SingleScreenView.VoteChoice.NONE
                    else -> currentChoice
                }
            }
            val totalVotes = likedCount + dislikedCount
            // Float division truncated toward zero: 3 likes and 1 dislike give 75, and 2 likes and
            // 1 dislike give 66. With zero votes the result is 0, which avoids dividing by zero.
            val fallbackSatisfaction = if (totalVotes > 0) ((likedCount * 100f) / totalVotes).toInt() else 0
            // A server-supplied satisfaction overrides the computed one but is clamped, so 120
            // becomes 100 and -5 becomes 0.
            val satisfaction = data.optInt("satisfaction", fallbackSatisfaction).coerceIn(0, 100)

            screen.mainHandler.post {
                if (screen.destroyed) return@post
                screen.baseLikedCount = likedCount
                screen.baseDislikedCount = dislikedCount
                screen.baseSatisfaction = satisfaction
                screen.voteChoice = nextChoice
                screen.voteBusy = false
                screen.refreshReactionMetrics()
                screen.showInlineToast(
                    if (message.isNotBlank()) message else {
                        if (nextChoice == SingleScreenView.VoteChoice.NONE) "رای شما حذف شد" else "رای شما ثبت شد"
                    },
                )
            }
        } catch (error: Throwable) {
            screen.mainHandler.post {
                if (screen.destroyed) return@post
                screen.voteBusy = false
                // Only the buttons are redrawn here, not refreshReactionMetrics, because the
                // counts were not changed.
                screen.updateVoteButtonsUi()
                screen.showInlineToast(SafeUserMessage.fromThrowable(error, "ثبت رای انجام نشد"))
            }
        }
    }
}
