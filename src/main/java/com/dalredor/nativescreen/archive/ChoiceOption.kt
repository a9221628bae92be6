package com.dalredor.nativescreen.archive

/**
 * Equality compares both key and label, and key may be null.
 */
private data class ChoiceOption(
    val key: String?,
    val label: String
)
