package com.dalredor.nativescreen.watchlist

/**
 * File-private, so only code in this file can read it.
 */
private const val PER_PAGE = 36
