/*
 * Hosts one native screen per launch. It reads the route, params and state extras from the intent,
 * records the params in NativeScreenStateStore, and shows the view that RouteRegistry builds.
 */
package com.dalredor.nativescreen

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class NativeScreenHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing route becomes "unknown", which falls through to RouteRegistry's diagnostic
        // text view.
        val route = intent.getStringExtra("route") ?: "unknown"
        val params = intent.getBundleExtra("params")
        val state = intent.getBundleExtra("state")

        NativeScreenStateStore.updateRouteParams(route, params)

        val view = RouteRegistry.createView(this, route, params, state)
        setContentView(view)
    }
}
