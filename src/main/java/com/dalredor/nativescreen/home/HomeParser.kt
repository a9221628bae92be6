/*
 * Turns a home-screen JSON payload into HomeWidget values, each holding its entries as HomeItem
 * values. parseWidgets parses the text, finds the widget array through findWidgets, and builds one
 * widget per object entry, sending its "data" array through parseItems and parseItem. Every field
 * read goes through optStringAny or optLongAny, so malformed or missing input gives empty lists or
 * null fields instead of exceptions.
 */
package com.dalredor.nativescreen.home

import org.json.JSONArray
import org.json.JSONObject

object HomeParser {

    /* ================= PARSE ROOT ================= */

    internal fun parseWidgets(json: String): List<HomeWidget> {
        // Any parse failure, including a root that is a JSON array rather than an object, ends in
        // an empty list.
        val root = try {
            JSONObject(json)
        } catch (e: Throwable) {
            return emptyList()
        }

        // When none of the four checked locations holds a home_widgets array, the result is empty.
        val arr = findWidgets(root) ?: return emptyList()

        val list = ArrayList<HomeWidget>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            val obj = arr.optJSONObject(i) ?: continue

            // A missing type becomes an empty string, and s_params is kept as its raw JSON text
            // rather than parsed.
            list.add(
                HomeWidget(
                    type = optStringAny(obj, "type").orEmpty(),
                    title = optStringAny(obj, "title"),
                    text = optStringAny(obj, "text"),
                    data = parseItems(obj.optJSONArray("data")),
                    sParams = obj.optJSONObject("s_params")?.toString()
                )
            )
        }
        return list
    }

    /* ================= FIND ROOT ARRAY ================= */

    private fun findWidgets(root: JSONObject): JSONArray? =
        root.optJSONArray("home_widgets")
            ?: root.optJSONObject("data")?.optJSONArray("home_widgets")
            ?: root.optJSONObject("result")?.optJSONArray("home_widgets")
            ?: root.optJSONObject("home")?.optJSONArray("home_widgets")

    /* ================= PARSE ITEMS ================= */

    private fun parseItems(arr: JSONArray?): List<HomeItem> {
        if (arr == null || arr.length() == 0) return emptyList()

        val list = ArrayList<HomeItem>(arr.length())
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            list.add(parseItem(obj))
        }
        return list
    }

    /* ================= PARSE ONE ITEM ================= */

    private fun parseItem(obj: JSONObject): HomeItem =
        HomeItem(
            postId = optLongAny(obj, "postID"),
            postType = optStringAny(obj, "post_type"),
            title = optStringAny(obj, "title"),
            faName = optStringAny(obj, "fa_name"),
            release = optStringAny(obj, "release"),

            thumbnail = optStringAny(obj, "thumbnail"),
            bg = optStringAny(obj, "bg"),
            wallpaper = optStringAny(obj, "wallpaper"),

            genre = optStringAny(obj, "genre"),
            season = optStringAny(obj, "season"),
            part = optStringAny(obj, "part"),
            imdbRate = optStringAny(obj, "imdb_rate"),
            faPlot = optStringAny(obj, "fa_plot"),

            likedCount = optStringAny(obj, "likedCount"),
            vote = optStringAny(obj, "vote"),

            notif1 = optStringAny(obj, "notif_1"),
            notif2 = optStringAny(obj, "notif_2"),

            country = optStringAny(obj, "country"),
            stars = optStringAny(obj, "stars"),
            language = optStringAny(obj, "language"),
            director = optStringAny(obj, "director")
        )

    /* ================= SAFE OPT HELPERS ================= */

    private fun optStringAny(obj: JSONObject, key: String): String? {
        // JSON null counts as missing; otherwise it would read as the text "null".
        val v = obj.opt(key)?.takeIf { it != JSONObject.NULL } ?: return null
        // Numbers, booleans and nested JSON are turned into text, so a numeric imdb_rate of 7.5
        // reads as "7.5".
        val s = when (v) {
            is String -> v
            else -> v.toString()
        }.trim()

        // Whitespace-only text becomes null, so callers see blank and missing fields the same way.
        return s.ifEmpty { null }
    }

    private fun optLongAny(obj: JSONObject, key: String): Long? {
        val v = obj.opt(key) ?: return null
        // Fractions are cut by toLong, so 12.9 gives 12, while the string "12.9" or " 12" fails
        // toLongOrNull and gives null. JSON null falls to the last branch, where its text "null"
        // also gives null.
        return when (v) {
            is Long -> v
            is Int -> v.toLong()
            is Number -> v.toLong()
            is String -> v.toLongOrNull()
            else -> v.toString().toLongOrNull()
        }
    }
}
