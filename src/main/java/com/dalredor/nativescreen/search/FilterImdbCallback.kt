/*
 * Stores a picked IMDb rating key on the draft, where null means no rating filter, and shows its
 * label from imdbOptions or a fixed fallback.
 */
package com.dalredor.nativescreen.search

import android.widget.TextView

internal class FilterImdbCallback(
    private val draft: SearchFilters,
    private val imdbVal: TextView,
    private val sheetHost: SearchMobileScreenView
) : (String?) -> Unit {
    override fun invoke(key: String?) {
        draft.imdbRate = key
        imdbVal.text =
            sheetHost.imdbOptions().firstOrNull { it.key == draft.imdbRate }?.label ?: "همه امتیازها"
    }
}
