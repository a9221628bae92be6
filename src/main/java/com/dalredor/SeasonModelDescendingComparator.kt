package com.dalredor

import kotlin.comparisons.compareValues

/**
 * "sortedByDescending { it.seasonIndex }": sorts [EpisodesPanelController.SeasonModel]s
 * in [EpisodesPanelController.rebuildRows] so higher season indexes come first.
 */
internal fun <T> SeasonModelDescendingComparator(): Comparator<T> where T : EpisodesPanelController.SeasonModel {
    return Comparator { a, b ->
        val ka = a.seasonIndex
        val kb = b.seasonIndex
        // The arguments are swapped to (kb, ka) to reverse the order: seasons 1, 3, 2 become 3, 2,
        // 1.
        compareValues(kb, ka)
    }
}
