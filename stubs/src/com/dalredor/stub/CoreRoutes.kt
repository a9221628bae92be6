// Stand-in API server: the [core] endpoints (bootstrap, crash logs, log-in, session check, log-out).
package com.dalredor.stub

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

private const val SESSION_DAYS = 30L

internal fun StubServer.installCoreRoutes() {
  // What the app needs to start: its API base (this server), the client platform, the app URL
  // and the home payload that HomeFragment reads.
  route("/bootstrap") { req ->
    val platform = req.param("platform", "client_platform")?.trim()?.lowercase()?.ifBlank { null } ?: "android"
    StubResponse.json(
      JSONObject()
        .put("api_base", baseUrl)
        .put("client_platform", platform)
        .put("app_url", baseUrl)
        .put("home", homePayload()),
    )
  }

  // Crash logs from CrashLogReporter.flushPending, under each path it tries in turn.
  for (path in listOf("/clientLog", "/clientErrorLog", "/mobileErrorLog", "/bugReport")) {
    route(path) { req ->
      if (req.method != "POST") throw StubError(405, "فقط POST پذیرفته می‌شود")
      val payload = runCatching { JSONObject(req.body) }.getOrNull()
        ?.takeIf { it.has("type") || it.has("message") }
        ?: throw StubError(400, "گزارش خطا نامعتبر است")
      val id = data.nextId++
      payload.put("id", id).put("endpoint", path)
      data.sessionUser(req)?.let { payload.put("user_id", it.getLong("id")) }
      data.clientLogs.add(payload)
      StubResponse.json(JSONObject().put("status", true).put("message", "saved").put("id", id))
    }
  }

  // Log-in: {"username","password"} -> a new session for that user.
  route("/login") { req ->
    if (req.method != "POST") throw StubError(405, "فقط POST پذیرفته می‌شود")
    val username = req.param("username")?.trim().orEmpty()
    val password = req.param("password").orEmpty()
    if (username.isEmpty() || password.isEmpty()) throw StubError(400, "نام کاربری و رمز عبور را وارد کنید")
    val user = data.userByName(username)?.takeIf { it.getString("password") == password }
      ?: throw StubError(401, "نام کاربری یا رمز عبور اشتباه است")
    val device = req.param("device")?.ifBlank { null } ?: req.header("user-agent") ?: "Android"
    val token = data.newSession(user.getLong("id"), device)
    val expires = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
      .apply { timeZone = TimeZone.getTimeZone("UTC") }
      .format(Date(System.currentTimeMillis() + SESSION_DAYS * 86_400_000L))
    StubResponse.json(
      JSONObject()
        .put("status", true)
        .put("message", "خوش آمدید")
        .put("user_id", user.getLong("id"))
        .put("session", token)
        .put("expires", expires),
    )
  }

  // Whether the session in the request headers is still one this server knows.
  route("/sessionCheck") { req ->
    val user = data.sessionUser(req)
    if (user == null) {
      val sent = req.header("x-fk-session") ?: req.param("session", "session_token")
      val message = if (sent.isNullOrBlank()) "ابتدا وارد حساب کاربری شوید" else "نشست شما پایان یافته است. دوباره وارد شوید."
      StubResponse.json(JSONObject().put("valid", false).put("message", message), 401)
    } else {
      StubResponse.json(JSONObject().put("valid", true).put("user_id", user.getLong("id")))
    }
  }

  // Log-out: ends the session in the request headers.
  route("/logout") { req ->
    data.requireUser(req)
    val token = req.header("x-fk-session") ?: req.param("session", "session_token")
    data.sessions.remove(token)
    data.sessionInfo.remove(token)
    StubResponse.json(JSONObject().put("status", true).put("message", "از حساب خارج شدید"))
  }
}
