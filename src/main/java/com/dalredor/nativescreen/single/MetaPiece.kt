/*
 * Pairs a string value with a boolean rtl flag.
 */
package com.dalredor.nativescreen.single

data class MetaPiece(val value: String, val rtl: Boolean)
