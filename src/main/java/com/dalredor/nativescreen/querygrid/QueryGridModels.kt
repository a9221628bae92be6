package com.dalredor.nativescreen.querygrid

import org.json.JSONArray
import org.json.JSONObject

/**
 * Written in the shape QuerySeedParser.fromJson reads back. Lists become JSON arrays. A blank
 * initialOrder is left out, so it reads back as null.
 */
fun QuerySeed.toJsonString(): String =
    JSONObject().apply {
        put("title", title)
        if (!initialOrder.isNullOrBlank()) put("initialOrder", initialOrder)
        put("base", JSONObject().apply {
            base.params.forEach { (k, v) ->
                when (v) {
                    is List<*> -> put(k, JSONArray().also { arr -> v.forEach { arr.put(it) } })
                    // An explicit JSONObject.NULL keeps the key, because put with a plain null
                    // removes it.
                    null -> put(k, JSONObject.NULL)
                    else -> put(k, v)
                }
            }
        })
    }.toString()

/**
 * Returns null when the input is null, blank or not a JSON object.
 */
fun querySeedFromParamsJson(title: String, paramsJson: String?): QuerySeed? {
    if (paramsJson.isNullOrBlank()) return null
    val obj = runCatching { JSONObject(paramsJson) }.getOrElse { return null }
    val params = LinkedHashMap<String, Any?>()
    // The "order" key also stays in params through the loop below.
    val order = obj.optString("order", "").trim().takeIf { it.isNotBlank() }
    val keys = obj.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        when (val value = obj.opt(key)) {
            is JSONArray -> {
                val values = ArrayList<String>()
                for (i in 0 until value.length()) {
                    val item = value.optString(i, "")
                    if (item.isNotBlank()) values.add(item)
                }
                params[key] = values
            }
            JSONObject.NULL -> params[key] = null
            else -> params[key] = value
        }
    }
    return QuerySeed(title = title, base = QueryBase(params), initialOrder = order)
}
