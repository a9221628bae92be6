/*
 * Turns a history response body into a list of HistoryItem. The root may be an array, an object
 * holding an "items" or "data" array, or an object whose digit-only keys hold entry objects; any
 * other root gives an empty list. Each entry is read with lenient lookups that try several key
 * names in order and accept numbers or numeric strings. An entry is then dropped unless it has a
 * positive post id and a non-blank thumbnail. Malformed JSON at the root makes JSONTokener throw
 * rather than return an empty list.
 */
package com.dalredor.nativescreen.history

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.math.roundToInt

object HistoryResponseParser {
    fun parseItems(json: String): List<HistoryItem> {
        if (json.isBlank()) return emptyList()

        // A bare string or number at the root falls through to the else branch of extractArray and
        // yields an empty list.
        val root = JSONTokener(json).nextValue()
        val arr = extractArray(root) ?: return emptyList()
        val out = ArrayList<HistoryItem>(arr.length())

        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val id = optLongAny(obj, "objectID", "ID") ?: 0L
            val postId = optLongAny(obj, "postID", "post_id", "postid") ?: 0L
            // An entry without a positive post id cannot be opened, so it is skipped.
            if (postId <= 0L) continue
            // When objectID is missing or not positive, the post id becomes the item id; for
            // example, objectID 0 with postID 42 gives id 42.
            val safeId = if (id > 0L) id else postId

            // The first non-blank key in the listed order wins. If every key is blank, a fixed
            // fallback title is used.
            val title = firstNonBlank(
                optText(obj, "title"),
                optText(obj, "PlayerTitle"),
                optText(obj, "postTitle"),
                optText(obj, "fa_title"),
                optText(obj, "name"),
            ).ifBlank { "بدون عنوان" }

            val thumb = firstNonBlank(
                optText(obj, "thumb"),
                optText(obj, "thumbnail"),
                optText(obj, "poster"),
                optText(obj, "bgback"),
            )

            val type = firstNonBlank(
                optText(obj, "type"),
                optText(obj, "post_type"),
                optText(obj, "postType"),
            )

            // The lookup stops at the first key that is present, even when its value does not
            // parse. So a non-numeric "season" gives -1 without trying the later keys.
            val season = optIntAny(
                obj, "season", "Season", "season_id", "saveSeason", "save_season",
                "lastSeason", "last_season", "currentSeason", "current_season",
            ) ?: -1
            val part = optIntAny(
                obj, "part", "episode", "part_id", "savePart", "save_part",
                "lastPart", "last_part", "currentPart", "current_part",
                "currentEpisode", "current_episode",
            ) ?: -1

            // Prefer explicit progress/width; fall back to current_time/duration ratio.
            val fromProgress = optFloatAny(obj, "progress", "width")
            val fromTiming = optFloatAny(obj, "current_time")
            val duration = optFloatAny(obj, "duration")
            // Example: current_time 300 and duration 1200 give 25. A progress of 140 is clamped to
            // 100 and a negative one to 0. An unparseable "progress" reads as null, so the timing
            // ratio is tried next.
            val rawProgress = when {
                fromProgress != null -> fromProgress
                fromTiming != null && duration != null && duration > 0f -> (fromTiming / duration) * 100f
                else -> 0f
            }.coerceIn(0f, 100f)
            val progress = rawProgress.roundToInt()

            // Skip items with no renderable thumbnail
            if (thumb.isBlank()) continue

            out.add(
                HistoryItem(
                    id = safeId,
                    postId = postId,
                    title = title,
                    thumb = thumb,
                    progress = progress,
                    type = type.ifBlank { null },
                    season = season,
                    part = part,
                ),
            )
        }
        return out
    }

    /**
     * "items" is checked before "data". Digit-keyed children are collected only when neither of
     * them is an array.
     */
    private fun extractArray(root: Any?): JSONArray? {
        return when (root) {
            is JSONArray -> root
            is JSONObject -> root.optJSONArray("items")
                ?: root.optJSONArray("data")
                ?: numericObjectToArray(root)
            else -> null
        }
    }

    /**
     * Collects the JSONObject values stored under all-digit keys, in the order of the key
     * iterator, which JSONObject does not sort numerically. Non-object values are ignored, and
     * null comes back when no entry is found.
     */
    private fun numericObjectToArray(obj: JSONObject): JSONArray? {
        val keys = obj.keys()
        val arr = JSONArray()
        var seenAny = false
        while (keys.hasNext()) {
            val key = keys.next()
            if (!key.all { it.isDigit() }) continue
            val child = obj.opt(key)
            if (child is JSONObject) {
                arr.put(child)
                seenAny = true
            }
        }
        return if (seenAny) arr else null
    }

    /**
     * Converts the value of the first present key: numbers are truncated, numeric strings are
     * parsed, and anything else, JSON null included, gives null. Once a key is present, the later
     * keys are not tried.
     */
    private fun optLongAny(obj: JSONObject, vararg keys: String): Long? {
        for (k in keys) {
            if (!obj.has(k)) continue
            return runCatching { obj.get(k) }.getOrNull()?.let {
                when (it) {
                    is Number -> it.toLong()
                    is String -> it.toLongOrNull()
                    else -> null
                }
            }
        }
        return null
    }

    /**
     * Follows the same first-present-key rule as optLongAny, producing a Float.
     */
    private fun optFloatAny(obj: JSONObject, vararg keys: String): Float? {
        for (k in keys) {
            if (!obj.has(k)) continue
            return runCatching { obj.get(k) }.getOrNull()?.let {
                when (it) {
                    is Number -> it.toFloat()
                    is String -> it.toFloatOrNull()
                    else -> null
                }
            }
        }
        return null
    }

    /**
     * Follows the same rule as optLongAny; a number is truncated, so 2.9 gives 2.
     */
    private fun optIntAny(obj: JSONObject, vararg keys: String): Int? {
        for (k in keys) {
            if (!obj.has(k)) continue
            return runCatching { obj.get(k) }.getOrNull()?.let {
                when (it) {
                    is Number -> it.toInt()
                    is String -> it.toIntOrNull()
                    else -> null
                }
            }
        }
        return null
    }

    /** A JSON null reads as blank, as optString would otherwise give the text "null". */
    private fun optText(obj: JSONObject, key: String): String =
        if (obj.isNull(key)) "" else obj.optString(key, "")

    /**
     * Returns empty text when every value is blank, and callers treat that as absent.
     */
    private fun firstNonBlank(vararg values: String): String =
        values.firstOrNull { it.isNotBlank() } ?: ""
}
