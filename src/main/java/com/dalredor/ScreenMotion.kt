/*
 * Shared screen transition helpers: a one-time fade, slide-up and slight scale-in entrance for
 * views, and one set of four enter, exit and pop animation resources used for fragment
 * transactions and for activity starts and finishes. Activities and fragment views reach the view
 * entrance through posted calls, so it runs after the current pass. A view tag records which views
 * have already animated.
 */
package com.dalredor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

private val screenMotionInterpolator = DecelerateInterpolator(1.28f)

internal fun View.playScreenEntranceMotionIfNeeded(startDelayMs: Long = 0L) {
  // The tag turns repeated calls into no-ops, so each view plays the entrance at most once while
  // the tag stays set.
  if (getTag(R.id.fk_screen_motion_applied) == true) return
  setTag(R.id.fk_screen_motion_applied, true)
  val density = resources.displayMetrics.density
  // Travel is 18dp, so at density 2.0 the view starts 36px below its resting place.
  val travelPx = 18f * density

  alpha = 0f
  translationY = travelPx
  scaleX = 0.992f
  scaleY = 0.992f
  // Cancels any running animation so the new one starts from the values just reset.
  animate().cancel()
  animate()
    .alpha(1f)
    .translationY(0f)
    .scaleX(1f)
    .scaleY(1f)
    .setStartDelay(startDelayMs)
    .setDuration(300L)
    .setInterpolator(screenMotionInterpolator)
    .start()
}

internal fun Activity.playActivityContentEntranceMotion(startDelayMs: Long = 0L) {
  val content = findViewById<ViewGroup?>(android.R.id.content) ?: return
  val root = content.getChildAt(0) ?: return
  // Returns quietly when no content view is set; otherwise the first content child animates on a
  // later message-loop turn.
  root.post { root.playScreenEntranceMotionIfNeeded(startDelayMs) }
}

/**
 * Passing true registers recursively, so nested fragments also reach the callback, where the
 * parent check filters them out.
 */
internal fun AppCompatActivity.installFragmentScreenMotions() {
  supportFragmentManager.registerFragmentLifecycleCallbacks(
    object : FragmentManager.FragmentLifecycleCallbacks() {
      override fun onFragmentViewCreated(fm: FragmentManager, fragment: Fragment, view: View, savedInstanceState: Bundle?) {
        // Only top-level fragments get the entrance motion.
        if (fragment.parentFragment != null) return
        // Top-level fragment views start 26ms after the posted call runs.
        view.post { view.playScreenEntranceMotionIfNeeded(startDelayMs = 26L) }
      }
    },
    true
  )
}

internal fun FragmentTransaction.applyScreenMotionAnimations() {
  setCustomAnimations(
    R.anim.screen_enter,
    R.anim.screen_exit,
    R.anim.screen_pop_enter,
    R.anim.screen_pop_exit
  )
}

/**
 * The open animation is applied only when the context is an Activity; other contexts start with
 * default transitions.
 */
internal fun Context.startActivityWithScreenMotion(intent: Intent) {
  startActivity(intent)
  (this as? Activity)?.applyOpenScreenMotion()
}

internal fun Activity.applyOpenScreenMotion() {
  overridePendingTransition(R.anim.screen_enter, R.anim.screen_exit)
}

/**
 * Called after finish(), the pop pair plays the reverse of the open motion.
 */
internal fun Activity.applyCloseScreenMotion() {
  overridePendingTransition(R.anim.screen_pop_enter, R.anim.screen_pop_exit)
}
