/*
 * Shows search as a fragment whose whole view is a SearchMobileScreenView built in onCreateView.
 * Opening an item is passed to the host activity through Callback. Focus restores are posted to
 * the view after later resumes and after unhiding.
 */
package com.dalredor.nativescreen.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dalredor.AppState

class SearchFragment : Fragment() {
    interface Callback {
        fun openSingle(id: Long)
    }

    /**
     * Skips the first onResume, which follows the fresh view creation, so focus is restored only
     * on later resumes.
     */
    private var hasResumedOnce = false
    private var screenView: SearchMobileScreenView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        screenView = SearchMobileScreenView(
            ctx = requireContext(),
            apiBase = AppState.apiBase.orEmpty(),
            onOpenSingle = { contentId ->
                (activity as? Callback)?.openSingle(contentId)
            },
        )
        // Non-null here because it was assigned just above.
        return screenView!!
    }

    fun restoreFocusFromChild() {
        // Posting defers the restore until after the view's pending work; if the view is gone,
        // nothing is queued.
        view?.post {
            screenView?.restoreLastFocus()
        }
    }

    override fun onResume() {
        super.onResume()
        if (hasResumedOnce) {
            view?.post { screenView?.restoreLastFocus() }
        } else {
            hasResumedOnce = true
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            view?.post { screenView?.restoreLastFocus() }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the reference so queued posts that run later find null and do nothing.
        screenView = null
    }

    companion object {
        fun newInstance(): SearchFragment = SearchFragment()
    }
}
