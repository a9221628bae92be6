package com.dalredor.nativescreen.single

internal class CommentScoreDescending : Comparator<CommentItem> {
    // Net votes dominate the score; the like count breaks ties.
    override fun compare(a: CommentItem, b: CommentItem): Int {
        // scoreB is compared first so higher scores sort first; e.g. 5 likes and 2 dislikes score
        // 300,005.
        val scoreB =
            (b.likedCount -
                b.dislikedCount) * 100_000 +
                b.likedCount
        val scoreA =
            (a.likedCount -
                a.dislikedCount) * 100_000 +
                a.likedCount
        return compareValues(scoreB, scoreA)
    }
}
