/*
 * Wraps a base source comparator and breaks its ties by quality number, highest first, with a null
 * qualityNum counted as 0, e.g. 1080, then 720, then null.
 */
package com.dalredor.nativescreen.player

import kotlin.comparisons.compareValues

internal class QualityDescendingComparator(
    private val base: Comparator<PlayerScreenView.SourceItem>
) : Comparator<PlayerScreenView.SourceItem> {
    override fun compare(a: PlayerScreenView.SourceItem, b: PlayerScreenView.SourceItem): Int {
        val result = base.compare(a, b)
        if (result != 0) return result
        return compareValues(b.qualityNum ?: 0, a.qualityNum ?: 0)
    }
}
