package com.dalredor

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import java.io.File
import java.util.Locale
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The download list, newest first, kept as JSON in SharedPreferences so it survives a restart.
 * Every read parses the stored list and hands out fresh copies, and every change is one locked
 * read-modify-write, because the engine's workers and the list screens call in from several
 * threads. Files go to the app's download folder (external files "Download", else files/downloads),
 * both covered by res/xml/file_paths.xml; a task whose localUri is a content:// URI keeps it.
 */
object DalredorDownloadStore {
    private const val PREFS = "dalredor_downloads"
    private const val KEY_TASKS = "tasks"
    private val lock = Any()

    fun load(context: Context): List<DalredorDownloadTask> = synchronized(lock) { read(context) }

    fun findTask(context: Context, taskId: String): DalredorDownloadTask? =
        synchronized(lock) { read(context).firstOrNull { it.taskId == taskId } }

    fun addNewTask(context: Context, url: String, title: String, posterUrl: String?): DalredorDownloadTask? =
        synchronized(lock) {
            val tasks = read(context)
            val task = DalredorDownloadTask(
                taskId = UUID.randomUUID().toString(),
                url = url,
                title = title,
                posterUrl = posterUrl,
                fileName = chooseFileName(context, tasks, url, title),
            )
            if (!write(context, listOf(task) + tasks)) return null
            task.copy()
        }

    /** Replaces the stored task with the same id; a task removed meanwhile is not added back. */
    fun updateTask(context: Context, task: DalredorDownloadTask) {
        synchronized(lock) {
            val tasks = read(context)
            if (tasks.none { it.taskId == task.taskId }) return
            write(context, tasks.map { if (it.taskId == task.taskId) task.copy() else it })
        }
    }

    fun removeTask(context: Context, taskId: String) {
        synchronized(lock) {
            val tasks = read(context)
            if (tasks.any { it.taskId == taskId }) write(context, tasks.filter { it.taskId != taskId })
        }
    }

    fun deleteLocalFile(context: Context, task: DalredorDownloadTask): Boolean {
        val uri = contentUri(task)
        if (uri != null) {
            return runCatching { context.contentResolver.delete(uri, null, null) > 0 }.getOrDefault(false)
        }
        val file = fileFromTask(task) ?: return false
        return !file.exists() || file.delete()
    }

    /**
     * The list for the screens, after matching it with the files on disk: a completed task whose
     * file is gone is marked failed, and a stored byte count larger than the file is cut to the
     * file's length (so a resume asks for the bytes really missing).
     */
    fun synchronizeLocalFiles(context: Context): List<DalredorDownloadTask> =
        synchronized(lock) {
            val tasks = read(context)
            var changed = false
            for (task in tasks) {
                val file = fileFromTask(task) ?: continue
                if (task.status == 2 && !file.exists()) {
                    task.status = 4
                    task.downloadedBytes = 0L
                    task.errorMessage = "فایل دانلود شده پیدا نشد."
                    task.updatedAt = System.currentTimeMillis()
                    changed = true
                } else if (task.status != 2 && task.downloadedBytes > file.length()) {
                    task.downloadedBytes = file.length()
                    changed = true
                }
            }
            if (changed) write(context, tasks)
            tasks
        }

    /** The task's destination (created folder included), or null when no storage is usable. */
    fun ensureTaskDestination(context: Context, task: DalredorDownloadTask): DownloadDestination? {
        contentUri(task)?.let { return DownloadDestination(it, null, null, displayFileName(task)) }
        val file = fileFromTask(task)
            ?: File(downloadDir(context), task.fileName?.takeIf { it.isNotBlank() } ?: task.taskId)
        val dir = file.parentFile ?: return null
        if (!dir.isDirectory && !dir.mkdirs()) return null
        return DownloadDestination(Uri.fromFile(file), file.absolutePath, dir.absolutePath, file.name)
    }

    fun currentLength(context: Context, destination: DownloadDestination): Long {
        destination.filePath?.let { return File(it).length() }
        return runCatching {
            context.contentResolver.openFileDescriptor(destination.uri, "r")?.use { it.statSize } ?: 0L
        }.getOrDefault(0L).coerceAtLeast(0L)
    }

    /** Free bytes on the destination's volume; -1 when unknown. */
    fun availableBytesForDestination(destination: DownloadDestination): Long {
        val path = destination.volumeRootPath ?: destination.filePath?.let { File(it).parent } ?: return -1L
        return runCatching { StatFs(path).availableBytes }.getOrDefault(-1L)
    }

