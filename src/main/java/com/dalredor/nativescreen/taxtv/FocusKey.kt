/*
 * Pairs a section key with an item key as one value.
 */
package com.dalredor.nativescreen.taxtv

/**
 * Data class equality and hashCode compare both strings together.
 */
internal data class FocusKey(val sectionKey: String, val itemKey: String)
