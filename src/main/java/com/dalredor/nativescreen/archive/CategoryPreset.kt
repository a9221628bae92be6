/*
 * Mutable category settings: forced post type, dubbed flag, slug query mode, meta pairs.
 */
package com.dalredor.nativescreen.archive

internal data class CategoryPreset(
    var forcePostType: String? = null,
    var forceDubbed: Boolean = false,
    var slugQueryMode: String? = null,
    val metaLikePairs: MutableList<Pair<String, String>> = mutableListOf()
)
