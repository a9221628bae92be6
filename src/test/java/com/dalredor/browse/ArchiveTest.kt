/*
 * Exercises the archive explore screen. It checks the default grid order and the effect of a
 * rating chip on it. It checks the query parameters the category presets send to the stub server's
 * /query route. It also checks where the archive title sits within the main activity. Grid
 * contents are read through adapter item ids, and queries through a recorder installed on the stub
 * server.
 */
package com.dalredor.browse

import android.view.View
import com.dalredor.R
import com.dalredor.nativescreen.archive.ArchiveExploreFragment
import com.dalredor.nativescreen.archive.ArchiveExploreScreenView
import com.dalredor.start.launchApp
import com.dalredor.start.waitForText
import com.dalredor.testing.StubTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArchiveTest : StubTest() {

    @Test
    fun imdbChipNarrowsTheGridAndACardOpensItsTitle() {
        val activity = Robolectric.buildActivity(BrowseHostActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, ArchiveExploreFragment.newInstance()).commitNow()
        val root = activity.findViewById<View>(android.R.id.content)
        // The same RecyclerView is reused after filtering, so it is looked up once.
        val grid = root.grid()
        // The archive starts on movies, newest first.
        waitUntil(what = "movies") { grid.ids() == listOf(104L, 101L, 105L, 102L, 106L, 103L) }

        root.textView("بالای 8").performClick()
        // The chip reloads the grid with only 101 and 105, in that order.
        waitUntil(what = "narrowed grid") { grid.ids() == listOf(101L, 105L) }

        // Position 1 may not be laid out yet right after the data changes, so the click waits for
        // its holder.
        waitUntil(what = "card bound") { grid.findViewHolderForAdapterPosition(1) != null }
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(listOf(105L), activity.opened)
    }

    @Test
    fun categoryPresetsShapeTheQuery() {
        val seen = captureQueries()
        val activity = Robolectric.buildActivity(BrowseHostActivity::class.java).setup().get()
        // Built directly with the server address and a no-op open callback, so its filters can be
        // changed and reloaded from the test.
        val view = ArchiveExploreScreenView(activity, server.baseUrl) {}
        activity.setContentView(view)
        // The first page request is made on creation; later requests are counted from here.
        waitUntil(what = "first page") { seen.size == 1 }

        // A dubbed preset is fully expressed by type and dubbed flag: no slug is sent.
        view.filters.categorySlug = "dubbed_series"
        view.resetAndLoad()
        waitUntil(what = "dubbed series") { seen.size == 2 && view.grid().ids() == listOf(201L) }
        // single() fails if any parameter was sent more than once.
        val dubbed = seen[1].mapValues { it.value.single() }
        // The slug entry is null because the parameter was absent.
        assertEquals(listOf("series", "1", null), listOf(dubbed["post_type"], dubbed["dubbing"], dubbed["slug"]))

        // A genre-like preset goes first among the meta pairs, with compare=like and its slug.
        view.filters.categorySlug = "anime"
        view.filters.country = "ایران"
        view.resetAndLoad()
        waitUntil(what = "anime query") { seen.size == 3 }
        val anime = seen[2].mapValues { it.value.single() }
        // The genre pair takes index 0 and the country value lands at index 2.
        assertEquals(
            listOf("anime", "series", "like", "genre", "country", "country", "ایران"),
            listOf(anime["slug"], anime["post_type"], anime["compare"], anime["meta_key[0]"], anime["meta_key[1]"],
                anime["meta_key[2]"], anime["meta_value[2]"])
        )
        // The stub data has no title matching these filters, so the empty-state message is shown.
        waitUntil(what = "empty message") { view.hasText("عنوانی با این فیلترها پیدا نشد.") }
    }

    @Test
    fun titleShowsBelowMainActivitysHeader() {
        val main = launchApp().get()
        main.findViewById<View>(R.id.tab_archive).performClick()
        waitForText(main, "Laugh Track 2024")
        // Reads the view's y position on screen.
        fun View.top() = IntArray(2).also { getLocationOnScreen(it) }[1]
        val header = main.findViewById<View>(R.id.top_header)
        // Looks for the title only inside the fragment shown in the home container, not in the
        // header itself.
        val title = main.supportFragmentManager.findFragmentById(R.id.home_fragment_container)!!.requireView().textView("آرشیو")
        // The title's top must be at or below the header's bottom edge.
        assertTrue(title.top() >= header.top() + header.height)
    }
}
