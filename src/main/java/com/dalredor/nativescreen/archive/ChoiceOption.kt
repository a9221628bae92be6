/*
 * Pairs a display label with an optional, possibly null, key.
 */
package com.dalredor.nativescreen.archive

internal data class ChoiceOption(
    val key: String?,
    val label: String
)
