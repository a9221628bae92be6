/*
 * Reads one JSON field as trimmed text; a missing key gives empty text.
 */
package com.dalredor.nativescreen.single

import org.json.JSONObject

internal class MyListTitleLookup(private val item: JSONObject) : (String) -> String {
    override fun invoke(key: String): String = item.optString(key).trim()
}
