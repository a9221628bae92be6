package com.dalredor.nativescreen.querygrid

/**
 * initialOrder is either null or non-blank after both parsers.
 */
data class QuerySeed(
    val title: String,
    val base: QueryBase,
    val initialOrder: String?
)
