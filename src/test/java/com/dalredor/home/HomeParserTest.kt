/*
 * Checks HomeParser.parseWidgets and HomeSectionBuilder.build on JSON built inside the test.
 * widget() and item() assemble widget and item objects. build() wraps them under home_widgets,
 * serializes them, parses them and turns them into sections, so each test states only the fields
 * it varies. The tests cover where widgets are found, how fields are cleaned and ids read, which
 * slider items are kept, how genres and ratings are normalized, and which sections survive.
 */
package com.dalredor.home

import com.dalredor.nativescreen.home.HomeParser
import com.dalredor.nativescreen.home.HomeSection
import com.dalredor.nativescreen.home.HomeSectionBuilder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of HomeParser and HomeSectionBuilder (plain JVM: org.json comes from android-all). */
class HomeParserTest {
  /**
   * Every widget gets the title "t" and a data array holding the given items.
   */
  private fun widget(type: String, vararg items: JSONObject) =
    JSONObject().put("type", type).put("title", "t").put("data", JSONArray(items.toList()))

  /**
   * A null id or title is written as JSONObject.NULL, so the key is present with a JSON null; the
   * thumbnail is "p" plus the id, for example "p6".
   */
  private fun item(id: Any?, title: String? = "T$id") =
    JSONObject().put("postID", id ?: JSONObject.NULL).put("title", title ?: JSONObject.NULL).put("thumbnail", "p$id")

  private fun build(vararg widgets: JSONObject) =
    HomeSectionBuilder.build(HomeParser.parseWidgets(JSONObject().put("home_widgets", JSONArray(widgets.toList())).toString()))

  @Test
  fun widgetsAreFoundAtTheRootThenUnderDataResultAndHome() {
    // Of the three entries one is a string rather than an object, so two widgets are expected.
    val one = JSONArray().put(widget("text")).put("not an object").put(widget("carousel"))
    for (key in listOf("data", "result", "home")) {
      // home_widgets nested under data, result or home is found in each case.
      assertEquals(key, 2, HomeParser.parseWidgets(JSONObject().put(key, JSONObject().put("home_widgets", one)).toString()).size)
    }
    val both = JSONObject().put("home_widgets", JSONArray().put(widget("slider"))).put("data", JSONObject().put("home_widgets", one))
    // When the root also has home_widgets, only those are read and the nested list is ignored.
    assertEquals(listOf("slider"), HomeParser.parseWidgets(both.toString()).map { it.type })
    // A root array, malformed text and an empty object each give an empty list, not an exception.
    assertTrue(HomeParser.parseWidgets("[1]").isEmpty())
    assertTrue(HomeParser.parseWidgets("{oops").isEmpty())
    assertTrue(HomeParser.parseWidgets("{}").isEmpty())
  }

  @Test
  fun fieldsAreTrimmedTextJsonNullIsMissingAndIdsAreWholeNumbers() {
    val w = widget("carousel", item("12"), item(12.9), item("12a"))
      .put("s_params", JSONObject().put("post_type", "post"))
    w.getJSONArray("data").getJSONObject(0).put("fa_name", JSONObject.NULL).put("genre", "  ").put("release", " 2020 ")
    val parsed = HomeParser.parseWidgets(JSONObject().put("home_widgets", JSONArray().put(w).put(widget("text").put("s_params", "x"))).toString())
    val items = parsed[0].data
    // "12" and 12.9 both read as 12 with the fraction dropped, while "12a" cannot be read and
    // gives a null id.
    assertEquals(listOf(12L, 12L, null), items.map { it.postId })
    assertNull(items[0].faName)
    // A JSON null and a blank string both become null, and release is trimmed.
    assertNull(items[0].genre)
    assertEquals("2020", items[0].release)
    // An object s_params is kept as JSON text, while a non-object one gives null.
    assertEquals("post", JSONObject(parsed[0].sParams!!).getString("post_type"))
    assertNull(parsed[1].sParams)
  }

  @Test
  fun cinematicUsesTheFirstSliderAndOnlyCompleteItems() {
    val noImage = JSONObject().put("postID", 5).put("title", "no image")
    val faOnly = item(6, null).put("fa_name", "فقط فارسی").put("wallpaper", "w6").put("bg", "b6")
    val wideOnly = JSONObject().put("postID", 7).put("title", "T7").put("bg", "b7")
    val sections = build(
      widget("text").put("text", "x"),
      widget("slider", item(null), item(4, " "), noImage, faOnly, wideOnly),
      widget("slider", item(9)),
    )
    // The cinematic section comes first even though a text widget precedes the slider, and only
    // the first slider feeds it.
    val cinematic = sections[0] as HomeSection.Cinematic
    // Dropped are the id-less item, the blank title without fa_name and the item without any
    // image; 6 and 7 are kept.
    assertEquals(listOf(6L, 7L), cinematic.items.map { it.id })
    val (fa, wide) = cinematic.items
    assertEquals("فقط فارسی", fa.title)
    // fa_name replaces a missing title, and the backdrop prefers wallpaper over bg.
    assertEquals("p6" to "w6", fa.posterUrl to fa.backdropUrl)
    // With no thumbnail or wallpaper, bg serves as both poster and backdrop, and a missing fa_name
    // becomes an empty string.
    assertEquals("b7" to "b7", wide.posterUrl to wide.backdropUrl)
    assertEquals("", wide.faName)
  }

  @Test
  fun sliderGenresSplitOnPersianAndLatinSeparatorsAndRatesAreClamped() {
    fun movie(genre: String?, rate: String?) =
      (build(widget("slider", item(1).put("genre", genre ?: JSONObject.NULL).put("imdb_rate", rate ?: JSONObject.NULL)))[0] as HomeSection.Cinematic).items[0]
    // Genres are split on "،", "|", "/" and ","; the repeated one is kept once and only the first
    // three distinct genres remain.
    assertEquals(listOf("اکشن", "درام", "کمدی"), movie("اکشن، درام|درام / کمدی,جنایی", null).genres)
    assertEquals(listOf("Drama"), movie(null, null).genres)
    // Ratings are clamped to the range 0 to 10, and unreadable text gives 0.0.
    assertEquals(listOf(10.0, 0.0, 0.0, 7.5), listOf("12", "-3", "x", "7.5").map { movie("a", it).rating })
  }

  @Test
  fun textAndRowSectionsFollowTheWidgetsAndDropEmptyOnes() {
    val sections = build(
      widget("text").put("text", "  سلام  "),
      widget("text").put("text", "   "),
      widget("carousel", item(null)),
      widget("seriescarousel", item(3), item(null)),
      widget("banner", item(8)),
      widget("carousel", item(4)),
    )
    assertEquals("سلام", (sections[0] as HomeSection.Text).text)
    // The blank text, the carousel whose only item has no id and the banner produce no section.
    val rows = sections.drop(1).map { it as HomeSection.Row }
    assertEquals(listOf("seriescarousel", "carousel"), rows.map { it.widgetType })
    assertEquals(listOf(3L), rows[0].items.map { it.postId })
    // The text section gets 1000 and the rows 2000 and 2001, and dropped sections take no number,
    // so the seriescarousel row gets 2000.
    assertEquals(listOf(1000L, 2000L, 2001L), sections.map { it.stableId })
  }
}
