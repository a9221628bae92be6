package com.dalredor

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

/**
 * Toggle body for [DownloadsPanelController.makeSeriesQualityBox] (expand/collapse body):
 * flips the shared `expanded` flag, builds the body via the provided [ensureBuilt] hook
 * whenever the box expands, then reveals/hides the body and the divider and animates
 * the chevron.
 */
internal class SeriesQualityToggleAction(
    private val controller: DownloadsPanelController,
    private val expanded: Ref.BooleanRef,
    private val bodyBuilt: Ref.BooleanRef,
    private val item: DownloadsPanelController.SeriesQualityItem,
    private val ensureBuilt: (Ref.BooleanRef, DownloadsPanelController.SeriesQualityItem, DownloadsPanelController, Int, LinearLayout) -> Unit,
    private val body: LinearLayout,
    private val toggle: ImageView,
    private val expandedBottom: View,
    private val accent: Int,
) : () -> Unit {
    override fun invoke() {
        // Flip first so every step below reads the new state.
        expanded.element = !expanded.element
        // Builds only when expanding, and before the body becomes visible. Collapsing never
        // touches the built content.
        if (expanded.element) ensureBuilt(bodyBuilt, item, controller, accent, body)
        body.visibility = if (expanded.element) View.VISIBLE else View.GONE
        // The divider follows the body: both are visible when expanded and both are gone when
        // collapsed.
        expandedBottom.visibility = if (!expanded.element) View.GONE else View.VISIBLE
        // The chevron gets the new state, so it matches the body.
        controller.animateToggleIcon(toggle, expanded.element)
    }
}
