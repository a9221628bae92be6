/*
 * Drives DownloadsActivity under Robolectric against the test server's catalogue and checks what
 * each quality row offers: a method sheet for open qualities and a PurchaseActivity start for
 * locked ones. Every test first builds the activity through open(), which waits until the links
 * container has rows so later lookups do not race the link fetch. Interaction goes through the
 * Views.kt helpers: a label is clicked either in the links container or in the latest dialog
 * (sheet()). Results are then read from the clipboard, from the intents the shadow activity
 * recorded, or from DalredorDownloadStore, where an in-app download counts as finished once its
 * task reaches status 2.
 */
package com.dalredor.titledownloads

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.dalredor.DalredorDownloadStore
import com.dalredor.DownloadsActivity
import com.dalredor.PurchaseActivity
import com.dalredor.stub.mediaUrl
import com.dalredor.testing.StubTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The per-title downloads screen, opened as the title page's openDownloads opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class DownloadsActivityTest : StubTest() {

    /**
     * The title's name and type come from server.data, so postId must exist there or the !!
     * throws. The cast on the null extra picks the String overload of putExtra. The returned
     * activity has been through setup() and already shows at least one row under links_container.
     */
    private fun open(postId: Long): DownloadsActivity {
        val title = server.data.title(postId)!!
        val intent = Intent(context, DownloadsActivity::class.java)
            .putExtra("post_id", postId)
            .putExtra("title", title.getString("title"))
            .putExtra("type", title.getString("type"))
            .putExtra("playonline_json", null as String?)
            .putExtra("subscriber_status", "false")
            .putExtra("poster", "${server.baseUrl}/img/poster/$postId.png")
        val activity = Robolectric.buildActivity(DownloadsActivity::class.java, intent).setup().get()
        waitUntil(what = "links of $postId") { activity.findViewById<android.view.ViewGroup>(com.dalredor.R.id.links_container).childCount > 0 }
        return activity
    }

    private fun root(a: DownloadsActivity): android.view.View = a.findViewById(com.dalredor.R.id.links_container)
    /**
     * Gives the text of the first clip item, or null when the clipboard holds no primary clip.
     */
    private fun clip() = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun filmQualitiesDownloadInAppIntoTheStore() {
        login("demo")
        val a = open(101)
        val shown = texts(root(a))
        // The locked 1080p quality is still listed, but it shows the purchase label in place of a
        // download button, which is why exactly two download labels are counted on the next line.
        assertTrue(shown.toString(), shown.containsAll(listOf("1080p", "720p", "480p", "خرید اشتراک")))
        assertEquals(2, shown.count { it == "دانلود" })

        click(root(a), "دانلود", nth = 0) // 720p, the first unlocked quality
        assertTrue(texts(sheet()).toString(), texts(sheet()).any { it.startsWith("Silent Harbor - 720p") })
        click(sheet(), "دانلود داخل برنامه")
        // single() fails on zero or several tasks, so the store must start empty and the sheet
        // action must store exactly one task.
        val task = DalredorDownloadStore.load(context).single()
        assertEquals(server.mediaUrl(101, "720p"), task.url)
        assertEquals("Silent Harbor - 720p - دوبله فارسی", task.title)
        waitUntil(what = "download done") { DalredorDownloadStore.findTask(context, task.taskId)?.status == 2 }
    }

    @Test
    fun linkHandOffsToClipboardBrowserAndAdm() {
        // No login here; nth = 1 is the second download button, whose link the test expects to be
        // the 480p media URL of title 102.
        val a = open(102)
        val link = server.mediaUrl(102, "480p")
        val shadow = shadowOf(a)

        click(root(a), "دانلود", nth = 1)
        click(sheet(), "کپی لینک")
        assertEquals(link, clip())

        // The row is clicked again before each choice so that sheet() returns a freshly opened
        // dialog.
        click(root(a), "دانلود", nth = 1)
        click(sheet(), "باز کردن در مرورگر")
        val view = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(link, view.dataString)
        // A null package makes this an implicit VIEW intent, leaving the choice of browser to the
        // system, while the ADM hand-off below names its package explicitly.
        assertNull(view.`package`)

        click(root(a), "دانلود", nth = 1)
        click(sheet(), "دانلود با ADM")
        val adm = shadow.nextStartedActivity
        assertEquals("com.dv.adm", adm.`package`)
        assertEquals(link, adm.dataString)
        // Neither external hand-off writes a task to the store.
        assertTrue(DalredorDownloadStore.load(context).isEmpty())
    }

    @Test
    fun lockedQualityOpensPurchase() {
        val a = open(101)
        click(root(a), "خرید اشتراک")
        assertEquals(PurchaseActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun seriesSeasonsAndTiersCopyAllLinks() {
        login("demo")
        val a = open(201)
        val seasons = texts(root(a))
        assertTrue(seasons.toString(), seasons.containsAll(listOf("فصل 1", "فصل 2")))
        // Before any season is opened, no quality tier is visible.
        assertTrue(findText(root(a), "720p") == null)

        click(root(a), "فصل 1")
        assertTrue(findText(root(a), "1080p") != null)
        click(root(a), "720p")
        val episodes = texts(root(a))
        assertTrue(episodes.toString(), episodes.containsAll(listOf("Episode 1", "Episode 4", "دانلود همه")))

        click(root(a), "کپی همه لینک\u200cها")
        // Copy-all puts the four episode URLs on the clipboard in episode order, joined by
        // newlines, for example the 720p links of season 1, episodes 1 through 4.
        assertEquals((1..4).joinToString("\n") { server.mediaUrl(201, "720p", 1, it) }, clip())

        click(root(a), "دانلود همه")
        click(sheet(), "دانلود همه داخل برنامه")
        val tasks = DalredorDownloadStore.load(context)
        // Only the set of URLs is compared, so the order in which the bulk download stores its
        // tasks is not pinned.
        assertEquals((1..4).map { server.mediaUrl(201, "720p", 1, it) }.toSet(), tasks.map { it.url }.toSet())
        waitUntil(what = "downloads done") { DalredorDownloadStore.load(context).all { it.status == 2 } }

        click(root(a), "1080p")
        click(root(a), "خرید اشتراک")
        assertEquals(PurchaseActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        // The expected link is still the 720p one, even though the 1080p tier was tapped and
        // answered with the purchase screen.
        click(root(a), "Episode 3")
        assertTrue(texts(sheet()).toString(), texts(sheet()).any { it.contains("قسمت 3") })
        click(sheet(), "کپی لینک")
        assertEquals(server.mediaUrl(201, "720p", 1, 3), clip())
    }
}
