// Stand-in API server: the [account] endpoints (user panel, profile, password, active sessions,
// my comments, the drawer's panel pages).
package com.dalredor.stub

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.installAccountRoutes() {
  // The user as AccountParser.parseUser reads it; subscriberStatus is false unless a test's own
  // call put the user in data.paidUsers.
  fun userJson(user: JSONObject): JSONObject = JSONObject()
    .put("user_id", user.getLong("id"))
    .put("username", user.getString("username"))
    .put("display_name", user.optString("name"))
    .put("email", user.optString("email"))

  route("/userData") { req ->
    val user = data.requireUser(req)
    StubResponse.json(JSONObject().put("status", true).put(
      "data", userJson(user).put("subscriberStatus", data.isPaid(user.getLong("id"))),
    ))
  }

  route("/userPanelData") { req ->
    val user = data.requireUser(req)
    StubResponse.json(JSONObject().put("status", true).put(
      "data", JSONObject().put("user", userJson(user)).put("subscriberStatus", data.isPaid(user.getLong("id"))),
    ))
  }

  route("/profile") { req ->
    val user = data.requireUser(req)
    StubResponse.json(JSONObject().put("status", true).put(
      "data", JSONObject()
        .put("name", user.optString("name"))
        .put("email", user.optString("email"))
        .put("mobile", user.optString("mobile")),
    ))
  }

  // Saves the fields sent; a blank name, an email without "@" or a mobile that is not digits are
  // refused with a message.
  route("/saveProfile") { req ->
    val user = data.requireUser(req)
    val name = req.param("name")?.trim()
    val email = req.param("email")?.trim()
    val mobile = req.param("mobile")?.trim()
    if (name != null && name.isEmpty()) throw StubError(400, "نام نمی‌تواند خالی باشد")
    if (!email.isNullOrEmpty() && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw StubError(400, "ایمیل معتبر نیست")
    if (!mobile.isNullOrEmpty() && !mobile.all { it.isDigit() }) throw StubError(400, "شماره موبایل معتبر نیست")
    name?.let { user.put("name", it) }
    email?.let { user.put("email", it) }
    mobile?.let { user.put("mobile", it) }
    StubResponse.json(JSONObject().put("status", true).put("message", "اطلاعات با موفقیت بروزرسانی شد"))
  }

  // Checks the old password, then sets the new one (at least 6 characters).
  route("/changePassword") { req ->
    val user = data.requireUser(req)
    val old = req.param("old_password", "current_password").orEmpty()
    val next = req.param("new_password").orEmpty()
    if (old != user.getString("password")) throw StubError(400, "رمز عبور فعلی اشتباه است")
    if (next.length < 6) throw StubError(400, "رمز عبور جدید باید دست‌کم ۶ نویسه باشد")
    user.put("password", next)
    StubResponse.json(JSONObject().put("status", true).put("message", "رمز عبور با موفقیت تغییر کرد"))
  }

  // A session's public id: a digest of its token, so the token itself is never listed.
  fun sessionId(token: String): String =
    MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

  fun requestToken(req: StubRequest): String? = req.header("x-fk-session") ?: req.param("session", "session_token")

  route("/activeSessions") { req ->
    val user = data.requireUser(req)
    val current = requestToken(req)
    val items = data.sessions.filter { it.value == user.getLong("id") }.keys.map { token ->
      val info = data.sessionInfo[token] ?: JSONObject()
      JSONObject()
        .put("id", sessionId(token))
        .put("device", info.optString("device").ifBlank { "دستگاه ناشناس" })
        .put("ip", info.optString("ip"))
        .put("login_at", info.optLong("created"))
        .put("is_current", token == current)
    }
    StubResponse.json(JSONObject().put("status", true).put("items", jsonArrayOf(items)))
  }

  route("/revokeSession") { req ->
    val user = data.requireUser(req)
    val id = req.param("session_id")?.trim().orEmpty()
    val token = data.sessions.entries.firstOrNull { it.value == user.getLong("id") && sessionId(it.key) == id }?.key
      ?: throw StubError(404, "نشست پیدا نشد")
    data.sessions.remove(token)
    data.sessionInfo.remove(token)
    StubResponse.json(JSONObject().put("status", true).put("message", "نشست خارج شد"))
  }

  // The session user's comments, newest first, per_page (20) a page.
  route("/comments") { req ->
    val user = data.requireUser(req)
    val page = req.param("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val perPage = req.param("per_page")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
    val mine = data.comments.filter { it.optLong("user_id") == user.getLong("id") }
      .sortedWith(compareByDescending<JSONObject> { it.optString("date") }.thenByDescending { it.optLong("id") })
    val slice = mine.drop((page - 1) * perPage).take(perPage).map {
      JSONObject()
        .put("commentID", it.getLong("id"))
        .put("comment_post_ID", it.optLong("post_id"))
        .put("comment_author", user.optString("name").ifBlank { user.getString("username") })
        .put("comment_date", it.optString("date"))
        .put("comment_content", it.optString("text"))
        .put("likedCount", it.optInt("likes"))
        .put("dislikedCount", it.optInt("dislikes"))
        .put("spoil", it.optBoolean("spoil", false))
    }
    StubResponse.json(JSONObject().put("status", true).put("page", page).put("total", mine.size).put("comments", jsonArrayOf(slice)))
  }

  // The drawer's pages, computed from the catalogue per key.
  route("/panelPage") { req ->
    fun titleRow(t: JSONObject): JSONObject = JSONObject()
      .put("type", "title")
      .put("id", t.getLong("id"))
      .put("title", t.optString("title_fa").ifBlank { t.getString("title") })
      .put("subtitle", "${t.getString("title")} • ${t.optInt("year")} • IMDb ${t.optDouble("imdb")}")
    val byImdb = compareByDescending<JSONObject> { it.optDouble("imdb") }
    val items: List<JSONObject> = when (val key = req.param("key")?.trim().orEmpty()) {
      "artists_page" -> (catalogArray("actors")).map {
        JSONObject()
          .put("type", "actor")
          .put("name", it.getString("name"))
          .put("title", it.optString("name_fa").ifBlank { it.getString("name") })
          .put("subtitle", it.getString("name") + (it.optString("birth").takeIf { b -> b.isNotBlank() }?.let { b -> " • متولد $b" } ?: ""))
          .put("text", it.optString("bio"))
      }
      "lists_archive_page" -> data.myLists.values.flatten().filter { (it.optJSONArray("items")?.length() ?: 0) > 0 }.map {
        val author = data.user(it.optLong("user_id"))?.optString("name").orEmpty()
        JSONObject()
          .put("type", "list")
          .put("id", it.getLong("id"))
          .put("title", it.getString("title"))
          .put("subtitle", "${it.getJSONArray("items").length()} عنوان" + if (author.isNotBlank()) " • $author" else "")
      }
      "top250_movies_page" -> data.titles.filter { it.optBoolean("top250") && it.optString("type") == "movie" }.sortedWith(byImdb).map { titleRow(it) }
      "top250_series_page" -> data.titles.filter { it.optBoolean("top250") && it.optString("type") == "series" }.sortedWith(byImdb).map { titleRow(it) }
      "boxoffice_page" -> data.titles.filter { it.optBoolean("box_office") }.sortedByDescending { it.optLong("views") }.map { titleRow(it) }
      "faq_page" -> catalogArray("faq").map { JSONObject().put("type", "faq").put("title", it.getString("q")).put("text", it.getString("a")) }
      else -> throw StubError(404, "صفحه $key پیدا نشد")
    }
    StubResponse.json(JSONObject().put("status", true).put("items", JSONArray(items)))
  }
}

private fun StubServer.catalogArray(name: String): List<JSONObject> = data.catalog.optJSONArray(name)?.objects().orEmpty()
