/*
 * Feeds TaxTvParser.parse hand-built JSON and checks which inputs and sections it rejects and how
 * it reads each item's id, count and text fields.
 */
package com.dalredor.home

import com.dalredor.nativescreen.taxtv.TaxTvParser
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Rules of TaxTvParser (the /taxTv answer shared by the taxonomy screen, the drawer and search). */
class TaxTvParserTest {
  @Test
  fun rootMustBeAnObjectAndEmptySectionsAreNull() {
    // Null, blank, an array root and malformed text each give null, and the assertion message
    // names the input.
    for (bad in listOf(null, " ", "[]", "{oops")) assertNull(bad, TaxTvParser.parse(bad))
    val parsed = TaxTvParser.parse(
      JSONObject()
        .put("category", JSONObject().put("title", " ").put("items", JSONArray()))
        .put("genre", JSONObject().put("title", "ژانر"))
        .put("country", "not an object")
        .toString()
    )!!
    // A section with a blank title and an empty items list is dropped.
    assertNull(parsed.category)
    assertEquals("ژانر", parsed.genre!!.title)
    // A titled section without items is kept, with an empty list.
    assertEquals(emptyList<Any>(), parsed.genre!!.items)
    // A non-object section and a missing section are both null.
    assertNull(parsed.country)
    assertNull(parsed.genreSeries)
  }

  @Test
  fun itemIdsFallBackAcrossKeysAndItemsWithoutOneAreSkipped() {
    val items = JSONArray()
      .put(JSONObject().put("term_id", 12.0).put("name", " درام ").put("count", 7.9))
      .put(JSONObject().put("termId", " 13 ").put("count", "7"))
      .put(JSONObject().put("id", 14).put("count", "7.5").put("image", " ").put("slug", JSONObject.NULL))
      .put(JSONObject().put("term_id", " ").put("name", "no id"))
      .put(JSONObject().put("name", "no id either"))
    val section = TaxTvParser.parse(JSONObject().put("genre", JSONObject().put("items", items)).toString())!!.genre!!
    // The id is read from term_id, then termId, then id: 12.0 reads as "12", " 13 " is trimmed,
    // and a blank or missing id drops the item.
    assertEquals(listOf("12", "13", "14"), section.items.map { it.termId })
    // A numeric count is truncated, so 7.9 gives 7, but a text count must be a whole number: "7"
    // reads as 7 and "7.5" as null.
    assertEquals(listOf(7, 7, null), section.items.map { it.count })
    assertEquals("درام", section.items[0].name)
    // A blank image and a JSON null slug both become null.
    assertNull(section.items[2].image)
    assertNull(section.items[2].slug)
  }
}
