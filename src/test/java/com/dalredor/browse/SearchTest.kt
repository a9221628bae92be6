/*
 * Exercises the mobile search screen, built directly into an AppCompatActivity and pointed at the
 * test server. Typing reaches the server only after a delay that the tests skip by advancing the
 * main looper, and input under two characters shows a hint instead. A filter sheet, opened from
 * the filters chip as a dialog, adds its fields to the query when applied. Results fill a grid in
 * newest-first order, or an empty message replaces them, and taps on cards go through the callback
 * into opened.
 */
package com.dalredor.browse

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.dalredor.nativescreen.NativeImageLoader
import com.dalredor.nativescreen.querygrid.QueryItem
import com.dalredor.nativescreen.search.SearchMobileGridAdapter
import com.dalredor.nativescreen.search.SearchMobileScreenView
import com.dalredor.testing.StubTest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SearchTest : StubTest() {
    /**
     * Ids received by the screen's open callback, in tap order.
     */
    private val opened = ArrayList<Long>()

    private fun openSearch(): SearchMobileScreenView {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val view = SearchMobileScreenView(activity, server.baseUrl) { opened.add(it) }
        activity.setContentView(view)
        return view
    }

    /** Types into the search field and lets the typing delay pass. */
    private fun SearchMobileScreenView.type(text: String) {
        all().filterIsInstance<EditText>().first().setText(text)
        // Idling advances Robolectric's looper clock, so the delayed search runs without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /**
     * The filter sheet is a dialog, so its views are searched through the window of the latest
     * dialog shown.
     */
    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    @Test
    fun typedSearchWithDubbedFilterShowsMatchesThenAnEmptyResult() {
        val view = openSearch()
        // "or": Blue Orbit and Silent Harbor (2023), Clockwork Fox (2020), newest first.
        view.type("or")
        // Three titles contain the text, and the 2023 titles come before the 2020 one.
        waitUntil(what = "results") { view.grid().ids() == listOf(202L, 101L, 106L) }

        (view.textView("فیلترها").parent as View).performClick()
        sheet().textView("فقط دوبله").performClick()
        // The check mark appended to the label shows that the toggle is on before the filter is
        // applied.
        assert(sheet().hasText("فقط دوبله ✓"))
        sheet().textView("اعمال فیلتر").performClick()
        waitUntil(what = "dubbed results") { view.grid().ids() == listOf(101L, 106L) }
        assert(view.hasText("Silent Harbor 2023") && view.hasText("Clockwork Fox 2020"))
        // After filtering, position 1 holds 106, the second of the two dubbed results.
        view.grid().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(listOf(106L), opened)

        view.type("zzzz")
        waitUntil(what = "empty message") { view.hasText("نتیجه‌ای برای جستجوی شما پیدا نشد.") && view.grid().ids().isEmpty() }
    }

    @Test
    fun shortTextWaitsEnterSubmitsOnceAndSheetFieldsBecomeTrimmedParamsWithGaplessMetaIndices() {
        val seen = captureQueries()
        val view = openSearch()
        // One character is below the two-character minimum, so the hint appears and no request is
        // made.
        view.type("o")
        assert(view.hasText("برای جستجو حداقل 2 کاراکتر وارد کنید."))
        assert(seen.isEmpty())

        // The surrounding spaces are trimmed away, and the text is sent as str=or (asserted
        // below).
        view.type(" or ")
        waitUntil(what = "first query") { seen.size == 1 && view.grid().ids().isNotEmpty() }
        // A hardware Enter (down and up) submits once.
        val input = view.all().filterIsInstance<EditText>().first()
        // Down and up together must submit exactly once, so the request count goes from 1 to 2 and
        // not 3.
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        waitUntil(what = "resubmitted results") { view.grid().ids().isNotEmpty() }
        assertEquals(2, seen.size)
        (view.textView("فیلترها").parent as View).performClick()
        val inputs = sheet().all().filterIsInstance<EditText>()
        inputs.first { it.hint == "نام بازیگر" }.setText(" Mara ")
        inputs.first { it.hint == "نام نویسنده" }.setText(" Someone ")
        sheet().textView("اعمال فیلتر").performClick()
        waitUntil(what = "filtered query") { seen.size == 3 }
        val q = seen[2].mapValues { it.value.single() }
        // Expected: page reset to 1, page size 36, newest order, any post type, and the trimmed
        // text and actor. The writer filter takes meta index 0 because no meta filter comes before
        // it. The unset director and a second meta index are absent.
        assertEquals(
            listOf("1", "36", "newest", "any", "or", "Mara", "writer", "Someone", null, null),
            listOf(q["page"], q["per_page"], q["order"], q["post_type"], q["str"], q["actor"],
                q["meta_key[0]"], q["meta_value[0]"], q["director"], q["meta_key[1]"])
        )
        waitUntil(what = "empty result") { view.hasText("نتیجه‌ای برای جستجوی شما پیدا نشد.") }
    }

    @Test
    fun aResultCardBoundAgainToATitleWithoutAPosterDropsThePendingOne() {
        val items = { poster: String -> listOf(QueryItem(1, "With", null, poster), QueryItem(2, "Without", null, null)) }
        // The same rebind check as the query grid, here for the search adapter with a no-op click
        // callback.
        assertNull(posterAfterRebindWithoutOne { poster -> SearchMobileGridAdapter(items(poster), NativeImageLoader.get(context)) {} })
    }
}
