/*
 * Checks DalredorDownloadStore's bookkeeping and the rules DalredorDownloadEngine uses to fail or
 * keep tasks. Store tests add tasks, change copies and write them back with updateTask, then read
 * them through load or findTask. Engine tests start downloads against the test server, or against
 * a mediaFront that alters Range handling, and wait for the stored status to settle. Status values
 * used here: 1 right after adding, 2 done, 3 paused, 4 failed.
 */
package com.dalredor.downloads

import android.os.Environment
import com.dalredor.DalredorDownloadEngine
import com.dalredor.DalredorDownloadStore
import com.dalredor.stub.mediaUrl
import com.dalredor.testing.StubTest
import java.io.File
import java.net.URL
import java.util.Collections
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest : StubTest() {
    private val store = DalredorDownloadStore
    /**
     * The app-specific external Downloads folder, where file destinations are placed.
     */
    private val dir: File get() = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!

    @Test
    fun storeKeepsTheListNewestFirstHandsOutCopiesAndNeverRevivesARemovedTask() {
        val a = store.addNewTask(context, "http://h/x/a.mkv", "A", "http://h/a.jpg")!!
        val b = store.addNewTask(context, "http://h/x/b.mkv", "B", null)!!
        // Newest first: b was added last, so it comes before a.
        assertEquals(listOf(b.taskId, a.taskId), store.load(context).map { it.taskId })

        val copy = store.findTask(context, a.taskId)!!
        // findTask hands out a copy, so changing it leaves the stored status at 1 until updateTask
        // writes it back.
        copy.status = 3
        copy.downloadedBytes = 1234
        copy.errorMessage = "x"
        copy.localPath = "/p/a.mkv"
        assertEquals(1, store.findTask(context, a.taskId)!!.status)
        store.updateTask(context, copy)
        // After the update, a is still last, so updateTask keeps a task's place in the list.
        assertEquals(copy, store.load(context).last())

        store.removeTask(context, a.taskId)
        // Writing back the copy of a removed task must not add that task again.
        store.updateTask(context, copy)
        assertEquals(listOf(b.taskId), store.load(context).map { it.taskId })
    }

    @Test
    fun fileNamesComeFromTheTitleAndTheLinkAndDestinationsFromTheTask() {
        // ':' and '/' in the title become '_', and .mp4 comes from the link path without its
        // query. The first task gets the plain name. Because a (2) file already exists on disk,
        // the second task takes (3) and the third takes (4).
        File(dir, "Silent_ Harbor_ 720p (2).mp4").apply { parentFile!!.mkdirs() }.writeText("x")
        val tasks = List(3) { store.addNewTask(context, "http://h/media/101-720p.mp4?k=1", "Silent: Harbor/ 720p", null)!! }
        assertEquals(
            listOf("Silent_ Harbor_ 720p.mp4", "Silent_ Harbor_ 720p (3).mp4", "Silent_ Harbor_ 720p (4).mp4"),
            tasks.map { it.fileName },
        )
        // The link has no extension, so the title alone becomes the file name.
        assertEquals("دانلود", store.addNewTask(context, "http://h/get", "دانلود", null)!!.fileName)

        val dest = store.ensureTaskDestination(context, tasks[0])!!
        assertEquals(File(dir, "Silent_ Harbor_ 720p.mp4").absolutePath, dest.filePath)
        // The volume root of a file destination is the Downloads folder itself.
        assertEquals(dir.absolutePath, dest.volumeRootPath)

        // With a content Uri set, the destination uses that Uri and no file path, and fileFromTask
        // gives null.
        tasks[1].localUri = "content://media/external/downloads/7"
        val content = store.ensureTaskDestination(context, tasks[1])!!
        assertEquals(listOf(null, "content://media/external/downloads/7"), listOf(content.filePath, content.uri.toString()))
        assertNull(store.fileFromTask(tasks[1]))
    }

    @Test
    fun syncMarksAVanishedDoneFileFailedAndCutsACountToTheFile() {
        val done = store.addNewTask(context, "http://h/a.mp4", "A", null)!!
        done.status = 2
        done.localPath = File(dir, "gone.mp4").path
        store.updateTask(context, done)
        val paused = store.addNewTask(context, "http://h/b.mp4", "B", null)!!
        paused.status = 3
        paused.downloadedBytes = 5000
        // The file on disk holds 3000 bytes, while the task claims 5000.
        paused.localPath = File(dir, "part.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3000)) }.path
        store.updateTask(context, paused)

        val synced = store.synchronizeLocalFiles(context).associateBy { it.taskId }
        // The done task's file is gone, so it becomes failed with a message. The paused count is
        // cut to the file's 3000 bytes, and the synced list is what load returns afterwards.
        assertEquals(4, synced.getValue(done.taskId).status)
        assertEquals("فایل دانلود شده پیدا نشد.", synced.getValue(done.taskId).errorMessage)
        assertEquals(3000L, synced.getValue(paused.taskId).downloadedBytes)
        assertEquals(synced.values.toSet(), store.load(context).toSet())
    }

    @Test
    fun badLinksAreRefusedAndFailuresEndAsStatus4WithTheirMessage() {
        // Null, blank, non-http and unparsable links each return null and create no task.
        listOf(null, " ", "ftp://h/a.mp4", "not a link").forEach { assertNull(DalredorDownloadEngine.startNewTask(context, it, "x", null)) }
        assertTrue(store.load(context).isEmpty())

        // registerStats gives the folder only a few free blocks, too little room for the 720p
        // file.
        ShadowStatFs.registerStats(dir.apply { mkdirs() }, 1000, 100, 100)
        // 2160p is not served, so this task fails as a missing link, while the next one fails for
        // lack of space.
        val missing = DalredorDownloadEngine.startNewTask(context, server.baseUrl + "/media/101-2160p.mp4", "x", null)!!.taskId
        val big = DalredorDownloadEngine.startNewTask(context, server.mediaUrl(101, "720p"), "y", null)!!.taskId
        waitUntil(what = "both failed") { store.load(context).all { it.status == 4 } }
        assertEquals("لینک دانلود پیدا نشد.", store.findTask(context, missing)!!.errorMessage)
        assertEquals("فضای کافی برای دانلود ندارید.", store.findTask(context, big)!!.errorMessage)
    }

    @Test
    fun aPauseOrDeleteAskedWhileTheRequestIsOpenStillHoldsWhenTheRequestFails() {
        val paused: String
        val deleted: String
        // Holding the server's data lock keeps both requests unanswered until pause and delete
        // have been asked. The failures that follow must not undo those requests.
        synchronized(server.data) {
            paused = DalredorDownloadEngine.startNewTask(context, server.baseUrl + "/media/101-720p.txt", "p", null)!!.taskId
            DalredorDownloadEngine.pauseTask(context, paused)
            deleted = DalredorDownloadEngine.startNewTask(context, server.baseUrl + "/media/101-2160p.mp4", "d", null)!!.taskId
            DalredorDownloadEngine.deleteTask(context, deleted, true)
        }
        waitUntil(what = "paused and removed") {
            store.findTask(context, deleted) == null && store.findTask(context, paused)?.status == 3
        }
    }

    @Test
    fun aTaskLeftDownloadingRestartsOnAutoResumeAndAWholeAnswerReplacesThePartialFile() {
        val seen = Collections.synchronizedList(ArrayList<String>())
        // holdAt 0 with an already open gate sends each answer whole. dropRange makes the server
        // answer a ranged request with a full 200.
        val front = mediaFront(holdAt = 0, gate = CountDownLatch(0), seen = seen, dropRange = true)
        try {
            val task = store.addNewTask(context, "http://127.0.0.1:${front.address.port}/media/101-480p.mp4", "Harbor", null)!!
            val file = File(store.ensureTaskDestination(context, task)!!.filePath!!)
            // A 5000-byte partial file stands for a task left behind in its initial status 1.
            file.writeBytes(ByteArray(5000) { 7 })
            task.downloadedBytes = 5000
            store.updateTask(context, task)

            DalredorDownloadEngine.ensureAutoResume(context)
            waitUntil(what = "done") { store.findTask(context, task.taskId)?.status == 2 }
            // Exactly one request was made: it asked from byte 5000 and got 200.
            assertEquals(listOf("bytes=5000- 200"), seen.toList())
            // A whole answer must replace the partial file, not be appended to it.
            assertArrayEquals(URL(server.mediaUrl(101, "480p")).readBytes(), file.readBytes())
        } finally {
            front.stop(0)
        }
    }
}
