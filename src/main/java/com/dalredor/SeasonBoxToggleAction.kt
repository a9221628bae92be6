package com.dalredor

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

/**
 * Toggle body for [DownloadsPanelController.makeSeasonBox]: flips the shared `expanded`
 * flag, builds the quality items via the provided [ensureBuilt] hook whenever the box
 * expands, then reveals/hides the body and animates the chevron.
 */
internal class SeasonBoxToggleAction(
    private val controller: DownloadsPanelController,
    private val expanded: Ref.BooleanRef,
    private val qualitiesBuilt: Ref.BooleanRef,
    private val season: DownloadsPanelController.SeasonDownloadGroup,
    private val ensureBuilt: (Ref.BooleanRef, DownloadsPanelController.SeasonDownloadGroup, LinearLayout, DownloadsPanelController) -> Unit,
    private val body: LinearLayout,
    private val toggle: ImageView
) : () -> Unit {
    override fun invoke() {
        // Flip first so the build, visibility and chevron steps below all see the new state.
        expanded.element = !expanded.element
        // Building happens only on expand and before the body is shown. qualitiesBuilt goes to the
        // hook so repeat expansions can be told apart.
        if (expanded.element) ensureBuilt(qualitiesBuilt, season, body, controller)
        body.visibility = if (expanded.element) View.VISIBLE else View.GONE
        controller.animateToggleIcon(toggle, expanded.element)
    }
}
