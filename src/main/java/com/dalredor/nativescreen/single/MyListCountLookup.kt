/*
 * Reads an integer field of a list JSON object, or null when absent.
 */
package com.dalredor.nativescreen.single

import org.json.JSONObject

internal class MyListCountLookup(private val item: JSONObject) : (String) -> Int? {
    override fun invoke(key: String): Int? = if (item.has(key)) item.optInt(key) else null
}
