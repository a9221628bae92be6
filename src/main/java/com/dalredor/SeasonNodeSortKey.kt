package com.dalredor

/** Sort key for season nodes in [EpisodesPanelController.extractSeasonNodes]: the pair's first value. */
internal object SeasonNodeSortKey : (Pair<String, Any?>) -> Comparable<*> {
    /**
     * The key is a String, so order is lexicographic: "10" sorts before "2".
     */
    override fun invoke(p: Pair<String, Any?>): Comparable<*> = p.first
}
