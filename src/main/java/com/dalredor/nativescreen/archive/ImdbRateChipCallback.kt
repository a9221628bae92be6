package com.dalredor.nativescreen.archive

internal class ImdbRateChipCallback(private val view: ArchiveExploreScreenView) : (String?) -> Unit {
    override fun invoke(key: String?) {
        // Null is stored as is; an unchanged pick skips the reload.
        if (key == view.filters.imdbRate) return
        view.filters.imdbRate = key
        view.renderQuickChips()
        view.resetAndLoad()
    }
}
