package com.dalredor.nativescreen.single

/**
 * One cast member of a title: name is what the actor page is opened with; faName is shown when
 * present.
 */
data class CastItem(
    val name: String,
    val faName: String?,
    val image: String?,
    val role: String?,
)
