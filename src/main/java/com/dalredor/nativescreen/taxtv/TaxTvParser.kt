/*
 * Turns a JSON payload into a TaxTvResponse with five optional sections, each read from a fixed
 * key. parse rejects blank or non-object input with null. parseSection drops sections that have
 * neither a title nor items. parseItems keeps only object entries that yield a non-blank id. Bad
 * or missing fields become null instead of failing the parse.
 */
package com.dalredor.nativescreen.taxtv

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object TaxTvParser {
  fun parse(json: String?): TaxTvResponse? {
    if (json.isNullOrBlank()) return null

    // A syntax error, or a root that is not an object such as an array, yields null.
    val root = runCatching { JSONTokener(json).nextValue() }.getOrNull() as? JSONObject ?: return null

    return TaxTvResponse(
      category = parseSection(root.optJSONObject("category")),
      genre = parseSection(root.optJSONObject("genre")),
      genreSeries = parseSection(root.optJSONObject("genreseries")),
      country = parseSection(root.optJSONObject("country")),
      language = parseSection(root.optJSONObject("language"))
    )
  }

  private fun parseSection(obj: JSONObject?): TaxTvSection? {
    if (obj == null) return null
    val title = obj.optString("title", "").trim().ifBlank { "" }
    val items = parseItems(obj.optJSONArray("items"))
    // A section is kept if it has a title or at least one item.
    if (title.isBlank() && items.isEmpty()) return null
    return TaxTvSection(title = title, items = items)
  }

  private fun parseItems(arr: JSONArray?): List<TaxTvItem> {
    if (arr == null || arr.length() == 0) return emptyList()

    val out = ArrayList<TaxTvItem>(arr.length())
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      // Id comes from term_id, then termId, then id; a JSON null counts as missing. Numbers are
      // truncated to whole values, so 12.0 becomes "12".
      val termId = o.opt("term_id")?.takeIf { it != JSONObject.NULL }?.let { any ->
        when (any) {
          is Number -> any.toLong().toString()
          is String -> any.trim()
          else -> any.toString().trim()
        }
      } ?: o.opt("termId")?.takeIf { it != JSONObject.NULL }?.let { any ->
        when (any) {
          is Number -> any.toLong().toString()
          is String -> any.trim()
          else -> any.toString().trim()
        }
      } ?: o.opt("id")?.takeIf { it != JSONObject.NULL }?.let { any ->
        when (any) {
          is Number -> any.toLong().toString()
          is String -> any.trim()
          else -> any.toString().trim()
        }
      }.orEmpty()

      if (termId.isBlank()) continue

      val countAny = o.opt("count")
      // JSON null arrives as JSONObject.NULL and reaches the else branch, and its text "null"
      // parses to null. A number such as 7.9 truncates to 7, and the string "12.5" gives null.
      val count = when (countAny) {
        null -> null
        is Number -> countAny.toInt()
        is String -> countAny.toIntOrNull()
        else -> countAny.toString().toIntOrNull()
      }

      out.add(
        TaxTvItem(
          termId = termId,
          taxonomy = o.optStringOrNull("taxonomy"),
          slug = o.optStringOrNull("slug"),
          name = o.optStringOrNull("name"),
          count = count,
          image = o.optStringOrNull("image")
        )
      )
    }
    return out
  }

  /**
   * Non-string values are turned into their text, so the number 5 gives "5"; missing, JSON null or
   * blank values give null.
   */
  private fun JSONObject.optStringOrNull(key: String): String? {
    val v = opt(key)
    if (v == null || v == JSONObject.NULL) return null
    val s = v.toString().trim()
    return s.ifBlank { null }
  }
}
