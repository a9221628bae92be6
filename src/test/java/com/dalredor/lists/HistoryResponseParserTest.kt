/*
 * Checks HistoryResponseParser.parseItems on inline JSON: where entries are found, which are
 * dropped, and how id, thumbnail, title, type, season, part and progress fall back across keys.
 * one() builds a single entry that already has the required postID 5 and a thumbnail, so each case
 * adds only the keys it tests. ids() reduces a parse to its post ids.
 */
package com.dalredor.lists

import com.dalredor.nativescreen.history.HistoryItem
import com.dalredor.nativescreen.history.HistoryResponseParser
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryResponseParserTest {

  private fun parse(json: String) = HistoryResponseParser.parseItems(json)
  /**
   * Returns null when the parser dropped the entry.
   */
  private fun one(fields: String): HistoryItem? = parse("""[{"postID":5,"thumb":"t",$fields}]""").singleOrNull()
  private fun ids(json: String) = parse(json).map { it.postId }

  @Test
  fun rootIsAnArrayOrItemsThenDataOrDigitKeyedObjects() {
    val e1 = """{"postID":1,"thumb":"t"}"""
    val e2 = """{"postID":2,"thumb":"t"}"""
    assertEquals(listOf(1L, 2L), ids("[$e1,$e2]"))
    // items is preferred over data when both are present.
    assertEquals(listOf(1L), ids("""{"items":[$e1],"data":[$e2]}"""))
    assertEquals(listOf(2L), ids("""{"data":[$e2]}"""))
    // In an object root, only digit keys that hold objects are read, so "x" and the string value
    // are skipped.
    assertEquals(listOf(1L), ids("""{"0":$e1,"x":$e2,"1":"no object"}"""))
    assertTrue(parse("""{"status":true,"message":"x"}""").isEmpty())
    assertTrue(parse("  ").isEmpty())
    // Unlike blank input, malformed JSON throws instead of giving an empty list.
    assertThrows(JSONException::class.java) { parse("{broken") }
  }

  @Test
  fun entriesNeedAPostIdAndAThumbnailAndTheIdFallsBackToThePostId() {
    // A text post_id "7" is read, while a zero id, a missing id and a missing thumbnail each drop
    // the entry.
    assertEquals(listOf(7L), ids("""[{"post_id":"7","thumb":"t"},{"postID":0,"thumb":"t"},{"thumb":"t"},{"postID":8}]"""))
    assertEquals(9L, one(""""objectID":9""")!!.id)
    // The objectID of 0 is present but not valid, so the id falls back to the post id 5 and ID is
    // never read.
    assertEquals(5L, one(""""objectID":0,"ID":9""")!!.id)
    // Only the first key present is read: an unreadable objectID does not move on to ID.
    assertEquals(5L, one(""""objectID":"x","ID":9""")!!.id)
    assertEquals(9L, one(""""ID":9""")!!.id)
    // A blank thumb falls through to poster.
    assertEquals("p", parse("""[{"postID":5,"thumb":" ","poster":"p","bgback":"b"}]""").single().thumb)
    // A JSON null is no value: the next field is read.
    assertEquals("p", parse("""[{"postID":5,"thumb":null,"poster":"p"}]""").single().thumb)
  }

  @Test
  fun titleTypeSeasonAndPartFallBackInTurn() {
    // A blank title gives the default title.
    assertEquals("بدون عنوان", one(""""title":" """")!!.title)
    // An empty title falls through to PlayerTitle, which is tried before name.
    assertEquals("پ", one(""""title":"","PlayerTitle":"پ","name":"n"""")!!.title)
    val movie = one(""""post_type":"post"""")!!
    // season and part are -1 when absent.
    assertEquals(listOf("post", -1, -1), listOf(movie.type, movie.season, movie.part))
    val ep = one(""""type":"","last_season":"2","currentEpisode":3""")!!
    // An empty type becomes null, and the text season "2" reads as 2.
    assertEquals(listOf(null, 2, 3), listOf(ep.type, ep.season, ep.part))
    // An int as text must be whole: "2.0" is unreadable, and later keys are not tried.
    assertEquals(-1, one(""""season":"2.0","lastSeason":4""")!!.season)
  }

  @Test
  fun progressPrefersAnExplicitValueElseTheTimeRatioClampedAndRounded() {
    // An explicit progress of 0 wins over the 50% time ratio.
    assertEquals(0, one(""""progress":0,"current_time":30,"duration":60""")!!.progress)
    // width is taken as a percentage and rounded, so 45.5 gives 46.
    assertEquals(46, one(""""width":"45.5"""")!!.progress)
    assertEquals(25, one(""""current_time":30,"duration":120""")!!.progress)
    // 33.5 s of 100 s is 33.5%, which rounds to 34.
    assertEquals(34, one(""""current_time":33.5,"duration":100""")!!.progress)
    // Ratios above 100% are clamped to 100, and negative values to 0.
    assertEquals(100, one(""""current_time":150,"duration":100""")!!.progress)
    assertEquals(0, one(""""progress":-5""")!!.progress)
    // A zero duration gives 0 instead of a division.
    assertEquals(0, one(""""current_time":30,"duration":0""")!!.progress)
  }
}
