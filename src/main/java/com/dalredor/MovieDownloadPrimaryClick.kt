/*
 * Handles a tap on a movie download item: with access it opens the download-method sheet,
 * otherwise the purchase screen.
 */
package com.dalredor

private class MovieDownloadPrimaryClick(private val item: DownloadsActivity.MovieDownloadItem, private val activity: DownloadsActivity) : () -> Unit {
    override fun invoke() {
        if (item.access) {
            val movieTitle = activity.buildFileTitle(item.quality, item.versionLabel, null)
            // A movie has no episode number, so null is passed.
            activity.showDownloadMethodSheet(item.link, movieTitle, item.quality, null)
        } else {
            activity.openPurchaseScreen()
        }
    }
}
