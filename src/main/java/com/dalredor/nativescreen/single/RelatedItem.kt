package com.dalredor.nativescreen.single

/**
 * A related title shown under the details; postId opens its own title page.
 */
data class RelatedItem(
    val postId: Long,
    val title: String?,
    val faName: String?,
    val poster: String?,
    val year: String?,
    val imdbRate: String?,
)
