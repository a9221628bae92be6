package com.dalredor.nativescreen.querygrid

import org.json.JSONArray
import org.json.JSONObject

object QuerySeedParser {
    /**
     * Null or blank gives null. Malformed JSON throws instead. A missing title takes the fixed
     * default, and a missing base gives empty params.
     */
    fun fromJson(json: String?): QuerySeed? {
        if (json.isNullOrBlank()) return null
        val root = JSONObject(json)
        val title = root.optString("title", "نتایج")
        val initialOrder = root.opt("initialOrder")?.toString()?.trim()?.takeIf { it.isNotBlank() }
        val baseObj = root.optJSONObject("base") ?: JSONObject()
        val map = LinkedHashMap<String, Any?>()
        val keys = baseObj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val v = baseObj.opt(k)
            when (v) {
                is JSONArray -> {
                    val arr = ArrayList<String>()
                    for (i in 0 until v.length()) {
                        val item = v.optString(i, "")
                        // Blank entries are dropped, so lists can come back shorter.
                        if (item.isNotBlank()) arr.add(item)
                    }
                    map[k] = arr
                }
                JSONObject.NULL -> map[k] = null
                else -> map[k] = v
            }
        }
        return QuerySeed(title = title, base = QueryBase(map), initialOrder = initialOrder)
    }
}
