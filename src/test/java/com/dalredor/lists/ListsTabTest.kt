/*
 * Exercises the Lists tab's watchlist and play-history screens inside ListsHostActivity, calling
 * login() before open() where a session is needed. Helpers find the first view of a type in the
 * content tree, switch to the history tab, and read bound cards and their titles. Results are
 * checked through host.calls, the latest toast, the latest dialog and the server's own lists.
 * Those lists are edited under their lock to imitate changes made elsewhere. The last test instead
 * opens the watchlist through NativeScreenHostActivity by route.
 */
package com.dalredor.lists

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalredor.R
import com.dalredor.account.click
import com.dalredor.account.hasText
import com.dalredor.account.tree
import com.dalredor.nativescreen.NativeScreenHostActivity
import com.dalredor.nativescreen.NativeScreenStateStore
import com.dalredor.nativescreen.history.HistoryScreenView
import com.dalredor.nativescreen.watchlist.WatchlistScreenView
import com.dalredor.stub.StubResponse
import com.dalredor.testing.StubTest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ListsTabTest : StubTest() {

  private lateinit var host: ListsHostActivity
  /**
   * The activity's content view, looked up on each read.
   */
  private val root: View get() = host.findViewById(android.R.id.content)

  private fun open() {
    host = Robolectric.buildActivity(ListsHostActivity::class.java).setup().get()
  }

  /**
   * The first view of type T in the order that tree() lists views.
   */
  private inline fun <reified T : View> View.find(): T = tree().filterIsInstance<T>().first()

  private fun grid(): RecyclerView = root.find<WatchlistScreenView>().find()

  private fun historyGrid(): RecyclerView {
    // Switches to the history tab and idles 500 ms so that its screen and list exist.
    root.click("سابقه پخش")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    return root.find<HistoryScreenView>().find()
  }

  /**
   * Throws if the position is not bound.
   */
  private fun RecyclerView.card(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView

  /**
   * Positions without a bound holder are skipped, so the size counts bound cards only.
   */
  private fun RecyclerView.titles(): List<String> = (0 until adapter!!.itemCount).mapNotNull {
    findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.card_title)?.text?.toString()
  }

  private fun dialogClick(text: String) = ShadowDialog.getLatestDialog().window!!.decorView.click(text)

  private fun toastIs(text: String) = ShadowToast.getTextOfLatestToast() == text

  @Test
  fun watchlistShowsTheUsersTitlesOpensOneAndRemovesOne() {
    login()
    open()
    val grid = grid()
    waitUntil(what = "watchlist") { grid.titles().size == 2 }
    // The last space-separated word of each title is dropped before the comparison.
    assertEquals(listOf("Paper Lanterns", "Blue Orbit"), grid.titles().map { it.substringBeforeLast(' ') })
    grid.card(0).performClick()
    assertEquals(listOf("single:103"), host.calls)

    grid.card(0).findViewById<View>(R.id.card_watchlist_remove_wrap).performClick()
    waitUntil(what = "removal") { grid.adapter!!.itemCount == 1 }
    // The server's watchlist for user 1 keeps only 202.
    assertEquals(listOf(202L), server.data.watchlists[1L])

    // Removed elsewhere meanwhile: the toggle adds it back, so the tile stays and the app says so.
    synchronized(server.data) { server.data.watchlists[1L]!!.clear() }
    grid.card(0).findViewById<View>(R.id.card_watchlist_remove_wrap).performClick()
    waitUntil(what = "refusal") { toastIs("حذف از نشان‌شده‌ها انجام نشد") }
    // The refused removal leaves the tile in place.
    assertEquals(1, grid.adapter!!.itemCount)
  }

  @Test
  fun historyShowsPlayedTitlesWithProgressAndRemovesOne() {
    login()
    open()
    val grid = historyGrid()
    waitUntil(what = "history") { grid.titles().size == 2 }
    assertEquals(listOf("Iron Meadow", "Night Shift"), grid.titles())
    // 1200 s of 6240 s watched: 19%.
    assertEquals(0.19f, grid.card(0).findViewById<View>(R.id.progress_fill).scaleX, 0.001f)

    // Tapping a history card opens a dialog of actions rather than the title.
    grid.card(0).performClick()
    dialogClick("حذف از لیست تماشا")
    waitUntil(what = "removal") { grid.adapter!!.itemCount == 1 }
    assertTrue(toastIs("از سابقه پخش حذف شد"))
    // The server history for user 1 now holds only 201.
    assertEquals(listOf(201L), server.data.history[1L]!!.map { it.getLong("post_id") })
    // Waits until the remaining card is rebound to the other title.
    waitUntil(what = "rebound") { grid.titles() == listOf("Night Shift") }

    // Removed elsewhere meanwhile: the toast says the stand-in's refusal.
    synchronized(server.data) { server.data.history[1L]!!.clear() }
    grid.card(0).performClick()
    dialogClick("حذف از لیست تماشا")
    waitUntil(what = "refusal") { toastIs("این مورد در سابقه پخش نیست") }
  }

  @Test
  fun continueWatchingNeedsASubscriptionAndFallsBackToUserData() {
    login()
    open()
    val grid = historyGrid()
    waitUntil(what = "history") { grid.titles().size == 2 }
    // Card 1 is Night Shift, post 201.
    grid.card(1).performClick()
    dialogClick("ادامه تماشا")
    waitUntil(what = "refusal") { toastIs("اشتراک ندارید. برای تماشا ابتدا اشتراک تهیه کنید") }
    // A refused subscription check opens nothing.
    assertTrue(host.calls.isEmpty())

    // A paid user, with /userPanelData failing: the check asks /userData and the player opens.
    synchronized(server.data) { server.data.paidUsers.add(1L) }
    // /userPanelData answers HTTP 500 for the rest of this test.
    server.route("/userPanelData") { StubResponse.error(500, "down") }
    grid.card(1).performClick()
    dialogClick("ادامه تماشا")
    waitUntil(what = "player") { host.calls.isNotEmpty() }
    // The player receives the post id, type, title, season and part from the history entry.
    assertEquals(listOf("player:201:series:Night Shift:1:2"), host.calls)
  }

  @Test
  fun withoutASessionBothListsAskForSignInWhichOpensAccount() {
    open()
    assertTrue(root.hasText("برای مشاهده علاقه‌مندی‌ها، ابتدا وارد حساب شوید."))
    root.click("ورود به حساب")
    historyGrid()
    assertTrue(root.hasText("برای مشاهده لیست تماشا، ابتدا وارد حساب شوید."))
    root.click("ورود به حساب")
    // Each sign-in button calls openAccount once.
    assertEquals(listOf("account", "account"), host.calls)
  }

  @Test
  fun aSessionTheServerRefusesGivesSignInOnHistoryAndRetryOnWatchlist() {
    login()
    // Drops every server session after login, so the app's session is refused.
    synchronized(server.data) { server.data.sessions.clear() }
    open()
    // The watchlist shows an error with a retry button, while history shows its sign-in prompt.
    waitUntil(what = "watchlist error") { root.hasText("خطا در دریافت اطلاعات") }
    assertTrue(root.hasText("تلاش دوباره"))
    historyGrid()
    waitUntil(what = "history sign-in") { root.hasText("برای مشاهده لیست تماشا، ابتدا وارد حساب شوید.") }
  }

  @Test
  fun routeHostOpensTheWatchlistByIntent() {
    login()
    val intent = Intent(context, NativeScreenHostActivity::class.java)
      .putExtra("route", "watchlist")
      .putExtra("params", Bundle().apply { putString("apiBase", server.baseUrl) })
    val activity = Robolectric.buildActivity(NativeScreenHostActivity::class.java, intent).setup().get()
    val view = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
    assertTrue(view is WatchlistScreenView)
    val grid = view.find<RecyclerView>()
    waitUntil(what = "watchlist") { grid.titles().size == 2 }
    // The host stores the params it was launched with under the route name.
    assertEquals(server.baseUrl, NativeScreenStateStore.getLastParams("watchlist")?.getString("apiBase"))
  }
}
