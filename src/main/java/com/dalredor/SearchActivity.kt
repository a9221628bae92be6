/*
 * Shows the search screen in a right-to-left window. The search view is built in code with the
 * stored API base and fills the container. Picking a result opens the single-post screen with the
 * screen motion, and leaving plays the closing motion.
 */
package com.dalredor

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import com.dalredor.nativescreen.search.SearchMobileScreenView

class SearchActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_search)
    window.decorView.layoutDirection = ViewCompat.LAYOUT_DIRECTION_RTL

    findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

    val searchContainer = findViewById<FrameLayout>(R.id.search_container)
    searchContainer.addView(
      SearchMobileScreenView(
        this,
        AppState.apiBase ?: "",
        { postId ->
          if (postId > 0L) {
            // Reached only for positive ids, so a zero or negative selection opens nothing.
            launchWithMotion(
              Intent(this, PanelSingleActivity::class.java)
                .putExtra(PanelSingleActivity.EXTRA_POST_ID, postId)
            )
          }
        }
      ),
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      )
    )
  }

  /**
   * Overridden so the back button and any other finish both play the pop animation.
   */
  override fun finish() {
    super.finish()
    applyCloseScreenMotion()
  }

  private fun launchWithMotion(intent: Intent) {
    startActivityWithScreenMotion(intent)
  }
}
