/*
 * Tests the browse parsing and filter rules without any UI screen. It covers the query seed JSON
 * round trip and its defaults, and building a seed from home params. It covers item parsing from
 * several response roots with its field fallbacks. It also covers the year-range callback that
 * keeps the maximum at or above the minimum.
 */
package com.dalredor.browse

import android.widget.TextView
import com.dalredor.nativescreen.querygrid.QueryBase
import com.dalredor.nativescreen.querygrid.QueryItem
import com.dalredor.nativescreen.querygrid.QueryResponseParser
import com.dalredor.nativescreen.querygrid.QuerySeed
import com.dalredor.nativescreen.querygrid.QuerySeedParser
import com.dalredor.nativescreen.querygrid.querySeedFromParamsJson
import com.dalredor.nativescreen.querygrid.toJsonString
import com.dalredor.nativescreen.search.FilterMaxYearCallback
import com.dalredor.nativescreen.search.SearchFilters
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrowseRulesTest {

    @Test
    fun seedJsonRoundTripAndItsDefaults() {
        // Includes a null value and an integer so the round trip shows both survive with equality
        // intact.
        val seed = QuerySeed("عنوان", QueryBase(linkedMapOf("slug" to "x", "meta_key" to listOf("genre"), "gone" to null, "n" to 3)), "newest")
        assertEquals(seed, QuerySeedParser.fromJson(seed.toJsonString()))
        // A blank order is not written, so it reads back as null; blank list entries are dropped.
        assertNull(QuerySeedParser.fromJson(seed.copy(initialOrder = " ").toJsonString())!!.initialOrder)
        // With no title or order in the JSON, the seed gets the default title and a null order.
        val parsed = QuerySeedParser.fromJson("""{"base":{"meta_value":["a"," ","b"]}}""")!!
        assertEquals(QuerySeed("نتایج", QueryBase(mapOf("meta_value" to listOf("a", "b"))), null), parsed)
        assertNull(QuerySeedParser.fromJson("  "))
        // Malformed JSON throws instead of returning null, unlike blank input.
        assertThrows { QuerySeedParser.fromJson("{") }
    }

    @Test
    fun homeParamsKeepTheirOrderAndBadJsonGivesNoSeed() {
        // The order is trimmed for initialOrder but kept untrimmed in the params map; the empty
        // tag is dropped.
        val seed = querySeedFromParamsJson("بیشتر", """{"order":" imdb_rate ","post_type":"series","tags":["a",""]}""")!!
        assertEquals("imdb_rate", seed.initialOrder)
        assertEquals(mapOf("order" to " imdb_rate ", "post_type" to "series", "tags" to listOf("a")), seed.base.params)
        // Non-JSON and empty params give null rather than throwing.
        assertNull(querySeedFromParamsJson("t", "not json"))
        assertNull(querySeedFromParamsJson("t", ""))
    }

    @Test
    fun responseRootsAndItemFieldFallbacks() {
        // The subtitle joins the year part and the IMDB part with three spaces.
        val item = QueryItem(7, "A", "سال: 2010   IMDB: 8.8", "p")
        // postID wins over id, and release supplies the year.
        val one = """{"postID":"7","id":9,"title":"A","poster":"p","release":2010,"imdb_rate":"8.8"}"""
        assertEquals(listOf(item), QueryResponseParser.parseItems("[$one]"))
        assertEquals(listOf(item), QueryResponseParser.parseItems("""{"data":[$one]}"""))
        // A non-array "data" falls through to "items"; all-digit keys are the last resort.
        assertEquals(listOf(item), QueryResponseParser.parseItems("""{"data":{},"items":[$one]}"""))
        // The "x" key is not all digits, so its object is skipped.
        assertEquals(listOf(item), QueryResponseParser.parseItems("""{"0":$one,"x":{"id":1}}"""))
        // A non-numeric postID falls back to id, and 12.9 is truncated to 12. A blank title falls
        // back to fa_title and bg stands in for the poster. A rating without a year gives just
        // "IMDB: 7".
        val fallbacks = QueryResponseParser.parseItems(
            """[{"postID":"x","id":12.9,"title":" ","fa_title":"ب","bg":"b","imdb_rate":7},
               {"id":0,"title":"zero"},{"title":"no id"},5,{"id":3}]"""
        )
        // Rows with a zero or missing id and the bare number 5 are dropped. id 3 gets the default
        // title and no subtitle or poster.
        assertEquals(listOf(QueryItem(12, "ب", "IMDB: 7", "b"), QueryItem(3, "بدون عنوان", null, null)), fallbacks)
        assertEquals(emptyList<QueryItem>(), QueryResponseParser.parseItems(" "))
        // An object with no list under any known key gives an empty list.
        assertEquals(emptyList<QueryItem>(), QueryResponseParser.parseItems("""{"status":true}"""))
        assertThrows { QueryResponseParser.parseItems("[{") }
    }

    @Test
    fun yearRangeRaisesAMaximumBelowTheMinimum() {
        val ctx = RuntimeEnvironment.getApplication()
        val min = TextView(ctx)
        val max = TextView(ctx)
        val draft = SearchFilters(minYear = "2020")
        // Picking 2010 as the maximum when the minimum is 2020 raises the maximum to 2020 and
        // refreshes both labels.
        FilterMaxYearCallback(draft, min, max).invoke("2010")
        assertEquals(listOf("2020", "2020", "2020"), listOf(draft.maxYear, min.text.toString(), max.text.toString()))
        // A cleared side stays blank and shows "همه".
        FilterMaxYearCallback(draft, min, max).invoke(null)
        assertEquals(listOf("", "همه"), listOf(draft.maxYear, max.text.toString()))
    }

    /**
     * Only a JSONException passes; any other exception propagates, and no exception fails the
     * test.
     */
    private fun assertThrows(block: () -> Unit) {
        try {
            block()
        } catch (e: JSONException) {
            return
        }
        throw AssertionError("expected JSONException")
    }
}
