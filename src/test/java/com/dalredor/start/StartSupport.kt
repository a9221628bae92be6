/*
 * Shared launch and interaction helpers for Robolectric tests: a clock-advancing settle step,
 * waiting for an activity start, launching through the splash screen, and finding and clicking
 * texts. All waiting goes through StubTest.waitUntil, each pass calling settle so simulated time
 * moves while background threads answer.
 */
package com.dalredor.start

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.dalredor.MainActivity
import com.dalredor.R
import com.dalredor.SplashActivity
import com.dalredor.testing.StubTest
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Lets frames, posted work and short delays run. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/** The next activity [from] starts of the given class; others it started meanwhile are passed over. */
fun StubTest.waitForStart(from: Activity, type: Class<out Activity>): Intent {
  var found: Intent? = null
  waitUntil(what = "start of ${type.simpleName}") {
    settle()
    // Drains the shadow's queue of started intents until one names the wanted class. Intents
    // passed over are removed for good. An empty queue ends the sequence with null, so the wait
    // goes on.
    found = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
    found != null
  }
  return found!!
}

/**
 * Launches the app as the launcher does, through SplashActivity (with [intent]'s action, data and
 * extras) up to MainActivity. The clock first passes MainActivity's 800 ms double-tap guard on
 * elapsedRealtime, long past on a device.
 */
fun StubTest.launchApp(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> {
  passLaunchGuard()
  val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
  // MainActivity is built from the very intent the splash issued, so that intent's action, data
  // and extras reach it; setup runs it through create, start and resume.
  return Robolectric.buildActivity(MainActivity::class.java, waitForStart(splash, MainActivity::class.java)).setup()
}

/** Lets a second pass, as between two taps: MainActivity drops a launch within 800 ms of the last. */
fun passLaunchGuard() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

/**
 * Pre-order list of this view and every descendant, each parent before its children.
 */
fun View.tree(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).tree() } else listOf(this)

/**
 * Only classic TextViews count; text drawn by Compose is not seen here.
 */
fun Activity.shownTexts(): List<String> =
  window.decorView.tree().filter { it is TextView && it.isShown && it.text.isNotBlank() }.map { (it as TextView).text.toString() }

/** Waits until the activity shows [text]. */
fun StubTest.waitForText(activity: Activity, text: String) = waitUntil(what = "\"$text\"") { settle(); text in activity.shownTexts() }

/** Clicks the nearest clickable ancestor (or itself) of the first shown [text] that has one. */
fun Activity.click(text: String) {
  // Of the matching TextViews, in tree order, the first with a listener on itself or an ancestor
  // wins, the climb stopping at the nearest such view.
  val target = window.decorView.tree().filter { it is TextView && it.isShown && it.text.toString() == text }
    .firstNotNullOfOrNull { v -> generateSequence(v) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } }
    ?: throw AssertionError("no clickable \"$text\" shown")
  target.performClick()
}

/** Runs the drawer's slide open or closed, which Robolectric, drawing no frames, would not move on. */
fun StubTest.slideDrawer(main: MainActivity, open: Boolean = true) {
  val drawer = main.findViewById<DrawerLayout>(R.id.root_drawer)
  // computeScroll is called on each pass so the slide steps forward with the advanced clock; the
  // wait ends once the open state equals open, and times out otherwise.
  waitUntil(what = "drawer slide") { settle(); drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) == open }
}
