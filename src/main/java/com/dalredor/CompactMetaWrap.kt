package com.dalredor

// Wraps each part between the given isolate marks
private class CompactMetaWrap(private val rli: Char, private val pdi: Char) : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        // Adds exactly two chars, so an empty part still yields both marks.
        return "$rli$it$pdi"
    }
}
