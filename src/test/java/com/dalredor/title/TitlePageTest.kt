/*
 * Drives the title page end to end. Each test opens TitleHostActivity on a post id and waits for
 * that title's title_fa text from the stub data to show. It then clicks texts and checks both the
 * screen and the stub's stored data. Helpers find shown TextViews by exact text, climb to the
 * nearest clickable ancestor, pick the comment row holding a text, and reach the latest dialog.
 * The tall screen lets lists lay out more rows at once.
 */
package com.dalredor.title

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalredor.nativescreen.single.SingleScreenView
import com.dalredor.testing.StubTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The title page through SingleFragment, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class TitlePageTest : StubTest() {

    /**
     * The title_fa text appearing marks the details as loaded; a post id missing from the stub
     * fails on the !!.
     */
    private fun open(postId: Long): Pair<TitleHostActivity, SingleScreenView> {
        val intent = Intent(context, TitleHostActivity::class.java).putExtra("post_id", postId)
        val activity = Robolectric.buildActivity(TitleHostActivity::class.java, intent).setup().get()
        // The host committed the fragment synchronously, so its view exists once setup returns.
        val screen = activity.supportFragmentManager.fragments.first().view as SingleScreenView
        val name = server.data.title(postId)!!.getString("title_fa")
        waitUntil(what = "title $postId") { find(screen, name) != null }
        return activity to screen
    }

    /**
     * Depth-first, first match wins; the text must match exactly and the view must be shown.
     */
    private fun find(root: View, text: String): TextView? {
        if (root is TextView && root.isShown && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Clicks the text's nearest ancestor (or itself) that has a click listener. */
    private fun click(root: View, text: String) {
        // Unlike Activity.click, only the first matching TextView is tried; with no clickable
        // ancestor the climb ends at null and the !! fails.
        var v: View? = find(root, text) ?: throw AssertionError("no \"$text\" shown")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    /** The comment row (the RecyclerView's child) that shows the text. */
    private fun row(screen: SingleScreenView, text: String): View {
        // Climbs from the text to the direct child of commentsListRv, which is the row; the text
        // must lie inside the list.
        var v: View = find(screen.commentsListRv, text)!!
        while (v.parent !== screen.commentsListRv) v = v.parent as View
        return v
    }

    private fun dialogRoot(): View = ShadowDialog.getLatestDialog()!!.window!!.decorView

    @Test
    fun showsDetailsCastAndHandsOnEveryButton() {
        // Expected tags follow the click order; the movie hands on season and part as -1, and a
        // trailer URL only for the trailer button.
        val (activity, screen) = open(101)
        for (text in listOf("Silent Harbor", "2023", "IMDb 8.1", "درام", "هیجان‌انگیز", "آمریکا", "مارا کوئین",
                "تام اوکافور", "A harbor town keeps a secret through one long winter.", "بهترین‌ها", "شیفت شب")) {
            assertNotNull(text, find(screen, text))
        }
        click(screen, "مارا کوئین")
        click(screen, "Ada Brenner")
        click(screen, "درام")
        click(screen, "بهترین‌ها")
        click(screen, "شیفت شب")
        click(screen, "پخش آنلاین")
        click(screen, "تریلر")
        click(screen, "دانلود")
        assertEquals(
            listOf("actor:Mara Quinn", "director:Ada Brenner", "meta:genre:درام", "list:1", "single:201",
                "player:online:101:-1:-1:false", "player:trailer:101:-1:-1:true", "downloads:101:true"),
            activity.calls,
        )

        // A second host activity with its own calls list; the series passes playonline JSON to
        // episodes and season and part 0 to the player.
        val (seriesHost, series) = open(201)
        click(series, "قسمت‌ها")
        click(series, "پخش آنلاین")
        assertEquals(listOf("episodes:201:true", "player:online:201:0:0:false"), seriesHost.calls)
    }

    @Test
    fun guestIsAskedToLogInInsteadOfChangingState() {
        val (_, screen) = open(101)
        // With no login, both buttons only show a prompt, and user 1's watchlist stays without
        // 101.
        click(screen, "افزودن به لیست تماشا")
        assertNotNull(find(screen, "برای افزودن به لیست تماشا ابتدا وارد حساب شوید"))
        click(screen, "لیست‌های من")
        assertNotNull(find(screen, "برای مدیریت لیست‌ها ابتدا وارد حساب شوید"))
        assertFalse(101L in server.data.watchlists[1L].orEmpty())
    }

    @Test
    fun loggedInUserPostsRepliesVotesAndDeletesComments() {
        login("demo")
        val (_, screen) = open(101)
        // Post 101 starts with two comments; clicking the label carrying that count opens the
        // list.
        waitUntil(what = "comments") { screen.comments.size == 2 }
        click(screen, "دیدگاه‌ها (2)")
        val rv = screen.commentsListRv
        waitUntil(what = "rows") { find(rv, "فیلم خیلی خوبی بود.") != null }

        // Sending with an empty composer shows a prompt and posts nothing: the stub still holds
        // its 3 comments.
        click(screen, "ارسال")
        assertNotNull(find(screen, "متن دیدگاه را بنویسید"))
        assertEquals(3, server.data.comments.size)

        screen.commentsComposerInput.setText("یک دیدگاه تازه")
        click(screen, "ارسال")
        waitUntil(what = "posted") { find(rv, "یک دیدگاه تازه") != null }
        val posted = server.data.comments.single { it.getString("text") == "یک دیدگاه تازه" }
        // User 1 is demo, logged in above; the shown count rises from 2 to 3.
        assertEquals(1L, posted.getLong("user_id"))
        assertNotNull(find(screen, "دیدگاه‌ها (3)"))

        // The reply button is clicked within the new comment's row, so the reply's parent is that
        // comment's id.
        click(row(screen, "یک دیدگاه تازه"), "پاسخ")
        screen.commentsComposerInput.setText("پاسخ من")
        click(screen, "ارسال")
        waitUntil(what = "reply") { find(rv, "پاسخ من") != null }
        assertEquals(posted.getLong("id"), server.data.comments.single { it.getString("text") == "پاسخ من" }.getLong("parent"))

        // Comment 1's like label shows its count, 3 before and 4 after, matching the stub's likes.
        click(row(screen, "فیلم خیلی خوبی بود."), "پسند 3")
        waitUntil(what = "vote") { find(row(screen, "فیلم خیلی خوبی بود."), "پسند 4") != null }
        assertEquals(4, server.data.comments.first { it.getLong("id") == 1L }.getInt("likes"))

        // Deleting asks first; the positive button of the latest AlertDialog confirms, and the
        // count returns to 2.
        click(row(screen, "یک دیدگاه تازه"), "حذف")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil(what = "deleted") { find(rv, "یک دیدگاه تازه") == null }
        assertFalse(server.data.comments.any { it.getString("text") == "یک دیدگاه تازه" })
        assertNotNull(find(screen, "دیدگاه‌ها (2)"))
    }

    @Test
    fun watchlistToggleAndTitleVoteChangeTheStandIn() {
        login("demo")
        val (_, screen) = open(102)
        // Adding puts 102 first in user 1's watchlist and switches the button text; clicking it
        // again removes the title.
        click(screen, "افزودن به لیست تماشا")
        waitUntil(what = "added") { find(screen, "در لیست تماشا") != null }
        assertEquals(102L, server.data.watchlists[1L]!!.first())
        click(screen, "در لیست تماشا")
        waitUntil(what = "removed") { find(screen, "افزودن به لیست تماشا") != null }
        assertFalse(102L in server.data.watchlists[1L]!!)

        // One like and no dislikes give 100 percent satisfaction; the stub records the vote as 1
        // for user 1 and title 102.
        click(screen, "پسند 0")
        waitUntil(what = "title vote") { find(screen, "پسند 1") != null }
        assertEquals(1, server.data.titleVotes[1L]!![102L])
        assertNotNull(find(screen, "100٪ رضایت"))
    }

    @Test
    fun myListsPickerPagesAndAddsTheTitle() {
        login("demo")
        val lists = server.data.myLists[1L]!!
        // Adds 22 lists, ids 100 to 121, to demo's lists so the picker has a second page to load.
        repeat(22) { lists.add(JSONObject().put("user_id", 1).put("id", 100 + it).put("title", "لیست $it").put("items", JSONArray())) }
        val (_, screen) = open(102)
        click(screen, "لیست‌های من")
        waitUntil(what = "picker") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val root = dialogRoot()
        assertNotNull(find(root, "لیست 17"))
        // Walks the dialog tree level by level, so the ScrollView nearest the root is taken.
        val scroll = generateSequence(listOf(root)) { level -> level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<ScrollView>().first()
        // Scrolling to the end of the content loads the next page, which brings in the last added
        // list.
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        waitUntil(what = "page 2") { find(root, "لیست 21") != null }

        // This list has id 2, as the check below shows; the dialog stays open after adding.
        var v: View = find(root, "برای آخر هفته")!!
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        waitUntil(what = "membership") { find(v, "✓ در لیست") != null }
        assertEquals(102L, lists.first { it.getLong("id") == 2L }.getJSONArray("items").getLong(0))
        assertTrue((ShadowDialog.getLatestDialog() as Dialog).isShowing)
    }

    @Test
    fun myListsIconDrawsAt24dpSoTheLabelKeepsItsLine() {
        val (_, screen) = open(102)
        // Compound icons take their intrinsic size; at 48dp «لیست‌های من» wrapped into four lines at 360dp.
        val icon = find(screen, "لیست‌های من")!!.compoundDrawablesRelative[0]
        // The expected width comes from the display density, so the check holds at any density.
        assertEquals((24 * screen.resources.displayMetrics.density).toInt(), icon.bounds.width())
    }
}
