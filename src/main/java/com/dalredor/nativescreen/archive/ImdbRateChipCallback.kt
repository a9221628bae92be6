package com.dalredor.nativescreen.archive

internal class ImdbRateChipCallback(private val view: ArchiveExploreScreenView) : (String?) -> Unit {
    override fun invoke(it: String?) {
        // Null is stored as is; an unchanged pick skips the reload.
        if (it == view.filters.imdbRate) return
        view.filters.imdbRate = it
        view.renderQuickChips()
        view.resetAndLoad()
    }
}
