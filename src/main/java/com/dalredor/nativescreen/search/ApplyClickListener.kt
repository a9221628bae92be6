/*
 * Apply-button click handler for the filter sheet: on tap it forwards the draft, the actor,
 * director and writer inputs, the host and the sheet to applyFilters, which commits them and
 * reruns the search.
 */
package com.dalredor.nativescreen.search

import android.view.View
import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class ApplyClickListener(
    private val draft: SearchFilters,
    private val actorInput: EditText,
    private val directorInput: EditText,
    private val writerInput: EditText,
    private val sheetHost: SearchMobileScreenView,
    private val sheet: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        SearchMobileScreenView.applyFilters(draft, actorInput, directorInput, writerInput, sheetHost, sheet, v)
    }
}
