/*
 * Opens EpisodesHostActivity for series 201 and checks the episode list that the fragment builds
 * from /PlayLinks. Results are read back from the host's played log. The first test relies on the
 * demo user's saved position. The second replaces the /PlayLinks route with a hand-built answer,
 * so the test itself fixes the seasons layout and the saved time.
 */
package com.dalredor.titledownloads

import android.content.Intent
import com.dalredor.stub.StubResponse
import com.dalredor.stub.mediaUrl
import com.dalredor.testing.StubTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The series episodes screen through SeriesEpisodesFragment, against the stand-in's /PlayLinks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SeriesEpisodesScreenTest : StubTest() {

    @Test
    fun savedSeasonListsItsEpisodesAndATapHandsOnSeasonAndPart() {
        login("demo") // the demo user's history stops at season index 1, part index 2 of 201
        val intent = Intent(context, EpisodesHostActivity::class.java).putExtra("post_id", 201L)
        val host = Robolectric.buildActivity(EpisodesHostActivity::class.java, intent).setup().get()
        val root = host.window.decorView
        waitUntil(what = "episodes") { findText(root, "Episode 3") != null }

        val shown = texts(root)
        // The saved season, labelled "فصل 2", is shown open above the folded season 1.
        assertTrue(shown.toString(), shown.containsAll(listOf("فصل 2", "Episode 1", "Episode 2", "فصل 1")))
        assertTrue(shown.toString(), shown.any { it.startsWith("ادامه پخش: فصل 2 • قسمت 3") })
        assertTrue(findText(root, "Episode 4") == null) // season 1's fourth episode stays folded

        click(root, "Episode 2")
        // Season and part are handed on zero-based. Episode 2 of the second season gives season 1,
        // part 1, and Episode 4 of the first season gives season 0, part 3.
        assertEquals(listOf("201:شیفت شب:false:1:1"), host.played)

        click(root, "فصل 1")
        // Clicking the season header unfolds it. The wait is needed before its fourth episode can
        // be clicked.
        waitUntil(what = "season 1 open") { findText(root, "Episode 4") != null }
        click(root, "Episode 4")
        assertEquals("201:شیفت شب:false:0:3", host.played.last())
    }

    @Test
    fun episodesUnderNamedKeysListAndADecimalSavedTimeResumesThere() {
        // Both parts share one link array, and the parts sit under the keys "part1" and "part2"
        // rather than plain numbers.
        val link = JSONArray().put(JSONObject().put("quality", "720p").put("link", server.mediaUrl(201, "720p", 1, 1)))
        val season = JSONObject().put("part1", link).put("part2", link)
        val data = JSONObject().put("playonline", JSONObject().put("1", season))
            .put("saveSeason", 1).put("savePart", 2).put("currentTime", "1200.75")
        server.route("/PlayLinks") { StubResponse.json(JSONObject().put("status", true).put("data", data)) }
        val intent = Intent(context, EpisodesHostActivity::class.java).putExtra("post_id", 201L)
        val root = Robolectric.buildActivity(EpisodesHostActivity::class.java, intent).setup().get().window.decorView
        waitUntil(what = "episodes") { findText(root, "ادامه پخش", prefix = true) != null }
        // currentTime is the string "1200.75" seconds. 1200 seconds is 20 minutes, so the resume
        // label must read 20:00 with the fraction dropped.
        assertTrue(texts(root).toString(), texts(root).containsAll(listOf("قسمت 2", "قسمت 3", "ادامه از 20:00")))
    }
}
