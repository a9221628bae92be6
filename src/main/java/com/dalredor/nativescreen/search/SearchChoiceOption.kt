/*
 * Holds an optional key paired with a label, compared by value.
 */
package com.dalredor.nativescreen.search

internal data class SearchChoiceOption(
    val key: String?,
    val label: String,
)
