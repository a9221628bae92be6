/*
 * Opens the account panel page for several page keys and checks what each one shows and starts. A
 * shared helper launches the page with a title and key as intent extras. Each test waits for rows
 * to load from the stub server, then clicks a row. It then reads the next started activity's
 * extras, or waits for text that appears in place.
 */
package com.dalredor.account

import android.content.Intent
import android.view.View
import com.dalredor.AccountPanelPageActivity
import com.dalredor.testing.StubTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountPanelPageTest : StubTest() {

  /**
   * Builds the intent with the title and key extras, then runs the activity through its full
   * setup. Returns the activity and its content root so tests can both search the page and inspect
   * started activities.
   */
  private fun open(title: String, key: String): Pair<AccountPanelPageActivity, View> {
    val intent = Intent(context, AccountPanelPageActivity::class.java)
      .putExtra(AccountPanelPageActivity.EXTRA_TITLE, title)
      .putExtra(AccountPanelPageActivity.EXTRA_KEY, key)
    val activity = Robolectric.buildActivity(AccountPanelPageActivity::class.java, intent).setup().get()
    return activity to activity.findViewById(android.R.id.content)
  }

  @Test
  fun drawerTop250MoviesPageListsItsTitlesAndOpensOne() {
    val (activity, page) = open("250 فیلم برتر", "top250_movies_page")
    // Rows arrive asynchronously, so the checks below only run once the first movie row is shown.
    waitUntil(what = "rows") { page.hasText("بندر خاموش") }
    assertTrue(page.hasText("250 فیلم برتر"))
    // Only the top-250 movies: no series, no title outside the list.
    assertFalse(page.hasText("شیفت شب"))
    assertFalse(page.hasText("چمنزار آهنی"))
    assertTrue(page.hasText("یادداشت\u200cهای کویر"))
    page.click("بندر خاموش")
    // The row click starts the single-title screen, carrying the row's numeric post id (101 here)
    // as a long extra.
    val started = shadowOf(activity).nextStartedActivity
    assertEquals("com.dalredor.PanelSingleActivity", started.component?.className)
    assertEquals(101L, started.getLongExtra("extra_post_id", -1L))
  }

  @Test
  fun artistsListsFaqAndUnknownKeysEachGetTheirBody() {
    val (artists, artistsPage) = open("هنرمندان", "artists_page")
    waitUntil(what = "artists") { artistsPage.hasText("مارا کوئین") }
    // The row shows a Persian name, but the started activity gets the English actor name as its
    // extra.
    artistsPage.click("مارا کوئین")
    assertEquals("Mara Quinn", shadowOf(artists).nextStartedActivity.getStringExtra("extra_actor_name"))

    val (lists, listsPage) = open("لیست‌ها", "lists_archive_page")
    waitUntil(what = "lists") { listsPage.hasText("بهترین‌ها") }
    // The lists page shows only some lists; this one must be absent.
    assertFalse(listsPage.hasText("برای آخر هفته"))
    listsPage.click("بهترین‌ها")
    // A list row hands over a JSON query seed; its base params carry the list id as the string
    // "1".
    val seed = shadowOf(lists).nextStartedActivity.getStringExtra("extra_query_seed_json")!!
    assertEquals("1", org.json.JSONObject(seed).getJSONObject("base").getString("listID"))

    val (_, faq) = open("سوالات متداول", "faq_page")
    waitUntil(what = "faq") { faq.hasText("چطور اشتراک بخرم؟") }
    val answer = "از منوی کناری گزینه خرید اشتراک را بزنید."
    // The answer starts hidden and appears only after its question is clicked.
    assertFalse(faq.hasText(answer))
    faq.click("چطور اشتراک بخرم؟")
    waitUntil(what = "answer") { faq.hasText(answer) }

    // An empty key matches no page, so the fallback message is shown at once, with no wait for the
    // network.
    val (_, unknown) = open("حساب کاربری", "")
    assertTrue(unknown.hasText("این صفحه در دسترس نیست."))
  }
}
