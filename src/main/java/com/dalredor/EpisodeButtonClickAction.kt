package com.dalredor

/**
 * Click body for the episode buttons built in [DownloadsPanelController.addEpisodeButtonsGrid]:
 * when pressed, resolves the episode number either from the title's first digit
 * group or falls back to the row index + 1, then opens the download method sheet for this
 * specific episode link.
 */
internal class EpisodeButtonClickAction(
    private val controller: DownloadsPanelController,
    private val link: DownloadsPanelController.SeriesEpisodeLink,
    private val index: Int,
    private val qualityText: String,
    private val displayTitle: String
) : () -> Unit {
    override fun invoke() {
        // First digit run in the title wins, so "Episode 12 part 2" gives 12. No digits, or a run
        // too big for Int, falls back to index + 1.
        val n = Regex("\\d+").find(displayTitle)?.value?.toIntOrNull() ?: (index + 1)
        val title = controller.buildFileTitle(
            null,
            null,
            displayTitle
        )
        controller.showDownloadMethodSheet(link.link, title, qualityText, n)
    }
}
