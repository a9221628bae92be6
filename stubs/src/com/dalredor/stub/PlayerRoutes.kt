// Stand-in API server: the [player] endpoints.
package com.dalredor.stub

import org.json.JSONObject

/** What a user's playset holds before they save anything (the keys the app saves one by one). */
private val PLAYSET_DEFAULTS = linkedMapOf(
  "colorSubtitle" to "#FFFFFF",
  "sizeSubtitle" to "18",
  "bgSubtitle" to "#00000000",
  "quality" to "auto",
)

internal fun StubServer.installPlayerRoutes() {
  // The session user's player settings: the defaults under what the user saved.
  // -> {"status":true,"data":{"colorSubtitle","sizeSubtitle","bgSubtitle","quality"}} (all text)
  route("/getPlaySet") { req ->
    val userId = data.requireUser(req).getLong("id")
    StubResponse.json(JSONObject().put("status", true).put("data", playset(userId)))
  }

  // Saves one playset key: {key, value}; the key must be one of the four.
  route("/SavePlaysetByKey") { req ->
    val userId = data.requireUser(req).getLong("id")
    val key = req.param("key")?.trim().orEmpty()
    if (key !in PLAYSET_DEFAULTS) throw StubError(400, "کلید تنظیمات پخش نامعتبر است")
    val value = req.param("value")?.trim().orEmpty()
    if (value.isEmpty()) throw StubError(400, "مقدار تنظیمات پخش خالی است")
    data.playsets.getOrPut(userId) { JSONObject() }.put(key, value)
    StubResponse.json(
      JSONObject().put("status", true).put("message", "تنظیمات پخش ذخیره شد").put("data", playset(userId))
    )
  }

  // Saves where the user is in a title: {postID, current_time, duration (seconds, as text or
  // numbers), season, part}. The title's entry moves to the top of the user's history, which
  // GET /onlinelist shows.
  route("/SavePlayData") { req ->
    val userId = data.requireUser(req).getLong("id")
    val postId = req.param("postID", "postId")?.toLongOrNull() ?: throw StubError(400, "شناسه عنوان نامعتبر است")
    data.title(postId) ?: throw StubError(404, "عنوان پیدا نشد")
    val position = req.param("current_time")?.toDoubleOrNull()?.toLong()
      ?.takeIf { it >= 0 } ?: throw StubError(400, "زمان پخش نامعتبر است")
    val entry = JSONObject()
      .put("user_id", userId)
      .put("post_id", postId)
      .put("position", position)
      .put("duration", req.param("duration")?.toDoubleOrNull()?.toLong() ?: 0L)
      .put("season", req.param("season")?.toIntOrNull() ?: 0)
      .put("part", req.param("part")?.toIntOrNull() ?: 0)
      .put("time", System.currentTimeMillis() / 1000)
    val history = data.history.getOrPut(userId) { ArrayList() }
    history.removeAll { it.optLong("post_id") == postId }
    history.add(0, entry)
    StubResponse.json(JSONObject().put("status", true).put("message", "زمان پخش ذخیره شد"))
  }

  // GET /subs/<postId>.srt: a small SubRip file made from the title (its Persian name, its name
  // and year, its story), UTF-8; honours "Range: bytes=N-[M]".
  route("/subs/*") { req ->
    val postId = Regex("""(\d+)\.srt""").matchEntire(req.path.substringAfter("/subs/"))?.groupValues?.get(1)
      ?.toLongOrNull() ?: throw StubError(404, "no subtitle ${req.path}")
    val title = data.title(postId) ?: throw StubError(404, "no title $postId")
    val lines = listOf(
      title.optString("title_fa").ifBlank { title.optString("title") },
      "${title.optString("title")} (${title.optInt("year")})",
      title.optString("story"),
    ).filter { it.isNotBlank() }
    val srt = lines.mapIndexed { i, text -> "${i + 1}\n${srtTime(i * 5)} --> ${srtTime(i * 5 + 5)}\n$text\n" }
      .joinToString("\n")
    ranged(srt.toByteArray(), "application/x-subrip; charset=utf-8", req.header("range"))
  }

  // GET /trailer/<postId>: the title's trailer page, plain HTML.
  route("/trailer/*") { req ->
    val postId = req.path.substringAfter("/trailer/").trimEnd('/').toLongOrNull()
      ?: throw StubError(404, "no trailer ${req.path}")
    val title = data.title(postId) ?: throw StubError(404, "no title $postId")
    val name = html(title.optString("title_fa").ifBlank { title.optString("title") })
    val page = """<!DOCTYPE html>
      |<html lang="fa" dir="rtl"><head><meta charset="utf-8"><title>تریلر $name</title></head>
      |<body style="background:#000;color:#fff">
      |<h1>تریلر $name</h1>
      |<p>${html(title.optString("title"))} (${title.optInt("year")})</p>
      |<p>${html(title.optString("story"))}</p>
      |</body></html>
      |""".trimMargin()
    StubResponse.bytes(page.toByteArray(), "text/html; charset=utf-8")
  }
}

private fun StubServer.playset(userId: Long): JSONObject {
  val saved = data.playsets[userId]
  return JSONObject().also { out ->
    PLAYSET_DEFAULTS.forEach { (key, default) -> out.put(key, saved?.optString(key)?.ifBlank { null } ?: default) }
  }
}

private fun srtTime(sec: Int): String = "%02d:%02d:%02d,000".format(sec / 3600, sec % 3600 / 60, sec % 60)

private fun html(text: String): String =
  text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** The whole body (200) or the part a "bytes=N-[M]" range names (206; 416 past the end). */
private fun ranged(bytes: ByteArray, type: String, range: String?): StubResponse {
  val headers = linkedMapOf("Accept-Ranges" to "bytes")
  val m = range?.trim()?.let { Regex("""bytes=(\d+)-(\d*)""").matchEntire(it) }
    ?: return StubResponse(200, type, bytes, headers)
  val start = m.groupValues[1].toLong()
  val end = m.groupValues[2].toLongOrNull()?.coerceAtMost(bytes.size - 1L) ?: (bytes.size - 1L)
  if (start >= bytes.size || end < start) {
    return StubResponse(416, type, ByteArray(0), headers + ("Content-Range" to "bytes */${bytes.size}"))
  }
  return StubResponse(
    206, type, bytes.copyOfRange(start.toInt(), end.toInt() + 1),
    headers + ("Content-Range" to "bytes $start-$end/${bytes.size}"),
  )
}