    fun fileFromTask(task: DalredorDownloadTask): File? {
        task.localPath?.takeIf { it.isNotBlank() }?.let { return File(it) }
        val uri = task.localUri?.let { runCatching { Uri.parse(it) }.getOrNull() } ?: return null
        return if (uri.scheme == "file") uri.path?.let(::File) else null
    }

    fun displayFileName(task: DalredorDownloadTask): String =
        task.fileName?.takeIf { it.isNotBlank() }
            ?: task.title?.takeIf { it.isNotBlank() }
            ?: task.url.substringBefore('?').substringAfterLast('/').ifBlank { "دانلود" }

    private fun contentUri(task: DalredorDownloadTask): Uri? =
        task.localUri?.let { runCatching { Uri.parse(it) }.getOrNull() }?.takeIf { it.scheme == "content" }

    private fun downloadDir(context: Context): File =
        runCatching { context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) }.getOrNull()
            ?: File(context.filesDir, "downloads")

    /**
     * The title (or the URL's file name) made safe for a file name, with the URL's extension, and
     * " (2)", " (3)"… added while another task or a file in the folder already has that name.
     */
    private fun chooseFileName(context: Context, tasks: List<DalredorDownloadTask>, url: String, title: String): String {
        val segment = url.toHttpUrlOrNull()?.pathSegments?.lastOrNull { it.isNotBlank() }.orEmpty()
        val ext = segment.substringAfterLast('.', "").lowercase(Locale.ROOT)
            .takeIf { it.length in 1..5 && it.all(Char::isLetterOrDigit) }
        val base = safeName(title).removeSuffix(".$ext")
            .ifBlank { safeName(segment.substringBeforeLast('.')) }
            .ifBlank { "download" }
        val dir = downloadDir(context)
        val taken = tasks.mapNotNull { it.fileName?.lowercase(Locale.ROOT) }.toSet()
        var n = 1
        while (true) {
            val name = (if (n == 1) base else "$base ($n)") + (ext?.let { ".$it" } ?: "")
            if (name.lowercase(Locale.ROOT) !in taken && !File(dir, name).exists()) return name
            n += 1
        }
    }

    private fun safeName(raw: String): String =
        raw.replace(Regex("""[\\/:*?"<>|\u0000-\u001f]"""), "_")
            .replace(Regex("""\s+"""), " ")
            .trim(' ', '.')
            .take(100)

    private fun read(context: Context): MutableList<DalredorDownloadTask> {
        val raw = prefs(context).getString(KEY_TASKS, null) ?: return mutableListOf()
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return mutableListOf()
        val out = ArrayList<DalredorDownloadTask>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.str("taskId") ?: continue
            val url = o.str("url") ?: continue
            out += DalredorDownloadTask(
                taskId = id,
                url = url,
                title = o.str("title"),
                posterUrl = o.str("posterUrl"),
                fileName = o.str("fileName"),
                status = o.optInt("status", 3),
                manualPaused = o.optBoolean("manualPaused"),
                downloadedBytes = o.optLong("downloadedBytes"),
                totalBytes = o.optLong("totalBytes", -1L),
                speedBytesPerSec = o.optLong("speedBytesPerSec"),
                etaSec = o.optLong("etaSec", -1L),
                errorMessage = o.str("errorMessage"),
                updatedAt = o.optLong("updatedAt"),
                localUri = o.str("localUri"),
                localPath = o.str("localPath"),
            )
        }
        return out
    }

    private fun write(context: Context, tasks: List<DalredorDownloadTask>): Boolean {
        val arr = JSONArray()
        for (t in tasks) {
            arr.put(
                JSONObject()
                    .put("taskId", t.taskId)
                    .put("url", t.url)
                    .put("title", t.title)
                    .put("posterUrl", t.posterUrl)
                    .put("fileName", t.fileName)
                    .put("status", t.status)
                    .put("manualPaused", t.manualPaused)
                    .put("downloadedBytes", t.downloadedBytes)
                    .put("totalBytes", t.totalBytes)
                    .put("speedBytesPerSec", t.speedBytesPerSec)
                    .put("etaSec", t.etaSec)
                    .put("errorMessage", t.errorMessage)
                    .put("updatedAt", t.updatedAt)
                    .put("localUri", t.localUri)
                    .put("localPath", t.localPath)
            )
        }
        return prefs(context).edit().putString(KEY_TASKS, arr.toString()).commit()
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)
}
