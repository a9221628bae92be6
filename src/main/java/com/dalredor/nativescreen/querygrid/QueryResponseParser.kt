package com.dalredor.nativescreen.querygrid

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object QueryResponseParser {
    /**
     * Blank input gives an empty list. Malformed JSON throws JSONException from nextValue.
     */
    fun parseItems(json: String): List<QueryItem> {
        if (json.isBlank()) return emptyList()
        val root = JSONTokener(json).nextValue()
        val arr = extractArray(root) ?: return emptyList()
        val out = ArrayList<QueryItem>(arr.length())
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // postID is tried first. If it is missing or not numeric, id is used.
            val id = optLong(obj, "postID") ?: optLong(obj, "id") ?: continue
            if (id <= 0L) continue
            // The first non-blank title wins, otherwise the fixed placeholder.
            val title = firstNonBlank(
                obj.optString("title", ""),
                obj.optString("postTitle", ""),
                obj.optString("fa_title", ""),
                obj.optString("name", "")
            ).ifBlank { "بدون عنوان" }
            // The first non-blank image field wins, otherwise null.
            val poster = firstNonBlank(
                obj.optString("thumbnail", ""),
                obj.optString("poster", ""),
                obj.optString("bgback", ""),
                obj.optString("bg", ""),
                obj.optString("photo", "")
            ).ifBlank { null }
            out.add(
                QueryItem(
                    id = id,
                    title = title,
                    subtitle = buildSubtitle(
                        obj.optString("release", ""),
                        obj.optString("imdb_rate", "")
                    ),
                    poster = poster
                )
            )
        }
        return out
    }

    /**
     * Release "2010" with rate "8.8" gives the year part, three spaces, then "IMDB: 8.8". One
     * value gives only its part, and none gives null.
     */
    private fun buildSubtitle(year: String?, rating: String?): String? {
        val y = year?.trim().orEmpty()
        val r = rating?.trim().orEmpty()
        if (y.isEmpty() && r.isEmpty()) return null
        return buildString {
            if (y.isNotEmpty()) append("سال: ").append(y)
            if (r.isNotEmpty()) {
                if (isNotEmpty()) append("   ")
                append("IMDB: ").append(r)
            }
        }
    }

    /**
     * Object roots try data, items, then result. A key holding a non-array falls through to the
     * next one.
     */
    private fun extractArray(root: Any?): JSONArray? = when (root) {
        is JSONArray -> root
        is JSONObject -> {
            root.optJSONArray("data")
                ?: root.optJSONArray("items")
                ?: root.optJSONArray("result")
                ?: numericObjectToArray(root)
        }
        else -> null
    }

    // Collects object values stored under all-digit keys, e.g. {"0": {...}, "1": {...}}.
    private fun numericObjectToArray(obj: JSONObject): JSONArray? {
        val keys = obj.keys()
        val result = JSONArray()
        var foundObject = false
        while (keys.hasNext()) {
            val key = keys.next()
            // Order follows keys(), not numeric key value.
            if (key.all { it.isDigit() }) {
                val value = obj.opt(key)
                if (value is JSONObject) {
                    result.put(value)
                    foundObject = true
                }
            }
        }
        // Null unless at least one object was found, so the caller returns an empty list.
        return if (foundObject) result else null
    }

    /**
     * Numbers are truncated, so 12.9 becomes 12. Numeric strings parse, but "12.5" gives null.
     */
    private fun optLong(obj: JSONObject, key: String): Long? {
        if (!obj.has(key)) return null
        return runCatching {
            when (val raw = obj.get(key)) {
                is Number -> raw.toLong()
                is String -> raw.toLongOrNull()
                else -> null
            }
        }.getOrNull()
    }

    private fun firstNonBlank(vararg values: String): String =
        values.firstOrNull { it.isNotBlank() } ?: ""
}
