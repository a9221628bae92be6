/*
 * Checks the parsing and ordering rules behind the downloads and episodes panels without any
 * screen: parsePlayLinks on raw answers and strings, plus the three comparators. Each test feeds
 * one JSON shape and pins the exact movies or seasons list it yields. A change to what the parser
 * keeps, drops or renames therefore shows up as a list mismatch.
 */
package com.dalredor.titledownloads

import com.dalredor.DownloadsPanelController.Companion.parsePlayLinks
import com.dalredor.DownloadsPanelController.MovieDownloadItem
import com.dalredor.DownloadsPanelController.SeriesEpisodeLink
import com.dalredor.ResumeDraftPartIndexComparator
import com.dalredor.SeasonDraftPartIndexComparator
import com.dalredor.EpisodesPanelController
import com.dalredor.SeasonModelDescendingComparator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Robolectric runner supplies a working org.json, which the plain JVM android.jar only
 * provides as throwing stubs.
 */
@RunWith(RobolectricTestRunner::class)
class TitleDownloadsRulesTest {

    @Test
    fun movieLinksUnwrapKeepLockedAndDropLinklessOpenQualities() {
        // Each row tests one rule. 1080p is locked and kept with an empty link. 720p carries its
        // version and size. 480p is open but has no link, so it is dropped. 360p has no access
        // key, is read as open, takes its link from "url", and gets size 0 without size_mb.
        val answer = JSONObject("""{"status":true,"data":{"playonline":[
            {"quality":"1080p","size_mb":1900,"access":false,"link":""},
            {"quality":"720p","version":"دوبله فارسی","size_mb":950,"access":true,"link":"http://h/a.mp4"},
            {"quality":"480p","access":true},
            {"quality":"360p","url":"http://h/b.mp4"}]}}""")
        val links = parsePlayLinks(answer)
        assertEquals(
            listOf(
                MovieDownloadItem("1080p", null, "", false, 1900),
                MovieDownloadItem("720p", "دوبله فارسی", "http://h/a.mp4", true, 950),
                MovieDownloadItem("360p", null, "http://h/b.mp4", true, 0),
            ),
            links.movies,
        )
        assertTrue(links.seasons.isEmpty())
        // The title page's playonline (no links): only the locked quality is left.
        assertEquals(listOf("1080p"), parsePlayLinks("""[{"quality":"1080p","access":false},{"quality":"720p","access":true}]""").movies.map { it.quality })
        // Text that is not JSON and a null input both give an empty result instead of throwing.
        assertTrue(parsePlayLinks("not json").isEmpty)
        assertTrue(parsePlayLinks(null).isEmpty)
    }

    @Test
    fun seriesTiersGroupEpisodesByQualityAndLockWhenAnyEpisodeIsLocked() {
        // Each episode is an array of per-quality links. These are regrouped into one tier per
        // quality, in first-seen order: 720p, then 1080p.
        val links = parsePlayLinks("""{"result":{"playonline":[
            {"seasonTitle":"فصل ویژه","episodes":[
              [{"quality":"720p","link":"http://h/1-720.mp4","episode_title":"Pilot"},{"quality":"1080p","link":"http://h/1-1080.mp4"}],
              [{"quality":"720p","link":"http://h/2-720.mp4"},{"quality":"1080p","access":false,"link":""}]]},
            {"episodes":[[{"quality":"720p","access":false}]]}]}}""")
        assertTrue(links.movies.isEmpty())
        val special = links.seasons[0]
        assertEquals("فصل ویژه", special.title)
        val (t720, t1080) = special.qualities
        // An episode without episode_title is labelled by its position, so the second one becomes
        // "قسمت 2".
        assertEquals(listOf(SeriesEpisodeLink("http://h/1-720.mp4", "Pilot"), SeriesEpisodeLink("http://h/2-720.mp4", "قسمت 2")), t720.links)
        assertTrue(t720.access)
        // One locked episode locks the whole tier. episodeCount still counts both episodes, while
        // links keeps only the one that has a link.
        assertEquals(false, t1080.access)
        assertEquals(2, t1080.episodeCount)
        assertEquals(1, t1080.links.size)
        // A season without a title is numbered by its place; a locked tier without links stays.
        assertEquals("فصل 2", links.seasons[1].title)
        assertEquals(false, links.seasons[1].qualities.single().access)
    }

    @Test
    fun numberedObjectsSortByNumberAndSingleLinkEpisodesCount() {
        // Seasons and parts arrive as objects keyed by number. "2" sorts before "10" numerically
        // rather than as text, and the non-object "status" entry yields no season.
        val links = parsePlayLinks("""{"data":{
            "10":{"seasonTitle":"3","parts":{"2":{"quality":"480p","link":"http://h/10-2.mp4"},"1":{"quality":"480p","link":"http://h/10-1.mp4"}}},
            "2":{"episodes":{"1":{"qualities":[{"quality":"480p","src":"http://h/2-1.mp4"}]}}},
            "status":"ok"}}""")
        // Season "2" has no seasonTitle and is named by its place. Season "10" turns its
        // seasonTitle "3" into "فصل 3".
        assertEquals(listOf("فصل 1", "فصل 3"), links.seasons.map { it.title })
        // An episode given as one object, or as a qualities array with its link under "src",
        // counts as one episode with one link.
        assertEquals(listOf("http://h/2-1.mp4"), links.seasons[0].qualities.single().links.map { it.link })
        assertEquals(listOf("http://h/10-1.mp4", "http://h/10-2.mp4"), links.seasons[1].qualities.single().links.map { it.link })
    }

    @Test
    fun comparatorsOrderPartsUpAndSeasonsDown() {
        // Only the part argument varies; the sort result is read back through partIndex.
        fun draft(part: Int) = EpisodesPanelController.EpisodeDraft(0, "فصل 1", part, part + 1, null, 0, 0, 0, false, true)
        fun season(index: Int) = EpisodesPanelController.SeasonModel(index, "فصل ${index + 1}", emptyList(), 0)
        val drafts = listOf(draft(2), draft(0), draft(1))
        assertEquals(listOf(0, 1, 2), drafts.sortedWith(ResumeDraftPartIndexComparator()).map { it.partIndex })
        assertEquals(listOf(0, 1, 2), drafts.sortedWith(SeasonDraftPartIndexComparator()).map { it.partIndex })
        // Seasons are ordered by number, not by text, so indexes 1, 10 and 2 come out as 10, 2, 1.
        assertEquals(listOf(10, 2, 1), listOf(season(1), season(10), season(2)).sortedWith(SeasonModelDescendingComparator()).map { it.seasonIndex })
    }
}
