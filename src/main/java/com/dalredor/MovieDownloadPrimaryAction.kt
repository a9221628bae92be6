package com.dalredor

/**
 * Primary button closure for [DownloadsPanelController.makeMovieDownloadBox]: accessible
 * movie items open the download method sheet, the others route to the
 * purchase screen instead.
 */
internal class MovieDownloadPrimaryAction(
    private val item: DownloadsPanelController.MovieDownloadItem,
    private val controller: DownloadsPanelController
) : () -> Unit {
    override fun invoke() {
        // Only accessible items reach the method sheet. Others go to the purchase screen and never
        // see the link.
        if (item.access) {
            val title = controller.buildFileTitle(
                item.quality,
                item.versionLabel,
                null
            )
            // The last argument is null here, while the episode buttons pass a number.
            controller.showDownloadMethodSheet(
                item.link,
                title,
                item.quality,
                null
            )
        } else {
            controller.openPurchaseScreen()
        }
    }
}
