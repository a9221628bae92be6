// Stand-in API server: the [home] endpoints and the home payload that /bootstrap embeds.
package com.dalredor.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.installHomeRoutes() {
  // The five taxonomy rows (TaxTvParser): categories, movie genres, series genres, countries,
  // languages, each term with the number of catalogue titles it holds.
  route("/taxTv") { _ ->
    val titles = data.titles
    val movies = titles.filter { !it.isSeries() }
    val series = titles.filter { it.isSeries() }
    // A category with a post_type holds the titles of that type; one without holds the titles of
    // the genre of its slug (animation, documentary).
    val categories = data.catalog.getJSONArray("categories").objects().map { c ->
      val type = c.optString("post_type")
      c to titles.count { t -> if (type.isNotEmpty()) t.optString("type") == type else c.getString("slug") in t.getJSONArray("genres").strings() }
    }
    StubResponse.json(
      JSONObject()
        .put("category", taxSection("دسته بندی ها", "category", 1, categories))
        .put("genre", taxSection("ژانر فیلم ها", "genre", 100, termCounts("genres", movies)))
        .put("genreseries", taxSection("ژانر سریال ها", "genreseries", 200, termCounts("genres", series)))
        .put("country", taxSection("کشورها", "country", 300, termCounts("countries", titles)))
        .put("language", taxSection("زبان ها", "language", 400, termCounts("languages", titles)))
    )
  }

  // Placeholder art: /img/<kind>/<name>.png is a small solid-colour PNG made here, its colour
  // taken from the path. Posters and backdrops exist only for catalogue titles.
  route("/img/*") { req ->
    val parts = req.path.removePrefix("/img/").removeSuffix(".png").split('/')
    val kind = parts.first()
    if (kind == "poster" || kind == "backdrop") {
      val id = parts.getOrNull(1)?.toLongOrNull()
      if (id == null || data.title(id) == null) throw StubError(404, "تصویر پیدا نشد")
    }
    val (w, h) = when (kind) { "poster" -> 40 to 60; "backdrop" -> 64 to 36; else -> 48 to 27 }
    StubResponse.bytes(solidPng(w, h, (req.path.hashCode() and 0x7F7F7F) or 0x202020), "image/png")
  }
}

internal fun StubServer.posterUrl(id: Long): String = "$baseUrl/img/poster/$id.png"
internal fun StubServer.backdropUrl(id: Long): String = "$baseUrl/img/backdrop/$id.png"

/**
 * The home payload that /bootstrap embeds: home_widgets built from the catalogue, in the shape
 * HomeParser and HomeSectionBuilder read. The first slider feeds the cinematic section; every
 * row's s_params is the query ("more") that lists the same titles in a query grid.
 */
internal fun StubServer.homePayload(): JSONObject {
  val titles = data.titles
  val movies = titles.filter { !it.isSeries() }
  val series = titles.filter { it.isSeries() }
  val newest = compareByDescending<JSONObject> { it.optInt("year") }.thenByDescending { it.getLong("id") }
  val drama = genreName("drama")
  val widgets = JSONArray()
    .put(JSONObject().put("type", "slider").put("data", jsonArrayOf(titles.sortedByDescending { it.optLong("views") }.take(5).map { homeItem(it) })))
    .put(JSONObject().put("type", "text").put("text", "${movies.size} فیلم و ${series.size} سریال در آرشیو"))
    .put(homeRow("carousel", "تازه‌ترین فیلم‌ها", movies.sortedWith(newest), JSONObject().put("post_type", "post").put("order", "newest")))
    .put(
      homeRow(
        "carousel", "فیلم‌های $drama", movies.filter { "drama" in it.getJSONArray("genres").strings() }.sortedWith(newest),
        JSONObject().put("post_type", "post").put("meta_key", JSONArray().put("genre")).put("meta_value", JSONArray().put(drama))
          .put("compare", "like").put("order", "newest"),
      )
    )
    .put(homeRow("seriescarousel", "سریال‌ها", series.sortedWith(newest), JSONObject().put("post_type", "series").put("order", "newest")))
  return JSONObject().put("home_widgets", widgets)
}

private fun JSONObject.isSeries(): Boolean = optString("type") == "series"

