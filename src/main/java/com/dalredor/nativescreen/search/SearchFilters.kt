/*
 * Holds a set of search criteria in one record; constructing it with no arguments gives the
 * default values.
 */
package com.dalredor.nativescreen.search

/**
 * Fields are var, so an instance can be changed in place; free-text fields default to empty
 * strings, while choice fields use null.
 */
internal data class SearchFilters(
    var categorySlug: String? = null,
    var order: String = "newest",
    var imdbRate: String? = null,
    var postType: String = "any",
    var actor: String = "",
    var director: String = "",
    var writer: String = "",
    var genre: String? = null,
    var country: String? = null,
    var language: String? = null,
    var minYear: String = "",
    var maxYear: String = "",
    var dubbed: Boolean = false,
    var k4: Boolean = false,
)
