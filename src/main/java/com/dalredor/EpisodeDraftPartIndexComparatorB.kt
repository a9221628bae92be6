package com.dalredor

import kotlin.comparisons.compareValues

/**
 * Second "sortedBy { it.partIndex }" comparator used in
 * [EpisodesPanelController.parseEpisodesPayload]: ascending part index.
 */
internal fun <T> EpisodeDraftPartIndexComparatorB(): Comparator<T> where T : EpisodesPanelController.EpisodeDraft {
    return Comparator { a, b ->
        val ka = a.partIndex
        val kb = b.partIndex
        // Same ascending order as the other comparator, and a null index sorts first.
        compareValues(ka, kb)
    }
}
