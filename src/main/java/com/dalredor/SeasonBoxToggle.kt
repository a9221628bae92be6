/*
 * Each tap flips a shared expanded flag, shows or hides the qualities container to match, and
 * animates the header icon.
 */
package com.dalredor

import android.widget.ImageView
import android.widget.LinearLayout
import android.view.View
import kotlin.jvm.internal.Ref

private class SeasonBoxToggle(private val expanded: Ref.BooleanRef, private val qualitiesWrap: LinearLayout, private val activity: DownloadsActivity, private val headerToggle: ImageView) : () -> Unit {
    override fun invoke() {
        // Ref keeps the state between taps.
        expanded.element = !expanded.element
        qualitiesWrap.visibility = if (expanded.element) View.VISIBLE else View.GONE
        activity.animateToggleIcon(headerToggle, expanded.element)
    }
}
