package com.dalredor

import kotlin.comparisons.compareValues

/**
 * "sortedBy { it.partIndex }" comparator for each season's episodes in
 * [EpisodesPanelController.parseEpisodesPayload]: ascending part index.
 */
internal fun <T> SeasonDraftPartIndexComparator(): Comparator<T> where T : EpisodesPanelController.EpisodeDraft {
    return Comparator { a, b ->
        val ka = a.partIndex
        val kb = b.partIndex
        // Same ascending order as the other comparator, and a null index sorts first.
        compareValues(ka, kb)
    }
}
