/*
 * Bundles every explore filter into one mutable data class whose fields all have defaults, so it
 * can be built with no arguments.
 */
package com.dalredor.nativescreen.archive

/**
 * Because the fields are var, equals and hashCode change when a field is edited in place.
 */
data class ExploreFilters(
    var categorySlug: String? = null,
    var order: String = "newest",
    var imdbRate: String? = null,
    var postType: String = "post",
    var search: String = "",
    var actor: String = "",
    var director: String = "",
    var genre: String? = null,
    var genreSeries: String? = null,
    var country: String? = null,
    var language: String? = null,
    var minYear: String = "",
    var maxYear: String = "",
    var dubbed: Boolean = false,
    var k4: Boolean = false
)
