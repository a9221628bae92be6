package com.dalredor.nativescreen.single

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Reads the title page's answers: GET /single, the comment pages of GET /SingleComments and the
 * created comment of POST /SendComments. Each answer may sit at the root or under "data".
 */
object SingleParser {

    /**
     * Null when the body is not an object, says status false, or names no positive postId.
     */
    fun parseSingle(raw: String): SingleData? {
        val root = parseObject(raw) ?: return null
        if (root.has("status") && !root.optBoolean("status", true)) return null
        val d = root.optJSONObject("data") ?: root
        val postId = toLong(d.opt("postId")) ?: return null
        if (postId <= 0L) return null
        val liked = (toInt(d.opt("likedCount")) ?: 0).coerceAtLeast(0)
        val disliked = (toInt(d.opt("dislikedCount")) ?: 0).coerceAtLeast(0)
        val total = toInt(d.opt("totalVote")) ?: (liked + disliked)
        // Without a server value the satisfaction is the share of likes, as a vote answer has it:
        // 3 likes and 1 dislike give 75; no votes give 0.
        val satisfaction = (toInt(d.opt("satisfaction"))
            ?: if (liked + disliked > 0) ((liked * 100f) / (liked + disliked)).toInt() else 0)
            .coerceIn(0, 100)
        return SingleData(
            postId = postId,
            title = str(d, "title"),
            faName = str(d, "faName"),
            playerTitle = str(d, "playerTitle"),
            postTitle = str(d, "postTitle"),
            permalink = str(d, "permalink"),
            type = str(d, "type"),
            season = toInt(d.opt("season")),
            seasonName = str(d, "seasonName"),
            part = toInt(d.opt("part")),
            saveIntervalSec = toInt(d.opt("saveIntervalSec")),
            wallpaper = str(d, "wallpaper"),
            thumbnail = str(d, "thumbnail"),
            release = str(d, "release"),
            time = str(d, "time"),
            days = str(d, "days"),
            status = str(d, "status").takeIf { d.opt("status") !is Boolean },
            network = str(d, "network"),
            genre = str(d, "genre"),
            country = str(d, "country"),
            director = str(d, "director"),
            writer = str(d, "writer"),
            language = str(d, "language"),
            budget = str(d, "budget"),
            sales = str(d, "sales"),
            parentalGuide = str(d, "parentalGuide"),
            imdbRate = str(d, "imdbRate"),
            imdbVote = str(d, "imdbVote"),
            criticsRate = str(d, "criticsRate"),
            rottentomatoesScore = str(d, "rottentomatoesScore"),
            commentsCount = toInt(d.opt("commentsCount")),
            lastCommentAuthor = str(d, "lastCommentAuthor"),
            lastCommentContent = str(d, "lastCommentContent"),
            likedCount = liked,
            dislikedCount = disliked,
            totalVote = total,
            satisfaction = satisfaction,
            faPlot = str(d, "faPlot"),
            awardsSummary = str(d, "awardsSummary"),
            notif1 = str(d, "notif1"),
            notif2 = str(d, "notif2"),
            dubbingAgents = str(d, "dubbingAgents"),
            trailerUrl = str(d, "trailerUrl"),
            cast = objects(d.optJSONArray("cast")).mapNotNull { o ->
                // A cast entry without a name cannot open the actor page, so it is dropped.
                val name = str(o, "name") ?: return@mapNotNull null
                CastItem(name, str(o, "faName"), str(o, "image"), str(o, "role"))
            },
            related = objects(d.optJSONArray("related")).mapNotNull { o ->
                val id = toLong(o.opt("postId"))?.takeIf { it > 0L } ?: return@mapNotNull null
                RelatedItem(id, str(o, "title"), str(o, "faName"), str(o, "poster"), str(o, "year"), str(o, "imdbRate"))
            },
            userLists = objects(d.optJSONArray("userLists")).mapNotNull { o ->
                val id = toLong(o.opt("listId"))?.takeIf { it > 0L } ?: return@mapNotNull null
                SingleListItem(
                    listId = id,
                    title = str(o, "title"),
                    author = str(o, "author"),
                    date = str(o, "date"),
                    type = str(o, "type"),
                    preview = objects(o.optJSONArray("preview")).mapNotNull { p ->
                        val pid = toLong(p.opt("postId"))?.takeIf { it > 0L } ?: return@mapNotNull null
                        SingleListPreviewItem(pid, str(p, "poster"))
                    },
                )
            },
            watchlist = toBool(d.opt("watchlist")),
            subscriberStatus = d.opt("subscriberStatus")?.takeIf { it != JSONObject.NULL },
            playonline = d.opt("playonline")?.takeIf { it != JSONObject.NULL },
        )
    }

