/*
 * Pairs a post id with its optional poster for list previews.
 */
package com.dalredor.nativescreen.single

data class SingleListPreviewItem(
    val postId: Long,
    val poster: String?,
)
