/*
 * Loads the single-post data for the screen's post and the given user from /single, then applies
 * it on screen.mainHandler. Parsed data is bound and the content is shown, while a null parse
 * result shows a fixed error. Any Throwable is turned into a message by SafeUserMessage, with that
 * same text as the fallback. Both posted blocks do nothing once the screen is destroyed.
 */
package com.dalredor.nativescreen.single

import com.dalredor.Session
import com.dalredor.nativescreen.net.FkApiClient
import com.dalredor.util.SafeUserMessage

class FetchSingleTask(
    private val session: Session?,
    private val userId: Long,
    private val apiBase: String,
    private val screen: SingleScreenView
) : Function0<Unit> {
    override fun invoke() {
        try {
            val headers = linkedMapOf<String, String>()
            val sessionToken = session?.sessionToken
            // Unlike the comments task, this needs only a non-blank session token. The user-id
            // header comes from the userId passed in, not from the session.
            if (session != null && !sessionToken.isNullOrBlank()) {
                headers["x-fk-user-id"] = userId.toString()
                headers["x-fk-session"] = sessionToken
            }
            val response = FkApiClient.signedRequest(
                apiBase,
                "/single",
                "GET",
                mapOf(
                    "userID" to userId.toString(),
                    "postID" to screen.postId.toString()
                ),
                headers
            )
            val data = SingleParser.parseSingle(response)
            screen.mainHandler.post {
                if (screen.destroyed) return@post
                if (data == null) {
                    screen.showError("خطا در دریافت اطلاعات")
                } else {
                    screen.bindData(data)
                    screen.showContent()
                }
            }
        } catch (e: Throwable) {
            screen.mainHandler.post {
                if (screen.destroyed) return@post
                screen.showError(SafeUserMessage.fromThrowable(e, "خطا در دریافت اطلاعات"))
            }
        }
    }
}
