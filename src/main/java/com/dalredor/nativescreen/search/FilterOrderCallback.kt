/*
 * Stores a picked sort key on the draft, where a null key falls back to newest so order is never
 * null, and shows its label.
 */
package com.dalredor.nativescreen.search

import android.widget.TextView

internal class FilterOrderCallback(
    private val draft: SearchFilters,
    private val orderVal: TextView,
    private val sheetHost: SearchMobileScreenView
) : (String?) -> Unit {
    override fun invoke(key: String?) {
        draft.order = key ?: "newest"
        orderVal.text =
            sheetHost.orderOptions().firstOrNull { it.key == draft.order }?.label ?: "جدیدترین"
    }
}
