package com.dalredor

/**
 * "{ rli + it + pdi }" closure for [DownloadsPanelController.buildCompactMetaText]:
 * wraps each label in the given directional-isolate marks.
 */
internal class CompactMetaTextMapper(
    private val rli: Char,
    private val pdi: Char
) : (String) -> CharSequence {
    /**
     * Each label gets its own pair, e.g. "HD" becomes rli + "HD" + pdi.
     */
    override fun invoke(it: String): CharSequence = "$rli$it$pdi"
}
