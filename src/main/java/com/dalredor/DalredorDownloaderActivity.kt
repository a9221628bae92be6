/*
 * Shows the download list screen. While the screen is resumed it polls the task store every 700
 * ms, filters tasks by status into four tabs, and shows the filtered list in a RecyclerView one
 * page of ten rows at a time. Each refresh reads all tasks, applies the current filter and passes
 * a leading slice of the result to the adapter, which rebinds every row. Row taps, the long-press
 * menu and a left swipe all call back into the activity. The activity then asks
 * DalredorDownloadEngine to pause, resume, restart or delete, and refreshes at once. Polling skips
 * refreshes while a row is being swiped.
 */
package com.dalredor

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.net.toUri
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import java.util.Locale

class DalredorDownloaderActivity : AppCompatActivity() {

    /**
     * Only STOPPED covers two task statuses: paused and failed.
     */
    private enum class Filter { ALL, DOWNLOADING, DONE, STOPPED }

    /**
     * The handler is bound to the main looper, so each poll reads tasks and touches views on the
     * UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 700 ms until onPause removes it. While a swipe is in progress it skips
     * the refresh but still reposts, so polling resumes once the gesture ends.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (!isSwipingItem) {
                refreshTasks()
            }
            handler.postDelayed(this, 700L)
        }
    }

    private lateinit var filterRow: LinearLayout
    private lateinit var rv: RecyclerView
    private lateinit var emptyView: View
    private lateinit var emptyTitleView: TextView
    private lateinit var emptySubtitleView: TextView
    /**
     * Set by the swipe callback. A refresh calls notifyDataSetChanged, which would rebind the row
     * being dragged.
     */
    private var isSwipingItem: Boolean = false

    /**
     * The lambdas run only on user actions, after onCreate has set up the views they touch through
     * the refresh path.
     */
    private val adapter = DownloadsAdapter(
        onPauseResume = { task -> togglePauseResume(task) },
        onDelete = { task -> deleteTask(task) },
        onRestart = { task -> restartTask(task) }
    )

