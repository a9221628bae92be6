/*
 * Choice-sheet callback for category: stores the picked slug, null included, on the draft and
 * shows the matching option's label, or the default label when none matches.
 */
package com.dalredor.nativescreen.search

import android.widget.TextView

internal class FilterCategoryCallback(
    private val draft: SearchFilters,
    private val catVal: TextView,
    private val sheetHost: SearchMobileScreenView,
    private val categoryOptions: List<SearchChoiceOption>
) : (String?) -> Unit {
    override fun invoke(key: String?) {
        draft.categorySlug = key
        catVal.text = sheetHost.selectedLabel(categoryOptions, draft.categorySlug)
    }
}
