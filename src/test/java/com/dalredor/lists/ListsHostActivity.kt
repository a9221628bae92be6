/*
 * A bare activity that adds ListsTabFragment to its content view and records each callback, in
 * order, as a string in calls for tests to compare.
 */
package com.dalredor.lists

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dalredor.R
import com.dalredor.nativescreen.lists.ListsTabFragment

/** Test-only host of the Lists tab that records what the tab hands on (as MainActivity would). */
class ListsHostActivity : AppCompatActivity(), ListsTabFragment.Callback {
  val calls = ArrayList<String>()

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    super.onCreate(savedInstanceState)
    // commitNow places the fragment before setup() returns.
    supportFragmentManager.beginTransaction().add(android.R.id.content, ListsTabFragment.newInstance()).commitNow()
  }

  override fun openSingle(id: Long) { calls += "single:$id" }
  override fun openPlayerFromHistory(postId: Long, type: String?, title: String?, season: Int, part: Int) {
    // For example post 201, a series, at season 1 part 2 gives "player:201:series:Night
    // Shift:1:2".
    calls += "player:$postId:$type:$title:$season:$part"
  }
  override fun openAccount() { calls += "account" }
}
