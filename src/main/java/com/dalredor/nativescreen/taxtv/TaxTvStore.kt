/*
 * Holds one parsed /taxTv response in memory, keyed by API base; fetch reuses it unless forced,
 * expired or for another base, otherwise makes a signed GET and parses it.
 */
package com.dalredor.nativescreen.taxtv

import com.dalredor.nativescreen.net.FkApiClient

object TaxTvStore {
    @Volatile private var cache: TaxTvResponse? = null
    @Volatile private var cacheAt: Long = 0L
    @Volatile private var cacheBase: String = ""

    fun peek(apiBase: String): TaxTvResponse? =
        if (cache != null && cacheBase == apiBase) cache else null

    fun fetch(apiBase: String, force: Boolean = false, ttlMs: Long = 0L): TaxTvResponse? {
        val now = System.currentTimeMillis()
        // A ttlMs of 0 or less disables expiry; with ttlMs 60000, a cache stored 61000 ms ago
        // counts as expired.
        val expired = ttlMs > 0 && (now - cacheAt) > ttlMs
        if (!force && cache != null && cacheBase == apiBase && !expired) return cache

        val raw = FkApiClient.signedRequest(apiBase, "/taxTv", "GET")
        val parsed = TaxTvParser.parse(raw)
        cache = parsed
        cacheAt = now
        cacheBase = apiBase
        return parsed
    }

    fun clear() {
        cache = null
        cacheAt = 0L
        cacheBase = ""
    }
}
