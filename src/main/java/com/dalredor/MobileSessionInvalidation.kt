package com.dalredor

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import com.dalredor.nativescreen.net.FkApiClient
import org.json.JSONObject

/**
 * Asks the server whether the stored session still holds. A refused session is cleared and
 * MainActivity is sent to the Account tab with a forced log-in and the server's message.
 */
object MobileSessionInvalidation {
  private const val MIN_INTERVAL_MS = 30_000L

  @Volatile private var lastProbeAt = 0L
  @Volatile private var lastProbeToken: String? = null
  @Volatile private var running = false

  fun probeSessionIfNeeded(activity: Activity) {
    val session = AppState.session ?: SessionStore.load(activity).also { AppState.session = it } ?: return
    val apiBase = AppState.apiBase?.takeIf { it.isNotBlank() } ?: return
    // Rate-limited per session: a new log-in is checked at once.
    val now = SystemClock.elapsedRealtime()
    if (running || (session.sessionToken == lastProbeToken && now - lastProbeAt in 0 until MIN_INTERVAL_MS)) return
    running = true
    lastProbeAt = now
    lastProbeToken = session.sessionToken
    val appCtx = activity.applicationContext
    Thread {
      val message = try {
        val raw = FkApiClient.signedRequest(apiBase, "/sessionCheck", "GET")
        val root = JSONObject(raw)
        if (root.optBoolean("valid", true)) null else root.optString("message")
      } catch (e: FkApiClient.ApiException) {
        if (e.code == 401 || e.code == 403) {
          runCatching { JSONObject(e.body.orEmpty()).optString("message") }.getOrNull().orEmpty()
        } else {
          null
        }
      } catch (_: Throwable) {
        null
      } finally {
        running = false
      }
      if (message != null && AppState.session == session) {
        SessionStore.clear(appCtx)
        AppState.session = null
        activity.runOnUiThread {
          activity.startActivity(
            Intent(activity, activity.javaClass)
              .putExtra("open_tab", "account")
              .putExtra("force_login", true)
              .putExtra("session_invalid_message", message.ifBlank { "نشست شما منقضی شده است. دوباره وارد شوید." })
              .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
          )
        }
      }
    }.start()
  }
}
