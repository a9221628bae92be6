/*
 * Hosts a QueryGridScreenView built from the shared API base and a seed passed as JSON in the
 * arguments. Item opens go to the activity when it implements Callback. Focus restoring depends on
 * the lifecycle: the first resume only records itself, while later resumes and each unhide post
 * restoreLastFocus. restoreFocusFromChild restores at once and makes the next resume or unhide
 * skip its own restore.
 */
package com.dalredor.nativescreen.querygrid

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dalredor.AppState

class QueryGridFragment : Fragment() {

    /**
     * The host activity implements this. If it does not, open requests are dropped.
     */
    interface Callback {
        fun openSingle(id: Long)
    }

    private var screenView: QueryGridScreenView? = null
    /** Skips the focus restore on the next resume or unhide. */
    private var skipNextRestore: Boolean = false
    /** After the first resume, later resumes restore the last focused item. */
    private var hasResumedOnce: Boolean = false

    /**
     * Restores the last focused item now and skips the restore on the next resume or unhide.
     */
    fun restoreFocusFromChild() {
        skipNextRestore = true
        // Posted to run after the current frame's work. Once onDestroyView has cleared screenView,
        // the posted call does nothing.
        view?.post { screenView?.restoreLastFocus() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A missing apiBase becomes an empty string.
        val apiBase = AppState.apiBase ?: ""
        val seedJson = requireArguments().getString(ARG_SEED).orEmpty()
        val useGutter = requireArguments().getBoolean(ARG_USE_GUTTER, true)
        // Reserves 72 dp when the gutter flag is on, which it is when absent.
        val menuGutterPx = if (useGutter) dp(72) else 0

        val initialParams = Bundle().apply {
            putString("apiBase", apiBase)
            putString("seed", seedJson)
        }
        screenView = QueryGridScreenView(
            requireContext(),
            initialParams,
            null,
            menuGutterPx,
            { id: Long -> (activity as? Callback)?.openSingle(id) }
        )
        return screenView as View
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the reference so restores posted after the view is gone do nothing.
        screenView = null
    }

    override fun onResume() {
        super.onResume()
        if (skipNextRestore) {
            skipNextRestore = false
            return
        }
        // The first resume only sets the flag; each later one restores focus.
        if (hasResumedOnce) view?.post { screenView?.restoreLastFocus() }
        else hasResumedOnce = true
    }

    /**
     * Unlike resume, an unhide restores focus even the first time.
     */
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
     * The result is truncated; for example, 72 at density 1.5 gives 108.
     */
    private fun dp(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    /**
     * False when there are no arguments or the flag was never set.
     */
    fun shouldReturnToCategories(): Boolean =
        arguments?.getBoolean(ARG_RETURN_TO_CATEGORIES, false) == true

    companion object {
        private const val ARG_SEED = "seed_json"
        private const val ARG_USE_GUTTER = "use_gutter"
        private const val ARG_RETURN_TO_CATEGORIES = "return_to_categories"

        /**
         * The seed is stored as JSON and parsed back only through the Bundle given to the screen
         * view.
         */
        fun newInstance(seed: QuerySeed, useMenuGutter: Boolean, returnToCategories: Boolean = false): QueryGridFragment {
            return QueryGridFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_SEED, seed.toJsonString())
                    putBoolean(ARG_USE_GUTTER, useMenuGutter)
                    putBoolean(ARG_RETURN_TO_CATEGORIES, returnToCategories)
                }
            }
        }
    }
}
