/*
 * Runs the whole app with the touchscreen feature turned off and reaches the taxonomy screen
 * through the drawer's categories entry. The MainActivity extensions read which fragment fills the
 * home container and collect the RecyclerViews under it. waitForRows holds until TaxTvFragment
 * shows five rows with cards. openCard clicks a card by its caption and parses the seed given to
 * the QueryGridFragment that replaces the taxonomy screen. TaxTvStore is cleared before and after,
 * so the rows come from the test server and none are left for other tests.
 */
package com.dalredor.home

import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalredor.MainActivity
import com.dalredor.R
import com.dalredor.nativescreen.querygrid.QueryGridFragment
import com.dalredor.nativescreen.querygrid.QuerySeed
import com.dalredor.nativescreen.querygrid.QuerySeedParser
import com.dalredor.nativescreen.taxtv.TaxTvFragment
import com.dalredor.nativescreen.taxtv.TaxTvStore
import com.dalredor.start.click
import com.dalredor.start.launchApp
import com.dalredor.start.settle
import com.dalredor.start.slideDrawer
import com.dalredor.start.tree
import com.dalredor.start.waitForText
import com.dalredor.testing.StubTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaxTvFragmentTest : StubTest() {
  private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.home_fragment_container)

  private fun MainActivity.rows() = findViewById<View>(R.id.home_fragment_container).tree().filterIsInstance<RecyclerView>()

  private fun MainActivity.waitForRows(): List<RecyclerView> {
    // Waits until all five rows have at least one attached card, since openCard reads only
    // attached children.
    waitUntil(what = "taxonomy rows") { settle(); shown() is TaxTvFragment && rows().let { r -> r.size == 5 && r.all { it.childCount > 0 } } }
    return rows()
  }

  /** Clicks the card captioned [caption] in [row] and returns the seed of the query grid it opens. */
  private fun MainActivity.openCard(row: RecyclerView, caption: String): QuerySeed {
    (0 until row.childCount).map { row.getChildAt(it) }
      .first { it.findViewById<TextView>(R.id.card_more).text.toString() == caption }.performClick()
    // Waits for the query grid to replace the taxonomy fragment in the container.
    waitUntil(what = "query grid") { settle(); shown() is QueryGridFragment }
    // The grid's seed_json argument is parsed back into a QuerySeed; the call throws if that
    // argument is missing or cannot be read.
    return QuerySeedParser.fromJson(shown()!!.requireArguments().getString("seed_json"))!!
  }

  @Test
  fun withoutATouchscreenTheDrawersAllCategoriesShowsTheFiveTaxonomyRowsAndACardOpensItsQuery() {
    TaxTvStore.clear()
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
    val main = launchApp().get()
    main.findViewById<View>(R.id.btn_menu).performClick()
    slideDrawer(main)
    main.findViewById<View>(R.id.drawer_item_home).performClick() // unfolds the categories
    waitForText(main, "همه دسته‌بندی‌ها")
    main.click("همه دسته‌بندی‌ها")
    slideDrawer(main, open = false)
    val rows = main.waitForRows()
    // While the taxonomy screen is open, neither the top header nor the bottom navigation is
    // shown.
    assertTrue(!main.findViewById<View>(R.id.top_header).isShown && !main.findViewById<View>(R.id.bottom_nav).isShown)
    val texts = main.findViewById<View>(R.id.home_fragment_container).tree().filterIsInstance<TextView>().map { it.text.toString() }
    assertTrue(texts.containsAll(listOf("ژانر فیلم ها", "ژانر سریال ها", "کشورها", "زبان ها")))

    // Row 1's drama card opens a grid ordered newest first that matches genre with like.
    val drama = main.openCard(rows[1], "درام")
    assertEquals("درام", drama.title)
    assertEquals("newest", drama.initialOrder)
    assertEquals(mapOf("post_type" to "post", "meta_key" to listOf("genre"), "meta_value" to listOf("درام"), "compare" to "like"), drama.base.params)
    waitForText(main, "Silent Harbor 2023")

    @Suppress("DEPRECATION") main.onBackPressed()
    // After going back, the rows are waited for again, and row 0's series card opens a query on
    // the series slug and post type.
    val series = main.openCard(main.waitForRows()[0], "سریال‌ها")
    assertEquals(mapOf("slug" to "series", "post_type" to "series"), series.base.params)
    TaxTvStore.clear()
  }
}
