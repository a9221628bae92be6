/*
 * Base class that gives each test its own stub API server and a clean app session, torn down after
 * the test. Subclasses log users in and wait on conditions while the server answers on its own
 * threads.
 */
package com.dalredor.testing

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.dalredor.AppState
import com.dalredor.Session
import com.dalredor.SessionStore
import com.dalredor.stub.StubData
import com.dalredor.stub.StubServer
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** Starts a fresh stand-in API server on a free port for each test and points the app at it. */
abstract class StubTest {
  lateinit var server: StubServer

  val context: android.content.Context get() = RuntimeEnvironment.getApplication()

  @Before
  fun startStub() {
    // The base URL goes both to a system property and to AppState, so code reading either reaches
    // this server.
    server = StubServer(StubData.load()).start()
    System.setProperty("dalredor.api_base", server.baseUrl)
    AppState.apiBase = server.baseUrl
    // Cleared before and after each test, so a login never carries into the next one.
    AppState.session = null
  }

  @After
  fun stopStub() {
    server.stop()
    System.clearProperty("dalredor.api_base")
    AppState.session = null
  }

  /** Logs a stand-in user in as the app's log-in does: a server session, stored and in AppState. */
  fun login(username: String = "demo"): Session {
    // An unknown username fails here on the !!.
    val user = server.data.userByName(username)!!
    // Taken under server.data's monitor so it does not interleave with other code locking the same
    // object.
    val token = synchronized(server.data) { server.data.newSession(user.getLong("id"), "test") }
    val session = Session(user.getLong("id"), token)
    SessionStore.save(context, session)
    AppState.session = session
    return session
  }

  /** Runs the main looper until the condition holds, while background threads answer. */
  fun waitUntil(timeoutMs: Long = 15_000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
      // idle runs what is due without moving the clock. The condition is checked before the
      // deadline, so one met on the last pass still passes. The 20 ms sleep gives other threads
      // time.
      shadowOf(Looper.getMainLooper()).idle()
      if (condition()) return
      if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
      Thread.sleep(20)
    }
  }
}
