// Stand-in API server: the [browse] endpoints.
//   GET /query  title lists of search, archive and query grids. Filters: str, post_type, slug,
//               listID, imdbRate, min_yaer/max_yaer, actor, director, dubbing, k4 and
//               meta_key[i]/meta_value[i] (compare=like matches a part, otherwise the whole value);
//               order; page and per_page. Answer {"status":true,"data":[item...],"total","page",
//               "per_page"}, item {postID, title, fa_title, thumbnail, release, imdb_rate, post_type}.
//   GET /actor  ?name=: {"status":true,"actor":{name, persian_name, birthday, description},
//               "works":[{id, title, image, post_type, imdb, release}]}; 404 for an unknown name.
package com.dalredor.stub

import org.json.JSONObject

internal fun StubServer.installBrowseRoutes() {
  route("/query") { req -> StubResponse.json(queryAnswer(req)) }
  route("/actor") { req -> StubResponse.json(actorAnswer(req)) }
}

private fun StubServer.queryAnswer(req: StubRequest): JSONObject {
  val matching = data.titles.filter { titleMatches(it, req) }
  val ordered = orderTitles(matching, req.param("order"))
  val perPage = req.param("per_page")?.toIntOrNull()?.takeIf { it > 0 } ?: 20
  val page = req.param("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
  val slice = ordered.drop((page - 1) * perPage).take(perPage)
  return JSONObject()
    .put("status", true)
    .put("page", page)
    .put("per_page", perPage)
    .put("total", ordered.size)
    .put("data", jsonArrayOf(slice.map { queryItem(it) }))
}

/** Absent fields are left out, as the app reads a JSON null as the text "null". */
internal fun StubServer.queryItem(t: JSONObject): JSONObject = JSONObject()
  .put("postID", t.getLong("id"))
  .put("title", t.getString("title"))
  .put("fa_title", t.optString("title_fa"))
  .put("thumbnail", "$baseUrl/img/poster/${t.getLong("id")}.png")
  .put("release", t.optInt("year").toString())
  .put("imdb_rate", t.optDouble("imdb").toString())
  .put("post_type", if (t.optString("type") == "series") "series" else "post")

private fun StubServer.titleMatches(t: JSONObject, req: StubRequest): Boolean {
  req.param("str")?.trim()?.takeIf { it.isNotEmpty() }?.let { s ->
    if (!t.optString("title").contains(s, true) && !t.optString("title_fa").contains(s, true)) return false
  }
  when (req.param("post_type")?.trim()) {
    "post", "movie" -> if (t.optString("type") != "movie") return false
    "series" -> if (t.optString("type") != "series") return false
  }
  req.param("slug")?.trim()?.takeIf { it.isNotEmpty() }?.let { if (!inCategory(t, it)) return false }
  req.param("listID")?.toLongOrNull()?.let { listId ->
    val list = data.myLists.values.flatten().firstOrNull { it.optLong("id") == listId } ?: return false
    if ((0 until list.getJSONArray("items").length()).none { list.getJSONArray("items").getLong(it) == t.getLong("id") }) return false
  }
  val imdb = t.optDouble("imdb", 0.0)
  req.param("imdbRate")?.trim()?.let { rate ->
    Regex("""up(\d+)""").matchEntire(rate)?.let { if (imdb < it.groupValues[1].toDouble()) return false }
    Regex("""down(\d+)""").matchEntire(rate)?.let { if (imdb >= it.groupValues[1].toDouble()) return false }
  }
  val year = t.optInt("year")
  req.param("min_yaer")?.toIntOrNull()?.let { if (year < it) return false }
  req.param("max_yaer")?.toIntOrNull()?.let { if (year > it) return false }
  req.param("actor")?.trim()?.takeIf { it.isNotEmpty() }?.let { a ->
    if (metaValues(t, "actor").none { it.contains(a, true) }) return false
  }
  req.param("director")?.trim()?.takeIf { it.isNotEmpty() }?.let { d ->
    if (!t.optString("director").contains(d, true)) return false
  }
  if (req.param("dubbing") == "1" && !t.optBoolean("dubbed")) return false
  if (req.param("k4") == "1" && !t.optBoolean("k4")) return false
  val like = req.param("compare")?.trim()?.lowercase() == "like"
  for ((key, value) in metaPairs(req)) {
    val values = metaValues(t, key)
    if (values.none { if (like) it.contains(value, true) else it.equals(value, true) }) return false
  }
  return true
}

/** meta_key[0]/meta_value[0], meta_key[1]/... until a gap; or repeated plain meta_key/meta_value. */
private fun metaPairs(req: StubRequest): List<Pair<String, String>> {
  val out = ArrayList<Pair<String, String>>()
  var i = 0
  while (true) {
    val key = req.param("meta_key[$i]") ?: break
    out.add(key.trim() to req.param("meta_value[$i]").orEmpty().trim())
    i++
  }
  if (out.isEmpty()) {
    val keys = req.query["meta_key"].orEmpty()
    val values = req.query["meta_value"].orEmpty()
    keys.forEachIndexed { idx, k -> out.add(k.trim() to values.getOrElse(idx) { "" }.trim()) }
  }
  return out.filter { it.first.isNotEmpty() && it.second.isNotEmpty() }
}

/** A title's values for a meta key: taxonomy slugs with their names, people, or "on" flags. */
private fun StubServer.metaValues(t: JSONObject, key: String): List<String> {
  fun taxonomy(field: String, section: String): List<String> {
    val names = data.catalog.optJSONArray(section)?.objects().orEmpty().associate { it.getString("slug") to it.getString("name") }
    return t.optJSONArray(field)?.strings().orEmpty().flatMap { listOfNotNull(it, names[it]) }
  }
  return when (key.lowercase()) {
    "genre" -> taxonomy("genres", "genres")
    "country" -> taxonomy("countries", "countries")
    "language" -> taxonomy("languages", "languages")
    "director" -> listOf(t.optString("director"))
    "writer" -> listOfNotNull(t.optString("writer").takeIf { it.isNotEmpty() })
    "actor", "actors" -> t.optJSONArray("actors")?.strings().orEmpty().flatMap { name ->
      val fa = data.catalog.optJSONArray("actors")?.objects()?.firstOrNull { it.optString("name") == name }?.optString("name_fa")
      listOfNotNull(name, fa?.takeIf { it.isNotEmpty() })
    }
    "dubbed" -> if (t.optBoolean("dubbed")) listOf("on") else emptyList()
    else -> emptyList()
  }
}

/** A catalogue category with a post_type holds that type; one without holds its genre. */
private fun StubServer.inCategory(t: JSONObject, slug: String): Boolean {
  val category = data.catalog.optJSONArray("categories")?.objects()?.firstOrNull { it.optString("slug") == slug }
  val type = category?.optString("post_type").orEmpty()
  if (type.isNotEmpty()) return t.optString("type") == type
  return t.optJSONArray("genres")?.strings().orEmpty().contains(slug)
}

/**
 * newest/oldest by year, imdb_rate by rating, imdb_vote by views (the catalogue keeps no IMDb vote
 * count), dalredor_vote by the users' likes minus dislikes, modified by id (later ids were added
 * later); ties and unknown orders fall back to newest.
 */
private fun StubServer.orderTitles(list: List<JSONObject>, order: String?): List<JSONObject> {
  val newest = compareByDescending<JSONObject> { it.optInt("year") }.thenByDescending { it.getLong("id") }
  val comparator = when (order?.trim()) {
    "oldest" -> compareBy<JSONObject> { it.optInt("year") }.thenBy { it.getLong("id") }
    "modified" -> compareByDescending { it.getLong("id") }
    "imdb_rate" -> compareByDescending<JSONObject> { it.optDouble("imdb", 0.0) }.then(newest)
    "imdb_vote" -> compareByDescending<JSONObject> { it.optInt("views") }.then(newest)
    "dalredor_vote" -> compareByDescending<JSONObject> { t ->
      data.titleVotes.values.sumOf { it[t.getLong("id")] ?: 0 }
    }.then(newest)
    else -> newest
  }
  return list.sortedWith(comparator)
}

private fun StubServer.actorAnswer(req: StubRequest): JSONObject {
  val name = req.param("name", "actor")?.trim().orEmpty()
  if (name.isEmpty()) throw StubError(400, "نام بازیگر لازم است")
  val entry = data.catalog.optJSONArray("actors")?.objects()?.firstOrNull {
    it.optString("name").equals(name, true) || it.optString("name_fa") == name
  }
  val canonical = entry?.getString("name") ?: name
  val works = data.titles
    .filter { t -> t.optJSONArray("actors")?.strings().orEmpty().any { it.equals(canonical, true) } }
    .sortedWith(compareByDescending<JSONObject> { it.optInt("year") }.thenByDescending { it.getLong("id") })
  if (entry == null && works.isEmpty()) throw StubError(404, "بازیگر پیدا نشد")
  val actor = JSONObject().put("name", canonical)
  entry?.optString("name_fa")?.takeIf { it.isNotEmpty() }?.let { actor.put("persian_name", it) }
  entry?.optString("birth")?.takeIf { it.isNotEmpty() }?.let { actor.put("birthday", it) }
  entry?.optString("bio")?.takeIf { it.isNotEmpty() }?.let { actor.put("description", it) }
  return JSONObject()
    .put("status", true)
    .put("actor", actor)
    .put("works", jsonArrayOf(works.map { t ->
      JSONObject()
        .put("id", t.getLong("id"))
        .put("title", t.getString("title"))
        .put("image", "$baseUrl/img/poster/${t.getLong("id")}.png")
        .put("post_type", if (t.optString("type") == "series") "series" else "post")
        .put("imdb", t.optDouble("imdb").toString())
        .put("release", t.optInt("year").toString())
    }))
}
