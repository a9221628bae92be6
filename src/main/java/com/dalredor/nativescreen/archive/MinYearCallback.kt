package com.dalredor.nativescreen.archive

import android.widget.TextView

internal class MinYearCallback(
    private val draft: ExploreFilters,
    private val minYearValue: TextView,
    private val maxYearValue: TextView,
) : (String?) -> Unit {
    override fun invoke(year: String?) {
        // Only the draft changes and nothing reloads. Null is stored as an empty string.
        draft.minYear = year.orEmpty()
        ArchiveExploreScreenView.normalizeYearRange(draft)
        ArchiveExploreScreenView.updateYearLabels(minYearValue, draft, maxYearValue)
    }
}
