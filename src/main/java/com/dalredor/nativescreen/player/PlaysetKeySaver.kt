/*
 * Saves one key/value playset setting to /SavePlaysetByKey, using the session's user id and token
 * as headers. It ignores both the response and any thrown error.
 */
package com.dalredor.nativescreen.player

import com.dalredor.AppState
import com.dalredor.Session
import com.dalredor.nativescreen.net.FkApiClient
import org.json.JSONObject

internal class PlaysetKeySaver(
    private val session: Session,
    private val key: String,
    private val value: String
) : () -> Unit {
    override fun invoke() {
        try {
            val body = JSONObject().put("key", key).put("value", value).toString()
            // With no API base set, the call is skipped silently after the body is built.
            val base = AppState.apiBase ?: return
            FkApiClient.signedRequest(
                base,
                "/SavePlaysetByKey",
                "POST",
                headers = mapOf(
                    "x-fk-user-id" to session.userId.toString(),
                    "x-fk-session" to session.sessionToken
                ),
                body = body
            )
        } catch (_: Throwable) {
        }
    }
}
