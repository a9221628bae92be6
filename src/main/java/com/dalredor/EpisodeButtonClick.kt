package com.dalredor

private class EpisodeButtonClick(private val displayTitle: String, private val index: Int, private val activity: DownloadsActivity, private val link: DownloadsActivity.SeriesEpisodeLink, private val qualityText: String) : () -> Unit {
    override fun invoke() {
        // Episode number comes from the first number in the title, else from the button position
        val episodeNum = Regex("\\d+").find(displayTitle)?.value?.toIntOrNull() ?: (index + 1)
        val episodeTitle = activity.buildFileTitle(null, null, displayTitle)
        activity.showDownloadMethodSheet(link.link, episodeTitle, qualityText, episodeNum)
    }
}
