/*
 * Holds the data for one home-screen entry; every field is nullable, so callers such as pickImg
 * must fall back when values are absent.
 */
package com.dalredor.nativescreen.home

data class HomeItem(
    val postId: Long?,
    val postType: String?,
    val title: String?,
    val faName: String?,
    val release: String?,
    val thumbnail: String?,
    val bg: String?,
    val wallpaper: String?,
    val genre: String?,
    val season: String?,
    val part: String?,
    val imdbRate: String?,
    val faPlot: String?,
    val likedCount: String?,
    val vote: String?,
    val notif1: String?,
    val notif2: String?,
    val country: String?,
    val stars: String?,
    val language: String?,
    val director: String?,
)
