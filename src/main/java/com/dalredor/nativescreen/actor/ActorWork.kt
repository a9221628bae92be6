package com.dalredor.nativescreen.actor

/**
 * Module-internal; only id and title are required, other fields nullable.
 */
internal data class ActorWork(
    val id: Long,
    val title: String,
    val image: String?,
    val postType: String?,
    val imdb: String?,
    val release: String?,
    val part: String?,
    val season: String?,
)
