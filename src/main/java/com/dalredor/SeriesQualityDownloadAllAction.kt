package com.dalredor

/**
 * Download-all button body for the expanded [DownloadsPanelController.makeSeriesQualityBox]
 * panel: opens the bulk method sheet for the whole tier via
 * [DownloadsPanelController.showDownloadAllMethodSheet], labeled with the quality or,
 * when that is blank, the version label.
 */
internal class SeriesQualityDownloadAllAction(
    private val controller: DownloadsPanelController,
    private val item: DownloadsPanelController.SeriesQualityItem
) : () -> Unit {
    override fun invoke() {
        // A blank quality (empty or whitespace only) falls back to versionLabel, e.g. quality " "
        // with version "x" labels the sheet "x".
        val q = item.quality.ifBlank { item.versionLabel }
        controller.showDownloadAllMethodSheet(item.links, q)
    }
}
