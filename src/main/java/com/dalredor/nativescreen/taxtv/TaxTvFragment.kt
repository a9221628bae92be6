/*
 * Hosts the taxonomy screen view and keeps its focus position across a trip to a query screen and
 * back. Opening a query stores a focus snapshot in a companion field, so the snapshot outlives
 * this fragment's view and instance. onCreateView or restoreFocusFromChild then consumes it.
 * onResume and onHiddenChanged restore the last focus on their own only when no snapshot is
 * waiting and no skip is left to count down.
 */
package com.dalredor.nativescreen.taxtv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import com.dalredor.AppState
import com.dalredor.nativescreen.querygrid.QuerySeed

class TaxTvFragment : Fragment() {

  private var screenView: TaxTvScreenView? = null
  /**
   * Number of upcoming onResume or onHiddenChanged calls that must skip their own restore; each
   * call that skips lowers it by one.
   */
  private var skipNextRestoreCount: Int = 0

  interface Callback {
    fun openQuery(seed: QuerySeed)
  }

  fun restoreFocusFromChild() {
    // The following onResume / onHiddenChanged calls must not override this restore.
    skipNextRestoreCount = 2
    // Read the shared snapshot and clear it, so it is applied at most once.
    val pending = pendingRestoreSnapshot
    pendingRestoreSnapshot = null

    val rootView = view
    if (rootView == null) {
      // Both indices must be set, not -1, for an exact row and item restore; otherwise the
      // snapshot, which may be null, goes to restoreLastFocus.
      if (pending != null && pending.rowIndex >= 0 && pending.itemIndex >= 0) {
        screenView?.restoreExact(pending.rowIndex, pending.itemIndex)
      } else {
        screenView?.restoreLastFocus(pending)
      }
      return
    }

    // When a view exists, wait for the next pre-draw so the restore runs after layout; the
    // listener removes itself, so it fires only once.
    rootView.viewTreeObserver.addOnPreDrawListener(
      object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
          rootView.viewTreeObserver.removeOnPreDrawListener(this)
          if (pending != null && pending.rowIndex >= 0 && pending.itemIndex >= 0) {
            screenView?.restoreExact(pending.rowIndex, pending.itemIndex)
          } else {
            screenView?.restoreLastFocus(pending)
          }
          return true
        }
      }
    )
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val api = AppState.apiBase.orEmpty()
    val restoreSnapshot = pendingRestoreSnapshot
    pendingRestoreSnapshot = null
    val view = TaxTvScreenView(
      ctx = requireContext(),
      apiBase = api,
      restoreSnapshot = restoreSnapshot,
      onOpenQuery = { seed, snapshot ->
        pendingRestoreSnapshot = snapshot
        (activity as? Callback)?.openQuery(seed)
      }
    )
    screenView = view
    return view
  }

  override fun onDestroyView() {
    super.onDestroyView()
    screenView = null
  }

  override fun onResume() {
    super.onResume()
    if (pendingRestoreSnapshot != null) return
    if (skipNextRestoreCount > 0) {
      skipNextRestoreCount -= 1
      return
    }
    // The first resume follows creation and only sets the flag; later resumes post the restore so
    // it runs after the view has settled.
    if (hasResumedOnce) {
      view?.post { screenView?.restoreLastFocus() }
    } else {
      hasResumedOnce = true
    }
  }

  override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)
    if (!hidden) {
      if (pendingRestoreSnapshot != null) return
      if (skipNextRestoreCount > 0) {
        skipNextRestoreCount -= 1
        return
      }
      view?.post { screenView?.restoreLastFocus() }
    }
  }

  private var hasResumedOnce: Boolean = false

  companion object {
    private var pendingRestoreSnapshot: TaxTvFocusSnapshot? = null

    fun newInstance(): TaxTvFragment {
      return TaxTvFragment()
    }
  }
}
