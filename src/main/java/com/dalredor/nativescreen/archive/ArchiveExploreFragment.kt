package com.dalredor.nativescreen.archive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.dalredor.AppState

class ArchiveExploreFragment : Fragment() {

    interface Callback {
        fun openSingle(id: Long)
    }

    private var screenView: ArchiveExploreScreenView? = null

    /**
     * Clicks reach the host activity only when it implements Callback, and are silently dropped
     * otherwise. A null API base is passed as an empty string.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = ArchiveExploreScreenView(requireContext(), AppState.apiBase.orEmpty()) { id ->
        (activity as? Callback)?.openSingle(id)
    }.also { screenView = it }

    override fun onDestroyView() {
        super.onDestroyView()
        screenView = null
    }

    companion object {
        fun newInstance(): ArchiveExploreFragment {
            return ArchiveExploreFragment()
        }
    }
}
