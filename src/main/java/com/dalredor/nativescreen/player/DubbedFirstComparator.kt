package com.dalredor.nativescreen.player

import kotlin.comparisons.compareValues

internal class DubbedFirstComparator : Comparator<PlayerScreenView.SourceItem> {
    override fun compare(a: PlayerScreenView.SourceItem, b: PlayerScreenView.SourceItem): Int {
        // Dubbed items compare lower, so an ascending sort puts them first.
        return compareValues(if (a.isDubbed) 0 else 1, if (b.isDubbed) 0 else 1)
    }
}
