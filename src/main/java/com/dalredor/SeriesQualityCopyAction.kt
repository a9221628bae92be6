package com.dalredor

/**
 * Copy button body for the expanded [DownloadsPanelController.makeSeriesQualityBox]
 * panel: copies every episode link of that quality tier via
 * [DownloadsPanelController.copyAllLinks].
 */
internal class SeriesQualityCopyAction(
    private val controller: DownloadsPanelController,
    private val item: DownloadsPanelController.SeriesQualityItem
) : () -> Unit {
    override fun invoke() {
        // Copies the tier's whole link list in one call, not a single episode link.
        controller.copyAllLinks(item.links)
    }
}
