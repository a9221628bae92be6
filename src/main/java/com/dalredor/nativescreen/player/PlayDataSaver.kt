/*
 * Sends the playback position, duration, season, part and quality for the view's post to
 * /SavePlayData when invoked. The user id and session token go in headers, and the response is
 * ignored. Being a () -> Unit, it runs as a plain function value, and any thrown error is
 * swallowed so a failed save never reaches the caller.
 */
package com.dalredor.nativescreen.player

import com.dalredor.Session
import com.dalredor.nativescreen.net.FkApiClient
import org.json.JSONObject

internal class PlayDataSaver(
    private val session: Session,
    private val view: PlayerScreenView,
    private val posSec: Long,
    private val durSec: Long,
    private val season: Int,
    private val part: Int,
    private val qualityNum: Int,
    private val apiBase: String
) : () -> Unit {
    override fun invoke() {
        try {
            val headers = LinkedHashMap<String, String>()
            headers["x-fk-user-id"] = session.userId.toString()
            headers["x-fk-session"] = session.sessionToken
            // Position and duration are sent as strings, while season, part and quality stay
            // numbers.
            val body = JSONObject()
                .put("userID", session.userId)
                .put("postID", view.postId)
                .put("current_time", posSec.toString())
                .put("duration", durSec.toString())
                .put("season", season)
                .put("part", part)
                .put("quality", qualityNum)
                .toString()
            FkApiClient.signedRequest(apiBase, "/SavePlayData", "POST", headers = headers, body = body)
        } catch (_: Throwable) {
        }
    }
}
