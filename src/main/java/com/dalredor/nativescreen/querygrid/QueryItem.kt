package com.dalredor.nativescreen.querygrid

/**
 * Items from QueryResponseParser always have an id above zero.
 */
data class QueryItem(
    val id: Long,
    val title: String,
    val subtitle: String?,
    val poster: String?
)
