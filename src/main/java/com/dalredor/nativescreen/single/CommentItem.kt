package com.dalredor.nativescreen.single

/**
 * One comment of a title. Top-level comments carry their replies; a reply has a parentId other than
 * blank or "0". myVote is the session user's own vote as the server reported it.
 */
data class CommentItem(
    val commentId: String,
    val parentId: String?,
    val userId: Long,
    val author: String?,
    val date: String?,
    val text: String?,
    val likedCount: Int,
    val dislikedCount: Int,
    val spoil: Boolean,
    val myVote: SingleScreenView.VoteChoice,
    val replies: List<CommentItem>,
) {
    val isReply: Boolean get() = !parentId.isNullOrBlank() && parentId != "0"
}
