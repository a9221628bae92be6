/*
 * Stores a picked title type on the draft, where a null key falls back to any so postType is never
 * null, and shows its label.
 */
package com.dalredor.nativescreen.search

import android.widget.TextView

internal class FilterTypeCallback(
    private val draft: SearchFilters,
    private val typeVal: TextView,
    private val sheetHost: SearchMobileScreenView
) : (String?) -> Unit {
    override fun invoke(key: String?) {
        draft.postType = key ?: "any"
        typeVal.text =
            sheetHost.postTypeOptions().firstOrNull { it.key == draft.postType }?.label ?: "همه"
    }
}
