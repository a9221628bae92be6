/*
 * One parsed watch-history entry; season and part are -1 when absent.
 */
package com.dalredor.nativescreen.history

data class HistoryItem(
    val id: Long,
    val postId: Long,
    val title: String,
    val thumb: String?,
    val progress: Int,
    val type: String?,
    val season: Int,
    val part: Int,
)
