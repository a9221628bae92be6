package com.dalredor.nativescreen.episodes

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout

import com.dalredor.EpisodesPanelController

/**
 * Episode button width, gap and side padding, all in dp.
 */
private const val EP_BTN_W_DP = 160

private const val EP_GAP_DP = 10

private const val EP_SIDE_PAD_DP = 16

/**
 * A series' episode list screen: an [EpisodesPanelController] (seasons and episodes from POST
 * /PlayLinks, opened at the saved season and part) whose episode taps go to [onEpisodePlay]. An
 * initial season and part (both >= 0, from the player) are scrolled to when that season is open.
 */
@SuppressLint("ViewConstructor")
class SeriesEpisodesScreenView(
    context: Context,
    postId: Long,
    seriesTitle: String?,
    subscriberStatus: String?,
    playonlineRaw: String?,
    initialSeason: Int,
    initialPart: Int,
    onEpisodePlay: (season: Int, part: Int) -> Unit
) : FrameLayout(context) {
    private val panelRoot = FrameLayout(context)
    private val controller: EpisodesPanelController
    private var lastFocused: View? = null

    init {
        setBackgroundColor(0xFF0B0E0F.toInt())
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        addView(panelRoot, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        controller = EpisodesPanelController(context, panelRoot, compactMode = false) { season, part, _ ->
            onEpisodePlay(season, part)
        }
        if (initialSeason >= 0 && initialPart >= 0) {
            controller.pendingScrollKey = "row_ep_${initialSeason}_$initialPart"
        }
        controller.load(postId, seriesTitle.orEmpty(), playonlineRaw, subscriberStatus)
    }

    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)
        lastFocused = focused
    }

    /** Gives focus back to the view that last held it, else to the screen itself. */
    fun restoreLastFocus() {
        val target = lastFocused?.takeIf { it.isAttachedToWindow && it.isFocusable }
        if (target?.requestFocus() != true) requestFocus()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        controller.release()
    }
}
