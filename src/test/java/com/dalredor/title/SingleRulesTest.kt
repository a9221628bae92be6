/*
 * Checks the title page's parsing and comment logic directly, mostly without network. The c helper
 * builds comment items with chosen ids, votes, parent and replies. The view helper builds a
 * SingleScreenView with no API base and no-op callbacks, so its helpers and comment state can be
 * exercised in isolation. Only the last test uses the stub server, posting through the comment
 * action with an explicit base URL.
 */
package com.dalredor.title

import com.dalredor.AppState
import com.dalredor.nativescreen.single.CommentIdDescending
import com.dalredor.nativescreen.single.CommentItem
import com.dalredor.nativescreen.single.CommentScoreDescending
import com.dalredor.nativescreen.single.SingleParser
import com.dalredor.nativescreen.single.SingleScreenView
import com.dalredor.nativescreen.single.SingleScreenView.VoteChoice
import com.dalredor.nativescreen.single.SubmitCommentAction
import com.dalredor.testing.StubTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the title page's parser, comment ordering and comment-state helpers. */
@RunWith(RobolectricTestRunner::class)
class SingleRulesTest : StubTest() {

    /**
     * Item n carries tn in the field that lastCommentContentFromSingle reports in
     * commentStateHelpers; every other field is fixed.
     */
    private fun c(id: String, likes: Int = 0, dislikes: Int = 0, parent: String? = null, replies: List<CommentItem> = emptyList()) =
        CommentItem(id, parent, 0L, "a$id", null, "t$id", likes, dislikes, false, VoteChoice.NONE, replies)

    /** A view with no API base: it shows its error and makes no request of its own. */
    private fun view(): SingleScreenView {
        // Cleared after StubTest set it, so the screen's own loading finds no base URL.
        AppState.apiBase = null
        return SingleScreenView(context, 101, {}, { _, _, _ -> }, {}, {}, { _, _, _ -> }, { _, _, _, _ -> },
            { _, _, _, _, _, _, _, _ -> }, { _, _, _, _, _, _ -> })
    }

    @Test
    fun parseSingleRejectsBadAnswersAndFillsVoteFallbacks() {
        // A top-level array, a false status and a zero postId each yield null.
        assertNull(SingleParser.parseSingle("[]"))
        assertNull(SingleParser.parseSingle("""{"status":false,"data":{"postId":5}}"""))
        assertNull(SingleParser.parseSingle("""{"data":{"postId":0}}"""))
        // postId given as a string is still accepted. The blank title, the cast entry without a
        // name and the related entry without a postId are dropped, and a null playonline stays
        // null.
        val d = SingleParser.parseSingle(
            """{"status":true,"data":{"postId":"5","likedCount":2,"dislikedCount":1,"imdbRate":8.1,"title":" ",
              "cast":[{"role":"x"},{"name":"A"}],"related":[{"title":"n"},{"postId":7}],"playonline":null}}"""
        )!!
        // With no server satisfaction it comes from the votes: 2 likes of 2 + 1 = 3 votes is 2/3,
        // 66 after truncation.
        assertEquals(66, d.satisfaction)
        assertEquals(3, d.totalVote)
        assertEquals("8.1", d.imdbRate)
        assertNull(d.title)
        assertEquals(listOf("A"), d.cast.map { it.name })
        assertEquals(listOf(7L), d.related.map { it.postId })
        assertNull(d.playonline)
        // At the root too; a server satisfaction wins and is clamped.
        assertEquals(100, SingleParser.parseSingle("""{"postId":5,"satisfaction":150,"likedCount":0}""")!!.satisfaction)
    }

    @Test
    fun commentAnswersUnwrapNestRepliesAndDedupe() {
        // Total says 4 but there are three comment objects; the one with no id under commentID, id
        // or comment_id is dropped, and the reply nests under comment 1.
        val page = """{"total":4,"comments":[{"commentID":"1","vote":"like","replies":[{"id":9,"parentID":"1"}]},
            {"content":"no id"},{"comment_id":"2","likedCount":"3","spoil":1}]}"""
        val items = SingleParser.parseComments(page)
        assertEquals(listOf("1", "2"), items.map { it.commentId })
        assertEquals(VoteChoice.LIKE, items[0].myVote)
        assertEquals(listOf("9"), items[0].replies.map { it.commentId })
        assertEquals(true, items[0].replies[0].isReply)
        assertEquals(3, items[1].likedCount)
        assertEquals(true, items[1].spoil)
        assertEquals(4, SingleParser.parseCommentsTotal(page))
        // Comments are found at the root, under data, or as a bare array; the total likewise at
        // the root or under data, and null when absent.
        assertEquals(listOf("3"), SingleParser.parseComments("""{"data":{"comments":[{"id":3}]}}""").map { it.commentId })
        assertEquals(listOf("4"), SingleParser.parseComments("""[{"id":4}]""").map { it.commentId })
        assertEquals(7, SingleParser.parseCommentsTotal("""{"data":{"total":7}}"""))
        assertNull(SingleParser.parseCommentsTotal("""{"comments":[]}"""))

        // A single comment is read from comment or from data. An explicit false status gives null
        // even with a comment present, and so does an answer with neither.
        assertEquals("5", SingleParser.parseSingleComment("""{"status":true,"comment":{"commentID":"5"}}""")!!.commentId)
        assertEquals("6", SingleParser.parseSingleComment("""{"data":{"id":6}}""")!!.commentId)
        assertNull(SingleParser.parseSingleComment("""{"status":false,"message":"x","comment":{"id":1}}"""))
        assertNull(SingleParser.parseSingleComment("""{"message":"x"}"""))

        // Duplicates by id keep the first occurrence, so comment 1 keeps 1 like rather than 9, in
        // first-seen order.
        val unique = SingleParser.uniqueComments(listOf(c("1", likes = 1), c("2"), c("1", likes = 9)))
        assertEquals(listOf("1" to 1, "2" to 0), unique.map { it.commentId to it.likedCount })
    }

