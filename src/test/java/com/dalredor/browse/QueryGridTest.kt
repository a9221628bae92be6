/*
 * Drives the query grid against the test server in three hosts: a QueryGridFragment inside
 * BrowseHostActivity, a bare QueryGridScreenView, and NativeScreenHostActivity opened on its
 * queryGrid route. A QuerySeed carries a title, a base query and an optional initial order. Each
 * test starts the host, waits with waitUntil for the asynchronous load, and then checks one of
 * four things: paging, the query parameters the server received, the result order, or where a
 * tapped card leads. The last test hands an adapter factory to the shared
 * posterAfterRebindWithoutOne helper.
 */
package com.dalredor.browse

import android.content.Intent
import android.os.Bundle
import com.dalredor.PanelSingleActivity
import com.dalredor.nativescreen.NativeScreenHostActivity
import com.dalredor.nativescreen.NativeImageLoader
import com.dalredor.nativescreen.querygrid.QueryBase
import com.dalredor.nativescreen.querygrid.QueryGridAdapter
import com.dalredor.nativescreen.querygrid.QueryGridFragment
import com.dalredor.nativescreen.querygrid.QueryGridScreenView
import com.dalredor.nativescreen.querygrid.QueryItem
import com.dalredor.nativescreen.querygrid.QuerySeed
import com.dalredor.nativescreen.querygrid.toJsonString
import com.dalredor.testing.StubTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QueryGridTest : StubTest() {

    @Test
    fun gridPagesTheSeedsResultsAndOpensATitle() {
        // restartWithExtraTitles adds 40 titles, so this seed matches 44 in all and the grid needs
        // two pages to show them.
        restartWithExtraTitles(40)
        // Drama: the 40 copies of 101 plus 101, 103, 201, 203.
        val seed = QuerySeed(
            title = "درام",
            base = QueryBase(mapOf("compare" to "like", "meta_key" to listOf("genre"), "meta_value" to listOf("درام"))),
            initialOrder = "newest"
        )
        val activity = Robolectric.buildActivity(BrowseHostActivity::class.java).setup().get()
        // commitNow attaches the fragment synchronously, so its views can be looked up on the
        // following lines without idling.
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, QueryGridFragment.newInstance(seed, false)).commitNow()
        val root = activity.findViewById<android.view.View>(android.R.id.content)
        assert(root.hasText("درام"))
        val grid = root.grid()
        // The first page holds 30 items, which is the page size the grid sends as per_page
        // (checked in the next test).
        waitUntil(what = "first page") { grid.adapter!!.itemCount == 30 }

        // Scrolling to the last loaded position makes the grid fetch the next page, giving 30 + 14
        // = 44. The set-size check then proves that no id was appended twice.
        grid.scrollToPosition(29)
        waitUntil(what = "second page") { grid.adapter!!.itemCount == 44 }
        assertEquals(44, grid.ids().toSet().size)
        // Newest first: 101 (2023) is newer than every copy (2000..2019).
        assertEquals(101L, grid.ids().first())

        grid.scrollToPosition(0)
        waitUntil(what = "first card bound") { grid.findViewHolderForAdapterPosition(0) != null }
        // The host's opened list must hold exactly the tapped card's id, and nothing else.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(listOf(101L), activity.opened)
    }

    @Test
    fun requestCarriesSeedListsAsIndexedKeysAndTheGridsPagingAndOrder() {
        // captureQueries yields one map per request, from parameter name to the list of values
        // sent under it.
        val seen = captureQueries()
        // Base values of several kinds: list values must go out as indexed keys such as
        // meta_key[0] and meta_key[1], the null entry must be left out, and the seed's per_page of
        // 12 must give way to the grid's own page size.
        val seed = QuerySeed(
            title = "t",
            base = QueryBase(linkedMapOf(
                "post_type" to "any", "per_page" to "12", "order" to "oldest", "special" to null,
                "meta_key" to listOf("genre", "country"), "meta_value" to listOf("درام", "آمریکا")
            )),
            initialOrder = null
        )
        val activity = Robolectric.buildActivity(BrowseHostActivity::class.java).setup().get()
        val params = Bundle().apply {
            putString("apiBase", server.baseUrl)
            putString("seed", seed.toJsonString())
        }
        // Built directly, the view reads apiBase and the seed JSON from params; the remaining
        // constructor arguments are passed empty.
        val view = QueryGridScreenView(activity, params, null, 0, null)
        activity.setContentView(view)
        waitUntil(what = "request") { seen.isNotEmpty() && view.grid().adapter!!.itemCount > 0 }
        // single() fails if any parameter was sent more than once, so duplicated keys are caught
        // here.
        val q = seen.first().mapValues { it.value.single() }
        assertEquals("30", q["per_page"])
        // Without an initial order the seed's own order stays in force.
        assertEquals("oldest", q["order"])
        assertEquals(listOf("genre", "country"), listOf(q["meta_key[0]"], q["meta_key[1]"]))
        assertEquals("آمریکا", q["meta_value[1]"])
        assert("special" !in q && "meta_key" !in q)
        // Drama in the USA: 201 (2022) before 101 (2023) in the oldest order.
        assertEquals(listOf(201L, 101L), view.grid().ids())

        // An order chip replaces the seed's order and reloads from page 1.
        view.textView("جدیدترین").performClick()
        // Waiting for exactly two requests ensures the chip triggered one reload, not more. In the
        // newest order the 2023 title now comes before the 2022 one.
        waitUntil(what = "reload") { seen.size == 2 && view.grid().ids() == listOf(101L, 201L) }
        assertEquals(listOf("newest"), seen[1]["order"])
        // The reload starts over at page 1, not at the page the grid had reached.
        assertEquals(listOf("1"), seen[1]["page"])
    }

    @Test
    fun routeHostsGridOpensATappedTitle() {
        // The seed travels as JSON inside the params bundle of a route intent, the same way the
        // screen view above receives it.
        val seed = QuerySeed(title = "t", base = QueryBase(mapOf("meta_key" to listOf("genre"), "meta_value" to listOf("درام"))), initialOrder = "newest")
        val intent = Intent(context, NativeScreenHostActivity::class.java).putExtra("route", "queryGrid")
            .putExtra("params", Bundle().apply { putString("apiBase", server.baseUrl); putString("seed", seed.toJsonString()) })
        val activity = Robolectric.buildActivity(NativeScreenHostActivity::class.java, intent).setup().get()
        val grid = activity.findViewById<android.view.View>(android.R.id.content).grid()
        waitUntil(what = "card bound") { grid.findViewHolderForAdapterPosition(0) != null }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // nextStartedActivity pops the intent the host started. It must target PanelSingleActivity
        // and carry the first card's id under extra_post_id.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PanelSingleActivity::class.java.name, started?.component?.className)
        assertEquals(grid.ids().first(), started.getLongExtra("extra_post_id", 0))
    }

    @Test
    fun aCardBoundAgainToATitleWithoutAPosterDropsThePendingOne() {
        // The first item gets the poster URL the helper chooses and the second has none. The
        // helper expects no poster to remain once a card is rebound from the first item to the
        // second.
        val items = { poster: String -> listOf(QueryItem(1, "With", null, poster), QueryItem(2, "Without", null, null)) }
        assertNull(posterAfterRebindWithoutOne { poster -> QueryGridAdapter(items(poster), NativeImageLoader.get(context), { _, _ -> }, { _, _ -> }, false) })
    }
}
