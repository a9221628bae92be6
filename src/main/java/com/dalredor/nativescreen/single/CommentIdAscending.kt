/*
 * Orders comments by the value SingleScreenView.commentIdNum returns, lowest first.
 */
package com.dalredor.nativescreen.single

internal class CommentIdAscending : Comparator<CommentItem> {
    override fun compare(a: CommentItem, b: CommentItem): Int =
        compareValues(SingleScreenView.commentIdNum(a), SingleScreenView.commentIdNum(b))
}
