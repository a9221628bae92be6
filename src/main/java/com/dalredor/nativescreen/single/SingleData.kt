package com.dalredor.nativescreen.single

// ── Single post data model ──────────────────────────────────────────────────

data class SingleData(
    val postId: Long, val title: String?, val faName: String?,
    val playerTitle: String?, val postTitle: String?, val permalink: String?,
    val type: String?, val season: Int?, val seasonName: String?, val part: Int?,
    val saveIntervalSec: Int?, val wallpaper: String?, val thumbnail: String?,
    val release: String?, val time: String?, val days: String?, val status: String?,
    val network: String?, val genre: String?, val country: String?,
    val director: String?, val writer: String?, val language: String?,
    val budget: String?, val sales: String?, val parentalGuide: String?,
    val imdbRate: String?, val imdbVote: String?, val criticsRate: String?,
    val rottentomatoesScore: String?, val commentsCount: Int?,
    val lastCommentAuthor: String?, val lastCommentContent: String?,
    val likedCount: Int, val dislikedCount: Int, val totalVote: Int,
    val satisfaction: Int, val faPlot: String?, val awardsSummary: String?,
    val notif1: String?, val notif2: String?, val dubbingAgents: String?,
    val trailerUrl: String?,
    val cast: List<CastItem>,
    val related: List<RelatedItem>,
    val userLists: List<SingleListItem>,
    val watchlist: Boolean,
    val subscriberStatus: Any?,
    val playonline: Any?
)
