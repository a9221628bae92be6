/*
 * Runs PlayerFragment inside a minimal AppCompat host under Robolectric, talking to the HTTP
 * server that StubTest provides. The tests check source choice, quality switching, stored playset
 * settings, subtitles, series history, messages, trailer mode and back and close behaviour. Each
 * test logs in first, and for playback also marks the user paid in server.data. It then calls
 * open, which builds the host and adds the fragment with a subscriber status read from the server
 * at that moment. Helpers flatten the view tree to find buttons by content description and panel
 * options by text. Server-side results are polled with waitUntil while holding server.data's lock,
 * since the server thread writes to it concurrently.
 */
package com.dalredor.player

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalredor.AppState
import com.dalredor.R
import com.dalredor.nativescreen.player.PlayerFragment
import com.dalredor.nativescreen.player.PlayerScreenView
import com.dalredor.nativescreen.player.TrailerWebViewClient
import com.dalredor.testing.StubTest
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A plain host for the player, as MainActivity and PanelSingleActivity host it. */
class PlayerHostActivity : AppCompatActivity(), PlayerFragment.Callback {
  /**
   * Incremented on each onClosePlayer call; fullScreenBackAndClose expects exactly 1 after one tap
   * on the close button.
   */
  var closed = 0
  /**
   * The arguments of the latest openEpisodesFromPlayer call, in parameter order, so one listOf
   * comparison checks them all; stays null until the player asks.
   */
  var episodesAsked: List<Any?>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    super.onCreate(savedInstanceState)
    // The fragment container is a FrameLayout with a generated id; open finds it again as child 0
    // of android.R.id.content.
    setContentView(FrameLayout(this).apply { id = View.generateViewId() })
  }

  override fun onClosePlayer() {
    closed++
  }

  override fun openEpisodesFromPlayer(postId: Long, title: String?, subscriberStatus: String?, season: Int, part: Int) {
    episodesAsked = listOf(postId, title, subscriberStatus, season, part)
  }
}