    private var currentFilter: Filter = Filter.ALL
    private var allTasks: List<DalredorDownloadTask> = emptyList()
    /**
     * The current filter applied to allTasks. The adapter shows only its first visibleCount
     * entries.
     */
    private var filteredTasks: List<DalredorDownloadTask> = emptyList()
    /**
     * The number of filtered rows handed to the adapter. It grows by a page on scroll, resets on a
     * filter change and is 0 while the filter matches nothing.
     */
    private var visibleCount: Int = DOWNLOADS_PAGE_SIZE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dalredor_downloader)
        // The layout is forced right-to-left whatever the device locale. Numeric text is wrapped
        // with ltrWrap for this reason.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        filterRow = findViewById(R.id.filter_row)
        rv = findViewById(R.id.downloads_rv)
        emptyView = findViewById(R.id.downloads_empty)
        emptyTitleView = findViewById(R.id.downloads_empty_title)
        emptySubtitleView = findViewById(R.id.downloads_empty_subtitle)

        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        rv.setHasFixedSize(false)
        // The scroll, swipe and filter setup all need rv and filterRow assigned above.
        setupInfiniteScroll()
        setupSwipeToDelete()
        setupFilterButtons()
        requestStoragePermissionIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, before the first refresh.
        DalredorDownloadEngine.ensureAutoResume(this)
        refreshTasks()
        // Removing first keeps a single poll loop when onResume runs again without an onPause in
        // between.
        handler.removeCallbacks(pollRunnable)
        handler.postDelayed(pollRunnable, 700L)
    }

    override fun onPause() {
        // Stopping the loop here means no refreshes run while the screen is not in the foreground.
        handler.removeCallbacks(pollRunnable)
        super.onPause()
    }

    private fun requestStoragePermissionIfNeeded() {
        // Returns early on Android 10 (API 29) and above. Only the missing permissions are
        // requested, and nothing is requested if both are already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        if (needed.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), REQ_STORAGE_PERMS)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_STORAGE_PERMS) return
        // An empty grantResults array, as when the request is cancelled, counts as not denied, so
        // no toast is shown.
        val denied = grantResults.any { it != PackageManager.PERMISSION_GRANTED }
        if (denied) {
            Toast.makeText(
                this,
                "برخی دسترسی‌ها رد شد؛ ممکن است ذخیره یا باز کردن فایل محدود شود.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun setupFilterButtons() {
        // Clears the row first, so calling this again does not add a second set of buttons.
        filterRow.removeAllViews()
        val filterItems = listOf(
            "همه" to Filter.ALL,
            "در حال دانلود" to Filter.DOWNLOADING,
            "دانلود شده" to Filter.DONE,
            "متوقف شده" to Filter.STOPPED
        )
        // Adds a plain View with weight 1 before every button except the first, which spreads the
        // free width evenly between the buttons. These spacers are not TextViews, so
        // applyFilterStyles skips them.
        filterItems.forEachIndexed { index, (label, filter) ->
            if (index > 0) {
                filterRow.addView(
                    View(this),
                    LinearLayout.LayoutParams(0, 1, 1f)
                )
            }
            addFilterButton(label, filter)
        }
        applyFilterStyles()
    }

    private fun addFilterButton(label: String, filter: Filter) {
        val btn = TextView(this).apply {
            text = label
            setTextColor(Color.WHITE)
            textSize = 12f
            typeface = ResourcesCompat.getFont(this@DalredorDownloaderActivity, R.font.iranyekanx_medium)
            includeFontPadding = false
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(8), dp(12), dp(8))
            // applyFilterStyles reads the tag to find which button matches currentFilter.
            tag = filter
            setOnClickListener {
                currentFilter = filter
                applyFilterStyles()
                // A new filter starts again from one page at the top of the list.
                applyFilteredList(resetPaging = true)
            }
        }
        filterRow.addView(
            btn,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }

    /**
     * Rebuilds every button's background instead of toggling state, so the selected and unselected
     * styles cannot drift apart.
     */
    private fun applyFilterStyles() {
        for (i in 0 until filterRow.childCount) {
            val child = filterRow.getChildAt(i) as? TextView ?: continue
            val selected = (child.tag as? Filter) == currentFilter
            child.setTextColor(if (selected) 0xFF232729.toInt() else 0xFFE3EDF8.toInt())
            child.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // The radius is far larger than the button's height, which gives each button fully
                // rounded ends.
                cornerRadius = dp(999).toFloat()
                setColor(if (selected) 0xFFF5AD11.toInt() else 0xFF10161D.toInt())
                setStroke(dp(1), if (selected) 0x00FFFFFF else 0x66576778)
            }
        }
    }

    /**
     * Every poll and every user action comes through here. Paging is kept, so rows already loaded
     * by scrolling stay visible.
     */
    private fun refreshTasks() {
        allTasks = DalredorDownloadStore.synchronizeLocalFiles(this)
        applyFilteredList(resetPaging = false)
    }

    private fun applyFilteredList(resetPaging: Boolean) {
        filteredTasks = allTasks.filter { task ->
            when (currentFilter) {
                Filter.ALL -> true
                Filter.DOWNLOADING -> task.status == TASK_STATUS_DOWNLOADING
                Filter.DONE -> task.status == TASK_STATUS_COMPLETED
                Filter.STOPPED -> task.status == TASK_STATUS_PAUSED || task.status == TASK_STATUS_FAILED
            }
        }
        if (resetPaging) {
            visibleCount = DOWNLOADS_PAGE_SIZE
            rv.scrollToPosition(0)
        }
        // When nothing matches, visibleCount goes to 0. The next non-empty result brings it back
        // to one page.
        if (filteredTasks.isEmpty()) {
            visibleCount = 0
            adapter.submit(emptyList())
        } else {
            if (visibleCount <= 0) visibleCount = DOWNLOADS_PAGE_SIZE
            // At least one page, so tasks added later show (take() still caps the rows shown).
            visibleCount = visibleCount.coerceAtMost(filteredTasks.size).coerceAtLeast(DOWNLOADS_PAGE_SIZE)
            if (visibleCount == 0) visibleCount = DOWNLOADS_PAGE_SIZE.coerceAtMost(filteredTasks.size)
            // Example: with 25 matches and 20 shown, a poll keeps 20. If matches fall to 15, it
            // shows 15. If they fall to 3, visibleCount stays at 10 and take returns all 3.
            adapter.submit(filteredTasks.take(visibleCount))
        }
        // Both texts are updated on every pass, even when the empty view stays hidden, so they
        // always match the current filter.
        emptyTitleView.text = emptyTitleForFilter()
        emptySubtitleView.text = emptySubtitleForFilter()
        emptyView.visibility = if (filteredTasks.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun emptyTitleForFilter(): String = when (currentFilter) {
        Filter.ALL -> "دانلودی وجود ندارد"
        Filter.DOWNLOADING -> "دانلود فعالی ندارید"
        Filter.DONE -> "دانلود تکمیل‌شده‌ای پیدا نشد"
        Filter.STOPPED -> "دانلود متوقف‌شده‌ای وجود ندارد"
    }

    private fun emptySubtitleForFilter(): String = when (currentFilter) {
        Filter.ALL -> "از بخش دانلود در صفحه عنوان‌ها، آیتم جدید اضافه کنید."
        Filter.DOWNLOADING -> "اگر دانلودی را متوقف کرده‌اید از تب «متوقف» ادامه بدهید."
        Filter.DONE -> "بعد از تکمیل دانلودها، این بخش به‌صورت خودکار پر می‌شود."
        Filter.STOPPED -> "دانلودهای متوقف یا خطادار اینجا نمایش داده می‌شوند."
    }

    /**
     * Grows the shown slice one page at a time. Downward scrolls count, and so does a layout that
     * changes the visible rows (dy 0), so a page that fits on screen without scrolling still loads
     * the next. Loading starts once the last visible row is within LOAD_MORE_THRESHOLD of the end.
     * With 10 rows shown, reaching position 6 loads up to 20.
     */
    private fun setupInfiniteScroll() {
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Upward scrolls never load more rows.
                if (dy < 0) return
                // Nothing is left to load once the slice already covers every filtered task.
                if (filteredTasks.size <= visibleCount) return
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val lastVisible = lm.findLastVisibleItemPosition()
                // adapter.itemCount equals the size of the slice last submitted, so the threshold
                // is measured from the end of the shown rows, not the full filtered list.
                if (lastVisible < adapter.itemCount - LOAD_MORE_THRESHOLD) return
                // Example: with 25 matches and 20 shown, this raises the count to 25, not 30.
                visibleCount = (visibleCount + DOWNLOADS_PAGE_SIZE).coerceAtMost(filteredTasks.size)
                adapter.submit(filteredTasks.take(visibleCount))
            }
        })
    }

    private fun setupSwipeToDelete() {
        val deleteColor = 0xFFD64B4B.toInt()
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = deleteColor }
        // mutate gives this screen its own drawable state, so the white tint does not change other
        // users of the same icon resource.
        val iconDrawable = AppCompatResources.getDrawable(this, R.drawable.ic_watchlist_remove)
            ?.mutate()
            ?.apply {
                setTint(0xFFFFFFFF.toInt())
            }
        val iconSize = dp(18)
        val iconEndMargin = dp(14)
        val corner = dp(10).toFloat()

        // No drag directions and only left swipes are enabled. Together with onMove returning
        // false, rows can be swiped but never reordered.
        val callback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                // True only during an active swipe. A drag or an idle state clears it.
                isSwipingItem = actionState == ItemTouchHelper.ACTION_STATE_SWIPE
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                isSwipingItem = false
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean = false

            // A row counts as swiped, and is deleted, only after it moves past 35% of its width. A
            // shorter swipe springs back.
            override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float = 0.35f

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                // Paints a red rounded rectangle in the strip the row has uncovered. Example: with
                // the row's right edge at 1000 px and dX at -300, the rectangle spans 700 to 1000.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0f) {
                    val itemView = viewHolder.itemView
                    val left = itemView.right + dX
                    val rect = RectF(left, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                    c.drawRoundRect(rect, corner, corner, bgPaint)

                    // The icon stays fixed at 14 dp from the row's right edge and is vertically
                    // centered. Example: a 100 px row with a 36 px icon gets a top offset of 32
                    // px.
                    iconDrawable?.let { icon ->
                        val iconRight = (itemView.right - iconEndMargin)
                        val iconLeft = iconRight - iconSize
                        val iconTop = itemView.top + (itemView.height - iconSize) / 2
                        val iconBottom = iconTop + iconSize
                        icon.setBounds(iconLeft, iconTop, iconRight, iconBottom)
                        icon.draw(c)
                    }
                }
                // The red background is drawn before super, which applies the row's translation,
                // so the row itself covers the part not yet swiped.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                isSwipingItem = false
                // The position can be out of range, for example when the row was unbound during
                // the swipe. In that case the list is resubmitted so the swiped row is bound again
                // instead of staying swiped out.
                val task = adapter.getTaskAt(viewHolder.bindingAdapterPosition) ?: run {
                    refreshTasks()
                    return
                }
                deleteTask(task)
            }
        }

        ItemTouchHelper(callback).attachToRecyclerView(rv)
    }

    /**
     * One button does different things by status: it pauses an active download, resumes a paused
     * or failed one, or opens a finished file. Any other status changes nothing.
     */
    private fun togglePauseResume(task: DalredorDownloadTask) {
        when (task.status) {
            TASK_STATUS_DOWNLOADING -> DalredorDownloadEngine.pauseTask(this, task.taskId)
            TASK_STATUS_PAUSED, TASK_STATUS_FAILED -> {
                if (!DalredorDownloadEngine.resumeTask(this, task.taskId)) {
                    Toast.makeText(this, "ادامه دانلود ممکن نشد.", Toast.LENGTH_SHORT).show()
                }
            }
            TASK_STATUS_COMPLETED -> openDownloadedFile(task)
        }
        // Refreshes at once instead of waiting for the next poll, so the row's icon and text
        // follow the action.
        refreshTasks()
    }

    private fun deleteTask(task: DalredorDownloadTask) {
        // The task is removed through the engine; the third argument is passed as true. The
        // refresh then drops its row.
        DalredorDownloadEngine.deleteTask(this, task.taskId, true)
        refreshTasks()
    }

    /**
     * Starts a separate task with the same URL, title and poster. The existing task is not removed
     * here.
     */
    private fun restartTask(task: DalredorDownloadTask) {
        val newTask = DalredorDownloadEngine.startNewTask(
            this,
            task.url,
            task.title,
            task.posterUrl
        )
        if (newTask == null) {
            Toast.makeText(this, "Could not restart download.", Toast.LENGTH_SHORT).show()
            return
        }
        refreshTasks()
    }

    private fun openDownloadedFile(task: DalredorDownloadTask) {
        // Uses a content URI as it is, since it can be handed straight to another app.
        val uri = runCatching { task.localUri?.toUri() }.getOrNull()
        if (uri != null && uri.scheme.equals("content", ignoreCase = true)) {
            runCatching {
                val openIntent = buildOpenIntent(uri, task, null)
                startActivity(Intent.createChooser(openIntent, "Open with"))
            }.onFailure {
                Toast.makeText(this, "امکان باز کردن فایل وجود ندارد.", Toast.LENGTH_SHORT).show()
            }
            return
        }
        // Any other location has to be resolved to a File and exposed through FileProvider. A
        // missing file gets a toast instead.
        val localFile = DalredorDownloadStore.fileFromTask(task)
        if (localFile == null || !localFile.exists()) {
            Toast.makeText(this, "فایل یافت نشد.", Toast.LENGTH_SHORT).show()
            return
        }
        runCatching {
            val providerUri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                localFile
            )
            val openIntent = buildOpenIntent(
                uri = providerUri,
                task = task,
                fileNameFallback = localFile.name
            )
            startActivity(Intent.createChooser(openIntent, "Open with"))
        }.onFailure {
            Toast.makeText(this, "امکان باز کردن فایل وجود ندارد.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun buildOpenIntent(uri: Uri, task: DalredorDownloadTask, fileNameFallback: String?): Intent {
        val mime = resolveMimeType(task, uri, fileNameFallback)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            // Lets the chosen app read the URI without holding storage permissions.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun resolveMimeType(task: DalredorDownloadTask, uri: Uri, fileNameFallback: String?): String {
        val candidates = listOfNotNull(
            task.fileName,
            fileNameFallback,
            uri.lastPathSegment,
            task.localPath
        )
        val extension = candidates.asSequence()
            .mapNotNull(::extractExtension)
            .firstOrNull()
            ?: return "*/*"
        return videoMimeFromExtension(extension)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: "*/*"
    }

    private fun extractExtension(raw: String): String? {
        // The query and fragment are cut off first, so URL-style names still yield an extension.
        // Example: "clip.Mp4?token=1" gives "mp4".
        val clean = raw
            .substringBefore('?')
            .substringBefore('#')
            .trim()
        val dot = clean.lastIndexOf('.')
        // Rejects names with no dot, names that start with their only dot (such as ".mkv") and
        // names ending in a dot.
        if (dot <= 0 || dot >= clean.length - 1) return null
        return clean.substring(dot + 1).lowercase(Locale.ROOT)
    }

    /**
     * Covers video containers by fixed values instead of relying only on the platform's MIME
     * table.
     */
    private fun videoMimeFromExtension(extension: String): String? = when (extension) {
        "mp4", "m4v" -> "video/mp4"
        "mkv" -> "video/x-matroska"
        "webm" -> "video/webm"
        "m2ts", "ts" -> "video/mp2ts"
        "avi" -> "video/x-msvideo"
        "mov" -> "video/quicktime"
        "flv" -> "video/x-flv"
        "wmv" -> "video/x-ms-wmv"
        "3gp", "3gpp" -> "video/3gpp"
        "mpg", "mpeg" -> "video/mpeg"
        "ogv" -> "video/ogg"
        else -> null
    }

    /**
     * Truncates toward zero. Example: at a density of 2.625, dp(12) gives 31.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Every call to finish, including the back button's, runs applyCloseScreenMotion after
     * super.finish.
     */
    override fun finish() {
        super.finish()
        applyCloseScreenMotion()
    }

    /**
     * Uses 1024-based units. A negative size means unknown. Example: 1572864 gives "1.5 MB", and
     * 500 gives "500 B".
     */
    private fun formatBytes(value: Long): String {
        if (value < 0L) return "Unknown"
        val mb = 1024.0 * 1024.0
        val gb = mb * 1024.0
        val kb = 1024.0
        val d = value.toDouble()
        return when {
            d >= gb -> String.format(Locale.US, "%.2f GB", d / gb)
            d >= mb -> String.format(Locale.US, "%.1f MB", d / mb)
            d >= kb -> String.format(Locale.US, "%.0f KB", d / kb)
            else -> "$value B"
        }
    }

    /**
     * The left-to-right marks on both sides keep digits and units in order inside the
     * right-to-left layout.
     */
    private fun ltrWrap(value: String): String = "\u200E$value\u200E"

    /**
     * Takes tenths of a percent and clamps them to 0..1000. Examples: 457 gives "45.7%", 450 gives
     * "45%" and 1200 gives "100%".
     */
    private fun formatPercent(tenthsPercent: Int): String {
        val clamped = tenthsPercent.coerceIn(0, 1000)
        val whole = clamped / 10
        val frac = clamped % 10
        return ltrWrap(if (frac == 0) "$whole%" else "$whole.$frac%")
    }

    private fun formatSpeedCompact(bytesPerSec: Long): String {
        // A zero or negative speed shows as "0 B/s" instead of a unit value.
        if (bytesPerSec <= 0L) return ltrWrap("0 B/s")
        val mib = 1024.0 * 1024.0
        val gib = mib * 1024.0
        val kib = 1024.0
        val d = bytesPerSec.toDouble()
        val raw = when {
            // Example: 1572864 bytes per second gives "1.5 M/s".
            d >= gib -> String.format(Locale.US, "%.1f G/s", d / gib)
            d >= mib -> String.format(Locale.US, "%.1f M/s", d / mib)
            d >= kib -> String.format(Locale.US, "%.1f K/s", d / kib)
            else -> "$bytesPerSec B/s"
        }
        return ltrWrap(raw)
    }

    private fun formatEtaCompact(seconds: Long): String {
        // A negative ETA shows a dash, which is not LTR-wrapped.
        if (seconds < 0L) return "—"
        if (seconds < 60L) return ltrWrap("${seconds}s")
        // From one minute up, the time is in MM:SS or H:MM:SS form. Example: 3725 gives "1:02:05".
        return ltrWrap(DateUtils.formatElapsedTime(seconds))
    }

    /**
     * The text depends on status. Active rows show speed, percent and ETA. Finished rows show the
     * size, using total when it is known and downloaded otherwise. Paused rows show "downloaded /
     * total" only when total is known. The else branch covers failed and any unknown status, and
     * shows the error text raw when there is one.
     */
    private fun buildInfoLine(task: DalredorDownloadTask, downloaded: Long, total: Long, percent: Int): String {
        return when (task.status) {
            TASK_STATUS_DOWNLOADING ->
                "${formatSpeedCompact(task.speedBytesPerSec)} + ${formatPercent(percent)}   ${formatEtaCompact(task.etaSec)}"
            TASK_STATUS_COMPLETED -> ltrWrap(formatBytes(if (total > 0L) total else downloaded)) + "   Done"
            TASK_STATUS_PAUSED -> {
                val bytesPart = if (total > 0L) {
                    "${formatBytes(downloaded)} / ${formatBytes(total)}"
                } else {
                    formatBytes(downloaded)
                }
                "${ltrWrap(bytesPart)}   Paused"
            }
            else ->
                if (!task.errorMessage.isNullOrBlank()) {
                    "Error: ${task.errorMessage}"
                } else {
                    ltrWrap(formatBytes(downloaded)) + "   Failed"
                }
        }
    }

    /**
     * Holds only the slice the activity submits. The activity keeps the full and filtered lists.
     */
    private inner class DownloadsAdapter(
        private val onPauseResume: (DalredorDownloadTask) -> Unit,
        private val onDelete: (DalredorDownloadTask) -> Unit,
        private val onRestart: (DalredorDownloadTask) -> Unit
    ) : RecyclerView.Adapter<DownloadsAdapter.VH>() {

        private val items = mutableListOf<DalredorDownloadTask>()

        /**
         * Returns null for any out-of-range position, including -1, so swipe handling cannot throw
         * here.
         */
        fun getTaskAt(position: Int): DalredorDownloadTask? = items.getOrNull(position)

        /**
         * Replaces the whole list and rebinds every row. This is why a refresh during a swipe is
         * avoided.
         */
        fun submit(list: List<DalredorDownloadTask>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_dalredor_download_task, parent, false)
            return VH(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position])
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            private val poster: ImageView = v.findViewById(R.id.task_poster)
            private val title: TextView = v.findViewById(R.id.task_title)
            private val infoLine: TextView = v.findViewById(R.id.task_info_line)
            private val progress: ProgressBar = v.findViewById(R.id.task_progress)
            private val pauseResume: ImageView = v.findViewById(R.id.task_pause_resume)

            fun bind(task: DalredorDownloadTask) {
                // Title, poster, progress and icon are all set on every bind, so a recycled row
                // keeps nothing from its previous task.
                title.text = DalredorDownloadStore.displayFileName(task)

                val posterUrl = task.posterUrl
                // Clearing the image when there is no poster stops a recycled row from showing the
                // previous task's poster.
                if (!posterUrl.isNullOrBlank()) {
                    val req = ImageRequest.Builder(poster.context)
                        .data(posterUrl)
                        .target(poster)
                        .crossfade(true)
                        .build()
                    Coil.imageLoader(poster.context).enqueue(req)
                } else {
                    poster.setImageDrawable(null)
                }

                val total = task.totalBytes
                // A negative downloaded count is treated as 0. A total of 0 or less means unknown,
                // which gives 0 progress.
                val downloaded = task.downloadedBytes.coerceAtLeast(0L)
                // Progress is in tenths of a percent (0..1000).
                val percent = if (total > 0) {
                    ((downloaded * 1000L) / total).coerceIn(0L, 1000L).toInt()
                } else {
                    0
                }
                // Example: 512 MB of 2048 MB gives 250, written to the bar and passed on as 25.0%
                // in the same tenths units.
                progress.progress = percent

                infoLine.text = buildInfoLine(task, downloaded, total, percent)

                // Failed rows are described as retry here, but their icon and menu label treat
                // them as resume.
                val desc = when (task.status) {
                    TASK_STATUS_DOWNLOADING -> "Pause download"
                    TASK_STATUS_COMPLETED -> "Open file"
                    TASK_STATUS_FAILED -> "Retry download"
                    else -> "Resume download"
                }
                pauseResume.contentDescription = desc

                val iconRes = when (task.status) {
                    TASK_STATUS_DOWNLOADING -> R.drawable.ic_download_pause
                    TASK_STATUS_COMPLETED -> R.drawable.ic_download_open_external
                    else -> R.drawable.ic_download_resume
                }
                pauseResume.setImageDrawable(
                    AppCompatResources.getDrawable(itemView.context, iconRes)?.mutate()?.apply {
                        setTint(0xFF5E6772.toInt())
                    }
                )

                pauseResume.setOnClickListener { onPauseResume(task) }
                // Tapping anywhere on the row does the same as the button. A long press opens the
                // full action menu.
                itemView.setOnClickListener { onPauseResume(task) }
                itemView.setOnLongClickListener {
                    showActionsMenu(task)
                    true
                }
            }

            private fun showActionsMenu(task: DalredorDownloadTask) {
                // The menu is anchored to the row's action button. Item ids 1 to 3 select the
                // action in the listener below.
                val menu = PopupMenu(itemView.context, pauseResume)
                val playLabel = when (task.status) {
                    TASK_STATUS_DOWNLOADING -> "Pause download"
                    TASK_STATUS_COMPLETED -> "Open file"
                    else -> "Resume download"
                }
                menu.menu.add(0, 1, 0, playLabel)
                menu.menu.add(0, 2, 1, "Download again")
                menu.menu.add(0, 3, 2, "Delete")
                menu.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        1 -> onPauseResume(task)
                        2 -> onRestart(task)
                        3 -> onDelete(task)
                        else -> return@setOnMenuItemClickListener false
                    }
                    true
                }
                menu.show()
            }
        }
    }

    companion object {
        /**
         * Used as the first slice size, as the minimum kept on refresh and as the step added on
         * each load.
         */
        private const val DOWNLOADS_PAGE_SIZE = 10
        /**
         * Loading starts when the last visible row is within this many rows of the end of the
         * shown slice.
         */
        private const val LOAD_MORE_THRESHOLD = 4
        /**
         * Only matched against in onRequestPermissionsResult, so results for other requests are
         * ignored.
         */
        private const val REQ_STORAGE_PERMS = 7071

        // Task status codes as stored on DalredorDownloadTask.status.
        private const val TASK_STATUS_DOWNLOADING = 1
        private const val TASK_STATUS_COMPLETED = 2
        private const val TASK_STATUS_PAUSED = 3
        private const val TASK_STATUS_FAILED = 4
    }
}
