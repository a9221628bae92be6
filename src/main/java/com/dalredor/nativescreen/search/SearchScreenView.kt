/*
 * Search limits: 280 ms debounce, 36 per page, 800 items kept.
 */
package com.dalredor.nativescreen.search

private const val DEBOUNCE_MS = 280L

private const val PER_PAGE = 36

private const val MAX_KEEP_ITEMS = 800
