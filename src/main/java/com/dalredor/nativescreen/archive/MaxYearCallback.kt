package com.dalredor.nativescreen.archive

import android.widget.TextView

internal class MaxYearCallback(
    private val draft: ExploreFilters,
    private val minYearValue: TextView,
    private val maxYearValue: TextView,
) : (String?) -> Unit {
    override fun invoke(year: String?) {
        // Null becomes an empty string; normalizing before relabeling makes the labels show the
        // normalized range.
        draft.maxYear = year.orEmpty()
        ArchiveExploreScreenView.normalizeYearRange(draft)
        ArchiveExploreScreenView.updateYearLabels(minYearValue, draft, maxYearValue)
    }
}
