/*
 * Adds the current post to, or removes it from, one user list, chosen by the add flag. A JSON
 * response is treated as a failure only when it says so. The result is reported through onFinished
 * with true or false, which is posted to the main handler unless the screen is already destroyed,
 * and a toast follows.
 */
package com.dalredor.nativescreen.single

import com.dalredor.nativescreen.net.FkApiClient
import com.dalredor.util.SafeUserMessage
import org.json.JSONObject
import org.json.JSONTokener

internal class MyListMembershipRequest(
    private val apiBase: String,
    private val userId: Long,
    private val sessionToken: String,
    private val choice: SingleScreenView.MyListChoice,
    private val screen: SingleScreenView,
    private val onFinished: (Boolean) -> Unit,
    private val add: Boolean,
) : Runnable {
    override fun run() {
        try {
            val body = JSONObject()
                .put("userID", userId)
                .put("listID", choice.id)
                .put("itemID", screen.postId)
                .toString()
            val responseText = FkApiClient.signedRequest(
                baseUrl = apiBase,
                path = if (add) "/addListItem" else "/removeListItem",
                method = "POST",
                extraHeaders = mapOf(
                    "x-fk-user-id" to userId.toString(),
                    "x-fk-session" to sessionToken,
                ),
                bodyJson = body,
            )
            // Text that cannot be parsed throws here and takes the failure branch.
            val payload = JSONTokener(responseText).nextValue()
            // A nested "data" object wins over the top level. A payload that is not an object
            // gives null, and no status check is made.
            val data = when (payload) {
                is JSONObject -> payload.opt("data") as? JSONObject ?: payload
                else -> null
            }
            // A missing "status" counts as success because of the true default; only an explicit
            // false fails, and the server's "message" is used as the error text when it has one.
            if (data != null && !data.optBoolean("status", true)) {
                throw IllegalStateException(data.optString("message", "تغییر لیست انجام نشد"))
            }
            screen.mainHandler.post {
                // When the screen is destroyed, onFinished is not called at all, on either path.
                if (screen.destroyed) return@post
                onFinished(true)
                val title = choice.title
                screen.showInlineToast(if (add) "به «$title» اضافه شد" else "از «$title» حذف شد")
            }
        } catch (error: Throwable) {
            screen.mainHandler.post {
                if (screen.destroyed) return@post
                onFinished(false)
                screen.showInlineToast(SafeUserMessage.fromThrowable(error, "تغییر لیست انجام نشد"))
            }
        }
    }
}
