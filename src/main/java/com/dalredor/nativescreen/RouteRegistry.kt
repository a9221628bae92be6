/*
 * Maps a route string to the View that displays it. Three routes build dedicated screen views, and
 * any other route gets a diagnostic TextView. History and watchlist read only apiBase from the
 * params and receive the saved state. The query grid gets the whole params and state, plus a
 * callback that opens PanelSingleActivity for a chosen post id.
 */
package com.dalredor.nativescreen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dalredor.PanelSingleActivity
import com.dalredor.nativescreen.history.HistoryScreenView
import com.dalredor.nativescreen.querygrid.QueryGridScreenView
import com.dalredor.nativescreen.watchlist.WatchlistScreenView
import com.dalredor.startActivityWithScreenMotion

object RouteRegistry {
    fun createView(ctx: Context, route: String, params: Bundle?, state: Bundle?): View {
        return when (route) {
            "history" -> {
                // Missing params or a missing key both yield an empty apiBase, which is passed to
                // the view unchanged.
                val apiBase = params?.getString("apiBase") ?: ""
                HistoryScreenView(ctx, apiBase = apiBase, state = state)
            }
            "watchlist" -> {
                val apiBase = params?.getString("apiBase") ?: ""
                WatchlistScreenView(ctx, apiBase = apiBase, state = state)
            }
            "queryGrid" -> {
                QueryGridScreenView(ctx, initialParams = params, restoredState = state, onOpenSingle = { postId ->
                    val intent = Intent(ctx, PanelSingleActivity::class.java).putExtra(PanelSingleActivity.EXTRA_POST_ID, postId)
                    if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivityWithScreenMotion(intent)
                })
            }
            else -> {
                // Unknown route: show the route name and the param keys
                TextView(ctx).apply {
                    textSize = 18f
                    gravity = android.view.Gravity.CENTER
                    // For example, route "foo" with no params shows "route=foo" and "params=null".
                    // With keys a and b, it shows "params=a, b", using joinToString's default
                    // comma separator.
                    text =
                        "NativeScreenHost\nroute=$route\nparams=${params?.keySet()?.joinToString() ?: "null"}"
                }
            }
        }
    }
}
