/*
 * Drives HomeFragment inside a small host activity against the test server and checks what the
 * feed draws and what it hands back. Each test calls open(), which builds HomeHostActivity and
 * waits until the home list has items and is visible. sectionView then scrolls to a section and
 * waits for its holder, and rowCards or composeNodes read the cards or Compose semantics inside
 * it. Clicks land in the host's opened and queries lists, which the assertions read after each
 * action. Edits to server.data are made under its lock.
 */
package com.dalredor.home

import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalredor.AppState
import com.dalredor.R
import com.dalredor.nativescreen.home.HomeFragment
import com.dalredor.testing.StubTest
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Hosts HomeFragment as MainActivity does and records what it hands on. */
class HomeHostActivity : AppCompatActivity(), HomeFragment.Callback {
  /**
   * Ids passed to openSingle, in call order.
   */
  val opened = ArrayList<Long>()
  /**
   * Title and params JSON pairs passed to openQuery, in call order.
   */
  val queries = ArrayList<Pair<String, String>>()

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    super.onCreate(savedInstanceState)
    // The container gets the id that the fragment transaction targets, so HomeFragment is placed
    // inside it.
    setContentView(FrameLayout(this).apply { id = R.id.home_fragment_container })
    // commitNow attaches the fragment before onCreate returns, so setup() hands back an activity
    // whose home list already exists.
    supportFragmentManager.beginTransaction().replace(R.id.home_fragment_container, HomeFragment.newInstance()).commitNow()
  }

  override fun openSingle(id: Long) { opened += id }
  override fun openQuery(title: String, paramsJson: String) { queries += title to paramsJson }
}

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest : StubTest() {
  private lateinit var activity: HomeHostActivity
  /**
   * Looked up on each read, because every test assigns a new activity.
   */
  private val list get() = activity.findViewById<RecyclerView>(R.id.home_list)

  @Before
  fun noCachedHome() {
    // Clears AppState.homeJson before each test so a value left by an earlier test does not carry
    // over.
    AppState.homeJson = null
  }

  private fun open() {
    activity = Robolectric.buildActivity(HomeHostActivity::class.java).setup().get()
    // The condition idles the looper on each check and holds only once the adapter has at least
    // one item and the list is VISIBLE.
    waitUntil(what = "home sections") { settle(); (list.adapter?.itemCount ?: 0) > 0 && list.visibility == View.VISIBLE }
  }

  /** Lets frames, Compose and the 650 ms refresh spinner run. */
  private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

  private fun sectionView(position: Int): View {
    // findViewHolderForAdapterPosition returns null for a position that is not laid out, so the
    // list scrolls first and the lookup repeats until the holder is bound.
    list.scrollToPosition(position)
    var view: View? = null
    waitUntil(what = "section $position") { settle(); view = list.findViewHolderForAdapterPosition(position)?.itemView; view != null }
    // view is non-null here because the wait ends only once the lookup finds it.
    return view!!
  }

  private fun rowCards(row: View): List<View> {
    val cards = row.findViewById<RecyclerView>(R.id.section_list)
    // Returns only the row's attached children, the cards laid out on screen, not every adapter
    // item.
    return (0 until cards.childCount).map { cards.getChildAt(it) }
  }

  private fun composeNodes(view: View): List<SemanticsNode> {
    val out = ArrayList<SemanticsNode>()
    fun collect(node: SemanticsNode) { out += node; node.children.forEach(::collect) }
    fun walk(v: View) {
      // Each Compose root contributes its unmerged tree, so child texts stay on their own nodes
      // instead of being merged into a clickable parent.
      if (v is ViewRootForTest) collect(v.semanticsOwner.unmergedRootSemanticsNode)
      if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
    }
    walk(view)
    return out
  }

  /**
   * Nodes without a Text property contribute nothing, and a node with several text entries
   * contributes each of them.
   */
  private fun composeTexts(view: View): List<String> =
    composeNodes(view).flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }

  /**
   * Throws if the server data holds no title with this id.
   */
  private fun homeTitle(id: Long) = server.data.title(id)!!

  @Test
  fun feedShowsSliderTextAndRowsFromTheBootstrap() {
    open()
    // The slider starts on the most viewed title: its title, Persian name and genre chips.
    val top = server.data.titles.maxByOrNull { it.optLong("views") }!!
    // The slider is section 0 and is read through Compose semantics, not through TextViews.
    val slider = composeTexts(sectionView(0))
    assertTrue(slider.toString(), slider.contains(top.getString("title")))
    assertTrue(slider.toString(), slider.contains(top.getString("title_fa")))
    assertTrue(slider.toString(), slider.contains("درام"))
    // The slider shows the rating with one decimal, so an imdb of 8 is expected as "8.0/10".
    assertTrue(slider.toString(), slider.contains("%.1f/10".format(top.getDouble("imdb"))))

    assertTrue(sectionView(1).findViewById<TextView>(R.id.home_text).text.contains("فیلم"))
    val row = sectionView(2)
    // Section 2 is the newest-movies row, and its first card is title 104.
    assertEquals("تازه‌ترین فیلم‌ها", row.findViewById<TextView>(R.id.section_title).text.toString())
    val newest = homeTitle(104)
    val first = rowCards(row).first()
    assertEquals("Laugh Track 2024", first.findViewById<TextView>(R.id.card_title).text.toString())
    // The card badge uses Kotlin's Double text, so an imdb of 7.25 is expected as "7.25/10",
    // unlike the slider's fixed single decimal.
    assertEquals("${newest.getDouble("imdb")}/10", first.findViewById<TextView>(R.id.badge_rating).text.toString())

    // Wide series row: latest season and its last episode as badges.
    val wide = rowCards(sectionView(4)).first()
    fun text(id: Int) = wide.findViewById<TextView>(id).text.toString()
    assertEquals(listOf("Blue Orbit", "فصل 1", "قسمت 3"), listOf(text(R.id.card_title), text(R.id.badge_season), text(R.id.badge_episode)))
  }

  @Test
  fun cardsAndSliderOpenTheirTitleAndMoreOpensTheRowQuery() {
    open()
    // Keys reach the cards: a bound card takes focus.
    assertTrue(rowCards(sectionView(2)).first().requestFocus())
    // Clicking the first card of section 2 must reach openSingle with title 104.
    rowCards(sectionView(2)).first().performClick()
    assertEquals(listOf(104L), activity.opened)

    // The first clickable semantics node in the slider is the current item's poster; invoking its
    // OnClick action runs the handler that a tap would run.
    val poster = composeNodes(sectionView(0)).first { SemanticsActions.OnClick in it.config }
    poster.config[SemanticsActions.OnClick].action!!.invoke()
    assertEquals(server.data.titles.maxByOrNull { it.optLong("views") }!!.getLong("id"), activity.opened.last())

    sectionView(3).findViewById<TextView>(R.id.section_more).performClick()
    // single() fails if the click produced no query or more than one.
    val (title, json) = activity.queries.single()
    assertEquals("فیلم‌های درام", title)
    val params = JSONObject(json)
    assertEquals("post", params.getString("post_type"))
    assertEquals("genre", params.getJSONArray("meta_key").getString(0))
    assertEquals("درام", params.getJSONArray("meta_value").getString(0))
  }

  @Test
  fun pullToRefreshBootstrapsAgainAndShowsTheNewFeed() {
    open()
    // Renames title 104 on the server, so the refreshed feed can be told apart from the first one.
    synchronized(server.data) { homeTitle(104).put("title", "Laugh Track Returns") }
    val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.home_swipe_refresh)
    // All events share this down time, so they form one gesture.
    val t = SystemClock.uptimeMillis()
    val x = swipe.width / 2f
    fun touch(action: Int, y: Float) = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0).also { swipe.dispatchTouchEvent(it) }
    touch(MotionEvent.ACTION_DOWN, 10f)
    // Moves run from y 40 to 1360 in steps of 60, 23 events, and make up the long downward drag
    // that the next assertion requires to start a refresh.
    for (y in 40..1400 step 60) touch(MotionEvent.ACTION_MOVE, y.toFloat())
    touch(MotionEvent.ACTION_UP, 1400f)
    assertTrue(swipe.isRefreshing)
    // The spinner calls onRefresh when its settle animation ends, which View.draw reports; Robolectric
    // ends view animations without that call, so it is made here.
    View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(swipe.getChildAt(1))
    // Only a new bootstrap can supply the renamed title in the first card of the newest row.
    waitUntil(what = "refreshed row") {
      settle()
      rowCards(sectionView(2)).firstOrNull()?.findViewById<TextView>(R.id.card_title)?.text?.startsWith("Laugh Track Returns") == true
    }
    assertTrue(!swipe.isRefreshing)
  }

  @Test
  fun failedBootstrapShowsTheErrorAndRetryLoadsTheFeed() {
    // Kept so that the retry below can point the app back at the working server.
    val reachable = server.baseUrl
    // Sets the dalredor.api_base system property to an address other than the test server, so the
    // first bootstrap fails.
    System.setProperty("dalredor.api_base", "http://127.0.0.1:9")
    // Built directly instead of through open(), whose wait needs a visible list.
    activity = Robolectric.buildActivity(HomeHostActivity::class.java).setup().get()
    val errorText = activity.findViewById<TextView>(R.id.home_error_text)
    waitUntil(what = "error") { settle(); errorText.text.toString() == "خطا در دریافت داده" }
    assertEquals(View.GONE, list.visibility)

    System.setProperty("dalredor.api_base", reachable)
    activity.findViewById<View>(R.id.home_retry_btn).performClick()
    // The retried feed must hold five sections, with the list visible again.
    waitUntil(what = "feed after retry") { settle(); list.visibility == View.VISIBLE && (list.adapter?.itemCount ?: 0) == 5 }
    assertEquals(View.GONE, activity.findViewById<View>(R.id.home_error).visibility)
  }
}
