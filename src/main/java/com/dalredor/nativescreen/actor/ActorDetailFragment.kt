/*
 * Builds an actor detail view from the name stored by newInstance, sends back presses to the
 * activity dispatcher and opened ids to a Callback host.
 */
package com.dalredor.nativescreen.actor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dalredor.AppState

class ActorDetailFragment : Fragment() {

    interface Callback {
        fun openSingle(id: Long)
    }

    private var screen: ActorDetailScreenView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A missing argument becomes an empty name rather than failing.
        val actorName = requireArguments().getString(ARG_ACTOR).orEmpty()
        return ActorDetailScreenView(
            context = requireContext(),
            apiBase = AppState.apiBase.orEmpty(),
            actorName = actorName,
            onBack = { requireActivity().onBackPressedDispatcher.onBackPressed() },
            onOpenSingle = { id -> (activity as? Callback)?.openSingle(id) }
        ).also { screen = it }
    }

    override fun onDestroyView() {
        // Disposing before clearing means the view made in onCreateView is released with it.
        screen?.dispose()
        screen = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_ACTOR = "actor_name"

        /**
         * Trims before storing, so "  Foo " is read back as "Foo".
         */
        fun newInstance(actorName: String): ActorDetailFragment =
            ActorDetailFragment().apply { arguments = Bundle().apply { putString(ARG_ACTOR, actorName.trim()) } }
    }
}
