// Stand-in API server: the [title] endpoints (title page, comments, votes, watchlist, my lists).
package com.dalredor.stub

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.installTitleRoutes() {
  // Deletes one of the session user's own comments (title page and "my comments" both call it).
  route("/DeleteComment") { req ->
    val user = data.requireUser(req)
    val id = req.param("commentID", "comment_id")?.toLongOrNull() ?: throw StubError(400, "شناسه دیدگاه نامعتبر است")
    val comment = data.comments.firstOrNull { it.getLong("id") == id } ?: throw StubError(404, "دیدگاه پیدا نشد")
    if (comment.getLong("user_id") != user.getLong("id")) throw StubError(403, "این دیدگاه متعلق به شما نیست")
    data.comments.removeAll { it.getLong("id") == id || it.optLong("parent") == id }
    StubResponse.json(JSONObject().put("status", true).put("message", "دیدگاه حذف شد"))
  }

  // The title page: details from the catalogue, the votes, comments and lists state, and the
  // session user's watchlist and resume point. Guests get it too.
  route("/single") { req ->
    val title = titleParam(req, "postID", "postId")
    val id = title.getLong("id")
    val userId = data.sessionUser(req)?.getLong("id") ?: 0L
    val series = title.optString("type") == "series"
    val topLevel = data.comments.filter { it.getLong("post_id") == id && it.optLong("parent") == 0L }
    val latest = topLevel.maxByOrNull { it.getLong("id") }
    val (liked, disliked) = titleVoteCounts(id)
    val resume = data.history[userId]?.firstOrNull { it.getLong("post_id") == id }
    val d = JSONObject()
      .put("postId", id)
      .put("title", title.getString("title"))
      .put("faName", title.optString("title_fa"))
      .put("playerTitle", title.optString("title_fa"))
      .put("postTitle", "${title.getString("title")} (${title.opt("year")})")
      .put("permalink", "$baseUrl/title/$id")
      .put("type", title.optString("type"))
      .put("season", if (series) resume?.optInt("season") else null)
      .put("part", if (series) resume?.optInt("part") else null)
      .put("saveIntervalSec", 15)
      .put("wallpaper", "$baseUrl/img/backdrop/$id.png")
      .put("thumbnail", "$baseUrl/img/poster/$id.png")
      .put("release", title.opt("year")?.toString())
      .put("time", title.opt("runtime")?.toString())
      .put("genre", namesOf("genres", title.optJSONArray("genres")))
      .put("country", namesOf("countries", title.optJSONArray("countries")))
      .put("language", namesOf("languages", title.optJSONArray("languages")))
      .put("director", title.optString("director").ifBlank { null })
      .put("parentalGuide", title.optString("age").ifBlank { null })
      .put("imdbRate", title.opt("imdb")?.toString())
      .put("commentsCount", topLevel.size)
      .put("lastCommentAuthor", latest?.let { authorName(it) })
      .put("lastCommentContent", latest?.optString("text"))
      .put("likedCount", liked)
      .put("dislikedCount", disliked)
      .put("totalVote", liked + disliked)
      .put("satisfaction", if (liked + disliked > 0) liked * 100 / (liked + disliked) else 0)
      .put("faPlot", title.optString("story").ifBlank { null })
      .put("dubbingAgents", if (title.optBoolean("dubbed")) "دوبله فارسی" else null)
      .put("trailerUrl", "$baseUrl/trailer/$id")
      .put("cast", jsonArrayOf(title.optJSONArray("actors")?.strings().orEmpty().map { name ->
        val actor = data.catalog.optJSONArray("actors")?.objects()?.firstOrNull { it.optString("name") == name }
        JSONObject().put("name", name).put("faName", actor?.optString("name_fa")).put("role", "بازیگر")
      }))
      .put("related", jsonArrayOf(relatedTitles(title).map { t ->
        JSONObject().put("postId", t.getLong("id")).put("title", t.getString("title"))
          .put("faName", t.optString("title_fa")).put("poster", "$baseUrl/img/poster/${t.getLong("id")}.png")
          .put("year", t.opt("year")?.toString()).put("imdbRate", t.opt("imdb")?.toString())
      }))
      .put("userLists", jsonArrayOf(data.myLists.entries.flatMap { (ownerId, lists) ->
        lists.filter { it.optJSONArray("items")?.let { items -> id in listItems(items) } == true }.map { list ->
          val items = listItems(list.getJSONArray("items"))
          JSONObject().put("listId", list.getLong("id")).put("title", list.optString("title"))
            .put("author", data.user(ownerId)?.optString("name")).put("type", listType(list))
            .put("preview", jsonArrayOf(items.take(3).map { JSONObject().put("postId", it).put("poster", "$baseUrl/img/poster/$it.png") }))
        }
      }))
      .put("watchlist", data.watchlists[userId]?.contains(id) == true)
      .put("subscriberStatus", data.isPaid(userId))
      .put("playonline", playonline(title))
    StubResponse.json(JSONObject().put("status", true).put("data", d))
  }

  // One page of a title's top-level comments, each with its replies (oldest first) and the session
  // user's vote; total counts top-level comments only, as the app's paging expects.
  route("/SingleComments") { req ->
    val id = titleParam(req, "postID", "postId").getLong("id")
    val userId = data.sessionUser(req)?.getLong("id") ?: 0L
    val page = (req.param("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val perPage = (req.param("per_page")?.toIntOrNull() ?: 10).coerceIn(1, 100)
    val parent = req.param("parent_id")?.toLongOrNull() ?: 0L
    val rows = data.comments.filter { it.getLong("post_id") == id && it.optLong("parent") == parent }
    val sorted = when (req.param("sort")) {
      "oldest" -> rows.sortedBy { it.getLong("id") }
      "popular" -> rows.sortedWith(compareByDescending<JSONObject> { it.optInt("likes") - it.optInt("dislikes") }
        .thenByDescending { it.optInt("likes") })
      else -> rows.sortedByDescending { it.getLong("id") }
    }
    val pageRows = sorted.drop((page - 1) * perPage).take(perPage)
    StubResponse.json(
      JSONObject().put("status", true).put("total", rows.size).put("page", page).put("per_page", perPage)
        .put("comments", jsonArrayOf(pageRows.map { commentJson(it, userId, withReplies = true) }))
    )
  }

  // Posts a comment, or a reply when a parent id is given; answers the created comment.
  route("/SendComments") { req ->
    val user = data.requireUser(req)
    val id = titleParam(req, "postID", "postId").getLong("id")
    val text = req.param("contentText", "comment_text", "comment_content", "content")?.trim().orEmpty()
    if (text.isEmpty()) throw StubError(400, "متن دیدگاه خالی است")
    val parent = req.param("parent_id", "parentID", "parent")?.toLongOrNull() ?: 0L
    if (parent != 0L && data.comments.none { it.getLong("id") == parent && it.getLong("post_id") == id }) {
      throw StubError(404, "دیدگاه والد پیدا نشد")
    }
    val comment = JSONObject()
      .put("id", data.nextId++)
      .put("post_id", id)
      .put("user_id", user.getLong("id"))
      .put("text", text)
      .put("parent", parent)
      .put("likes", 0)
      .put("dislikes", 0)
      .put("spoil", req.param("spoil") == "1")
      .put("date", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
    data.comments.add(comment)
    StubResponse.json(
      JSONObject().put("status", true).put("message", "دیدگاه ثبت شد")
        .put("comment", commentJson(comment, user.getLong("id"), withReplies = false))
    )
  }

  // A like or dislike on a comment; the same vote again takes it back.
  route("/likeDislikeComments") { req ->
    val userId = data.requireUser(req).getLong("id")
    val commentId = req.param("commentID", "comment_id")?.toLongOrNull() ?: throw StubError(400, "شناسه دیدگاه نامعتبر است")
    val comment = data.comments.firstOrNull { it.getLong("id") == commentId } ?: throw StubError(404, "دیدگاه پیدا نشد")
    val vote = voteParam(req)
    val votes = data.commentVotes.getOrPut(userId) { HashMap() }
    val previous = votes[commentId] ?: 0
    val next = if (previous == vote) 0 else vote
    if (previous == 1) comment.put("likes", comment.optInt("likes") - 1)
    if (previous == -1) comment.put("dislikes", comment.optInt("dislikes") - 1)
    if (next == 1) comment.put("likes", comment.optInt("likes") + 1)
    if (next == -1) comment.put("dislikes", comment.optInt("dislikes") + 1)
    if (next == 0) votes.remove(commentId) else votes[commentId] = next
    StubResponse.json(
      JSONObject().put("status", true).put("likedCount", comment.optInt("likes"))
        .put("dislikedCount", comment.optInt("dislikes")).put("vote", voteName(next))
    )
  }

  // A like or dislike on the title; the same vote again takes it back.
  route("/likeDislike") { req ->
    val userId = data.requireUser(req).getLong("id")
    val id = titleParam(req, "postID", "postId").getLong("id")
    val vote = voteParam(req)
    val votes = data.titleVotes.getOrPut(userId) { HashMap() }
    val next = if (votes[id] == vote) 0 else vote
    if (next == 0) votes.remove(id) else votes[id] = next
    val (liked, disliked) = titleVoteCounts(id)
    StubResponse.json(
      JSONObject().put("status", true).put("likedCount", liked).put("dislikedCount", disliked)
        .put("satisfaction", if (liked + disliked > 0) liked * 100 / (liked + disliked) else 0)
        .put("vote", voteName(next))
    )
  }

  // Toggles the title in the session user's watchlist (newest first).
  route("/AddToWatchlist") { req ->
    val userId = data.requireUser(req).getLong("id")
    val id = titleParam(req, "postID", "postId").getLong("id")
    val list = data.watchlists.getOrPut(userId) { ArrayList() }
    val added = !list.remove(id)
    if (added) list.add(0, id)
    StubResponse.json(
      JSONObject().put("status", true).put("watchlist", added).put("flag", if (added) "add" else "remove")
        .put("message", if (added) "به لیست تماشا اضافه شد" else "از لیست تماشا حذف شد")
    )
  }

  // The session user's lists with whether the item is in each; without per_page all in one page.
  route("/myListsForItem") { req ->
    val userId = data.requireUser(req).getLong("id")
    val id = titleParam(req, "itemID", "postID").getLong("id")
    val lists = data.myLists[userId].orEmpty()
    val page = (req.param("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val perPage = req.param("per_page")?.toIntOrNull()?.coerceIn(1, 100) ?: lists.size.coerceAtLeast(1)
    val pageRows = lists.drop((page - 1) * perPage).take(perPage)
    StubResponse.json(
      JSONObject().put("status", true).put("page", page).put("per_page", perPage).put("total", lists.size)
        .put("has_more", page * perPage < lists.size)
        .put("items", jsonArrayOf(pageRows.map { list ->
          val items = listItems(list.optJSONArray("items") ?: JSONArray())
          JSONObject().put("id", list.getLong("id")).put("title", list.optString("title"))
            .put("type", listType(list)).put("count", items.size).put("contains", id in items)
        }))
    )
  }

  route("/addListItem") { req -> changeListItem(req, add = true) }
  route("/removeListItem") { req -> changeListItem(req, add = false) }
}

/** Adds the item to one of the session user's lists, or removes it. */
private fun StubServer.changeListItem(req: StubRequest, add: Boolean): StubResponse {
  val userId = data.requireUser(req).getLong("id")
  val listId = req.param("listID", "listId")?.toLongOrNull() ?: throw StubError(400, "شناسه لیست نامعتبر است")
  val list = data.myLists[userId]?.firstOrNull { it.getLong("id") == listId } ?: throw StubError(404, "لیست پیدا نشد")
  val id = titleParam(req, "itemID", "postID").getLong("id")
  val items = list.optJSONArray("items") ?: JSONArray().also { list.put("items", it) }
  val ids = listItems(items)
  if (add && id !in ids) items.put(id)
  if (!add && id in ids) items.remove(ids.indexOf(id))
  val name = list.optString("title")
  return StubResponse.json(
    JSONObject().put("status", true).put("message", if (add) "به «$name» اضافه شد" else "از «$name» حذف شد")
  )
}

private fun StubServer.titleParam(req: StubRequest, vararg names: String): JSONObject {
  val id = req.param(*names)?.toLongOrNull() ?: throw StubError(400, "شناسه عنوان نامعتبر است")
  return data.title(id) ?: throw StubError(404, "عنوان پیدا نشد")
}

/** "like" is 1 and "dislike" -1, from vote, type or action. */
private fun voteParam(req: StubRequest): Int = when (req.param("vote", "type", "action")?.trim()?.lowercase()) {
  "like" -> 1
  "dislike" -> -1
  else -> throw StubError(400, "نوع رای نامعتبر است")
}

private fun voteName(vote: Int): String = when (vote) {
  1 -> "like"
  -1 -> "dislike"
  else -> "none"
}

private fun StubServer.titleVoteCounts(id: Long): Pair<Int, Int> {
  val votes = data.titleVotes.values.mapNotNull { it[id] }
  return votes.count { it > 0 } to votes.count { it < 0 }
}

private fun StubServer.authorName(comment: JSONObject): String =
  data.user(comment.getLong("user_id"))?.optString("name").orEmpty().ifBlank { "کاربر" }

private fun StubServer.commentJson(c: JSONObject, viewerId: Long, withReplies: Boolean): JSONObject {
  val id = c.getLong("id")
  val out = JSONObject()
    .put("commentID", id.toString())
    .put("postID", c.getLong("post_id"))
    .put("parentID", c.optLong("parent").toString())
    .put("userID", c.getLong("user_id"))
    .put("author", authorName(c))
    .put("date", c.optString("date"))
    .put("content", c.optString("text"))
    .put("likedCount", c.optInt("likes"))
    .put("dislikedCount", c.optInt("dislikes"))
    .put("spoil", c.optBoolean("spoil"))
    .put("vote", voteName(data.commentVotes[viewerId]?.get(id) ?: 0))
  if (withReplies) {
    val replies = data.comments.filter { it.optLong("parent") == id }.sortedBy { it.getLong("id") }
    out.put("replies", jsonArrayOf(replies.map { commentJson(it, viewerId, withReplies = false) }))
  }
  return out
}

/** Display names of catalogue slugs (genres, countries, languages), joined with a Persian comma. */
private fun StubServer.namesOf(kind: String, slugs: JSONArray?): String? {
  val table = data.catalog.optJSONArray(kind)?.objects().orEmpty()
  val names = slugs?.strings().orEmpty().map { slug -> table.firstOrNull { it.optString("slug") == slug }?.optString("name") ?: slug }
  return names.joinToString("، ").ifBlank { null }
}

/** Up to 6 other titles sharing a genre, most shared genres first, then by IMDb rating. */
private fun StubServer.relatedTitles(title: JSONObject): List<JSONObject> {
  val genres = title.optJSONArray("genres")?.strings().orEmpty().toSet()
  return data.titles
    .filter { it.getLong("id") != title.getLong("id") }
    .map { it to it.optJSONArray("genres")?.strings().orEmpty().count { g -> g in genres } }
    .filter { it.second > 0 }
    .sortedWith(compareByDescending<Pair<JSONObject, Int>> { it.second }.thenByDescending { it.first.optDouble("imdb") })
    .take(6)
    .map { it.first }
}

private fun listItems(items: JSONArray): List<Long> = (0 until items.length()).map { items.getLong(it) }

/** The list's own type, else "movie" or "series" when all its titles agree, else "any". */
private fun StubServer.listType(list: JSONObject): String {
  list.optString("type").takeIf { it.isNotBlank() }?.let { return it }
  val types = listItems(list.optJSONArray("items") ?: JSONArray()).mapNotNull { data.title(it)?.optString("type") }.toSet()
  return types.singleOrNull() ?: "any"
}

/**
 * The title's play structure from the catalogue, without links (those come from /PlayLinks): a
 * movie's qualities, or a series' seasons of episodes, each a list of qualities.
 */
private fun playonline(title: JSONObject): JSONArray {
  val qualities = jsonArrayOf(title.optJSONArray("qualities")?.objects().orEmpty().map {
    JSONObject().put("quality", it.optString("quality")).put("size_mb", it.optInt("size_mb")).put("access", it.optBoolean("access"))
  })
  val seasons = title.optJSONArray("seasons") ?: return qualities
  return jsonArrayOf(seasons.objects().map { season ->
    JSONObject().put("seasonTitle", "فصل ${season.optInt("number")}")
      .put("episodes", jsonArrayOf(season.optJSONArray("episodes")?.objects().orEmpty().map { JSONArray(qualities.toString()) }))
  })
}
