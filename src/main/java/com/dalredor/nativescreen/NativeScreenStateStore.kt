/*
 * Process-wide store in which every method is synchronized on the object. It holds a stack of
 * screen states and the last non-null params seen for each route.
 */
package com.dalredor.nativescreen

import android.os.Bundle

object NativeScreenStateStore {
    private val stack = ArrayDeque<NativeScreenState>()
    private val lastParamsByRoute = mutableMapOf<String, Bundle>()

    @Synchronized
    fun updateRouteParams(route: String, params: Bundle?) {
        // Null params leave any earlier params for this route in place.
        if (params == null) return
        // The bundle is copied both when stored and when read, so later changes by a caller do not
        // alter the stored params.
        lastParamsByRoute[route] = Bundle(params)
    }

    @Synchronized
    fun getLastParams(route: String): Bundle? {
        return lastParamsByRoute[route]?.let { Bundle(it) }
    }

    @Synchronized
    fun push(state: NativeScreenState) {
        stack.addLast(state)
    }

    @Synchronized
    fun pop(): NativeScreenState? {
        // Returns null on an empty stack instead of throwing.
        return stack.removeLastOrNull()
    }

    @Synchronized
    fun clear() {
        stack.clear()
    }
}
