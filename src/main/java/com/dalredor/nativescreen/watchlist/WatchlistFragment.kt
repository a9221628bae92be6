/*
 * Hosts a WatchlistScreenView and forwards its open-item and login requests to the hosting
 * activity when that activity implements Callback. The view is rebuilt in each onCreateView from
 * the saved-instance bundle, and it is dropped in onDestroyView. Focus restore is triggered three
 * ways: by restoreFocusFromChild, by any resume after the first, and by becoming unhidden. Each
 * trigger posts restoreLastFocus so that it runs after pending layout. skipNextRestore lets an
 * explicit call suppress the duplicate restore that the next resume or unhide would otherwise
 * post.
 */
package com.dalredor.nativescreen.watchlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dalredor.AppState

class WatchlistFragment : Fragment() {
    interface Callback {
        fun openSingle(id: Long)
        fun openAccount()
    }

    private var screenView: WatchlistScreenView? = null
    /**
     * False until the first onResume, so the first resume never restores focus and only later
     * resumes do.
     */
    private var hasResumedOnce = false
    /**
     * Set by restoreFocusFromChild and consumed by whichever of onResume or onHiddenChanged(false)
     * runs next, so the restore already posted is not repeated.
     */
    private var skipNextRestore = false

    fun restoreFocusFromChild() {
        skipNextRestore = true
        view?.post {
            screenView?.restoreLastFocus()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val base = AppState.apiBase ?: ""
        // The activity is looked up on each callback, so when the activity is missing or not a
        // Callback, the tap does nothing.
        screenView = WatchlistScreenView(
            ctx = requireContext(),
            apiBase = base,
            state = savedInstanceState,
            bottomContentPadding = dp(76),
            onOpenSingle = { id ->
                (activity as? Callback)?.openSingle(id)
            },
            onRequireLogin = {
                (activity as? Callback)?.openAccount()
            }
        )
        return screenView!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Posted runnables that fire after teardown find null here and skip the restore.
        screenView = null
    }

    override fun onResume() {
        super.onResume()
        if (skipNextRestore) {
            skipNextRestore = false
            return
        }
        if (hasResumedOnce) {
            view?.post {
                screenView?.restoreLastFocus()
            }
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
            view?.post {
                screenView?.restoreLastFocus()
            }
        }
    }

    private fun dp(value: Int): Int {
        val density = resources.displayMetrics.density
        // Truncates, e.g. 76 dp at density 2.75 gives 209 px.
        return (value * density).toInt()
    }

    companion object {
        fun newInstance() = WatchlistFragment()
    }
}
