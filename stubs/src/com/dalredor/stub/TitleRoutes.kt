// Stand-in API server: the [title] endpoints (title page, comments, votes, watchlist, my lists).
package com.dalredor.stub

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
}
