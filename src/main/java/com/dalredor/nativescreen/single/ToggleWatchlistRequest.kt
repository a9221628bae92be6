/*
 * Toggles the watchlist state of the current post and updates the screen from the reply. Reply
 * parsing is deliberately lenient: if the payload cannot be parsed or holds no usable field, the
 * screen's current watchlisted value is kept. screen.watchBusy is reset on both paths, followed by
 * updateWatchlistUi.
 */
package com.dalredor.nativescreen.single

import com.dalredor.Session
import com.dalredor.nativescreen.net.FkApiClient
import org.json.JSONObject
import org.json.JSONTokener

internal class ToggleWatchlistRequest(
    private val apiBase: String,
    private val session: Session,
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
                .put("postID", screen.postId)
                .toString()
            val responseText = FkApiClient.signedRequest(
                apiBase,
                "/AddToWatchlist",
                "POST",
                extraHeaders = headers,
                bodyJson = body,
            )
            // A parse failure here gives null instead of throwing, so unreadable replies still go
            // through the fallback chain below.
            val payload = try { JSONTokener(responseText).nextValue() } catch (_: Throwable) { null }
            // The result may be wrapped in "data" or "result".
            val data = when (payload) {
                is JSONObject -> payload.opt("data").takeIf { it != null } ?: payload.opt("result").takeIf { it != null } ?: payload
                else -> payload
            }
            // A "data" or "result" value that is not an object leaves obj null and flag empty, so
            // the current state is kept.
            val obj = data as? JSONObject
            val flag = obj?.optString("flag").orEmpty()
            // An explicit "watchlist" key takes precedence over "flag". For example,
            // {"result":{"flag":"Remove"}} gives false, and {"flag":"ADD"} gives true because the
            // comparison ignores case.
            val nextValue = when {
                obj != null && obj.has("watchlist") -> obj.optBoolean("watchlist")
                flag.equals("add", ignoreCase = true) -> true
                flag.equals("remove", ignoreCase = true) -> false
                else -> screen.watchlisted
            }
            // The new value is set before updateWatchlistUi runs so the redraw shows it.
            screen.mainHandler.post {
                screen.watchlisted = nextValue
                screen.watchBusy = false
                screen.updateWatchlistUi()
            }
        } catch (_: Throwable) {
            screen.mainHandler.post {
                screen.watchBusy = false
                screen.updateWatchlistUi()
            }
        }
    }
}
