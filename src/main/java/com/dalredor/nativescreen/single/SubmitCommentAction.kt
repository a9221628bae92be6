/*
 * Posts a new comment or reply for the current post to /SendComments and updates the comments UI
 * on the main thread. The request body repeats the post id, parent id and text under several key
 * names. The response must parse as a single comment; otherwise the server's message, or
 * INVALID_COMMENT_RESPONSE, is thrown. A top-level comment is put at the head of the local list,
 * and counts and summaries are updated in place. A reply instead reloads the first page. Any
 * failure resets the sending flag and shows an error toast.
 */
package com.dalredor.nativescreen.single

import com.dalredor.Session
import com.dalredor.nativescreen.net.FkApiClient
import com.dalredor.util.SafeUserMessage
import org.json.JSONObject
import org.json.JSONTokener

internal class SubmitCommentAction(
    private val session: Session,
    private val view: SingleScreenView,
    private val replyParentId: String?,
    private val text: String,
    private val apiBase: String,
) : () -> Unit {
    override fun invoke() {
        try {
            val headers =
                mutableMapOf(
                    "x-fk-user-id" to session.userId.toString(),
                    "x-fk-session" to session.sessionToken,
                )
            // replyParentId may be null, and JSONObject.put with a null value removes the key, so
            // a top-level comment sends no parent fields at all.
            val payload =
                JSONObject()
                    .put("postID", view.postId)
                    .put("postId", view.postId)
                    .put("userID", session.userId)
                    .put("parent_id", replyParentId)
                    .put("parentID", replyParentId)
                    .put("parent", replyParentId)
                    .put("contentText", text)
                    .put("comment_text", text)
                    .put("comment_content", text)
                    .put("content", text)
                    .put("spoil", 0)
                    .toString()
            val respBody =
                FkApiClient.signedRequest(
                    apiBase,
                    "/SendComments",
                    "POST",
                    headers = headers,
                    bodyJson = payload,
                )
            // A null parse result becomes an exception that carries the server's message when the
            // body is a JSON object that has one.
            val created =
                SingleParser.parseSingleComment(respBody)
                    ?: run {
                        // A body that is not a JSON object, or can't be parsed, gives an empty
                        // message, so the fixed code is used.
                        val apiMessage =
                            runCatching { JSONTokener(respBody).nextValue() }
                                .getOrNull()
                                ?.let { it as? JSONObject }
                                ?.optString("message")
                                ?.trim()
                                .orEmpty()
                        throw IllegalStateException(
                            apiMessage.ifBlank { "INVALID_COMMENT_RESPONSE" },
                        )
                    }
            view.mainHandler.post {
                if (view.destroyed) return@post
                view.commentsSending = false
                // isReply reads the view's current reply target rather than replyParentId, and it
                // must be read before clearReplyTarget resets that target.
                val isReply = !view.replyTargetCommentId.isNullOrBlank()
                view.clearReplyTarget()
                view.commentsComposerInput.setText("")
                if (!isReply) {
                    // Removing any entry with the same id first keeps the new comment from
                    // appearing twice if it is already listed.
                    view.comments.removeAll(SameCommentId(created))
                    view.comments.add(0, created)
                    view.rebuildDisplayComments()
                    // A known total grows by one; an unknown one is the list size, which already
                    // includes the new comment: null with 10 comments listed gives 10.
                    view.commentsTotalCount =
                        view.commentsTotalCount?.let { it.coerceAtLeast(0) + 1 } ?: view.comments.size
                    // These hold the newest comment's trimmed author and text; a null author or
                    // text becomes an empty string.
                    view.lastCommentAuthorFromSingle = created.author?.trim().orEmpty()
                    view.lastCommentContentFromSingle = created.text?.trim().orEmpty()
                    view.notifyReviewsAdaptersChanged()
                    view.updateCommentsSheetVisibility()
                    view.updateCommentsSummaryCard()
                    view.showInlineToast("دیدگاه ارسال شد")
                } else {
                    // Replies are not inserted locally; page 1 is fetched again without appending.
                    view.fetchCommentsPage(page = 1, append = false)
                    view.showInlineToast("دیدگاه ارسال شد")
                }
            }
        } catch (t: Throwable) {
            view.mainHandler.post {
                // Unlike the success path, this runs even when the view is destroyed, and it also
                // refreshes the send button state.
                view.commentsSending = false
                view.updateCommentsSendButtonUi()
                view.showInlineToast(SafeUserMessage.fromThrowable(t, "ارسال دیدگاه انجام نشد"))
            }
        }
    }
}
