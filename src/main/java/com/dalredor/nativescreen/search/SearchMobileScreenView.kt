package com.dalredor.nativescreen.search

/**
 * File-private, so these are independent of the like-named values in SearchScreenView.
 */
private const val SEARCH_DEBOUNCE_MS = 320L

private const val SEARCH_PER_PAGE = 36

private const val SEARCH_MAX_ITEMS = 1200
