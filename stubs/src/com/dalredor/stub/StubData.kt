// Stand-in API server's data: the catalogue, users and plans from stubs/data/catalog.json, and the
// state that requests change while the server runs.
package com.dalredor.stub

import java.io.File
import org.json.JSONObject

class StubData(val catalog: JSONObject) {
  val titles: List<JSONObject> = catalog.getJSONArray("titles").objects()
  val users: List<JSONObject> = catalog.getJSONArray("users").objects()

  /** session token -> user id */
  val sessions = LinkedHashMap<String, Long>()
  /** session token -> device label and creation time, for the active-sessions list */
  val sessionInfo = LinkedHashMap<String, JSONObject>()
  /** user id -> post ids, newest first */
  val watchlists = HashMap<Long, MutableList<Long>>()
  /** play history and saved positions: user id -> entries, newest first */
  val history = HashMap<Long, MutableList<JSONObject>>()
  val comments = ArrayList<JSONObject>()
  /** user id -> (post id -> 1 like / -1 dislike) */
  val titleVotes = HashMap<Long, MutableMap<Long, Int>>()
  /** user id -> (comment id -> 1 like / -1 dislike) */
  val commentVotes = HashMap<Long, MutableMap<Long, Int>>()
  /** user id -> lists; each list has id, title, items (post ids) */
  val myLists = HashMap<Long, MutableList<JSONObject>>()
  /** user id -> playset (subtitle and player settings) */
  val playsets = HashMap<Long, JSONObject>()
  val clientLogs = ArrayList<JSONObject>()
  /** Users set paid by a test's own call only; everyone else is unpaid. */
  val paidUsers = HashSet<Long>()
  /** user id -> end of a paid user's time (epoch ms), set with paidUsers by a test's own call */
  val paidUntil = HashMap<Long, Long>()
  var nextId = 1000L

  init {
    catalog.optJSONArray("comments")?.objects()?.forEach { comments.add(JSONObject(it.toString())) }
    catalog.optJSONArray("history")?.objects()?.forEach {
      history.getOrPut(it.getLong("user_id")) { ArrayList() }.add(JSONObject(it.toString()))
    }
    catalog.optJSONArray("watchlist")?.objects()?.forEach {
      watchlists.getOrPut(it.getLong("user_id")) { ArrayList() }.add(it.getLong("post_id"))
    }
    catalog.optJSONArray("lists")?.objects()?.forEach {
      myLists.getOrPut(it.getLong("user_id")) { ArrayList() }.add(JSONObject(it.toString()))
    }
  }

  fun title(id: Long): JSONObject? = titles.firstOrNull { it.getLong("id") == id }
  fun user(id: Long): JSONObject? = users.firstOrNull { it.getLong("id") == id }
  fun userByName(name: String): JSONObject? = users.firstOrNull { it.getString("username").equals(name.trim(), true) }

  /** The user that the request's session headers name, or null. */
  fun sessionUser(req: StubRequest): JSONObject? {
    val token = req.header("x-fk-session") ?: req.param("session", "session_token") ?: return null
    val userId = sessions[token] ?: return null
    val claimed = req.header("x-fk-user-id")?.toLongOrNull()
    if (claimed != null && claimed != userId) return null
    return user(userId)
  }

  fun requireUser(req: StubRequest): JSONObject =
    sessionUser(req) ?: throw StubError(401, "ابتدا وارد حساب کاربری شوید")

  fun newSession(userId: Long, device: String): String {
    val token = java.util.UUID.randomUUID().toString().replace("-", "")
    sessions[token] = userId
    sessionInfo[token] = JSONObject().put("device", device).put("created", System.currentTimeMillis() / 1000)
    return token
  }

  fun isPaid(userId: Long): Boolean = userId in paidUsers

  companion object {
    fun load(dir: File = stubDataDir()): StubData = StubData(JSONObject(File(dir, "catalog.json").readText()))
  }
}
