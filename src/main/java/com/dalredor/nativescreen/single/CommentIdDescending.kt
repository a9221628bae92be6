/*
 * Orders comments by SingleScreenView.commentIdNum, highest first, by swapping compareValues
 * arguments.
 */
package com.dalredor.nativescreen.single

internal class CommentIdDescending : Comparator<CommentItem> {
    override fun compare(a: CommentItem, b: CommentItem): Int =
        compareValues(SingleScreenView.commentIdNum(b), SingleScreenView.commentIdNum(a))
}
