/*
 * Stores the picked end year on the draft, with null turned into blank for no bound, then lifts it
 * to the start year if earlier and relabels both.
 */
package com.dalredor.nativescreen.search

import android.widget.TextView

internal class FilterMaxYearCallback(
    private val draft: SearchFilters,
    private val yearMinVal: TextView,
    private val yearMaxVal: TextView
) : (String?) -> Unit {
    override fun invoke(year: String?) {
        draft.maxYear = year.orEmpty()
        SearchMobileScreenView.normalizeYearRange(draft)
        SearchMobileScreenView.updateYearLabels(yearMinVal, draft, yearMaxVal)
    }
}