/** The player through PlayerFragment against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlayerFragmentTest : StubTest() {

  private lateinit var controller: ActivityController<PlayerHostActivity>
  private lateinit var view: PlayerScreenView
  private val host get() = controller.get()

  /** Opens the player as the hosts do, with the subscriber status the title page hands on. */
  private fun open(
    postId: Long = 101,
    type: String = "movie",
    season: Int = -1,
    part: Int = -1,
    mode: String = "online",
    trailerUrl: String? = null,
  ): PlayerScreenView {
    // Null without a session, otherwise whatever server.data.isPaid gives for the logged-in user;
    // paidUser must run before open, because the status is fixed here and handed to newInstance.
    val status: Any? = AppState.session?.let { server.data.isPaid(it.userId) }
    // setup drives create, start and resume, so the container exists before the fragment is added.
    controller = Robolectric.buildActivity(PlayerHostActivity::class.java).setup()
    val fragment = PlayerFragment.newInstance(mode, postId, type, "بندر خاموش", season, part, trailerUrl, status)
    host.supportFragmentManager.beginTransaction()
      .add((host.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0).id, fragment).commitNow()
    view = fragment.requireView() as PlayerScreenView
    return view
  }

  private fun paidUser(): Long = login("demo").userId.also { server.data.paidUsers.add(it) }

  @After
  fun closeHost() {
    // The guard keeps teardown from throwing when a test failed before open assigned the
    // controller.
    if (::controller.isInitialized) controller.pause().stop().destroy()
  }

  /**
   * Pre-order, depth-first flattening that includes the receiver itself; view order decides which
   * match first() returns.
   */
  private fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

  /**
   * Matches on contentDescription and throws NoSuchElementException when no view carries the
   * description.
   */
  private fun button(description: String): View = view.all().first { it.contentDescription == description }

  /**
   * drop(1) skips the panel's first TextView, taken here as its heading; the selected entry keeps
   * its "✓ " prefix, as the assertions expect.
   */
  private fun options(): List<String> =
    view.panel.all().filterIsInstance<TextView>().drop(1).map { it.text.toString() }

  /**
   * Strips the check-mark prefix before comparing, so the currently selected option can be found
   * by its bare text too.
   */
  private fun option(text: String): TextView =
    view.panel.all().filterIsInstance<TextView>().first { it.text.toString().removePrefix("✓ ") == text }

  /**
   * Null until the player exists and has a media item; the tests use that null to tell that
   * sources have not arrived yet.
   */
  private fun playing(): String? = view.player?.currentMediaItem?.localConfiguration?.uri?.toString()

  /**
   * Truncated with toInt because the assertions compare against integer pixel margins.
   */
  private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

  @Test
  fun paidUserGetsTheSourcesInOrderAndSwitchesQuality() {
    val userId = paidUser()
    open(postId = 102)
    // Sources load asynchronously, so the first media item is awaited before anything is read.
    waitUntil(what = "sources") { playing() != null }
    assertEquals("${server.baseUrl}/media/102-1080p.mp4", playing())
    view.qualityButton.performClick()
    // Qualities are listed from highest to lowest, with the one now playing checked.
    assertEquals(listOf("✓ 1080p", "720p", "480p"), options())

    option("720p").performClick()
    assertEquals("${server.baseUrl}/media/102-720p.mp4", playing())
    assertEquals("720p", view.qualityButton.text.toString())
    // The playset stores the number without its "p" suffix: choosing "720p" saves "720".
    waitUntil(what = "quality saved") { synchronized(server.data) { server.data.playsets[userId]?.optString("quality") } == "720" }
  }

  @Test
  fun storedPlaysetPicksQualityAndStyleAndAChangeIsSaved() {
    val userId = paidUser()
    // A stored playset asking for 576, a height with no matching link for post 101.
    server.data.playsets[userId] = JSONObject().put("quality", "576").put("colorSubtitle", "#FFEB3B").put("sizeSubtitle", "24")
    open()
    // No 576 link: the best one below it.
    waitUntil(what = "playset source") { playing() == "${server.baseUrl}/media/101-480p.mp4" }
    // The stored "#FFEB3B" becomes an ARGB int with full alpha.
    assertEquals(0xFFFFEB3B.toInt(), view.subtitleView.currentTextColor)
    // The size string "24" is applied as a float text size.
    assertEquals(24f, view.subSize)

    button("زیرنویس").performClick()
    option("28").performClick()
    option("مشکی").performClick()
    waitUntil(what = "playset saved") {
      // Both fields are polled together because the two taps may be saved in separate requests;
      // black is stored as the 8-digit "#FF000000".
      synchronized(server.data) { server.data.playsets[userId]!!.let { it.optString("sizeSubtitle") to it.optString("bgSubtitle") } } ==
        ("28" to "#FF000000")
    }
    // Fields the panel did not touch are carried over unchanged into the saved playset.
    assertEquals("#FFEB3B", server.data.playsets[userId]!!.getString("colorSubtitle"))
  }

  @Test
  fun subtitlesShowMoveWithTheOffsetAndLoadFromAPickedFile() {
    paidUser()
    open()
    controller.pause() // not playing, the player stays at the first cue
    waitUntil(what = "subtitle") { view.subtitleView.text.toString() == "بندر خاموش" }
    assertEquals(View.VISIBLE, view.subtitleView.visibility)
    // Before any change, the subtitle sits DEFAULT_SUB_OFFSET_DP above the bottom.
    assertEquals(dp(PlayerScreenView.DEFAULT_SUB_OFFSET_DP), (view.subtitleView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)

    button("زیرنویس").performClick()
    // Setting the slider's progress moves the subtitle at once: 60 gives a bottom margin of dp(60)
    // and an updated offset label.
    view.panel.all().filterIsInstance<SeekBar>().single().progress = 60
    assertEquals(dp(60), (view.subtitleView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
    assertTrue(options().contains("فاصله فعلی: 60dp"))

    // A local file in the Windows Persian code page: garbled as UTF-8 until the encoding is switched.
    val file = File(context.cacheDir, "local.srt").apply {
      // The cue text is encoded to windows-1256 bytes, so a UTF-8 read of the file does not
      // reproduce it.
      writeBytes("1\n00:00:00,000 --> 00:00:09,000\nسلام بر شما\n".toByteArray(charset("windows-1256")))
    }
    option("انتخاب فایل زیرنویس").performClick()
    // The pick option starts an ACTION_OPEN_DOCUMENT request for a result; receiveResult hands
    // back the file's Uri as if chosen.
    val picker = shadowOf(host).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
    shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    // Waits until the text differs from the built-in first cue, which shows the picked file has
    // replaced it.
    waitUntil(what = "local subtitle") { view.subtitleView.text.isNotEmpty() && view.subtitleView.text.toString() != "بندر خاموش" }
    assertFalse(view.subtitleView.text.toString() == "سلام بر شما")
    button("زیرنویس").performClick()
    // Picking the encoding option decodes the same file again; the text is checked without
    // waiting, so the switch takes effect synchronously.
    option("رمزگذاری: UTF-8").performClick()
    assertEquals("سلام بر شما", view.subtitleView.text.toString())
  }

  @Test
  fun seriesSavesThePositionToHistoryAndMovesOnToTheNextEpisode() {
    val userId = paidUser()
    // Season 1, part 1 plays the s2e2 file, so the season and part numbers passed here count from
    // zero.
    open(postId = 201, type = "series", season = 1, part = 1)
    controller.pause() // not playing, the player stays where it is sought
    waitUntil(what = "episode") { playing() != null }
    assertEquals("${server.baseUrl}/media/201-s2e2-1080p.mp4", playing())
    // With the host paused, the 10-second skip leaves the position at exactly 10 s, the value
    // expected in history.
    button("۱۰ ثانیه جلو").performClick()

    button("قسمت بعد").performClick() // saves where the episode was left
    assertEquals("${server.baseUrl}/media/201-s2e3-1080p.mp4", playing())
    // The history write is asynchronous; the newest entry comes first in the list.
    waitUntil(what = "history") { synchronized(server.data) { server.data.history[userId]!!.first().optLong("post_id") } == 201L }
    val saved = server.data.history[userId]!!.first()
    assertEquals(listOf(10L, 1L, 1L), listOf(saved.getLong("position"), saved.getLong("season"), saved.getLong("part")))
    // Moving on updates the post's single history entry instead of adding a second one.
    assertEquals(1, server.data.history[userId]!!.count { it.optLong("post_id") == 201L })
    // After moving to s2e3 the next-episode button is hidden, so this series has no episode after
    // it here.
    assertEquals(View.GONE, button("قسمت بعد").visibility)
    button("قسمت\u200cها").performClick()
    // The episodes request carries the post id, the title, the status as the string "true", and
    // the season and part now playing (1, 2).
    assertEquals(listOf(201L, "بندر خاموش", "true", 1, 2), host.episodesAsked)
  }

  @Test
  fun theMessageShowsClearOfTheCentreControls() {
    paidUser()
    open()
    // A landscape phone, before the links arrive.
    view.measure(View.MeasureSpec.makeMeasureSpec(dp(800), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dp(360), View.MeasureSpec.EXACTLY))
    // Measured at 800×360 dp and laid out by hand, so the child bounds are real before links
    // arrive.
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    fun View.box() = Rect(left, top, right, bottom) // the centre row's parent fills the view
    assertEquals("در حال دریافت لینک\u200cهای پخش…", view.messageView.text.toString())
    // The message's box must not overlap the box of the play button's parent, the centre row.
    assertFalse(Rect.intersects(view.messageView.box(), (button("پخش").parent as View).box()))
  }

  @Test
  fun unpaidUserIsRefusedWithTheMessage() {
    login("demo")
    open()
    assertEquals(PlayerScreenView.NO_SUBSCRIPTION_MESSAGE, view.messageView.text.toString())
    assertEquals(View.VISIBLE, view.messageView.visibility)
    // A refused user never gets a player instance.
    assertNull(view.player)
  }

  @Test
  fun trailerModeLoadsTheTrailerPageInTheGuardedWebView() {
    login("demo")
    val url = "${server.baseUrl}/trailer/101"
    open(mode = "trailer", trailerUrl = url)
    // Trailer mode creates a WebView in place of a player.
    val web = view.webView!!
    assertEquals(url, shadowOf(web).lastLoadedUrl)
    assertTrue(shadowOf(web).webViewClient is TrailerWebViewClient)
    assertNull(view.player)
  }

  @Test
  fun fullScreenBackAndClose() {
    paidUser()
    open()
    // Opening the player requests sensor landscape on the host.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.requestedOrientation)
    button("سرعت پخش").performClick()
    // The first back press only hides the open speed panel; the host is not finishing.
    host.onBackPressedDispatcher.onBackPressed()
    assertEquals(View.GONE, (view.panel.parent as View).visibility)
    assertFalse(host.isFinishing)
    button("بستن").performClick()
    assertEquals(1, host.closed)
    // Once the player has been closed, back reaches the activity and finishes it.
    host.onBackPressedDispatcher.onBackPressed()
    assertTrue(host.isFinishing)
  }
}
