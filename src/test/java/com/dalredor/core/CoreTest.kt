/*
 * Covers app-wide plumbing against the test server. ApiBootstrapper fills AppState and can restore
 * it from a cache, and FkApiClient signs requests with AppState.session, throwing ApiException
 * with the status and body on a refusal. SafeUserMessage masks credentials. CrashLogReporter
 * stores an uncaught crash and sends it on the next start, and MobileSessionInvalidation restarts
 * into login when the server drops a session. AppState is global and outlives each test, so tests
 * reset the fields they depend on.
 */
package com.dalredor.core

import android.app.Activity
import com.dalredor.ApiBootstrapper
import com.dalredor.AppState
import com.dalredor.CrashLogReporter
import com.dalredor.MobileSessionInvalidation
import com.dalredor.Session
import com.dalredor.SessionStore
import com.dalredor.nativescreen.net.FkApiClient
import com.dalredor.start.launchApp
import com.dalredor.stub.StubResponse
import com.dalredor.testing.StubTest
import com.dalredor.util.SafeUserMessage
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreTest : StubTest() {

  /**
   * Clearing these three fields makes it visible whether restore or bootstrap actually filled them
   * in.
   */
  private fun clearAppState() {
    AppState.apiBase = null
    AppState.homeJson = null
    AppState.session = null
  }

  @Test
  fun bootstrapFillsAppStateAndTheCacheBringsItBack() {
    clearAppState()
    // Nothing has been cached yet, so the restore reports false.
    assertFalse(ApiBootstrapper.restoreCachedState(context))

    val stages = ArrayList<String>()
    ApiBootstrapper.bootstrap(context) { stages += it }
    // The progress callback sees the stages in this fixed order, ending with done.
    assertEquals(listOf("connect", "config", "home", "done"), stages)
    assertEquals(server.baseUrl, AppState.apiBase)
    val home = JSONObject(AppState.homeJson!!)
    assertTrue(home.has("home_widgets"))
    // The home answer carries an app_url equal to the server's base URL.
    assertEquals(server.baseUrl, home.getString("app_url"))

    clearAppState()
    assertTrue(ApiBootstrapper.restoreCachedState(context))
    assertEquals(server.baseUrl, AppState.apiBase)
    assertEquals(home.toString(), AppState.homeJson)

    // A refused bootstrap throws (HomeFragment and the splash show it) and keeps the cache.
    server.route("/bootstrap") { StubResponse.error(503, "down") }
    // A 503 from /bootstrap surfaces as IllegalStateException, and the home JSON cached from the
    // earlier bootstrap is left unchanged.
    assertThrows(IllegalStateException::class.java) { ApiBootstrapper.bootstrap(context) {} }
    assertEquals(home.toString(), AppState.homeJson)
  }

  @Test
  fun signedRequestsCarryTheSessionAndRefusalsThrowWithTheStatus() {
    // Log-in through the alias parameter names (baseUrl, endpoint, bodyJson).
    val raw = FkApiClient.signedRequest(
      baseUrl = server.baseUrl,
      endpoint = "/login",
      method = "POST",
      bodyJson = JSONObject().put("username", "sara").put("password", "sara1234").toString(),
    )
    val login = JSONObject(raw)
    // The session is built from the login reply, and signedRequest reads it from AppState.session
    // on each call.
    AppState.session = Session(login.getLong("user_id"), login.getString("session"), login.getString("expires"))

    // The stand-in only accepts the session if both headers arrived.
    val check = JSONObject(FkApiClient.signedRequest(server.baseUrl, "/sessionCheck", "GET"))
    // The check reports valid for the user id that the login returned.
    assertTrue(check.getBoolean("valid"))
    assertEquals(2L, check.getLong("user_id"))

    // An unknown token is refused with 401, and the reply body is still readable on the exception.
    AppState.session = Session(2L, "not-a-session")
    val refused = assertThrows(FkApiClient.ApiException::class.java) {
      FkApiClient.signedRequest(server.baseUrl, "/sessionCheck", "GET")
    }
    assertEquals(401, refused.code)
    assertFalse(JSONObject(refused.body!!).getBoolean("valid"))

    val badPassword = assertThrows(FkApiClient.ApiException::class.java) {
      // The second set of parameter names (apiBase, path, jsonRaw) reaches the same call, and a
      // wrong password also gives 401.
      FkApiClient.signedRequest(apiBase = server.baseUrl, path = "/login", method = "POST", jsonRaw = """{"username":"sara","password":"x"}""")
    }
    assertEquals(401, badPassword.code)
  }

  @Test
  fun sanitizedTextMasksACredentialAfterItsScheme() {
    // The header name is kept with its colon turned into =, while the scheme and token together
    // become [secure].
    assertEquals("failed: Authorization=[secure]", SafeUserMessage.sanitize("failed: Authorization: Bearer abc123"))
  }

  @Test
  fun crashStoredByTheHandlerIsSentAtTheNextStart() {
    // Bootstrapping first fills AppState.apiBase for the upload that happens later in this test.
    ApiBootstrapper.bootstrap(context) {}
    val original = Thread.getDefaultUncaughtExceptionHandler()
    var chained: Throwable? = null
    try {
      // The handler chain must end in a harmless handler, and install() must run for this
      // test's application (its guard survives from earlier tests in this JVM).
      Thread.setDefaultUncaughtExceptionHandler { _, e -> chained = e }
      CrashLogReporter::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(CrashLogReporter, false)
      CrashLogReporter.install(context)
      val crash = RuntimeException("boom", IllegalStateException("root cause"))
      // The installed handler must store the crash and then pass it on to the previous handler,
      // which records it in chained.
      Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
      assertEquals(crash, chained)
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(original)
    }
    // Mode 0 is MODE_PRIVATE. The pending payload key is what the next start looks for and removes
    // once the crash is sent.
    val pending = context.getSharedPreferences("dalredor_crash_reporter", 0)
    assertTrue(pending.contains("pending_uncaught_crash_payload"))

    // Next start (a new process: the flush guard is down again), from the launcher: SplashActivity
    // and MainActivity both restore the cached bootstrap, and the crash goes out once though the
    // upload is slow. /clientLog refuses, so the next fallback path takes it.
    (CrashLogReporter::class.java.getDeclaredField("flushed").apply { isAccessible = true }.get(CrashLogReporter) as AtomicBoolean).set(false)
    // Every /clientLog call takes 500 ms and then fails with 500.
    server.route("/clientLog") { Thread.sleep(500); StubResponse.error(500, "down") }
    clearAppState()
    launchApp()
    waitUntil(what = "crash log sent") { !pending.contains("pending_uncaught_crash_payload") }
    Thread.sleep(1000) // a second upload would reach the stand-in meanwhile
    // single() proves that only one upload arrived. Its endpoint field shows that it went out
    // through /clientErrorLog.
    val log = server.data.clientLogs.single()
    assertEquals("/clientErrorLog", log.getString("endpoint"))
    assertEquals("java.lang.RuntimeException", log.getString("type"))
    assertEquals("root cause", log.getString("root_cause_message"))
    // The crash was raised on the test thread, which Robolectric runs as the main thread.
    assertTrue(log.getBoolean("is_main_thread"))
  }

  @Test
  fun sessionCheckLogsOutASessionTheServerNoLongerKnows() {
    val session = login("demo")
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // Removing the token under the server's data lock makes the server forget the session while
    // the app still holds it.
    synchronized(server.data) { server.data.sessions.remove(session.sessionToken) }

    MobileSessionInvalidation.probeSessionIfNeeded(activity)
    // The probe runs asynchronously, so the test waits until a restart intent has been queued.
    waitUntil(what = "restart") { shadowOf(activity).peekNextStartedActivity() != null }

    val intent = shadowOf(activity).nextStartedActivity
    // The restart targets the activity's own class, with extras for the account tab, a forced
    // login and a message. The session is then gone from AppState and from SessionStore.
    assertEquals(Activity::class.java.name, intent.component!!.className)
    assertEquals("account", intent.getStringExtra("open_tab"))
    assertTrue(intent.getBooleanExtra("force_login", false))
    assertEquals("نشست شما پایان یافته است. دوباره وارد شوید.", intent.getStringExtra("session_invalid_message"))
    assertNull(AppState.session)
    assertNull(SessionStore.load(context))
  }
}
