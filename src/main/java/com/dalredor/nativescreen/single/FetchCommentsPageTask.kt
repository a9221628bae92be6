/*
 * Fetches one page of top-level comments (parent_id 0) for the screen's post and merges it into
 * the screen's comment state. invoke does the network call and parsing on whatever thread runs it,
 * then posts all further work to screen.mainHandler. A successful page goes to bindCommentsPage,
 * and any Throwable goes to handleCommentsFailure. The finally block always posts
 * finishCommentsLoading afterwards. Since a Handler runs posts in the order they were queued,
 * commentsLoading is cleared only after the result or the failure has been applied.
 */
package com.dalredor.nativescreen.single

import com.dalredor.Session
import com.dalredor.nativescreen.net.FkApiClient

class FetchCommentsPageTask(
    private val session: Session?,
    private val apiBase: String,
    private val screen: SingleScreenView,
    private val page: Int,
    private val append: Boolean
) : Function0<Unit> {
    override fun invoke() {
        try {
            val headers = linkedMapOf<String, String>()

            val sessionToken = session?.sessionToken
            // Auth headers are sent only when there is a session with a non-blank token and a
            // positive userId. Otherwise the request goes out without them.
            if (
                session != null &&
                !sessionToken.isNullOrBlank() &&
                session.userId > 0L
            ) {
                headers["x-fk-user-id"] = session.userId.toString()
                headers["x-fk-session"] = sessionToken
            }

            val response = FkApiClient.signedRequest(
                apiBase,
                "/SingleComments",
                "GET",
                mapOf(
                    "postID" to screen.postId.toString(),
                    "postId" to screen.postId.toString(),
                    "parent_id" to "0",
                    "sort" to screen.commentsSort.apiValue,
                    "page" to page.toString(),
                    "per_page" to "10"
                ),
                headers
            )

            val pageComments = SingleParser.parseComments(response)
            val total = SingleParser.parseCommentsTotal(response)

            screen.mainHandler.post {
                bindCommentsPage(
                    screen = screen,
                    append = append,
                    pageComments = pageComments,
                    total = total,
                    requestedPage = page
                )
            }
        } catch (_: Throwable) {
            screen.mainHandler.post {
                handleCommentsFailure(
                    append = append,
                    screen = screen
                )
            }
        } finally {
            screen.mainHandler.post {
                finishCommentsLoading(
                    screen = screen
                )
            }
        }
    }

    private fun bindCommentsPage(
        screen: SingleScreenView,
        append: Boolean,
        pageComments: List<CommentItem>,
        total: Int?,
        requestedPage: Int
    ) {
        // Stops a page that arrives after the screen was destroyed from touching its state.
        if (screen.destroyed) return

        // A non-append load replaces the list. All per-comment state (spoilers, votes, busy ids)
        // and the append-page marker are reset together with it.
        if (!append) {
            screen.comments.clear()
            screen.clearReviewsEntranceAnimationState()
            screen.revealedSpoilerIds.clear()
            screen.commentVoteStates.clear()
            screen.commentVoteBusyIds.clear()
            screen.commentsLastRequestedAppendPage = 0
        }

        val added = if (append) {
            // For append, new items are kept only if their commentId is non-blank and not already
            // loaded. For example, with ids a and b loaded and a page of b, c, "" added, only c is
            // appended, so added is 1.
            val knownIds = HashSet<String>(screen.comments.size)

            screen.comments.forEach { item ->
                knownIds.add(item.commentId)
            }

            var appendedCount = 0

            pageComments.forEach { item ->
                if (item.commentId.isNotBlank() && knownIds.add(item.commentId)) {
                    screen.comments.add(item)
                    appendedCount++
                }
            }

            appendedCount
        } else {
            val uniqueComments = SingleParser.uniqueComments(pageComments)
            screen.comments.addAll(uniqueComments)
            uniqueComments.size
        }

        // The last-comment fields are filled from the first loaded comment only on a fresh load,
        // and only when the single-post data left both of them blank.
        if (
            !append &&
            screen.lastCommentContentFromSingle.isBlank() &&
            screen.lastCommentAuthorFromSingle.isBlank()
        ) {
            val latest = screen.comments.firstOrNull()

            if (latest != null) {
                screen.lastCommentAuthorFromSingle = latest.author?.trim().orEmpty()
                screen.lastCommentContentFromSingle = latest.text?.trim().orEmpty()
            }
        }

        screen.rebuildDisplayComments()

        // The total never goes below the number actually loaded. A server total of 8 with 10
        // loaded comments stores 10. Without a total, only a first load with no earlier count uses
        // the list size.
        if (total != null) {
            screen.commentsTotalCount = maxOf(total, screen.comments.size)
        } else if (!append && screen.commentsTotalCount == null) {
            screen.commentsTotalCount = screen.comments.size
        }

        screen.commentsPage = requestedPage

        // An append that returned items but added none stops paging, so a repeated page cannot
        // loop. Otherwise hasMore comes from the total (20 loaded of 35 gives true), or, with no
        // total, from whether the page was full at 10 items.
        val hasMore = if (append && pageComments.isNotEmpty() && added == 0) {
            false
        } else if (total != null) {
            screen.comments.size < total
        } else {
            pageComments.size >= 10
        }

        screen.commentsHasMore = hasMore

        screen.notifyReviewsAdaptersChanged()
        screen.updateCommentsSummaryCard()
        screen.updateCommentsSheetVisibility()
        screen.updateReviewsVisibility()

        // Once the list has been laid out, this checks whether more comments should be loaded
        // while the sheet is open.
        if (screen.commentsSheetShown && screen.commentsHasMore) {
            screen.commentsListRv.post {
                screen.maybeLoadMoreCommentsIfNeeded()
            }
        }
    }

    private fun handleCommentsFailure(
        append: Boolean,
        screen: SingleScreenView
    ) {
        // A failed append resets commentsLastRequestedAppendPage to 0, the same value a fresh load
        // sets. A failed first load leaves the existing list as it is.
        if (append) {
            screen.commentsLastRequestedAppendPage = 0
        }

        screen.updateCommentsSummaryCard()
        screen.updateCommentsSheetVisibility()
        screen.updateReviewsVisibility()
    }

    private fun finishCommentsLoading(
        screen: SingleScreenView
    ) {
        // Runs after both the success path and the failure path, so the loading flag is always
        // cleared.
        screen.commentsLoading = false
        screen.notifyReviewsAdaptersChanged()
        screen.updateCommentsSheetVisibility()
    }
}
