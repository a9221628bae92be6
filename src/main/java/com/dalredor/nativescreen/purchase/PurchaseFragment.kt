/*
 * Hosts a PurchaseScreenView as the fragment's whole view. The view is built with the app's API
 * base and a login hook, which asks the host activity to open the account screen if that activity
 * implements Callback. Each back press goes to the view first and reaches normal back handling
 * only when the view does not report it handled. The view reference is held only between
 * onCreateView and onDestroyView.
 */
package com.dalredor.nativescreen.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.dalredor.AppState

class PurchaseFragment : Fragment() {

    interface Callback {
        fun openAccount()
    }

    private var screenView: PurchaseScreenView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The created view is kept in screenView so that the back callback can ask it to handle
        // presses.
        return PurchaseScreenView(
            ctx = requireContext(),
            apiBase = AppState.apiBase ?: "",
            onRequireLogin = {
                (activity as? Callback)?.openAccount()
            }
        ).also { screenView = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Let the screen consume back first; otherwise fall back to the system behaviour.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A null screenView and a false result both count as unhandled.
                if (screenView?.handleBackPressed() != true) {
                    // disable callback, forward to system, then re-enable
                    isEnabled = false
                    // While this callback is disabled, the dispatcher skips it and reaches the
                    // next enabled callback or the activity's default back handling, which avoids
                    // calling this method again in a loop.
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment holds no destroyed view; the back callback is bound to
        // viewLifecycleOwner and goes away with the view.
        screenView = null
    }

    companion object {
        fun newInstance() = PurchaseFragment()
    }
}
