package com.dalredor

/**
 * Purchase button body for the expanded [DownloadsPanelController.makeSeriesQualityBox]
 * panel: routes to the purchase screen via [DownloadsPanelController.openPurchaseScreen].
 */
internal class SeriesQualityPurchaseAction(
    private val controller: DownloadsPanelController
) : () -> Unit {
    override fun invoke() {
        // Takes no item, so every tier's purchase button leads to the same screen.
        controller.openPurchaseScreen()
    }
}
