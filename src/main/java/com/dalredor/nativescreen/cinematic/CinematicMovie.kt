/*
 * Groups one movie's id, titles, image URLs, genres and rating; equality compares every field.
 */
package com.dalredor.nativescreen.cinematic

data class CinematicMovie(
    val id: Long,
    val title: String,
    val faName: String,
    val posterUrl: String,
    val backdropUrl: String,
    val genres: List<String>,
    val rating: Double,
)
