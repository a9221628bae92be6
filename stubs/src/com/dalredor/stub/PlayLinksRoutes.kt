// Stand-in API server: the [title-downloads] endpoint, a title's play and download links.
package com.dalredor.stub

import org.json.JSONArray
import org.json.JSONObject

/**
 * POST /PlayLinks {postID|postId, userID, type}: the title's links from the catalogue, for the
 * session user (guests too). Each quality object is {"quality", "size_mb", "access", "link",
 * "subtitle", "dubbed"} plus "version" for a dubbed title; access is the catalogue's flag unless the user is paid
 * (data.paidUsers), and a locked quality carries an empty link. A movie answers
 * {"status":true,"data":{"postId","type","playonline":[quality...]}}; a series answers
 * "playonline":[{"seasonTitle","episodes":[[quality + "episode_title"...]...]}...]. Both carry the
 * user's saved point from data.history in "data" as "saveSeason", "savePart" (the app's zero-based
 * season and part indexes, as the player saves them; 0 for a movie) and "currentTime"; a series'
 * saved episode's qualities also carry the saved "duration". Links are the stand-in's own /media files.
 */
internal fun StubServer.installPlayLinksRoutes() {
  route("/PlayLinks") { req ->
    val id = req.param("postID", "postId")?.toLongOrNull() ?: throw StubError(400, "شناسه عنوان نامعتبر است")
    val title = data.title(id) ?: throw StubError(404, "عنوان پیدا نشد")
    val userId = data.sessionUser(req)?.getLong("id") ?: 0L
    val paid = data.isPaid(userId)
    val version = if (title.optBoolean("dubbed")) "دوبله فارسی" else null
    fun qualities(season: Int, part: Int): JSONArray = jsonArrayOf(title.optJSONArray("qualities")?.objects().orEmpty().map { q ->
      val access = paid || q.optBoolean("access")
      JSONObject().put("quality", q.optString("quality")).put("size_mb", q.optInt("size_mb")).put("access", access)
        .put("link", if (access) mediaUrl(id, q.optString("quality"), season, part) else "")
        .put("subtitle", "$baseUrl/subs/$id.srt").put("dubbed", version != null)
        .also { if (version != null) it.put("version", version) }
    })
    val d = JSONObject().put("postId", id).put("type", title.optString("type"))
    val seasons = title.optJSONArray("seasons")
    val saved = data.history[userId]?.firstOrNull { it.getLong("post_id") == id }
    if (saved != null) {
      d.put("saveSeason", saved.optInt("season")).put("savePart", saved.optInt("part")).put("currentTime", saved.optLong("position"))
    }
    if (seasons == null) {
      d.put("playonline", qualities(0, 0))
    } else {
      d.put("playonline", jsonArrayOf(seasons.objects().mapIndexed { s, season ->
        JSONObject().put("seasonTitle", "فصل ${season.optInt("number")}")
          .put("episodes", jsonArrayOf(season.optJSONArray("episodes")?.objects().orEmpty().mapIndexed { p, ep ->
            val atSaved = saved != null && saved.optInt("season") == s && saved.optInt("part") == p
            jsonArrayOf(qualities(season.optInt("number"), ep.optInt("part")).objects().map { q ->
              q.put("episode_title", ep.optString("title")).also { if (atSaved) it.put("duration", saved!!.optLong("duration")) }
            })
          }))
      }))
    }
    StubResponse.json(JSONObject().put("status", true).put("data", d))
  }
}
