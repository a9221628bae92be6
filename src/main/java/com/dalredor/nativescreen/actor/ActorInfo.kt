package com.dalredor.nativescreen.actor

/**
 * Visible within the module; apart from name, every field may be null.
 */
internal data class ActorInfo(
    val name: String,
    val persianName: String?,
    val image: String?,
    val description: String?,
    val career: String?,
    val gender: String?,
    val birthplace: String?,
    val birthday: String?,
    val deathday: String?,
    val deathplace: String?,
    val deathcause: String?,
    val height: String?,
    val imdbId: String?,
    val awards: String?,
)
