/*
 * Choice-sheet callback for genre: stores the picked name key, null included, on the draft and
 * shows its label, or the default label when none matches.
 */
package com.dalredor.nativescreen.search

import android.widget.TextView

internal class FilterGenreCallback(
    private val draft: SearchFilters,
    private val genreVal: TextView,
    private val sheetHost: SearchMobileScreenView,
    private val genreOptions: List<SearchChoiceOption>
) : (String?) -> Unit {
    override fun invoke(key: String?) {
        draft.genre = key
        genreVal.text = sheetHost.selectedLabel(genreOptions, draft.genre)
    }
}
