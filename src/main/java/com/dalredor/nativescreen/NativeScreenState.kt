/*
 * Pairs a route with its optional params and state bundles, the unit kept on
 * NativeScreenStateStore's stack.
 */
package com.dalredor.nativescreen

import android.os.Bundle

data class NativeScreenState(
    val route: String,
    val params: Bundle?,
    val state: Bundle?,
)
