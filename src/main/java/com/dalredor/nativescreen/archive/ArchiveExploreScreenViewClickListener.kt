package com.dalredor.nativescreen.archive

import android.view.View
import android.widget.EditText

import com.google.android.material.bottomsheet.BottomSheetDialog

class ArchiveExploreScreenViewClickListener(
    private val filters: ExploreFilters,
    private val editText1: EditText,
    private val editText2: EditText,
    private val editText3: EditText,
    private val screenView: ArchiveExploreScreenView,
    private val dialog: BottomSheetDialog,
) : View.OnClickListener {
    /**
     * Only bundles the arguments, so ArchiveExploreScreenView.handleSheetClick, which does the
     * work, can be attached as a View.OnClickListener.
     */
    override fun onClick(it: View) {
        ArchiveExploreScreenView.handleSheetClick(
            filters,
            editText1,
            editText2,
            editText3,
            screenView,
            dialog,
            it
        )
    }
}
