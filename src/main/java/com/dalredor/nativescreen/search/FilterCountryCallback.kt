/*
 * Choice-sheet callback for country: stores the picked key, null included, on the draft and shows
 * the matching option's label, or the default label when none matches.
 */
package com.dalredor.nativescreen.search

import android.widget.TextView

internal class FilterCountryCallback(
    private val draft: SearchFilters,
    private val countryVal: TextView,
    private val sheetHost: SearchMobileScreenView,
    private val countryOptions: List<SearchChoiceOption>
) : (String?) -> Unit {
    override fun invoke(key: String?) {
        draft.country = key
        countryVal.text = sheetHost.selectedLabel(countryOptions, draft.country)
    }
}
