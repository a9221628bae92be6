package com.dalredor.nativescreen.account

import com.dalredor.Session
import com.dalredor.nativescreen.player.Playset
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Parsers for the account endpoints. Every body is a JSON object whose fields may sit at the root
 * or under "data". A "status" (or, without it, a "success") that is false, 0 or "0" marks a
 * refusal; a body without either counts as accepted. An unparsable body is a failure.
 */
object AccountParser {

    /**
     * POST /login: {"status":true,"user_id":N,"session":"token","expires":"..."}. The session is
     * null when the status refuses or the user id or token is missing; the second value is the
     * server's message, if any.
     */
    fun parseLogin(raw: String?): Pair<Session?, String?> {
        val root = obj(raw) ?: return null to null
        val message = message(root)
        if (!statusOk(root)) return null to message
        val userId = long(pick(root, "user_id", "userID", "userId")) ?: 0L
        val token = string(pick(root, "session", "session_token", "token"))
        if (userId <= 0L || token.isBlank()) return null to message
        val expires = string(pick(root, "expires")).ifBlank { null }
        return Session(userId, token, expires) to message
    }

    /**
     * GET /userData (or the "user" object of /userPanelData). No user id and no user name give
     * null data.
     */
    fun parseUser(raw: String?): UserResult {
        val root = obj(raw) ?: return UserResult(false, null, null)
        val data = root.optJSONObject("data") ?: root
        val user = userData(data.optJSONObject("user") ?: data)
        return UserResult(statusOk(root) && user != null, message(root), user)
    }

    /**
     * GET /userPanelData, or /userData in its place: the user and "subscriberStatus" (or
     * "subscriber_status") from the data object or its "user". A status of true, a non-zero number,
     * "1" or "true" is subscribed; anything else, or none, is not. Data is null when the status
     * refuses or the body names neither a user nor a status.
     */
    fun parseUserPanel(raw: String?): UserPanelResult {
        val root = obj(raw) ?: return UserPanelResult(false, null, null)
        val message = message(root)
        if (!statusOk(root)) return UserPanelResult(false, message, null)
        val data = root.optJSONObject("data") ?: root
        val user = parseUser(raw).data
        val status = present(data, "subscriberStatus", "subscriber_status")
            ?: data.optJSONObject("user")?.let { present(it, "subscriberStatus", "subscriber_status") }
        if (user == null && status == null) return UserPanelResult(false, message, null)
        return UserPanelResult(true, message, UserPanelData(user, truthy(status)))
    }

    /**
     * GET /profile: name, email and mobile. Null when the status refuses or none of the three is
     * present.
     */
    fun parseProfile(raw: String?): EditProfileScreenView.ProfileData? {
        val root = obj(raw) ?: return null
        if (!statusOk(root)) return null
        val data = root.optJSONObject("data") ?: root
        val src = data.optJSONObject("user") ?: data
        val name = present(src, "name", "display_name")
        val email = present(src, "email", "user_email")
        val mobile = present(src, "mobile", "phone")
        if (name == null && email == null && mobile == null) return null
        return EditProfileScreenView.ProfileData(string(name), string(email), string(mobile))
    }

    /**
     * POST /saveProfile and /changePassword: accepted or not, and the server's message.
     */
    fun parseMutation(raw: String?): Pair<Boolean, String?> {
        val root = obj(raw) ?: return false to null
        return statusOk(root) to message(root)
    }

    /**
     * GET /panelPage: the rows from "items" (at the root or under "data"), from "data" as an
     * array, or from a bare array. Rows without a title are skipped; a missing type is "title".
     * Null when the body is unparsable, refused, or holds no list.
     */
    fun parsePanelPage(raw: String?): List<PanelPageItem>? {
        val value = runCatching { JSONTokener(raw.orEmpty()).nextValue() }.getOrNull()
        val arr = when (value) {
            is JSONArray -> value
            is JSONObject -> {
                if (!statusOk(value)) return null
                value.optJSONArray("items")
                    ?: value.optJSONObject("data")?.optJSONArray("items")
                    ?: value.optJSONArray("data")
                    ?: return null
            }
            else -> return null
        }
        val out = ArrayList<PanelPageItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val title = string(present(o, "title", "title_fa", "name"))
            if (title.isBlank()) continue
            out.add(
                PanelPageItem(
                    type = string(present(o, "type")).lowercase().ifBlank { "title" },
                    id = long(present(o, "id", "postID", "post_id")) ?: 0L,
                    name = string(present(o, "name")),
                    title = title,
                    subtitle = string(present(o, "subtitle")),
                    text = string(present(o, "text"))
                )
            )
        }
        return out
    }

    /**
     * GET /getPlaySet: the player settings colorSubtitle, sizeSubtitle, bgSubtitle and quality (as
     * text, at the root or under "data"); a missing one keeps the player's default. Null when the
     * status refuses or none of the four is present.
     */
    fun parsePlayset(raw: String?): Playset? {
        val root = obj(raw) ?: return null
        if (!statusOk(root)) return null
        val data = root.optJSONObject("data") ?: root
        val keys = arrayOf("colorSubtitle", "sizeSubtitle", "bgSubtitle", "quality")
        if (present(data, *keys) == null) return null
        val d = Playset.DEFAULT
        fun text(key: String, fallback: String) = string(present(data, key)).ifBlank { fallback }
        return Playset(
            colorSubtitle = text("colorSubtitle", d.colorSubtitle),
            sizeSubtitle = text("sizeSubtitle", d.sizeSubtitle),
            bgSubtitle = text("bgSubtitle", d.bgSubtitle),
            quality = text("quality", d.quality),
        )
    }

    private fun userData(o: JSONObject): UserData? {
        val userId = long(present(o, "user_id", "userID", "ID", "id")) ?: 0L
        val username = string(present(o, "username", "user_login"))
        if (userId <= 0L && username.isBlank()) return null
        val displayName = string(present(o, "display_name", "name")).ifBlank { username }
        return UserData(userId, username, displayName, string(present(o, "email", "user_email")))
    }

    private fun obj(raw: String?): JSONObject? =
        runCatching { JSONTokener(raw.orEmpty()).nextValue() as? JSONObject }.getOrNull()

    private fun statusOk(o: JSONObject): Boolean {
        val status = present(o, "status") ?: present(o, "success") ?: return true
        return truthy(status)
    }

    private fun message(o: JSONObject): String? =
        string(pick(o, "message", "msg")).ifBlank { null }

    /** The first key present (and not JSON null) in o, then in o's "data" object. */
    private fun pick(o: JSONObject, vararg keys: String): Any? =
        present(o, *keys) ?: o.optJSONObject("data")?.let { present(it, *keys) }

    private fun present(o: JSONObject, vararg keys: String): Any? {
        for (k in keys) {
            val v = o.opt(k) ?: continue
            if (v != JSONObject.NULL) return v
        }
        return null
    }

    private fun truthy(v: Any?): Boolean = when (v) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v.trim() == "1" || v.trim().equals("true", ignoreCase = true)
        else -> false
    }

    private fun long(v: Any?): Long? = when (v) {
        is Number -> v.toLong()
        is String -> v.trim().toLongOrNull()
        else -> null
    }

    private fun string(v: Any?): String = when (v) {
        null -> ""
        is String -> v.trim()
        else -> v.toString().trim()
    }
}
