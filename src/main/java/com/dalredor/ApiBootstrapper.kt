package com.dalredor

import android.content.Context
import android.content.pm.PackageManager
import com.dalredor.nativescreen.net.FkNetworkCompat
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/**
 * Fetches what the app needs to start from the API base setting (R.string.api_base_url, or the
 * system property dalredor.api_base), keeps it in AppState and caches it for the next start.
 */
object ApiBootstrapper {
  private const val PREFS = "dalredor_bootstrap"
  private const val KEY_API_BASE = "api_base"
  private const val KEY_HOME_JSON = "home_json"
  private const val KEY_PLATFORM = "client_platform"

  /** Blocking; run it off the main thread. Throws when the bootstrap fails. */
  fun bootstrap(context: Context, onStage: (String) -> Unit) {
    val appCtx = context.applicationContext
    onStage("connect")
    val configured = configuredApiBase(appCtx)
    val platform = clientPlatform(appCtx)
    val url = "$configured/bootstrap".toHttpUrl().newBuilder().addQueryParameter("platform", platform).build()
    val client = FkNetworkCompat.bootstrapClientBuilder().build()
    val raw = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
      val text = response.body?.string().orEmpty()
      // The body's JSON message, or none: SafeUserMessage then shows the splash's own fallback.
      if (!response.isSuccessful) throw IllegalStateException(runCatching { JSONObject(text).optString("message") }.getOrDefault(""))
      text
    }
    onStage("config")
    val root = JSONObject(raw)
    val apiBase = root.optString("api_base").trim().trimEnd('/').ifBlank { configured }
    val home = root.optJSONObject("home") ?: JSONObject()
    if (!home.has("app_url") && root.has("app_url")) home.put("app_url", root.optString("app_url"))
    onStage("home")
    val homeJson = home.toString()
    AppState.apiBase = apiBase
    AppState.homeJson = homeJson
    AppState.clientPlatform = root.optString("client_platform").ifBlank { platform }
    if (AppState.session == null) AppState.session = SessionStore.load(appCtx)
    appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString(KEY_API_BASE, apiBase)
      .putString(KEY_HOME_JSON, homeJson)
      .putString(KEY_PLATFORM, AppState.clientPlatform)
      .commit()
    CrashLogReporter.flushPending(appCtx, apiBase)
    onStage("done")
  }

  /** Puts the cached bootstrap back into AppState; false when there is none. Quick: prefs only. */
  fun restoreCachedState(context: Context): Boolean {
    val appCtx = context.applicationContext
    val sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val apiBase = sp.getString(KEY_API_BASE, null)
    val homeJson = sp.getString(KEY_HOME_JSON, null)
    if (apiBase.isNullOrBlank() || homeJson.isNullOrBlank()) return false
    AppState.apiBase = apiBase
    AppState.homeJson = homeJson
    AppState.clientPlatform = sp.getString(KEY_PLATFORM, null) ?: clientPlatform(appCtx)
    if (AppState.session == null) AppState.session = SessionStore.load(appCtx)
    Thread { CrashLogReporter.flushPending(appCtx, apiBase) }.start()
    return true
  }

  private fun configuredApiBase(context: Context): String =
    (System.getProperty("dalredor.api_base") ?: context.getString(R.string.api_base_url)).trim().trimEnd('/')

  private fun clientPlatform(context: Context): String =
    if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) "android" else "tv"
}
