package com.dalredor

import kotlin.comparisons.compareValues

/**
 * "sortedBy { it.partIndex }" comparator for the flat draft list that
 * [EpisodesPanelController.parseEpisodesPayload] searches for the resume episode: ascending part index.
 */
internal fun <T> ResumeDraftPartIndexComparator(): Comparator<T> where T : EpisodesPanelController.EpisodeDraft {
    return Comparator { a, b ->
        val ka = a.partIndex
        val kb = b.partIndex
        // Ascending, so part 1 comes before part 2. compareValues puts a null before any value.
        compareValues(ka, kb)
    }
}
