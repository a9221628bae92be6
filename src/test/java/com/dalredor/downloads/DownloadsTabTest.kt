/*
 * Runs the downloads UI end to end: DalredorDownloadsTabFragment inside a bare activity, and
 * DalredorDownloaderActivity, each showing a downloads_rv list. DalredorDownloadEngine moves tasks
 * through their states against the test server while the lists follow along. The tab refreshes
 * every 700 ms, so tabUntil advances the main looper by that much before each check. Rows are read
 * through their title, info line and pause/resume icon. Taps pause, resume or open a file, and
 * long presses open a popup list that findList locates. mediaFront sits in front of the test
 * server to hold a response partway or strip Range, recording what each request asked for.
 */
package com.dalredor.downloads

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.dalredor.DalredorDownloadEngine
import com.dalredor.DalredorDownloadForegroundService
import com.dalredor.DalredorDownloadStore
import com.dalredor.DalredorDownloaderActivity
import com.dalredor.DalredorDownloadsTabFragment
import com.dalredor.R
import com.dalredor.stub.StubRequest
import com.dalredor.stub.mediaUrl
import com.dalredor.testing.StubTest
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadsTabTest : StubTest() {

    @Test
    fun downloadCompletesInTheTabAndOpensThroughTheFileProvider() {
        val (activity, rv) = hostTab()
        val url = server.mediaUrl(101, "720p")
        val task = DalredorDownloadEngine.startNewTask(activity, url, "Silent Harbor 720p", null)!!
        // Starting a task asks for the foreground service, which shows up on the application's
        // shadow.
        assertEquals(DalredorDownloadForegroundService::class.java.name, shadowOf(context as android.app.Application).nextStartedService.component?.className)

        // A finished row's info line ends with Done.
        tabUntil("done row") { info(rv, 0).endsWith("Done") }
        val file = DalredorDownloadStore.fileFromTask(DalredorDownloadStore.findTask(context, task.taskId)!!)!!
        assertArrayEquals(URL(url).readBytes(), file.readBytes())
        // The row title is the file name: the task title plus the extension taken from the link.
        assertEquals("Silent Harbor 720p.mp4", title(rv, 0))

        // Tapping a done row starts a chooser that wraps a view intent carrying the file provider
        // authority and the MIME type.
        rv.getChildAt(0).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("com.dalredor.fileprovider", view.data?.authority)
        assertEquals("video/mp4", view.type)
    }

    @Test
    fun pauseAndResumeGrowTheFileFromWhereItStopped() {
        val gate = CountDownLatch(1)
        val seen = java.util.Collections.synchronizedList(ArrayList<String>())
        // Only the first response is held: 64 KB goes out, then the rest waits on gate.
        val front = mediaFront(holdAt = 64 * 1024, gate = gate, seen = seen)
        try {
            val (_, rv) = hostTab()
            val url = "http://127.0.0.1:${front.address.port}/media/101-720p.mp4"
            val id = DalredorDownloadEngine.startNewTask(context, url, "Harbor", null)!!.taskId
            fun stored() = DalredorDownloadStore.findTask(context, id)!!
            // Exactly 64 KB on disk means the download has reached the hold.
            tabUntil("first 64 KB on disk") { stored().localPath?.let { File(it).length() } == 64L * 1024 }
            // While downloading, the row's button offers to pause.
            tabUntil("downloading row") { icon(rv, 0).contentDescription == "Pause download" }

            // The pause is asked while the response is held; opening the gate afterwards lets the
            // held request end.
            rv.getChildAt(0).performClick()
            gate.countDown()
            tabUntil("paused row") { info(rv, 0).endsWith("Paused") }
            val paused = stored().downloadedBytes
            val full = URL(server.mediaUrl(101, "720p")).readBytes()
            // The paused size lies between the hold point and the full size, and the stored count
            // matches the file on disk.
            assertTrue(paused >= 64 * 1024 && paused < full.size)
            assertEquals(paused, File(stored().localPath!!).length())

            rv.getChildAt(0).performClick()
            tabUntil("done row") { info(rv, 0).endsWith("Done") }
            // The first request had no Range and got 200; the resume asked from the paused offset
            // and got 206.
            assertEquals(listOf("null 200", "bytes=$paused- 206"), seen.toList())
            assertArrayEquals(full, File(stored().localPath!!).readBytes())
        } finally {
            front.stop(0)
        }
    }

    @Test
    fun aTextAnswerIsRefusedAsFailed() {
        val (_, rv) = hostTab()
        // A .txt answer is not media, so the task must end failed.
        val id = DalredorDownloadEngine.startNewTask(context, server.baseUrl + "/media/101-720p.txt", "Harbor", null)!!.taskId
        tabUntil("failed row") { info(rv, 0).startsWith("Error:") }
        val task = DalredorDownloadStore.findTask(context, id)!!
        assertEquals(4, task.status)
        assertEquals("سرور به‌جای فایل رسانه‌ای، محتوای نامعتبر برگرداند.", task.errorMessage)
        assertEquals(0L, DalredorDownloadStore.fileFromTask(task)?.length() ?: 0L)
        // The service the engine asked for starts only now: it still goes foreground, then stops.
        val start = shadowOf(context as android.app.Application).nextStartedService
        // The start request queued earlier is delivered now. Even with the task already failed,
        // the service goes foreground and then stops itself.
        val service = Robolectric.buildService(DalredorDownloadForegroundService::class.java, start).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).lastForegroundNotificationId != 0 && shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun longPressDownloadsAgainUnderANewNameAndDeletesWithTheFile() {
        val (activity, rv) = hostTab()
        val first = DalredorDownloadEngine.startNewTask(context, server.mediaUrl(201, "720p", 1, 2), "Episode 2", null)!!
        tabUntil("first done") { info(rv, 0).endsWith("Done") }

        // Download again adds a new task at the top, named with (2) because Episode 2.mp4 already
        // exists.
        longPressChoose(rv, 0, "Download again")
        tabUntil("second done") { rv.childCount == 2 && info(rv, 0).endsWith("Done") }
        assertEquals(listOf("Episode 2 (2).mp4", "Episode 2.mp4"), listOf(title(rv, 0), title(rv, 1)))

        val firstFile = DalredorDownloadStore.fileFromTask(DalredorDownloadStore.findTask(context, first.taskId)!!)!!
        // Row 1 is now the first task, and deleting it removes its file as well.
        longPressChoose(rv, 1, "Delete")
        tabUntil("one row") { rv.childCount == 1 }
        assertFalse(firstFile.exists())
        assertEquals(listOf("Episode 2 (2).mp4"), DalredorDownloadStore.load(context).map { it.fileName })
        assertTrue(DalredorDownloadStore.fileFromTask(DalredorDownloadStore.load(context)[0])!!.exists())
        // The all-tasks counter falls to 1.
        assertEquals("1", activity.findViewById<TextView>(R.id.downloads_stat_all_value).text.toString())
    }

    @Test
    fun theDownloaderScreenListsTheSameTasks() {
        DalredorDownloadEngine.startNewTask(context, server.mediaUrl(101, "480p"), "Harbor 480p", null)
        // Title 999 is not served, so this task ends failed (4) while the other ends done (2).
        DalredorDownloadEngine.startNewTask(context, server.baseUrl + "/media/999-720p.mp4", "Missing", null)
        waitUntil(what = "both ended") { DalredorDownloadStore.load(context).map { it.status }.sorted() == listOf(2, 4) }
        val (_, tabRv) = hostTab()
        tabUntil("tab rows") { tabRv.childCount == 2 }

        val screen = Robolectric.buildActivity(DalredorDownloaderActivity::class.java).setup().get()
        val rv = screen.findViewById<RecyclerView>(R.id.downloads_rv)
        tabUntil("screen rows") { rv.childCount == 2 }
        // Newest first: Missing was added later, so it is listed above Harbor.
        assertEquals(listOf("Missing.mp4", "Harbor 480p.mp4"), (0..1).map { title(rv, it) })
        assertEquals((0..1).map { title(tabRv, it) }, (0..1).map { title(rv, it) })
        screen.finish()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theServiceShowsProgressWhileATaskDownloadsAndStopsAfter() {
        val task = DalredorDownloadStore.addNewTask(context, server.mediaUrl(101, "720p"), "Harbor", null)!!
        task.downloadedBytes = 50
        task.totalBytes = 200
        DalredorDownloadStore.updateTask(context, task)
        // Built directly, with one task at 50 of 200 bytes, the service's notification shows that
        // task's file name and 25 percent.
        val service = Robolectric.buildService(DalredorDownloadForegroundService::class.java).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification!!
        assertEquals("Harbor.mp4", shadowOf(n).contentTitle)
        assertEquals(25, shadowOf(n).progress)

        task.status = 2
        DalredorDownloadStore.updateTask(context, task)
        // Once the task is done, a second of looper time lets the service notice this, leave the
        // foreground and stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    /**
     * The tall screen fits every row, so pages must load without any scroll. Tasks added after the
     * tab opened must still appear.
     */
    @Test
    @Config(qualifiers = "w400dp-h3000dp")
    fun onATallScreenTasksAddedLaterShowAndEveryPageLoadsWithoutAScroll() {
        fun add(count: Int) = repeat(count) {
            val task = DalredorDownloadStore.addNewTask(context, server.mediaUrl(101, "720p"), "Harbor", null)!!
            DalredorDownloadStore.updateTask(context, task.apply { status = 3 })
        }
        add(3)
        val (_, rv) = hostTab()
        tabUntil("three rows") { rv.adapter!!.itemCount == 3 }
        add(12)
        tabUntil("fifteen rows") { rv.adapter!!.itemCount == 15 }

        val screen = Robolectric.buildActivity(DalredorDownloaderActivity::class.java).setup().get()
        val screenRv = screen.findViewById<RecyclerView>(R.id.downloads_rv)
        tabUntil("fifteen rows on the screen") { screenRv.adapter!!.itemCount == 15 }
    }

    /**
     * Adds the tab synchronously, then returns the activity and the tab's list.
     */
    private fun hostTab(): Pair<AppCompatActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, DalredorDownloadsTabFragment()).commitNow()
        return activity to activity.findViewById(R.id.downloads_rv)
    }

    /** Waits while the tab's 700 ms refresh runs. */
    private fun tabUntil(what: String, condition: () -> Boolean) = waitUntil(what = what) {
        // Advancing the looper clock runs the tab's refresh once before every check of condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        condition()
    }

    private fun title(rv: RecyclerView, i: Int) = rv.getChildAt(i).findViewById<TextView>(R.id.task_title).text.toString()
    /**
     * A row not laid out yet reads as an empty string, so waits keep polling instead of failing.
     */
    private fun info(rv: RecyclerView, i: Int) =
        rv.getChildAt(i)?.findViewById<TextView>(R.id.task_info_line)?.text?.toString().orEmpty()
    private fun icon(rv: RecyclerView, i: Int) = rv.getChildAt(i).findViewById<ImageView>(R.id.task_pause_resume)

    /**
     * A long press opens a popup. Its ListView is found, the entry whose text equals item is
     * clicked as a tap would, and the looper then runs the chosen action.
     */
    private fun longPressChoose(rv: RecyclerView, row: Int, item: String) {
        rv.getChildAt(row).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = findList(shadowOf(context as android.app.Application).latestPopupWindow.contentView)!!
        // first throws if no entry matches item, failing the test.
        val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        list.performItemClick(list.adapter.getView(pos, null, list), pos, list.adapter.getItemId(pos))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search for the first ListView under v.
     */
    private fun findList(v: View?): ListView? = when (v) {
        is ListView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findList(v.getChildAt(it)) }
        else -> null
    }
}

