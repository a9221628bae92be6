package com.dalredor.nativescreen.archive

// Applies a sort order picked from the quick chips; null falls back to "newest".
internal class OrderChipCallback(private val view: ArchiveExploreScreenView) : (String?) -> Unit {
    override fun invoke(key: String?) {
        val next = key ?: "newest"
        // Reselecting the current order returns early, skipping the re-render and reload.
        if (next == view.filters.order) return
        view.filters.order = next
        view.renderQuickChips()
        view.resetAndLoad()
    }
}
