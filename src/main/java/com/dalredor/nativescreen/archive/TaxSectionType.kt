/*
 * Names five taxonomy kinds, matching ExploreFilters' categorySlug, genre, genreSeries, country
 * and language fields.
 */
package com.dalredor.nativescreen.archive

enum class TaxSectionType { CATEGORY, GENRE, GENRE_SERIES, COUNTRY, LANGUAGE }
