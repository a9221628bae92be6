/*
 * Hosts a ListsTabView as this fragment's view and forwards its open and login requests to the
 * host activity when it implements Callback. restoreFocusFromChild, onResume and onHiddenChanged
 * all restore focus to the active tab, and share skipNextRestore so an explicit restore suppresses
 * the next automatic one.
 */
package com.dalredor.nativescreen.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dalredor.AppState

class ListsTabFragment : Fragment() {

  interface Callback {
    fun openSingle(id: Long)
    fun openPlayerFromHistory(postId: Long, type: String?, title: String?, season: Int, part: Int)
    fun openAccount()
  }

  private var screenView: ListsTabView? = null
  /**
   * Lets the first resume pass without restoring focus, so only later resumes restore it.
   */
  private var hasResumedOnce = false
  // Set when focus is restored explicitly, so the next resume/show does not restore it again.
  private var skipNextRestore = false

  fun restoreFocusFromChild() {
    skipNextRestore = true
    // Posted so the restore runs after pending layout, and skipped when no view exists.
    view?.post {
      screenView?.restoreActiveTabFocus()
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    screenView = ListsTabView(
      ctx = requireContext(),
      apiBase = AppState.apiBase.orEmpty(),
      onOpenSingle = { postId ->
        (activity as? Callback)?.openSingle(postId)
      },
      onOpenPlayer = { postId, type, title, season, part ->
        (activity as? Callback)?.openPlayerFromHistory(postId, type, title, season, part)
      },
      onRequireLogin = {
        (activity as? Callback)?.openAccount()
      }
    )
    return screenView!!
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Restores posted earlier check screenView, so clearing it turns them into no-ops.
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
        screenView?.restoreActiveTabFocus()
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
        screenView?.restoreActiveTabFocus()
      }
    }
  }

  companion object {
    fun newInstance(): ListsTabFragment {
      return ListsTabFragment()
    }
  }
}
