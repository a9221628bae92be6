/*
 * Each tap flips a shared expanded flag, then shows or hides the body and its divider together and
 * animates the toggle chip.
 */
package com.dalredor

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

private class SeriesQualityBoxToggle(private val expanded: Ref.BooleanRef, private val body: LinearLayout, private val expandedDivider: View, private val activity: DownloadsActivity, private val toggleChip: ImageView) : () -> Unit {
    override fun invoke() {
        expanded.element = !expanded.element
        body.visibility = if (expanded.element) View.VISIBLE else View.GONE
        // The divider follows the body, so it appears only when expanded.
        expandedDivider.visibility = if (expanded.element) View.VISIBLE else View.GONE
        activity.animateToggleIcon(toggleChip, expanded.element)
    }
}