    /**
     * The comments of a page: a bare array, or "comments" at the root or under "data". Entries
     * without an id are dropped; replies come nested under "replies".
     */
    fun parseComments(raw: String): List<CommentItem> {
        val arr = when (val root = parseValue(raw)) {
            is JSONArray -> root
            is JSONObject -> root.optJSONArray("comments")
                ?: root.optJSONObject("data")?.optJSONArray("comments")
                ?: root.optJSONArray("data")
            else -> null
        }
        return objects(arr).mapNotNull { parseComment(it) }
    }

    /**
     * The server's count of top-level comments, "total" at the root or under "data"; null when
     * absent.
     */
    fun parseCommentsTotal(raw: String): Int? {
        val root = parseObject(raw) ?: return null
        return toInt(root.opt("total")) ?: toInt(root.optJSONObject("data")?.opt("total"))
    }

    /**
     * The created comment: "comment" at the root or under "data", else the data or root object
     * itself when it carries a comment id.
     */
    fun parseSingleComment(raw: String): CommentItem? {
        val root = parseObject(raw) ?: return null
        if (root.has("status") && root.opt("status") is Boolean && !root.optBoolean("status")) return null
        val data = root.optJSONObject("data")
        val obj = root.optJSONObject("comment") ?: data?.optJSONObject("comment") ?: data ?: root
        return parseComment(obj)
    }

    /**
     * Keeps the first of each commentId, in order.
     */
    fun uniqueComments(items: List<CommentItem>): List<CommentItem> {
        val seen = HashSet<String>()
        return items.filter { seen.add(it.commentId) }
    }

    private fun parseComment(o: JSONObject): CommentItem? {
        val id = str(o, "commentID") ?: str(o, "comment_id") ?: str(o, "id") ?: return null
        return CommentItem(
            commentId = id,
            parentId = str(o, "parentID") ?: str(o, "parent_id"),
            userId = toLong(o.opt("userID")) ?: toLong(o.opt("user_id")) ?: 0L,
            author = str(o, "author") ?: str(o, "comment_author"),
            date = str(o, "date") ?: str(o, "comment_date"),
            text = str(o, "content") ?: str(o, "comment_content") ?: str(o, "comment_text"),
            likedCount = (toInt(o.opt("likedCount")) ?: 0).coerceAtLeast(0),
            dislikedCount = (toInt(o.opt("dislikedCount")) ?: 0).coerceAtLeast(0),
            spoil = toBool(o.opt("spoil")),
            myVote = when (o.optString("vote").trim().lowercase()) {
                "like" -> SingleScreenView.VoteChoice.LIKE
                "dislike" -> SingleScreenView.VoteChoice.DISLIKE
                else -> SingleScreenView.VoteChoice.NONE
            },
            replies = objects(o.optJSONArray("replies")).mapNotNull { parseComment(it) },
        )
    }

    private fun parseValue(raw: String): Any? = runCatching { JSONTokener(raw).nextValue() }.getOrNull()

    private fun parseObject(raw: String): JSONObject? = parseValue(raw) as? JSONObject

    private fun objects(arr: JSONArray?): List<JSONObject> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    /**
     * Null for a missing key, JSON null or blank text; numbers become their text, so 8.1 gives
     * "8.1".
     */
    private fun str(o: JSONObject, key: String): String? {
        val v = o.opt(key) ?: return null
        if (v == JSONObject.NULL) return null
        return v.toString().trim().ifBlank { null }
    }

    private fun toLong(value: Any?): Long? = when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull()
        else -> null
    }

    private fun toInt(value: Any?): Int? = when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull()
        else -> null
    }

    /**
     * true, a non-zero number, or "true"/"1" count as true.
     */
    private fun toBool(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.equals("true", true) || value.trim() == "1"
        else -> false
    }
}
