/*
 * Shows an AccountPanelPageView built from the intent's title and key extras in a right-to-left
 * window, and offers each back press to that view first.
 */
package com.dalredor

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.dalredor.nativescreen.account.AccountPanelPageView

class AccountPanelPageActivity : AppCompatActivity() {

    private lateinit var panelView: AccountPanelPageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL

        // A missing or blank title falls back to the fixed default; otherwise it is trimmed.
        val extraTitle = intent
            ?.getStringExtra(EXTRA_TITLE)
            ?.trim()
            .orEmpty()
            .ifBlank { "حساب کاربری" }

        // A missing key becomes an empty string, with no default.
        val extraKey = intent
            ?.getStringExtra(EXTRA_KEY)
            ?.trim()
            .orEmpty()

        panelView = AccountPanelPageView(
            this,
            extraTitle,
            extraKey
        )

        setContentView(panelView)

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // False from the view means it did not handle back, so the activity closes.
                    if (!panelView.handleBackPressed()) {
                        finish()
                    }
                }
            }
        )
    }

    override fun finish() {
        super.finish()
        // Every close path, back presses included, gets this motion after super.finish().
        applyCloseScreenMotion()
    }

    companion object {
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_KEY = "extra_key"
    }
}
