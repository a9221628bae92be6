/*
 * Choice-sheet callback for language: stores the picked name key, null included, on the draft and
 * shows its label, or the default label when none matches.
 */
package com.dalredor.nativescreen.search

import android.widget.TextView

internal class FilterLanguageCallback(
    private val draft: SearchFilters,
    private val langVal: TextView,
    private val sheetHost: SearchMobileScreenView,
    private val languageOptions: List<SearchChoiceOption>
) : (String?) -> Unit {
    override fun invoke(key: String?) {
        draft.language = key
        langVal.text = sheetHost.selectedLabel(languageOptions, draft.language)
    }
}
