/*
 * Shows the account's active sessions as a scrollable right-to-left list of cards and lets the
 * user revoke any of them. Network calls run on one background thread, and their results come back
 * to the main thread through a single handler. A volatile detached flag stops that posted work
 * once the view leaves the window. load fetches the list and rebuilds the cards, and each card's
 * button goes through confirmRevoke to revoke. revoke either reloads the list or, for the current
 * session, clears the stored session and finishes the host activity.
 */
package com.dalredor.nativescreen.account

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.dalredor.AppState
import com.dalredor.SessionStore
import com.dalredor.nativescreen.NativeFonts
import com.dalredor.nativescreen.net.FkApiClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class ActiveSessionsScreenView(
    ctx: Context,
    private val apiBase: String,
) : FrameLayout(ctx) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the load and revoke requests one at a time, in the order they were
     * submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Resolved once at construction. It reuses the session cached in AppState, otherwise loads one
     * from SessionStore and caches it there. It can still be null.
     */
    private val session = AppState.session ?: SessionStore.load(ctx).also { AppState.session = it }
    private val content = LinearLayout(ctx)
    private val loading = ProgressBar(ctx)
    /**
     * Written on the main thread when the view detaches and read on the worker thread in
     * postToMain, hence volatile.
     */
    @Volatile private var detached = false

    init {
        layoutDirection = LAYOUT_DIRECTION_RTL
        setBackgroundColor(Color.rgb(7, 11, 16))
        val scroll = ScrollView(ctx).apply { isVerticalScrollBarEnabled = false }
        content.apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = LAYOUT_DIRECTION_RTL
            setPadding(dp(14), dp(16), dp(14), dp(60))
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the list grows vertically inside the
        // scroll view.
        scroll.addView(content, LayoutParams(-1, -2))
        addView(scroll, LayoutParams(-1, -1))
        addView(loading, LayoutParams(dp(42), dp(42), Gravity.CENTER))
        // The fetch starts as soon as the view is constructed, even before it is attached.
        load()
    }

    /**
     * With a missing or blank token, no auth headers are sent at all. The !! is reached only when
     * the token is non-blank, which already implies a non-null session.
     */
    private fun headers(): Map<String, String> {
        val token = session?.sessionToken.orEmpty()
        if (token.isBlank()) return emptyMap()
        return mapOf("x-fk-user-id" to session!!.userId.toString(), "x-fk-session" to token)
    }

    private fun load() {
        loading.visibility = View.VISIBLE
        worker.execute {
            runCatching {
                val response = FkApiClient.signedRequest(apiBase, "/activeSessions", "GET", headers = headers())
                // optJSONArray gives null when "items" is absent or not an array, and that case is
                // handled like an empty list below.
                JSONObject(response).optJSONArray("items")
            }.onSuccess { items ->
                postToMain {
                    loading.visibility = View.GONE
                    content.removeAllViews()
                    // An empty result shows a plain message with no retry.
                    if (items == null || items.length() == 0) showMessage("نشست فعالی پیدا نشد.")
                    else for (i in 0 until items.length()) addCard(items.getJSONObject(i))
                }
            }.onFailure { postToMain { loading.visibility = View.GONE; showMessage("دریافت نشست\u200cها ممکن نشد. برای تلاش دوباره لمس کنید.", retry = true) } }
        }
    }

    private fun addCard(item: JSONObject) {
        // A missing is_current flag is treated as another device's session.
        val current = item.optBoolean("is_current", false)
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(14), dp(14), dp(14))
            background = bg(Color.rgb(16, 23, 33), if (current) Color.rgb(59, 151, 99) else Color.rgb(48, 60, 73))
        }
        card.addView(text(item.optString("device", "دستگاه ناشناس") + if (current) "  •  نشست فعلی" else "", 17f, Color.WHITE))
        val ip = item.optString("ip").ifBlank { "نامشخص" }
        card.addView(text("آی\u200cپی: $ip\nزمان ورود: ${formatTime(item.optLong("login_at"))}", 13f, Color.rgb(169, 185, 201)))
        val action = text(if (current) "خروج از این دستگاه" else "خارج کردن دستگاه", 14f, Color.WHITE).apply {
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = bg(Color.rgb(94, 32, 37), Color.rgb(168, 59, 69))
            isClickable = true; isFocusable = true
            setOnClickListener { confirmRevoke(item.optString("id"), current) }
        }
        card.addView(action, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        content.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
    }

    private fun confirmRevoke(id: String, current: Boolean) {
        AlertDialog.Builder(context).setTitle("خروج دستگاه")
            .setMessage("دسترسی این دستگاه به حساب قطع شود؟")
            .setNegativeButton("انصراف", null)
            .setPositiveButton("خارج کردن") { _, _ -> revoke(id, current) }
            .show()
    }

    /**
     * On success with the current session, the session is cleared locally and the activity is
     * finished only if the context is an Activity. Any other revoked session triggers a fresh
     * load.
     */
    private fun revoke(id: String, current: Boolean) {
        loading.visibility = View.VISIBLE
        worker.execute {
            runCatching {
                val body = JSONObject().put("session_id", id).toString()
                FkApiClient.signedRequest(apiBase, "/revokeSession", "POST", headers = headers(), body = body)
            }.onSuccess {
                postToMain {
                    if (current) {
                        SessionStore.clear(context); AppState.session = null; (context as? Activity)?.finish()
                    } else load()
                }
            }.onFailure { postToMain { loading.visibility = View.GONE; showMessage("خارج کردن دستگاه ممکن نشد.", retry = true) } }
        }
    }

    private fun showMessage(value: String, retry: Boolean = false) {
        content.removeAllViews()
        val view = text(value, 15f, Color.rgb(197, 210, 223))
        // Retry always calls load, so after a failed revoke the list is fetched again instead of
        // the revoke being repeated.
        if (retry) view.apply { isClickable = true; setOnClickListener { load() } }
        content.addView(view)
    }

    /**
     * The flag is checked again when the runnable runs, because the view can detach after posting
     * but before execution.
     */
    private fun postToMain(block: () -> Unit) { if (!detached) main.post { if (!detached) block() } }
    /**
     * Drops any pending posts and interrupts the worker's running request before detaching.
     */
    override fun onDetachedFromWindow() { detached = true; main.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDetachedFromWindow() }
    /**
     * Falls back to the TextView's default typeface when NativeFonts returns null.
     */
    private fun text(value: String, size: Float, color: Int) = TextView(context).apply { text = value; textSize = size; setTextColor(color); gravity = Gravity.RIGHT; typeface = NativeFonts.medium(context) ?: typeface; setLineSpacing(dp(2).toFloat(), 1f) }
    // login_at is given in Unix seconds
    private fun formatTime(ts: Long) = if (ts <= 0) "نامشخص" else SimpleDateFormat("yyyy/MM/dd HH:mm", Locale("fa")).format(Date(ts * 1000L))
    private fun bg(fill: Int, stroke: Int) = GradientDrawable().apply { setColor(fill); setStroke(dp(1), stroke); cornerRadius = dp(12).toFloat() }
    /**
     * The pixel value is truncated. For example, 14dp at density 2.625 gives 36.75, which becomes
     * 36 px.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}
