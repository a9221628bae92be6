// Stand-in API server: the [lists] endpoints (the session user's watchlist and play history).
//   GET  /watchlist         page, per_page (36): {"status":true,"data":[item...],"total","page",
//                           "per_page"}, item as /query's {postID, title, fa_title, thumbnail,
//                           release, imdb_rate, post_type}, newest addition first.
//   GET  /onlinelist        page, per_page (20): {"status":true,"items":[entry...],"total","page",
//                           "per_page"}, entry {objectID (= post id, one entry per title), postID,
//                           title, fa_title, thumbnail, type, season, part, current_time, duration},
//                           last played first.
//   POST /removeFromOnline  objectID: drops the entry; {"status":true,"message"}; 404 if absent.
// The title page's /AddToWatchlist toggle fills data.watchlists, the player's /SavePlayData
// data.history.
package com.dalredor.stub

import org.json.JSONObject

internal fun StubServer.installListsRoutes() {
  route("/watchlist") { req ->
    val ids = data.watchlists[data.requireUser(req).getLong("id")].orEmpty()
    val titles = ids.mapNotNull { data.title(it) }
    StubResponse.json(page(req, 36, titles.map { queryItem(it) }, "data"))
  }

  route("/onlinelist") { req ->
    val entries = data.history[data.requireUser(req).getLong("id")].orEmpty()
    val items = entries.mapNotNull { e ->
      val t = data.title(e.optLong("post_id")) ?: return@mapNotNull null
      queryItem(t).put("objectID", t.getLong("id"))
        .put("type", if (t.optString("type") == "series") "series" else "post")
        .put("season", e.optInt("season"))
        .put("part", e.optInt("part"))
        .put("current_time", e.optLong("position"))
        .put("duration", e.optLong("duration"))
    }
    StubResponse.json(page(req, 20, items, "items"))
  }

  route("/removeFromOnline") { req ->
    val userId = data.requireUser(req).getLong("id")
    val objectId = req.param("objectID", "objectId")?.toLongOrNull() ?: throw StubError(400, "شناسه نامعتبر است")
    val removed = data.history[userId]?.removeAll { it.optLong("post_id") == objectId } == true
    if (!removed) throw StubError(404, "این مورد در سابقه پخش نیست")
    StubResponse.json(JSONObject().put("status", true).put("message", "از سابقه پخش حذف شد"))
  }
}

private fun page(req: StubRequest, defaultPerPage: Int, all: List<JSONObject>, key: String): JSONObject {
  val perPage = req.param("per_page")?.toIntOrNull()?.takeIf { it > 0 } ?: defaultPerPage
  val page = req.param("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
  return JSONObject()
    .put("status", true)
    .put("page", page)
    .put("per_page", perPage)
    .put("total", all.size)
    .put(key, jsonArrayOf(all.drop((page - 1) * perPage).take(perPage)))
}
