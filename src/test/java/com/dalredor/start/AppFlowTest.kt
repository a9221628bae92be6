/*
 * Runs whole flows through the real activities under Robolectric on a 360×780 dp screen, backed by
 * StubTest's server. launchApp goes through SplashActivity to MainActivity; title pages run in
 * PanelSingleActivity, built from the intents the app itself starts. Tests click by shown text and
 * then wait: for text, for a started intent through waitForStart, or for a condition after settle,
 * because loading and fragment work run asynchronously. Covered are tabs, the drawer, search with
 * and without a touchscreen, content links, the session probe, a failed bootstrap, resume points,
 * and the home header, exit dialog and one-time notification prompt.
 */
package com.dalredor.start

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import com.dalredor.AccountPanelPageActivity
import com.dalredor.DalredorDownloadsTabFragment
import com.dalredor.DownloadsActivity
import com.dalredor.MainActivity
import com.dalredor.PanelSingleActivity
import com.dalredor.PurchaseActivity
import com.dalredor.R
import com.dalredor.SearchActivity
import com.dalredor.SplashActivity
import com.dalredor.nativescreen.account.AccountFragment
import com.dalredor.nativescreen.actor.ActorDetailFragment
import com.dalredor.nativescreen.archive.ArchiveExploreFragment
import com.dalredor.nativescreen.episodes.SeriesEpisodesFragment
import com.dalredor.nativescreen.home.HomeFragment
import com.dalredor.nativescreen.lists.ListsTabFragment
import com.dalredor.nativescreen.player.PlayerFragment
import com.dalredor.nativescreen.player.PlayerScreenView
import com.dalredor.nativescreen.querygrid.QueryGridFragment
import com.dalredor.nativescreen.search.SearchFragment
import com.dalredor.nativescreen.search.SearchMobileScreenView
import com.dalredor.testing.StubTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The app as it runs: launched through SplashActivity against the stand-in, MainActivity's tabs and drawer, PanelSingleActivity's screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class AppFlowTest : StubTest() {

  /**
   * The fragment in the home container is the screen a tab or drawer item currently shows.
   */
  private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.home_fragment_container)

  private fun panel(intent: Intent): PanelSingleActivity = Robolectric.buildActivity(PanelSingleActivity::class.java, intent).setup().get()

  /**
   * The last fragment that is not hidden is taken as the visible screen; throws if every fragment
   * is hidden.
   */
  private fun PanelSingleActivity.top() = supportFragmentManager.fragments.last { !it.isHidden }

  @Test
  fun everyTabShowsItsScreen() {
    val main = launchApp().get()
    waitForText(main, "تازه‌ترین فیلم‌ها")
    // Home comes last, so the loop ends where it began; the Lists and Account texts are the ones
    // shown without a session.
    val tabs = listOf(
      Triple(R.id.tab_archive, ArchiveExploreFragment::class.java, "Laugh Track 2024"),
      Triple(R.id.tab_lists, ListsTabFragment::class.java, "برای مشاهده علاقه‌مندی‌ها، ابتدا وارد حساب شوید."),
      Triple(R.id.tab_download, DalredorDownloadsTabFragment::class.java, "هنوز دانلودی شروع نشده است."),
      Triple(R.id.tab_account, AccountFragment::class.java, "ورود به حساب کاربری"),
      Triple(R.id.tab_home, HomeFragment::class.java, "تازه‌ترین فیلم‌ها"),
    )
    for ((tab, screen, text) in tabs) {
      main.findViewById<View>(tab).performClick()
      waitForText(main, text)
      // Each tab must both show its fragment type and mark itself selected.
      assertTrue(screen.isInstance(main.shown()))
      assertTrue(main.findViewById<View>(tab).isSelected)
    }
  }

  @Test
  fun homeCardOpensTheTitlePageInPanelSingleActivity() {
    val main = launchApp().get()
    waitForText(main, "Laugh Track 2024")
    main.click("Laugh Track 2024")
    val intent = waitForStart(main, PanelSingleActivity::class.java)
    // The card opens post 104 through the extra_post_id extra.
    assertEquals(104L, intent.getLongExtra("extra_post_id", -1))
    val controller = Robolectric.buildActivity(PanelSingleActivity::class.java, intent).setup()
    val title = controller.get()
    waitForText(title, server.data.title(104)!!.getString("title_fa"))
    // The original title is shown alongside the Persian one.
    assertTrue("Laugh Track" in title.shownTexts())
    // Recreated (a change the manifest leaves to the system), the page comes back in its container.
    waitForText(controller.recreate().get(), server.data.title(104)!!.getString("title_fa"))
  }

  @Test
  fun titlePageOpensActorPlayerDownloadsAndGenreGrid() {
    val title = panel(Intent(context, PanelSingleActivity::class.java).putExtra("extra_post_id", 101L))
    waitForText(title, "Silent Harbor")
    // The actor opens inside the same activity, and back returns to the title page.
    title.click("مارا کوئین")
    waitForText(title, "Stage and screen actor.")
    assertTrue(title.top() is ActorDetailFragment)
    title.onBackPressedDispatcher.onBackPressed()
    waitForText(title, "Silent Harbor")

    title.click("پخش آنلاین")
    // Without a subscription the player still opens as the top fragment, showing its refusal
    // message.
    waitForText(title, "اشتراک ندارید. برای تماشا ابتدا اشتراک تهیه کنید")
    assertTrue(title.top() is PlayerFragment)
    title.onBackPressedDispatcher.onBackPressed()
    waitForText(title, "Silent Harbor")

    title.click("دانلود")
    val downloads = waitForStart(title, DownloadsActivity::class.java)
    // The download intent carries the post id under post_id, and DownloadsActivity built from it
    // lists a 720p link.
    assertEquals(101L, downloads.getLongExtra("post_id", -1))
    waitForText(Robolectric.buildActivity(DownloadsActivity::class.java, downloads).setup().get(), "720p")

    title.click("درام")
    // A genre opens a second PanelSingleActivity holding a QueryGridFragment titled with that
    // genre.
    val grid = panel(waitForStart(title, PanelSingleActivity::class.java))
    waitForText(grid, "Night Shift 2022")
    assertTrue(grid.top() is QueryGridFragment)
    assertTrue("ژانر: درام" in grid.shownTexts())
  }

  @Test
  fun seriesEpisodesOpenAndAnEpisodePlays() {
    login("demo")
    // The user is marked paid under server.data's lock, with the id looked up by username.
    synchronized(server.data) { server.data.paidUsers += server.data.userByName("demo")!!.getLong("id") }
    val title = panel(Intent(context, PanelSingleActivity::class.java).putExtra("extra_post_id", 201L))
    waitForText(title, "Night Shift")
    title.click("قسمت‌ها")
    waitForText(title, "Episode 3")
    assertTrue(title.top() is SeriesEpisodesFragment)
    title.click("Episode 3")
    waitUntil(what = "player") { settle(); title.top() is PlayerFragment }
    // Waits until a shown text ends with the season 2, part 3 label, the episode tapped.
    waitUntil(what = "episode playing") { settle(); title.shownTexts().any { it.endsWith("فصل 2 قسمت 3") } }
  }

  @Test
  fun playerStartsAtTheSavedPointAndPlaysTheStandInsMedia() {
    val user = login("demo").userId
    // Every saved history entry of the user is moved to 7 s under the lock.
    synchronized(server.data) { server.data.paidUsers += user; server.data.history[user]!!.forEach { it.put("position", 7L) } }
    val main = launchApp().get()
    waitForText(main, "Laugh Track 2024")
    main.click("Laugh Track 2024")
    val card = waitForStart(main, PanelSingleActivity::class.java)
    // Laugh Track (104) has no saved point; Iron Meadow (102) and Night Shift's S2E3 (201) are saved at 7 s.
    for ((id, start) in listOf(104L to 0L, 102L to 7_000L, 201L to 7_000L)) {
      // Each post gets its own host, built from the card's intent with the post id replaced.
      val host = Robolectric.buildActivity(PanelSingleActivity::class.java, Intent(card).putExtra("extra_post_id", id)).setup()
      waitForText(host.get(), "پخش آنلاین")
      host.get().click("پخش آنلاین")
      host.pause() // the player, not playing while its host is paused, stays at its start
      fun player() = ((host.get().top() as? PlayerFragment)?.view as? PlayerScreenView)?.player
      // Once READY while paused, the position must equal the saved point exactly, in milliseconds.
      waitUntil(what = "$id ready") { settle(); player()?.playbackState == Player.STATE_READY }
      assertEquals(start, player()!!.currentPosition)
      host.resume()
      // After resume the position passes the start, which shows the media really plays.
      waitUntil(what = "$id playing") { settle(); player()!!.currentPosition > start }
      // Each host is torn down before the next post's host is built.
      host.pause().stop().destroy()
    }
  }

  @Test
  fun drawerOpensCategoryGridPurchaseAndPanelPages() {
    val main = launchApp().get()
    main.findViewById<View>(R.id.tab_lists).performClick()
    main.findViewById<View>(R.id.btn_menu).performClick()
    // The drawer is opened from the Lists tab, which the back step below depends on.
    slideDrawer(main)
    main.findViewById<View>(R.id.drawer_item_home).performClick() // unfolds the categories
    waitForText(main, "مستند") // from the stand-in's GET /taxTv
    // The drawer shows the app version label.
    assertTrue("نسخه 3.8.6" in main.shownTexts())
    main.click("مستند")
    waitUntil(what = "category grid") { settle(); main.shown() is QueryGridFragment }
    waitForText(main, "Desert Notes 2022")
    // Opened from the Lists tab, the grid stands on Home: back shows Home, the tab marked.
    slideDrawer(main, open = false)
    main.onBackPressed()
    waitUntil(what = "home") { settle(); main.shown() is HomeFragment }
    // Back lands on Home with its tab selected and the top header visible again.
    assertTrue(main.findViewById<View>(R.id.tab_home).isSelected && main.findViewById<View>(R.id.top_header).isShown)

    main.findViewById<View>(R.id.btn_menu).performClick()
    slideDrawer(main)
    main.findViewById<View>(R.id.drawer_item_buy_subscription).performClick()
    waitForStart(main, PurchaseActivity::class.java)
    passLaunchGuard()
    main.findViewById<View>(R.id.drawer_item_faq).performClick()
    val page = waitForStart(main, AccountPanelPageActivity::class.java)
    // The FAQ item opens AccountPanelPageActivity with faq_page under EXTRA_KEY.
    assertEquals("faq_page", page.getStringExtra(AccountPanelPageActivity.EXTRA_KEY))
  }

  @Test
  fun headerSearchOpensSearchActivityAndAResultOpensItsTitle() {
    val main = launchApp().get()
    main.findViewById<View>(R.id.btn_search).performClick()
    val search = Robolectric.buildActivity(SearchActivity::class.java, waitForStart(main, SearchActivity::class.java)).setup().get()
    // The touch search screen is the first child of search_container.
    val screen = search.findViewById<android.view.ViewGroup>(R.id.search_container).getChildAt(0)
    assertTrue(screen is SearchMobileScreenView)
    assertTrue("برای جستجو حداقل 2 کاراکتر وارد کنید." in search.shownTexts())
    // Entering "Harbor" runs the search without any submit step.
    screen.tree().filterIsInstance<EditText>().first().setText("Harbor")
    waitForText(search, "Silent Harbor 2023")
    search.click("Silent Harbor 2023")
    assertEquals(101L, waitForStart(search, PanelSingleActivity::class.java).getLongExtra("extra_post_id", -1))
  }

  @Test
  fun withoutATouchscreenHeaderSearchShowsTheDpadSearchAndAResultOpensItsTitle() {
    // With no touchscreen, search opens as a fragment inside MainActivity and hides the header and
    // bottom navigation.
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
    val main = launchApp().get()
    main.findViewById<View>(R.id.btn_search).performClick()
    waitUntil(what = "D-pad search") { settle(); main.shown() is SearchFragment }
    assertTrue(!main.findViewById<View>(R.id.top_header).isShown && !main.findViewById<View>(R.id.bottom_nav).isShown)
    main.findViewById<View>(R.id.home_fragment_container).tree().filterIsInstance<EditText>().first().setText("Harbor")
    waitForText(main, "Silent Harbor 2023")
    main.click("Silent Harbor 2023")
    assertEquals(101L, waitForStart(main, PanelSingleActivity::class.java).getLongExtra("extra_post_id", -1))
  }

  @Test
  fun contentLinksOpenTheirTitle() {
    // A cold link reaches MainActivity first; without a cached bootstrap it goes through
    // SplashActivity, which hands the link back (Android does not resume an activity that finishes in onCreate).
    val cold = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("dalredor://content/105"))).create().get()
    // Only create() was run: MainActivity finishes and forwards the link to SplashActivity, asking
    // it to bootstrap first.
    val toSplash = waitForStart(cold, SplashActivity::class.java)
    assertTrue(cold.isFinishing && toSplash.getBooleanExtra("extra_require_bootstrap", false))
    // Launching from that intent carries the link through, so the app opens post 105.
    val main = launchApp(toSplash)
    val title = panel(waitForStart(main.get(), PanelSingleActivity::class.java))
    waitForText(title, server.data.title(105)!!.getString("title_fa"))

    passLaunchGuard()
    // A link that arrives while the app runs takes the post id from the query and ignores other
    // parameters.
    main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dalredor://content?utm=app&post_id=103")))
    assertEquals(103L, waitForStart(main.get(), PanelSingleActivity::class.java).getLongExtra("extra_post_id", -1))
  }

  @Test
  fun paymentSuccessLinkOpensTheAccountTab() {
    val main = launchApp()
    waitForText(main.get(), "تازه‌ترین فیلم‌ها")
    // The payment success link switches to the account tab.
    main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dalredor://payment/success")))
    waitForText(main.get(), "ورود به حساب کاربری")
    assertTrue(main.get().shown() is AccountFragment && main.get().findViewById<View>(R.id.tab_account).isSelected)
  }

  @Test
  fun sessionProbeForcesLogInWithTheServersMessage() {
    login("demo")
    // Clearing the server's sessions makes the probe fail; MainActivity restarts itself, and that
    // intent is fed back to show the server's message.
    synchronized(server.data) { server.data.sessions.clear() }
    val main = launchApp()
    val restart = waitForStart(main.get(), MainActivity::class.java)
    main.newIntent(restart)
    waitForText(main.get(), "نشست شما پایان یافته است. دوباره وارد شوید.")
    assertTrue(main.get().shown() is AccountFragment)
  }

  @Test
  fun failedBootstrapShowsItsMessageAndRetryGoesOn() {
    val reachable = server.baseUrl
    // A base address where bootstrap fails, so SplashActivity shows its error and retry.
    System.setProperty("dalredor.api_base", "http://127.0.0.1:9")
    val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
    waitForText(splash, "تلاش دوباره")
    assertTrue(splash.findViewById<TextView>(R.id.error_text).isShown)
    // The reachable base is restored before retry, so the second attempt goes on to MainActivity.
    System.setProperty("dalredor.api_base", reachable)
    splash.click("تلاش دوباره")
    waitForStart(splash, MainActivity::class.java)
  }

  @Test
  fun homeScrimExitDialogAndOneNotificationPrompt() {
    val main = launchApp().get()
    // The first launch asks for notification permission through the REQUEST_PERMISSIONS activity.
    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).nextStartedActivity.action)
    val header = main.findViewById<View>(R.id.top_header)
    fun headerAlpha() = (header.background as android.graphics.drawable.ColorDrawable).alpha
    waitForText(main, "تازه‌ترین فیلم‌ها")
    assertEquals(0, headerAlpha())
    main.findViewById<RecyclerView>(R.id.home_list).scrollBy(0, 400)
    settle()
    // The header is fully transparent at the top of the list and opaque after scrolling 400 px.
    assertEquals(255, headerAlpha())

    @Suppress("DEPRECATION") main.onBackPressed()
    val dialog = ShadowDialog.getLatestDialog()
    // The exit text or its clickable parent, whichever handles the click, confirms leaving.
    dialog.window!!.decorView.tree().first { it is TextView && it.text == "خروج" }.let { (it.parent as? View)?.takeIf(View::hasOnClickListeners) ?: it }.performClick()
    assertTrue(main.isFinishing)

    val again = launchApp().get() // asked once per install
    // A second launch drains every started activity and finds no new permission request.
    assertFalse(generateSequence { shadowOf(again).nextStartedActivity }.any { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" })
  }
}
