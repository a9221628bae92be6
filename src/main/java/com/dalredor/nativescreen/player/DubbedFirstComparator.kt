package com.dalredor.nativescreen.player

import kotlin.comparisons.compareValues

internal class DubbedFirstComparator : Comparator<PlayerScreenView.SourceItem> {
    override fun compare(a: PlayerScreenView.SourceItem, b: PlayerScreenView.SourceItem): Int {
        // Non-dubbed items compare lower, so an ascending sort puts them first.
        return compareValues(if (a.isDubbed) 1 else 0, if (b.isDubbed) 1 else 0)
    }
}