private fun StubServer.homeRow(type: String, title: String, items: List<JSONObject>, query: JSONObject): JSONObject =
  JSONObject().put("type", type).put("title", title).put("s_params", query).put("data", jsonArrayOf(items.map { homeItem(it) }))

/** One title as the home widgets carry it; series add their latest season and its last episode. */
private fun StubServer.homeItem(t: JSONObject): JSONObject {
  val id = t.getLong("id")
  val item = JSONObject()
    .put("postID", id)
    .put("post_type", if (t.isSeries()) "series" else "post")
    .put("title", t.getString("title"))
    .put("fa_name", t.optString("title_fa"))
    .put("release", t.opt("year"))
    .put("thumbnail", posterUrl(id))
    .put("wallpaper", backdropUrl(id))
    .put("bg", backdropUrl(id))
    .put("genre", t.getJSONArray("genres").strings().joinToString("، ") { genreName(it) })
    .put("country", t.getJSONArray("countries").strings().joinToString("، ") { termName("countries", it) })
    .put("language", t.getJSONArray("languages").strings().joinToString("، ") { termName("languages", it) })
    .put("imdb_rate", t.opt("imdb"))
    .put("fa_plot", t.optString("story"))
    .put("director", t.optString("director"))
  t.optJSONArray("seasons")?.objects()?.maxByOrNull { it.getInt("number") }?.let { season ->
    item.put("season", season.getInt("number"))
    item.put("part", season.getJSONArray("episodes").objects().maxOf { it.getInt("part") })
  }
  return item
}

private fun StubServer.genreName(slug: String): String = termName("genres", slug)

private fun StubServer.termName(list: String, slug: String): String =
  data.catalog.getJSONArray(list).objects().firstOrNull { it.getString("slug") == slug }?.getString("name") ?: slug

/** Each term of a catalogue list with the number of the given titles that carry it; unused terms are left out. */
private fun StubServer.termCounts(list: String, titles: List<JSONObject>): List<Pair<JSONObject, Int>> =
  data.catalog.getJSONArray(list).objects()
    .map { term -> term to titles.count { term.getString("slug") in it.getJSONArray(list).strings() } }
    .filter { it.second > 0 }

/** One taxonomy row; a term's id follows its place in its catalogue list, so it stays the same between calls. */
private fun StubServer.taxSection(title: String, taxonomy: String, firstId: Int, terms: List<Pair<JSONObject, Int>>): JSONObject {
  val list = when (taxonomy) { "category" -> "categories"; "country" -> "countries"; "language" -> "languages"; else -> "genres" }
  val slugs = data.catalog.getJSONArray(list).objects().map { it.getString("slug") }
  return JSONObject().put("title", title).put(
    "items",
    jsonArrayOf(
      terms.map { (term, count) ->
        val slug = term.getString("slug")
        JSONObject()
          .put("term_id", firstId + slugs.indexOf(slug))
          .put("taxonomy", taxonomy)
          .put("slug", slug)
          .put("name", term.getString("name"))
          .put("count", count)
          .put("image", "$baseUrl/img/tax/$taxonomy/$slug.png")
      }
    )
  )
}

/** A small PNG of one colour (8-bit RGB, no filtering), written by hand so no image library is needed. */
private fun solidPng(width: Int, height: Int, rgb: Int): ByteArray {
  val pixels = ByteArrayOutputStream()
  repeat(height) {
    pixels.write(0)
    repeat(width) { pixels.write(rgb shr 16 and 0xFF); pixels.write(rgb shr 8 and 0xFF); pixels.write(rgb and 0xFF) }
  }
  val deflated = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(pixels.toByteArray()) } }.toByteArray()
  val png = ByteArrayOutputStream()
  val out = DataOutputStream(png)
  out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
  fun chunk(type: String, body: ByteArray) {
    val crc = CRC32().apply { update(type.toByteArray()); update(body) }
    out.writeInt(body.size); out.write(type.toByteArray()); out.write(body); out.writeInt(crc.value.toInt())
  }
  chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
  chunk("IDAT", deflated)
  chunk("IEND", ByteArray(0))
  return png.toByteArray()
}
