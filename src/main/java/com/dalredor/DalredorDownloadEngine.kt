/*
 * Runs HTTP downloads in the background for task records kept in DalredorDownloadStore, with at
 * most one worker per task id, tracked in a concurrent map of Control flag objects. The public
 * calls (start, resume, pause, delete, auto-resume) set flags on a running worker's Control, or
 * edit the stored task directly when no worker holds the id. A worker sends the request, resuming
 * with a Range header when bytes already exist, and writes the body through a file-path or
 * content-URI handle. While it runs, it stores progress, speed and ETA. Pause and cancel are
 * cooperative: the worker checks the flags between buffer reads and writes the resulting state
 * itself, and runWorker turns exceptions into a stored error. After each state change the
 * foreground service is asked to sync.
 */
package com.dalredor

import android.content.Context
import com.dalredor.nativescreen.net.FkNetworkCompat
import com.dalredor.util.SafeUserMessage
import java.io.File
import java.io.RandomAccessFile
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic
import kotlin.math.max
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * Download engine:
 * - runs in background thread pool
 * - supports pause/resume (HTTP Range when server supports it)
 * - supports delete task
 * - restarts tasks left in downloading state via [ensureAutoResume]
 */
object DalredorDownloadEngine {
    /**
     * A cached pool creates threads on demand, so every submitted worker starts at once rather
     * than queuing behind long downloads.
     */
    private val io: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Maps task id to the Control of its running worker. An entry exists only from resumeTask's
     * insert until runWorker's finally block, so key presence is what "running" means here.
     */
    private val controls = ConcurrentHashMap<String, Control>()
    /**
     * Built on first use under a lock, so concurrent first downloads share a single client.
     */
    private val client: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        FkNetworkCompat.downloadClientBuilder().build()
    }

    @JvmStatic
    fun startNewTask(
        context: Context,
        url: String?,
        title: String?,
        posterUrl: String?,
    ): DalredorDownloadTask? {
        // Blank, unparsable or non-http(s) URLs make this return null before any task is stored.
        val u = url?.trim()?.takeIf { isSupportedDownloadUrl(it) } ?: return null
        // A missing or blank title falls back to a fixed default label.
        val t = title?.trim().orEmpty().ifBlank { "دانلود" }
        // The task is persisted first, because resumeTask looks it up by id from the store.
        val task = DalredorDownloadStore.addNewTask(context, u, t, posterUrl) ?: return null
        resumeTask(context, task.taskId)
        return task
    }

    internal fun isSupportedDownloadUrl(value: String): Boolean {
        if (value.isBlank()) return false
        val parsed = value.toHttpUrlOrNull() ?: return false
        return parsed.scheme == "http" || parsed.scheme == "https"
    }

    fun resumeTask(context: Context, taskId: String): Boolean {
        val appCtx = context.applicationContext
        val control = Control()
        // The control is created before the map insert, so that only one worker can own a task. If
        // another caller already holds the slot, the task is already running and this reports
        // success, withdrawing a pause that its worker has not acted on yet.
        controls.putIfAbsent(taskId, control)?.let { running ->
            running.pauseRequested = false
            return true
        }

        // If the stored task is gone, the slot is released with the two-argument remove, which
        // only deletes this call's own Control.
        val task = DalredorDownloadStore.findTask(context, taskId) ?: run {
            controls.remove(taskId, control)
            return false
        }

        // Status 1 is what ensureAutoResume looks for and what the worker keeps writing while
        // progressing. Clearing the pause flag and error here shows the task as active before the
        // worker starts.
        task.status = 1
        task.manualPaused = false
        task.speedBytesPerSec = 0L
        task.etaSec = -1L
        task.errorMessage = null
        task.updatedAt = System.currentTimeMillis()
        DalredorDownloadStore.updateTask(context, task)
        safeRequestSync(appCtx)

        // The worker receives the same Control instance that sits in the map, so later pause or
        // delete calls reach it through the map.
        io.execute { runWorker(appCtx, taskId, control) }
        return true
    }

    /**
     * When a worker is running, only a flag is set and the return skips the direct store edit
     * below, which the worker would otherwise overwrite.
     */
    fun pauseTask(context: Context, taskId: String) {
        controls[taskId]?.let { c ->
            c.pauseRequested = true
            // worker will persist paused state
            safeRequestSync(context.applicationContext)
            return
        }
        // With no worker, the stored task is marked paused (status 3) directly. Unknown ids are
        // ignored.
        val task = DalredorDownloadStore.findTask(context, taskId) ?: return
        task.status = 3
        task.manualPaused = true
        task.speedBytesPerSec = 0L
        task.etaSec = -1L
        task.errorMessage = null
        task.updatedAt = System.currentTimeMillis()
        DalredorDownloadStore.updateTask(context, task)
        safeRequestSync(context.applicationContext)
    }

    /**
     * For a running task, removal is deferred to the worker, which checks cancelRequested between
     * reads and also in its exception handler.
     */
    fun deleteTask(context: Context, taskId: String, deleteLocalFile: Boolean) {
        controls[taskId]?.let { c ->
            c.cancelRequested = true
            c.deleteFileOnCancel = deleteLocalFile
            safeRequestSync(context.applicationContext)
            return
        }
        // The record is read before removal because deleteLocalFile needs the task's stored
        // location.
        val task = DalredorDownloadStore.findTask(context, taskId)
        if (task != null && deleteLocalFile) {
            DalredorDownloadStore.deleteLocalFile(context, task)
        }
        DalredorDownloadStore.removeTask(context, taskId)
        safeRequestSync(context.applicationContext)
    }

    /** Restarts tasks still marked as downloading that have no active worker. */
    fun ensureAutoResume(context: Context) {
        // Only tasks with status 1 and no map entry are restarted, so calling this repeatedly does
        // not start duplicate workers. resumeTask's putIfAbsent also guards against a race between
        // two callers.
        val tasks = DalredorDownloadStore.load(context)
        for (task in tasks) {
            if (task.status == 1 && !controls.containsKey(task.taskId)) {
                resumeTask(context, task.taskId)
            }
        }
    }

    /**
     * Wraps download so that every outcome, including an exception, ends with the map slot freed
     * and a sync request.
     */
    private fun runWorker(context: Context, taskId: String, control: Control) {
        try {
            download(context, taskId, control)
        } catch (t: Throwable) {
            // The record is reloaded because the copy inside download may be stale. If the task
            // was removed meanwhile, nothing is written.
            val fresh = DalredorDownloadStore.findTask(context, taskId) ?: return
            // A failure that follows a pause or cancel request is not recorded as an error; the
            // state those requests asked for is written instead (they left it to this worker).
            if (control.cancelRequested) {
                if (control.deleteFileOnCancel) DalredorDownloadStore.deleteLocalFile(context, fresh)
                DalredorDownloadStore.removeTask(context, taskId)
                return
            }
            if (control.pauseRequested) {
                fresh.status = 3
                fresh.manualPaused = true
                fresh.speedBytesPerSec = 0L
                fresh.etaSec = -1L
                fresh.errorMessage = null
                fresh.updatedAt = System.currentTimeMillis()
                DalredorDownloadStore.updateTask(context, fresh)
                return
            }
            // Status 4 marks a failure. downloadedBytes is left as last stored, so a later resume
            // can continue from it.
            fresh.status = 4
            fresh.speedBytesPerSec = 0L
            fresh.etaSec = -1L
            fresh.errorMessage = mapErrorMessage(t)
            fresh.updatedAt = System.currentTimeMillis()
            DalredorDownloadStore.updateTask(context, fresh)
        } finally {
            // Runs on success, failure and early return alike. Without it, resumeTask would treat
            // the task as running forever.
            controls.remove(taskId)
            safeRequestSync(context.applicationContext)
        }
    }

    /**
     * Reads the task, prepares the destination, sends the request, streams the body to the output,
     * and stores progress and the final state. Failures throw to runWorker.
     */
    private fun download(context: Context, taskId: String, control: Control) {
        var task = DalredorDownloadStore.findTask(context, taskId) ?: return
        val destination = DalredorDownloadStore.ensureTaskDestination(context, task)
            ?: throw DownloadFailure("مسیر ذخیره‌سازی قابل دسترس نیست.")
        task.localUri = destination.uri.toString()
        task.localPath = destination.filePath

        // The resume point is the larger of the bytes on disk and the stored count, floored at 0.
        // For example, a file of 4000 bytes with a stored count of 3500 gives 4000.
        val currentLength = DalredorDownloadStore.currentLength(context, destination)
        var resumeBytes = max(currentLength, max(task.downloadedBytes, 0L))
        task.downloadedBytes = resumeBytes
        task.updatedAt = System.currentTimeMillis()
        DalredorDownloadStore.updateTask(context, task)

        val requestBuilder = okhttp3.Request.Builder().url(task.url)
        // A Range header is sent only when something already exists. Whether the server honored it
        // is decided from the response code below.
        if (resumeBytes > 0L) {
            requestBuilder.header("Range", "bytes=$resumeBytes-")
        }

        client.newCall(requestBuilder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw DownloadFailure(httpErrorMessage(response.code))
            }
            val body = response.body ?: throw DownloadFailure("پاسخ دانلود خالی است.")
            val mediaType = body.contentType()?.toString().orEmpty()
            // Rejects text, image and JSON/XML bodies, such as an error page returned with status
            // 200, before anything is written.
            if (isDefinitelyNotDownloadMedia(mediaType)) {
                throw DownloadFailure("سرور به‌جای فایل رسانه‌ای، محتوای نامعتبر برگرداند.")
            }
            // Only a 206 answer to a ranged request counts as a real resume. A 200 means the
            // server sent the whole file, so the existing bytes are discarded and the count
            // restarts at 0.
            val supportsPartial = response.code == 206 && resumeBytes > 0L
            if (!supportsPartial) {
                resumeBytes = 0L
                truncateDestination(context, destination)
            }

            val declaredContentLength = body.contentLength()
            val totalBytes =
                when {
                    // On a resume, Content-Length covers only the remainder. For example, 1000
                    // bytes already held plus a 206 declaring 500 gives a total of 1500. An
                    // unknown length stays at -1.
                    declaredContentLength > 0L && supportsPartial -> resumeBytes + declaredContentLength
                    else -> declaredContentLength
                }

            val remainingBytes = if (declaredContentLength > 0L) declaredContentLength.coerceAtLeast(0L) else -1L
            val availableBytes = DalredorDownloadStore.availableBytesForDestination(destination)
            // Requires free space of at least the remaining size plus 2 MiB. For example, 10 MiB
            // remaining needs 12 MiB free. The check is skipped when either value is unknown or
            // not positive.
            if (availableBytes > 0L && remainingBytes > 0L && availableBytes < remainingBytes + (2L * 1024L * 1024L)) {
                throw DownloadFailure("فضای کافی برای دانلود ندارید.")
            }

            task.totalBytes = totalBytes
            task.downloadedBytes = resumeBytes
            task.updatedAt = System.currentTimeMillis()
            task.status = 1
            task.errorMessage = null
            DalredorDownloadStore.updateTask(context, task)

            // The append flag matches supportsPartial, so a non-resumed download always writes
            // from offset 0.
            val output = openOutputHandle(context, destination, append = supportsPartial, startPosition = resumeBytes)
            body.byteStream().use { input ->
                output.useHandle {
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var downloaded = resumeBytes
                    var lastTick = System.currentTimeMillis()
                    var lastBytes = downloaded
                    while (true) {
                        // Cancel is checked before pause, so a delete issued after a pause still
                        // removes the task.
                        if (control.cancelRequested) {
                            if (control.deleteFileOnCancel) {
                                DalredorDownloadStore.deleteLocalFile(context, task)
                            }
                            DalredorDownloadStore.removeTask(context, taskId)
                            return
                        }
                        if (control.pauseRequested) {
                            // The pause writes to a freshly loaded record so that fields changed
                            // elsewhere are kept. Only the byte count and state come from this
                            // loop.
                            val paused = DalredorDownloadStore.findTask(context, taskId) ?: return
                            paused.status = 3
                            paused.manualPaused = true
                            paused.downloadedBytes = downloaded
                            paused.speedBytesPerSec = 0L
                            paused.etaSec = -1L
                            paused.errorMessage = null
                            paused.updatedAt = System.currentTimeMillis()
                            DalredorDownloadStore.updateTask(context, paused)
                            return
                        }

                        val read = input.read(buffer)
                        // A read of -1 (end of stream) leaves the loop and the download is marked
                        // complete.
                        if (read <= 0) break
                        try {
                            output.write(buffer, 0, read)
                        } catch (e: Throwable) {
                            if (isNoSpaceError(e)) {
                                throw DownloadFailure("فضای کافی برای دانلود ندارید.")
                            }
                            throw e
                        }
                        downloaded += read

                        val now = System.currentTimeMillis()
                        // Progress is stored at most about once per 700 ms, not on every buffer.
                        if (now - lastTick < 700L) continue

                        // Speed is bytes per second over the last window, with the divisor kept at
                        // least 1. For example, 350000 bytes in 700 ms gives 500000 B/s, and
                        // 5000000 bytes still to go then give an ETA of 10 s.
                        val speed = ((downloaded - lastBytes) * 1000L / (now - lastTick).coerceAtLeast(1L))
                            .coerceAtLeast(0L)
                        val eta =
                            if (totalBytes > 0L && speed > 0L) {
                                ((totalBytes - downloaded).coerceAtLeast(0L) / speed)
                            } else {
                                -1L
                            }

                        // Reloading each tick keeps edits made outside the worker. A removed
                        // record ends the download quietly.
                        task = DalredorDownloadStore.findTask(context, taskId) ?: return
                        task.downloadedBytes = downloaded
                        task.totalBytes = totalBytes
                        task.speedBytesPerSec = speed
                        task.etaSec = eta
                        task.status = 1
                        task.manualPaused = false
                        task.errorMessage = null
                        task.updatedAt = now
                        DalredorDownloadStore.updateTask(context, task)
                        lastTick = now
                        lastBytes = downloaded
                    }

                    val endTask = DalredorDownloadStore.findTask(context, taskId) ?: return
                    endTask.downloadedBytes = downloaded
                    // When the server gave no length, the final total is taken as the bytes
                    // actually received.
                    endTask.totalBytes = if (totalBytes > 0L) totalBytes else downloaded
                    endTask.speedBytesPerSec = 0L
                    endTask.etaSec = 0L
                    endTask.status = 2
                    endTask.manualPaused = false
                    endTask.errorMessage = null
                    endTask.localUri = destination.uri.toString()
                    endTask.localPath = destination.filePath
                    endTask.updatedAt = System.currentTimeMillis()
                    DalredorDownloadStore.updateTask(context, endTask)
                }
            }
        }
    }

    /**
     * Sync failures are swallowed so that a notification problem never fails a download or a
     * control call.
     */
    private fun safeRequestSync(context: Context) {
        runCatching {
            DalredorDownloadForegroundService.requestSync(context)
        }
    }

    /**
     * Returns true only for types known not to be a downloadable file. Empty, missing and
     * octet-stream types pass. For example, "Text/HTML; charset=utf-8" is normalized to
     * "text/html" and rejected.
     */
    internal fun isDefinitelyNotDownloadMedia(contentType: String?): Boolean {
        val normalized =
            contentType
                ?.substringBefore(';')
                ?.trim()
                ?.lowercase(Locale.ROOT)
                .orEmpty()
        if (normalized.isBlank() || normalized == "application/octet-stream") {
            return false
        }
        val blockedPrefixes = listOf("text/", "image/")
        if (blockedPrefixes.any { normalized.startsWith(it) }) {
            return true
        }
        return normalized in
            setOf(
                "application/json",
                "application/problem+json",
                "application/xml",
                "application/xhtml+xml",
            )
    }

    /**
     * Returns a writer positioned for this download. A plain file path is used when the
     * destination has one, otherwise the content URI is opened through the ContentResolver.
     */
    private fun openOutputHandle(
        context: Context,
        destination: DownloadDestination,
        append: Boolean,
        startPosition: Long,
    ): OutputHandle {
        val filePath = destination.filePath
        if (filePath != null) {
            val file = File(filePath)
            // Missing parent directories and the file itself are created so that RandomAccessFile
            // can open it in "rw" mode.
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                file.createNewFile()
            }
            val raf = RandomAccessFile(file, "rw")
            // A fresh download truncates first, so old bytes beyond the new end cannot survive. A
            // resume seeks to the resume offset, which is never negative.
            if (!append) {
                raf.setLength(0L)
                raf.seek(0L)
            } else {
                raf.seek(startPosition.coerceAtLeast(0L))
            }
            return object : OutputHandle {
                override fun write(buffer: ByteArray, offset: Int, count: Int) {
                    raf.write(buffer, offset, count)
                }

                override fun close() {
                    raf.close()
                }
            }
        }

        // For URI destinations, the descriptor, stream and channel all stay open until close() is
        // called on the handle.
        val pfd =
            context.contentResolver.openFileDescriptor(destination.uri, "rw")
                ?: throw DownloadFailure("فایل مقصد در دسترس نیست.")
        val output = java.io.FileOutputStream(pfd.fileDescriptor)
        val channel = output.channel
        if (!append) {
            channel.truncate(0L)
            channel.position(0L)
        } else {
            channel.position(startPosition.coerceAtLeast(0L))
        }
        return object : OutputHandle {
            override fun write(buffer: ByteArray, offset: Int, count: Int) {
                val bb = ByteBuffer.wrap(buffer, offset, count)
                // A channel write may accept fewer bytes than given, so the loop continues until
                // the wrapped slice is fully written.
                while (bb.hasRemaining()) {
                    channel.write(bb)
                }
            }

            /**
             * Each close is guarded separately so that a failure in one still lets the others run.
             */
            override fun close() {
                runCatching { channel.close() }
                runCatching { output.close() }
                runCatching { pfd.close() }
            }
        }
    }

    /**
     * Best-effort reset to zero length. Errors are ignored, and a missing file is left alone,
     * since openOutputHandle truncates again when not appending.
     */
    private fun truncateDestination(context: Context, destination: DownloadDestination) {
        val filePath = destination.filePath
        if (filePath != null) {
            runCatching {
                val file = File(filePath)
                if (!file.exists()) return@runCatching
                RandomAccessFile(file, "rw").use { it.setLength(0L) }
            }
            return
        }
        runCatching {
            val pfd = context.contentResolver.openFileDescriptor(destination.uri, "rw") ?: return@runCatching
            pfd.use {
                java.io.FileOutputStream(it.fileDescriptor).channel.use { ch ->
                    ch.truncate(0L)
                    ch.position(0L)
                }
            }
        }
    }

    /**
     * Closes the handle even when the block throws or returns early from download.
     */
    private inline fun OutputHandle.useHandle(block: (OutputHandle) -> Unit) {
        try {
            block(this)
        } finally {
            close()
        }
    }

    /**
     * Hides whether bytes go to a RandomAccessFile or to a content-URI channel, so the copy loop
     * uses one API.
     */
    interface OutputHandle {
        fun write(buffer: ByteArray, offset: Int, count: Int)

        fun close()
    }

    /**
     * The fields are volatile because UI threads set them while the worker thread reads them
     * between buffer reads.
     */
    private data class Control(
        @Volatile var pauseRequested: Boolean = false,
        @Volatile var cancelRequested: Boolean = false,
        @Volatile var deleteFileOnCancel: Boolean = false,
    )

    /**
     * Maps HTTP status codes to user-facing text. 401/403, 404, 429 and any 5xx get fixed
     * messages, and other codes include the number.
     */
    private fun httpErrorMessage(code: Int): String =
        when {
            code == 401 || code == 403 -> "دسترسی دانلود ندارید."
            code == 404 -> "لینک دانلود پیدا نشد."
            code == 429 -> "تعداد درخواست زیاد است، کمی بعد تلاش کنید."
            code in 500..599 -> "سرور دانلود پاسخگو نیست."
            else -> "خطای دانلود (HTTP $code)"
        }

    /**
     * Finds the innermost cause first, then picks the message by its type. Messages from this
     * engine's own failures pass through SafeUserMessage with a fallback.
     */
    private fun mapErrorMessage(error: Throwable): String {
        val root = unwrap(error)
        if (root is DownloadFailure) {
            return SafeUserMessage.fromRaw(root.message, "خطا در دانلود")
        }
        if (isNoSpaceError(root)) {
            return "فضای کافی برای دانلود ندارید."
        }
        return when (root) {
            is SecurityException -> "دسترسی لازم برای ذخیره فایل وجود ندارد."
            is UnknownHostException -> "ارتباط اینترنت برقرار نیست."
            is ConnectException -> "اتصال به سرور دانلود برقرار نشد."
            is SocketTimeoutException -> "زمان پاسخ سرور به پایان رسید."
            else -> SafeUserMessage.fromRaw(root.message, "دانلود ناموفق بود.")
        }
    }

    /**
     * Detects a full disk from message text, checking the error and its direct cause for the errno
     * name or its standard description.
     */
    private fun isNoSpaceError(error: Throwable?): Boolean {
        if (error == null) return false
        val text = ((error.message.orEmpty()) + " " + (error.cause?.message.orEmpty()))
        return text.contains("ENOSPC", ignoreCase = true) ||
            text.contains("No space left on device", ignoreCase = true)
    }

    /**
     * Follows the cause chain at most 8 levels, which also stops a cyclic chain from looping
     * forever.
     */
    private fun unwrap(error: Throwable): Throwable {
        var current = error
        var guard = 0
        while (current.cause != null && guard < 8) {
            current = current.cause!!
            guard += 1
        }
        return current
    }

    /**
     * Marks failures whose message is already meant for the user, so mapErrorMessage passes it on
     * instead of classifying the exception.
     */
    private class DownloadFailure(message: String) : RuntimeException(message)
}
