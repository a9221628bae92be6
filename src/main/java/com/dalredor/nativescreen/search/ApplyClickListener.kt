package com.dalredor.nativescreen.search

import android.view.View
import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class ApplyClickListener(
    private val filters: SearchFilters,
    private val from: EditText,
    private val to: EditText,
    private val mobileFreeQuery: EditText,
    private val sheetHost: SearchMobileScreenView,
    private val sheet: BottomSheetDialog
) : View.OnClickListener {
    /**
     * Bundles the sheet's inputs for applyFilters; the clicked view may be null and is passed
     * unchanged.
     */
    override fun onClick(v: View?) {
        SearchMobileScreenView.applyFilters(filters, from, to, mobileFreeQuery, sheetHost, sheet, v)
    }
}