/**
 * An HTTP front that answers through the stand-in, sends the first answer's first [holdAt]
 * bytes and holds the rest until [gate] opens (or drops the Range header); it records each
 * request's Range and the stand-in's status.
 */
internal fun StubTest.mediaFront(holdAt: Int, gate: CountDownLatch, seen: MutableList<String>, dropRange: Boolean = false): HttpServer {
    // Port 0 picks a free port, which tests read back through address.port.
    val front = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    front.createContext("/") { ex ->
        val asked = ex.requestHeaders.getFirst("Range")
        // The client's Range is recorded as asked, but dropped from the forwarded request when
        // dropRange is set.
        val range = asked?.takeUnless { dropRange }
        val req = StubRequest(ex.requestMethod, ex.requestURI.path, emptyMap(), listOfNotNull(range?.let { "range" to it }).toMap(), "")
        // Dispatch happens under the server's data lock, the same lock tests hold to delay
        // answers.
        val res = synchronized(server.data) { server.dispatch(req) }
        // hold is true only for the first request, since seen was empty before this record was
        // added.
        val hold = synchronized(seen) { seen.isEmpty().also { seen += "$asked ${res.status}" } }
        res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", res.contentType)
        // The declared length is the full body size, so a held response stays open instead of
        // ending early.
        ex.sendResponseHeaders(res.status, res.body.size.toLong())
        // runCatching absorbs write errors, such as a client that has closed the connection.
        runCatching {
            ex.responseBody.use { out ->
                val cut = if (hold) holdAt else 0
                out.write(res.body, 0, cut)
                out.flush()
                // Waits at most 20 seconds for the gate before sending the rest.
                gate.await(20, TimeUnit.SECONDS)
                out.write(res.body, cut, res.body.size - cut)
            }
        }
    }
    // A cached pool lets a held request and a new request be served at the same time.
    front.executor = Executors.newCachedThreadPool()
    front.start()
    return front
}
