/*
 * Checks that TaxTvStore keeps the parsed taxonomy for a base URL. peek is empty before the first
 * fetch, and a second fetch returns the same object even after the server data changes. Only force
 * = true fetches again.
 */
package com.dalredor.home

import com.dalredor.nativescreen.taxtv.TaxTvStore
import com.dalredor.testing.StubTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaxTvStoreTest : StubTest() {
  @Test
  fun fetchesTheFiveRowsOnceAndAgainOnlyWhenForced() {
    TaxTvStore.clear()
    val base = server.baseUrl
    assertNull(TaxTvStore.peek(base))
    val first = TaxTvStore.fetch(base)!!
    val rows = listOf(first.category, first.genre, first.genreSeries, first.country, first.language)
    assertEquals(listOf("دسته بندی ها", "ژانر فیلم ها", "ژانر سریال ها", "کشورها", "زبان ها"), rows.map { it!!.title })
    // The drama term counts two titles in both genre rows.
    assertEquals(listOf(2, 2), listOf(first.genre, first.genreSeries).map { s -> s!!.items.first { it.slug == "drama" }.count })

    // Adds drama to title 106, so a new fetch would count three.
    synchronized(server.data) { server.data.title(106)!!.getJSONArray("genres").put("drama") }
    assertSame(first, TaxTvStore.fetch(base))
    assertEquals(3, TaxTvStore.fetch(base, force = true)!!.genre!!.items.first { it.slug == "drama" }.count)
    TaxTvStore.clear()
  }
}
