/*
 * Tree-walking helpers that the tests use to read and press views by their visible text,
 * descending depth-first in child order. Only shown views count, so text inside hidden or folded
 * parts never matches and a hidden group hides all its children.
 */
package com.dalredor.titledownloads

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog

/** The shown TextView whose text is [text] (or starts with it when [prefix]), under [root]. */
internal fun findText(root: View, text: String, prefix: Boolean = false): TextView? {
    if (root is TextView && root.isShown && root.text.toString().let { if (prefix) it.startsWith(text) else it == text }) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text, prefix)?.let { return it }
    return null
}

/** Every shown text under [root], in view order. */
internal fun texts(root: View): List<String> = when {
    !root.isShown -> emptyList()
    root is TextView -> listOf(root.text.toString())
    root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
    else -> emptyList()
}

/** Clicks the nearest view at or above the text that has a click listener. */
internal fun click(root: View, text: String, nth: Int = 0) {
    // nth counts matching labels in depth-first order. When none matches, the error lists every
    // visible text to help locate the label.
    var v: View? = all(root).filter { it is TextView && it.isShown && it.text.toString() == text }.getOrNull(nth)
        ?: throw AssertionError("no \"$text\" shown; shown: ${texts(root)}")
    // The walk climbs the parents until one has a click listener, so clicking a label presses its
    // row. If no ancestor has a listener, v ends up null and the !! throws.
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    v!!.performClick()
}

/**
 * Includes hidden views too; click applies the isShown filter itself.
 */
private fun all(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()

/** The latest dialog's views (the method sheet). */
internal fun sheet(): View = ShadowDialog.getLatestDialog()!!.window!!.decorView
