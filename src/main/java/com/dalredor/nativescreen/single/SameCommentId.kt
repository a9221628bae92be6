/*
 * Predicate matching comments that have the same commentId as a given comment.
 */
package com.dalredor.nativescreen.single

internal class SameCommentId(private val created: CommentItem) : (CommentItem) -> Boolean {
    override fun invoke(c: CommentItem): Boolean = c.commentId == created.commentId
}
