package com.dalredor.nativescreen.archive

import android.view.View
import android.widget.EditText

import com.google.android.material.bottomsheet.BottomSheetDialog

class ApplyFiltersClickListener(
    private val draft: ExploreFilters,
    private val searchInput: EditText,
    private val actorInput: EditText,
    private val directorInput: EditText,
    private val screenView: ArchiveExploreScreenView,
    private val dialog: BottomSheetDialog,
) : View.OnClickListener {
    /**
     * Only bundles the arguments, so ArchiveExploreScreenView.handleSheetClick, which does the
     * work, can be attached as a View.OnClickListener.
     */
    override fun onClick(clicked: View) {
        ArchiveExploreScreenView.handleSheetClick(
            draft,
            searchInput,
            actorInput,
            directorInput,
            screenView,
            dialog,
            clicked
        )
    }
}