    @Test
    fun commentOrderByIdAndByScore() {
        // Ids compare as numbers, so 11 precedes 10 and 9, where a string order would put 9 first.
        val byId = listOf(c("10"), c("x"), c("9"), c("11")).sortedWith(CommentIdDescending())
        // Larger ids first; a non-numeric id sorts last.
        assertEquals(listOf("11", "10", "9", "x"), byId.map { it.commentId })
        // Net votes first (5-2 beats 2-0), then likes (4-2 beats 2-0 at equal net).
        val byScore = listOf(c("a", 2, 0), c("b", 5, 2), c("c", 4, 2), c("d", 0, 1)).sortedWith(CommentScoreDescending())
        // Nets are b 3, c 2, a 2, d -1; c and a tie at 2, and c goes first on 4 likes to 2.
        assertEquals(listOf("b", "c", "a", "d"), byScore.map { it.commentId })
    }

    @Test
    fun commentStateHelpers() {
        val v = view()
        // Passing: status true, an empty answer, success 2. Failing: status 1 with a message,
        // which becomes the exception message, and success given as the string 0.
        v.ensureCommentMutationSucceeded("""{"status":true}""")
        v.ensureCommentMutationSucceeded("")
        v.ensureCommentMutationSucceeded("""{"success":2}""")
        assertEquals("no", assertThrows(IllegalStateException::class.java) { v.ensureCommentMutationSucceeded("""{"status":1,"message":"no"}""") }.message)
        assertThrows(IllegalStateException::class.java) { v.ensureCommentMutationSucceeded("""{"success":"0"}""") }

        // Both counts must appear, here under data; likedCount alone yields null. The vote remove
        // maps to NONE, an unknown word to null.
        assertEquals(3 to 1, v.extractCommentVoteCounts("""{"data":{"likedCount":3,"dislikedCount":1}}"""))
        assertNull(v.extractCommentVoteCounts("""{"likedCount":3}"""))
        assertEquals(VoteChoice.NONE, v.extractCommentVoteState("""{"vote":"remove"}"""))
        assertNull(v.extractCommentVoteState("""{"vote":"?"}"""))

        // Removing a reply keeps its thread and the total; removing a thread lowers the total
        // and makes the newest remaining comment the summary's.
        v.comments.addAll(listOf(c("1", replies = listOf(c("3", parent = "1"))), c("2")))
        v.commentsTotalCount = 5
        // Comment 3 is a reply of 1, so thread 1 loses its reply and the total stays 5. Removing
        // thread 2 then drops it to 4 and leaves comment 1's t1 as the summary.
        v.removeCommentById("3")
        assertEquals(listOf("1" to 0, "2" to 0), v.comments.map { it.commentId to it.replies.size })
        assertEquals(5, v.commentsTotalCount)
        v.removeCommentById("2")
        assertEquals(4, v.commentsTotalCount)
        assertEquals("t1", v.lastCommentContentFromSingle)
        // Overwrites the counts on the matching item with the given likes and dislikes.
        v.updateCommentVotesById("1", 7, 2)
        assertEquals(7 to 2, v.comments[0].likedCount to v.comments[0].dislikedCount)
    }

    @Test
    fun postingWithAnUnknownTotalCountsTheListedComments() {
        val session = login("demo")
        val v = view()
        // The action gets the server URL directly, so the post reaches the stub though view
        // cleared AppState.apiBase; with no total ever set, the count afterwards equals the one
        // listed comment.
        SubmitCommentAction(session, v, null, "سلام", server.baseUrl).invoke()
        waitUntil(what = "comment added") { v.comments.size == 1 }
        assertEquals(1, v.commentsTotalCount)
    }
}
