/*
 * Hosts a SeriesEpisodesScreenView built from the arguments that newInstance packs into a Bundle.
 * Episode taps go to the hosting activity, but only if it implements Callback. Optional values are
 * stored only when present or non-negative, so onCreateView reads missing ones back as null, 0 or
 * -1. The screen reference is held only between onCreateView and onDestroyView. While the view
 * exists, a back-press callback passes each press straight on to the activity's other handlers.
 */
package com.dalredor.nativescreen.episodes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

class SeriesEpisodesFragment : Fragment() {

    interface Callback {
        fun openPlayerForEpisode(
            postId: Long,
            title: String?,
            subscriberStatus: Any?,
            season: Int,
            part: Int
        )
    }

    private var screenView: SeriesEpisodesScreenView? = null

    /**
     * Posts rather than calling directly, so focus is restored after pending layout. Does nothing
     * if the view or screen is gone.
     */
    fun restoreFocusFromChild() {
        view?.post { screenView?.restoreLastFocus() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val postId = arguments?.getLong(ARG_POST_ID) ?: 0L
        val title = arguments?.getString(ARG_TITLE)
        val playonlineRaw = arguments?.getString(ARG_PLAYONLINE)
        val subStatus = arguments?.getString(ARG_SUB_STATUS)
        // A missing key yields -1, meaning no initial position. The screen view scrolls only when
        // both season and part are >= 0.
        val initSeason = arguments?.getInt(ARG_INIT_SEASON, -1) ?: -1
        val initPart = arguments?.getInt(ARG_INIT_PART, -1) ?: -1

        // If the activity does not implement Callback, episode taps are silently dropped.
        val cb = activity as? Callback
        val screen = SeriesEpisodesScreenView(
            context = requireContext(),
            postId = postId,
            seriesTitle = title,
            subscriberStatus = subStatus,
            playonlineRaw = playonlineRaw,
            initialSeason = initSeason,
            initialPart = initPart,
            onEpisodePlay = { season, part ->
                cb?.openPlayerForEpisode(postId, title, subStatus, season, part)
            }
        )
        screenView = screen
        return screen
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().onBackPressedDispatcher
            .addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The callback disables itself before re-dispatching, so onBackPressed reaches
                    // the next enabled handler instead of recursing into this one. It then
                    // re-enables so the next press passes through again.
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, restoreFocusFromChild finds no view and posts nothing.
        screenView = null
    }

    companion object {
        private const val ARG_POST_ID = "post_id"
        private const val ARG_TITLE = "title"
        private const val ARG_PLAYONLINE = "playonline"
        private const val ARG_SUB_STATUS = "subscriber_status"
        private const val ARG_INIT_SEASON = "init_season"
        private const val ARG_INIT_PART = "init_part"

        fun newInstance(
            postId: Long,
            title: String?,
            playonlineJson: String?,
            subscriberStatus: Any?,
            initialSeason: Int = -1,
            initialPart: Int = -1
        ): SeriesEpisodesFragment {
            return SeriesEpisodesFragment().apply {
                arguments = Bundle().apply {
                    putLong(ARG_POST_ID, postId)
                    if (!title.isNullOrBlank()) putString(ARG_TITLE, title)
                    if (!playonlineJson.isNullOrBlank()) putString(ARG_PLAYONLINE, playonlineJson)
                    // Any non-null status is stored as its toString(), so the screen and Callback
                    // receive it as a String.
                    subscriberStatus?.let { putString(ARG_SUB_STATUS, it.toString()) }
                    // Negative values are not stored, so the reader's -1 default applies. For
                    // example, season 2 with part -1 stores only the season, and the screen skips
                    // the scroll because part reads -1.
                    if (initialSeason >= 0) putInt(ARG_INIT_SEASON, initialSeason)
                    if (initialPart >= 0) putInt(ARG_INIT_PART, initialPart)
                }
            }
        }
    }
}
