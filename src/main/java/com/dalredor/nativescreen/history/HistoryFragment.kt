/*
 * Hosts a HistoryScreenView in a fragment and passes its open and login requests to the hosting
 * activity through Callback. It also decides when the view should focus its last item again. When
 * the screen comes back, either by a resume after the first one or by being unhidden, it posts
 * restoreLastFocus. When restoreFocusFromChild has already scheduled a restore, skipNextRestore
 * swallows exactly one of these triggers, so focus is not restored twice.
 */
package com.dalredor.nativescreen.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dalredor.AppState

class HistoryFragment : Fragment() {

    /**
     * The hosting activity implements this. It is reached through an as? cast on each request, so
     * an activity without it ignores the requests.
     */
    interface Callback {
        fun openAccount()
        fun openSingle(id: Long)
        fun openPlayerFromHistory(id: Long, type: String, title: String, season: Int, part: Int)
    }

    private var screenView: HistoryScreenView? = null
    /**
     * A one-shot flag set by restoreFocusFromChild. The first onResume or unhide that sees it
     * clears it.
     */
    private var skipNextRestore = false
    /**
     * The first onResume comes right after creation, while the view still handles its own initial
     * focus, so only later resumes restore focus.
     */
    private var hasResumedOnce = false

    companion object {
        fun newInstance() = HistoryFragment()
    }

    /**
     * Skips the next restore triggered by onResume/onHiddenChanged and instead
     * restores the last focused item on the next frame.
     */
    fun restoreFocusFromChild() {
        skipNextRestore = true
        view?.post { screenView?.restoreLastFocus() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val apiBase = AppState.apiBase.orEmpty()
        // The activity is looked up on every call rather than captured here. The 76 dp bottomPad
        // becomes the grid's bottom padding, and the view places its load-more box 14 dp above
        // that.
        val sv = HistoryScreenView(
            ctx = requireContext(),
            apiBase = apiBase,
            state = savedInstanceState,
            bottomPad = dp(76),
            onOpenSingle = { postId -> (activity as? Callback)?.openSingle(postId) },
            onOpenPlayer = { postId, postType, playerTitle, season, part ->
                (activity as? Callback)?.openPlayerFromHistory(postId, postType, playerTitle, season, part)
            },
            onRequireLogin = { (activity as? Callback)?.openAccount() },
        )
        screenView = sv
        return sv
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With the reference dropped, restore lambdas that were already posted do nothing once the
        // view is gone.
        screenView = null
    }

    override fun onResume() {
        super.onResume()
        if (skipNextRestore) {
            skipNextRestore = false
            return
        }
        if (hasResumedOnce) {
            // Posting defers the restore until the current frame has been handled.
            view?.post { screenView?.restoreLastFocus() }
        } else {
            hasResumedOnce = true
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            if (skipNextRestore) {
                skipNextRestore = false
                return
            }
            view?.post { screenView?.restoreLastFocus() }
        }
    }

    /**
     * Converts dp to pixels, truncating the result; for example, 76 at density 2.0 gives 152.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
