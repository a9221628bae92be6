/*
 * Holds one row made of a label, a list of value strings and a metaKey string.
 */
package com.dalredor.nativescreen.single

data class ArchiveRow(val label: String, val values: List<String>, val metaKey: String)
