/*
 * Shows the downloads screen: a header with counts, four filter buttons and a paged RecyclerView
 * of task cards, rebuilt from DalredorDownloadStore.synchronizeLocalFiles every 700 ms while the
 * fragment is resumed. Each refresh runs refreshTasks, then renderHeaderSummary, then
 * applyFilteredList. applyFilteredList filters allTasks by currentFilter into filteredTasks and
 * gives only the first visibleCount rows to DownloadsAdapter; scrolling near the end grows
 * visibleCount a page at a time. Row taps, the popup menu and left swipes call
 * DalredorDownloadEngine and then refresh at once instead of waiting for the poll. The poll skips
 * refreshes while isSwipingItem is set, so a row is not rebound mid-swipe.
 */
package com.dalredor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import java.util.Locale

class DalredorDownloadsTabFragment : Fragment(R.layout.fragment_dalredor_downloader) {

    /**
     * Filters map to status codes in applyFilteredList: DOWNLOADING is status 1, DONE is 2, and
     * STOPPED groups 3 (shown as Paused) with 4 (shown as Failed).
     */
    private enum class Filter { ALL, DOWNLOADING, DONE, STOPPED }

    private lateinit var filterRow: LinearLayout
    private lateinit var headerSubtitle: TextView
    private lateinit var statActiveValue: TextView
    private lateinit var statDoneValue: TextView
    private lateinit var statAllValue: TextView

    private lateinit var rv: RecyclerView
    private lateinit var emptyView: View
    private lateinit var emptyTitleView: TextView
    private lateinit var emptySubtitleView: TextView

    /**
     * Main-thread handler that drives pollRunnable; its posts are cancelled in onPause and
     * onDestroyView.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Bottom padding the layout gave the list, captured once per view so
     * applyDownloadsBottomPadding recomputes from it instead of stacking the nav height on each
     * call.
     */
    private var recyclerBaseBottomPadding = 0
    /**
     * Set by the swipe callback while a swipe is in progress, cleared in onSwiped and clearView,
     * and read by pollRunnable.
     */
    private var isSwipingItem = false

    /**
     * Callbacks route row actions back to the fragment, which calls the engine and then refreshes.
     */
    private val adapter = DownloadsAdapter(
        onPauseResume = { task -> togglePauseResume(task) },
        onDelete = { task -> deleteTask(task) },
        onRestart = { task -> restartTask(task) }
    )

    private var currentFilter = Filter.ALL
    /**
     * Last full snapshot from the store; filteredTasks is derived from it and currentFilter, and
     * the adapter holds only the first visibleCount of those.
     */
    private var allTasks: List<DalredorDownloadTask> = emptyList()
    private var filteredTasks: List<DalredorDownloadTask> = emptyList()
    /**
     * Rows currently paged in. It survives polls, goes back to one page when a filter is chosen,
     * and is 0 while the filter matches nothing.
     */
    private var visibleCount = DOWNLOADS_PAGE_SIZE

    /**
     * Reschedules itself every 700 ms whether or not it refreshed, so polling goes on until a
     * lifecycle callback removes it.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            // Do not rebuild/submit the RecyclerView while a swipe-to-delete gesture is active.
            if (!isSwipingItem) {
                refreshTasks()
            }
            handler.postDelayed(this, 700L)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Forces right-to-left layout whatever the device locale; the ltrWrap helpers keep numbers
        // readable inside it.
        view.layoutDirection = View.LAYOUT_DIRECTION_RTL

        filterRow = view.findViewById(R.id.filter_row)
        headerSubtitle = view.findViewById(R.id.downloads_header_subtitle)
        statActiveValue = view.findViewById(R.id.downloads_stat_active_value)
        statDoneValue = view.findViewById(R.id.downloads_stat_done_value)
        statAllValue = view.findViewById(R.id.downloads_stat_all_value)
        rv = view.findViewById(R.id.downloads_rv)
        emptyView = view.findViewById(R.id.downloads_empty)
        emptyTitleView = view.findViewById(R.id.downloads_empty_title)
        emptySubtitleView = view.findViewById(R.id.downloads_empty_subtitle)

        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter
        rv.setHasFixedSize(false)

        // Base padding; bottom-nav height, its margin and a spacing gap are added on top of it.
        recyclerBaseBottomPadding = rv.paddingBottom

        // Listeners and the swipe helper are attached once per view; the first data load happens
        // in onResume, not here.
        setupInfiniteScroll()
        setupSwipeToDelete()
        setupFilterButtons()
        // Deferred with post so it runs after pending layout; a view reports height 0 until laid
        // out, which would leave no room for the bottom navigation.
        rv.post { applyDownloadsBottomPadding() }
        requestStoragePermissionIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        val ctx = context ?: return
        DalredorDownloadEngine.ensureAutoResume(ctx)
        // Refreshes at once so the list is filled without waiting 700 ms for the first poll.
        refreshTasks()
        // Removing first keeps a single poll chain alive if onResume runs again without a matching
        // onPause.
        handler.removeCallbacks(pollRunnable)
        handler.postDelayed(pollRunnable, 700L)
        // Recomputed on every resume, always from recyclerBaseBottomPadding, so repeat calls give
        // the same padding for the same nav size.
        rv.post { applyDownloadsBottomPadding() }
    }

    override fun onPause() {
        // Polling stops whenever the fragment leaves the foreground; onResume restarts it.
        handler.removeCallbacks(pollRunnable)
        super.onPause()
    }

    override fun onDestroyView() {
        // Also cancelled here so a queued poll cannot touch views after they are destroyed.
        handler.removeCallbacks(pollRunnable)
        super.onDestroyView()
    }

    private fun requestStoragePermissionIfNeeded() {
        val ctx = context ?: return
        // From Android 10 (API 29) on, nothing is requested here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) return

        // Only permissions not yet granted are requested, so a fully granted app shows no dialog.
        val needed = arrayListOf<String>()
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        if (needed.isNotEmpty()) {
            // onRequestPermissionsResult matches 7071 to pick out this request.
            requestPermissions(needed.toTypedArray(), 7071)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 7071) return
        // One denial is enough to warn. An empty grantResults, as for a cancelled request, counts
        // as no denial and shows no toast.
        val denied = grantResults.any { it != PackageManager.PERMISSION_GRANTED }
        if (denied) {
            Toast.makeText(
                requireContext(),
                "برخی دسترسی‌ها رد شد؛ ممکن است ذخیره یا باز کردن فایل محدود شود.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun setupFilterButtons() {
        // Any children already in the row are removed, so it holds only the four buttons added
        // below, in this order.
        filterRow.removeAllViews()
        addFilterButton("همه", Filter.ALL)
        addFilterButton("فعال", Filter.DOWNLOADING)
        addFilterButton("تکمیل", Filter.DONE)
        addFilterButton("متوقف", Filter.STOPPED)
        // Styles are applied after every button exists, since applyFilterStyles walks the row's
        // children.
        applyFilterStyles()
    }

    private fun addFilterButton(label: String, mode: Filter) {
        val tv = TextView(requireContext()).apply {
            text = label
            setTextColor(0xE9FFFFFF.toInt())
            textSize = 12.4f
            typeface = ResourcesCompat.getFont(requireContext(), R.font.iranyekanx_medium)
            includeFontPadding = false
            gravity = android.view.Gravity.CENTER
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            setPadding(dp(16), dp(9), dp(16), dp(9))
            // applyFilterStyles compares this Filter tag against currentFilter.
            tag = mode
            // A tap switches the filter, restyles every button and rebuilds the list from page
            // one, scrolled to the top; tapping the active filter does the same.
            setOnClickListener {
                currentFilter = mode
                applyFilterStyles()
                applyFilteredList(resetPaging = true)
            }
        }

        // Equal-width filters: all four buttons use the same available width.
        val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = dp(3)
            marginEnd = dp(3)
        }
        filterRow.addView(tv, lp)
    }

    private fun applyFilterStyles() {
        for (i in 0 until filterRow.childCount) {
            val child = filterRow.getChildAt(i) as? TextView ?: continue
            // Children that are not TextViews are skipped; a tag that is not a Filter never
            // matches, so that child is styled inactive.
            val active = child.tag == currentFilter
            child.setTextColor(if (active) 0xFF14191C.toInt() else 0xFFE3EDF8.toInt())
            child.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // A radius far above half the button height makes the ends fully round.
                cornerRadius = dp(999).toFloat()
                setColor(if (active) 0xFFF5AD11.toInt() else 0xFF10161D.toInt())
                // Active buttons get a fully transparent stroke, so only inactive ones show an
                // outline.
                setStroke(dp(1), if (active) 0x00FFFFFF else 0x66576778)
            }
        }
    }

    private fun refreshTasks() {
        val ctx = context ?: return
        // The store's result replaces the snapshot whole; the header and then the list are derived
        // from it, in that order.
        allTasks = DalredorDownloadStore.synchronizeLocalFiles(ctx)
        renderHeaderSummary()
        // Paging is kept, so a poll does not collapse rows the user has scrolled into view.
        applyFilteredList(resetPaging = false)
    }

    private fun renderHeaderSummary() {
        val all = allTasks.size
        val active = allTasks.count { it.status == 1 }
        val done = allTasks.count { it.status == 2 }
        // Stopped counts both status 3 and status 4, matching the STOPPED filter.
        val stopped = allTasks.count { it.status == 3 || it.status == 4 }

        statActiveValue.text = active.toString()
        statDoneValue.text = done.toString()
        statAllValue.text = all.toString()

        // Example: 2 active, 5 done and 1 stopped gives the three-part line; with 0 active the
        // active part is dropped.
        headerSubtitle.text = when {
            all == 0 -> "هنوز دانلودی شروع نشده است."
            active > 0 -> "$active دانلود فعال • $done دانلود تکمیل شده • $stopped متوقف"
            else -> "$done دانلود تکمیل شده • $stopped متوقف"
        }
    }

    private fun applyFilteredList(resetPaging: Boolean) {
        filteredTasks = allTasks.filter { task ->
            when (currentFilter) {
                Filter.ALL -> true
                Filter.DOWNLOADING -> task.status == 1
                Filter.DONE -> task.status == 2
                Filter.STOPPED -> task.status == 3 || task.status == 4
            }
        }
        // Only filter changes reset paging; the jump to the top keeps the view from sitting past
        // the end of the new, shorter list.
        if (resetPaging) {
            visibleCount = DOWNLOADS_PAGE_SIZE
            rv.scrollToPosition(0)
        }

        // An empty result sets visibleCount to 0, which the else branch turns back into one page
        // once tasks match again.
        if (filteredTasks.isEmpty()) {
            visibleCount = 0
            adapter.submit(emptyList())
        } else {
            if (visibleCount <= 0) visibleCount = DOWNLOADS_PAGE_SIZE
            // Never show more rows than the filter matched. For example, with 20 loaded and only 7
            // matches, 7 are shown. The count stays at least one page, so tasks added later show.
            visibleCount = visibleCount.coerceAtMost(filteredTasks.size).coerceAtLeast(DOWNLOADS_PAGE_SIZE)
            if (visibleCount == 0) {
                visibleCount = DOWNLOADS_PAGE_SIZE.coerceAtMost(filteredTasks.size)
            }
            // take caps the rows at the number of matches: with visibleCount 10 and 7 matches, 7
            // rows are submitted.
            adapter.submit(filteredTasks.take(visibleCount))
        }

        // Empty-state texts are refreshed on every pass, even while hidden, so they match the
        // filter when they appear.
        emptyTitleView.text = emptyTitleForFilter()
        emptySubtitleView.text = emptySubtitleForFilter()
        emptyView.visibility = if (filteredTasks.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun setupInfiniteScroll() {
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Downward scrolls load more, and so does a layout that changes the visible rows
                // (dy 0), so a page that fits without scrolling still loads the next. Nothing
                // happens once every filtered task is already shown.
                if (dy < 0) return
                // Example: 25 matches with 10 shown passes this check; 10 matches with 10 shown
                // stops here.
                if (filteredTasks.size <= visibleCount) return
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val last = lm.findLastVisibleItemPosition()
                // With 10 rows in the adapter, reaching row 6 (10 minus LOAD_MORE_THRESHOLD) loads
                // more: 10 becomes 20, then 20 becomes 25, capped at the match count.
                if (last >= adapter.itemCount - LOAD_MORE_THRESHOLD) {
                    // Load the next page of download cards.
                    visibleCount = (visibleCount + DOWNLOADS_PAGE_SIZE).coerceAtMost(filteredTasks.size)
                    adapter.submit(filteredTasks.take(visibleCount))
                }
            }
        })
    }

    private fun setupSwipeToDelete() {
        // Paint, icon and sizes are built once and reused by every onChildDraw frame.
        val deletePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD64B4B.toInt() }
        // mutate gives this copy its own state, so the white tint does not reach other users of
        // the drawable.
        val deleteIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_watchlist_remove)?.mutate()?.apply {
            setTint(0xFFFFFFFF.toInt())
        }
        val iconSize = dp(18)
        val iconEnd = dp(14)
        val radius = dp(10).toFloat()

        // No drag directions and a left swipe only, so rows cannot be reordered and only a
        // leftward swipe deletes.
        val callback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                // Stop polling-driven RecyclerView re-submits while the user is swiping an item.
                isSwipingItem = actionState == ItemTouchHelper.ACTION_STATE_SWIPE
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // Swipe ended; resume polling-driven refreshes.
                isSwipingItem = false
            }

            // Dragging is disabled, so a move is never accepted.
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean = false

            // A row must travel 35% of its width before the release counts as a swipe.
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
                // Only a leftward swipe (negative dX) paints the red backdrop, from the row's
                // right edge to its shifted left edge. Example: dX -300 on a row ending at x 1000
                // fills 700 to 1000.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0f) {
                    val itemView = viewHolder.itemView
                    val right = itemView.right.toFloat()
                    val left = itemView.right + dX
                    val bg = RectF(left, itemView.top.toFloat(), right, itemView.bottom.toFloat())
                    c.drawRoundRect(bg, radius, radius, deletePaint)
                    deleteIcon?.let {
                        // The icon is pinned 14dp in from the row's right edge and centred
                        // vertically; it stays put while the backdrop grows.
                        val iconRight = right - iconEnd
                        val iconLeft = iconRight - iconSize
                        val iconTop = itemView.top + (itemView.height - iconSize) / 2
                        val iconBottom = iconTop + iconSize
                        it.setBounds(iconLeft.toInt(), iconTop, (iconLeft + iconSize).toInt(), iconBottom)
                        it.draw(c)
                    }
                }
                // Called after the backdrop is painted, so the base class moves the row over the
                // painted area.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Cleared here too, so the next poll is not skipped if clearView comes later.
                isSwipingItem = false
                // The position can be NO_POSITION or stale after a resubmit; getTaskAt then
                // returns null, and the refresh puts the swiped row back.
                val pos = viewHolder.bindingAdapterPosition
                val task = adapter.getTaskAt(pos)
                if (task == null) {
                    refreshTasks()
                } else {
                    deleteTask(task)
                }
            }
        }
        ItemTouchHelper(callback).attachToRecyclerView(rv)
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
     * Scales by screen density and truncates, using density 1 when no context is attached.
     * Example: dp(12) at density 2.75 is 33.
     */
    private fun dp(value: Int): Int = (value * (context?.resources?.displayMetrics?.density ?: 1f)).toInt()

    private fun applyDownloadsBottomPadding() {
        // Guards the posted calls, which can run after the view is gone or before rv is set.
        if (!isAdded || view == null || !::rv.isInitialized) return
        val bottomNav = activity?.findViewById<View>(R.id.bottom_nav)
        val navHeight = bottomNav?.height ?: 0
        val navLp = bottomNav?.layoutParams as? ViewGroup.MarginLayoutParams
        val navBottomMargin = navLp?.bottomMargin ?: 0
        val extraGap = dp(12)
        // Example at density 3: base 24 + nav 168 + margin 0 + gap 36 gives 228 px, so the last
        // card clears the bottom navigation.
        val newBottomPadding = recyclerBaseBottomPadding + navHeight + navBottomMargin + extraGap
        rv.setPadding(rv.paddingLeft, rv.paddingTop, rv.paddingRight, newBottomPadding)
    }

    private fun togglePauseResume(task: DalredorDownloadTask) {
        val ctx = context ?: return
        // Status picks the primary action: 1 pauses, 2 opens the file, 3 and 4 resume; any other
        // code does nothing but still refreshes.
        when (task.status) {
            1 -> DalredorDownloadEngine.pauseTask(ctx, task.taskId)
            2 -> openDownloadedFile(task)
            3,
            4 -> {
                if (!DalredorDownloadEngine.resumeTask(ctx, task.taskId)) {
                    Toast.makeText(ctx, "ادامه دانلود ممکن نشد.", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Refreshing right away shows the new state without waiting for the next poll.
        refreshTasks()
    }

    private fun deleteTask(task: DalredorDownloadTask) {
        val ctx = context ?: return
        DalredorDownloadEngine.deleteTask(ctx, task.taskId, true)
        refreshTasks()
    }

    private fun restartTask(task: DalredorDownloadTask) {
        val ctx = context ?: return
        // Starts a new task from the same url, title and poster; the old task is left in place.
        val restarted = DalredorDownloadEngine.startNewTask(
            ctx,
            task.url,
            task.title,
            task.posterUrl
        )
        // A null result only shows a toast; on success the refresh shows the new task.
        if (restarted == null) {
            Toast.makeText(ctx, "Could not restart download.", Toast.LENGTH_SHORT).show()
        } else {
            refreshTasks()
        }
    }

    private fun openDownloadedFile(task: DalredorDownloadTask) {
        val ctx = context ?: return

        // A localUri that fails to parse is treated as absent.
        val directUri = task.localUri?.let { raw -> runCatching { Uri.parse(raw) }.getOrNull() }
        // A content URI is opened as is, without FileProvider; if that fails, the toast is shown
        // and the file path is not tried.
        if (directUri != null && directUri.scheme.equals("content", ignoreCase = true)) {
            try {
                val openIntent = buildOpenIntent(directUri, task, null)
                startActivity(Intent.createChooser(openIntent, "Open with"))
                return
            } catch (_: Throwable) {
                Toast.makeText(ctx, "امکان باز کردن فایل وجود ندارد.", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // Any other task goes through the store's file lookup, and the file must exist on disk.
        val file = DalredorDownloadStore.fileFromTask(task)
        if (file == null || !file.exists()) {
            Toast.makeText(ctx, "فایل یافت نشد.", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // The file is shared through a FileProvider URI under the authority
            // packageName.fileprovider; a file outside its configured paths makes this throw,
            // which lands in the catch.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
            val openIntent = buildOpenIntent(uri, task, file.name)
            startActivity(Intent.createChooser(openIntent, "Open with"))
        } catch (_: Throwable) {
            Toast.makeText(ctx, "امکان باز کردن فایل وجود ندارد.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun buildOpenIntent(
        uri: Uri,
        task: DalredorDownloadTask,
        fileNameFallback: String?
    ): Intent {
        val mimeType = resolveMimeType(task, uri, fileNameFallback)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            // Lets the app picked in the chooser read the URI for this intent.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun resolveMimeType(task: DalredorDownloadTask, uri: Uri, fileNameFallback: String?): String {
        // Candidates are tried in order and the first with a usable extension wins. Example:
        // fileName 'Clip.MP4' gives 'mp4', so video/mp4.
        val extension = sequenceOf(
            task.fileName,
            fileNameFallback,
            uri.lastPathSegment,
            task.localPath
        ).filterNotNull()
            .mapNotNull { extractExtension(it) }
            .firstOrNull()

        if (extension == null) return "*/*"

        // Known video extensions map to explicit MIME types; others fall back to MimeTypeMap.
        val preferred = when (extension) {
            "mp4", "m4v" -> "video/mp4"
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            "avi" -> "video/x-msvideo"
            "mov" -> "video/quicktime"
            "flv" -> "video/x-flv"
            "wmv" -> "video/x-ms-wmv"
            "3gp", "3gpp" -> "video/3gpp"
            "ts", "m2ts" -> "video/mp2ts"
            "mpg", "mpeg" -> "video/mpeg"
            "ogv" -> "video/ogg"
            else -> null
        }

        if (preferred != null) return preferred

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
    }

    private fun extractExtension(raw: String): String? {
        // Query and fragment are cut first, so 'a.mp4?token=1' yields 'mp4'.
        val clean = raw.substringBefore('?').substringBefore('#').trim()
        val dot = clean.lastIndexOf('.')
        // A dot at index 0 ('.hidden') or at the end ('name.') gives null, and so does no dot at
        // all.
        if (dot <= 0 || dot >= clean.length - 1) return null
        // Locale.US keeps the lowercasing independent of the device language.
        return clean.substring(dot + 1).lowercase(Locale.US)
    }

    private inner class DownloadsAdapter(
        private val onPauseResume: (DalredorDownloadTask) -> Unit,
        private val onDelete: (DalredorDownloadTask) -> Unit,
        private val onRestart: (DalredorDownloadTask) -> Unit
    ) : RecyclerView.Adapter<DownloadsAdapter.VH>() {

        /**
         * Holds exactly what submit last received; adapter positions index into it.
         */
        private val items = mutableListOf<DalredorDownloadTask>()

        fun getTaskAt(position: Int): DalredorDownloadTask? {
            // Out-of-range positions such as -1 return null instead of throwing.
            return if (position in items.indices) items[position] else null
        }

        fun submit(list: List<DalredorDownloadTask>) {
            items.clear()
            items.addAll(list)
            // Replaces every row and rebinds each visible one; this runs on every 700 ms poll.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_dalredor_download_task, parent, false)
            return VH(v)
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
                title.text = DalredorDownloadStore.displayFileName(task)

                // Without a poster URL the image is cleared, so a recycled row does not keep
                // another task's poster.
                if (!task.posterUrl.isNullOrBlank()) {
                    val req = ImageRequest.Builder(poster.context)
                        .data(task.posterUrl)
                        .target(poster)
                        .crossfade(true)
                        .build()
                    Coil.imageLoader(poster.context).enqueue(req)
                } else {
                    poster.setImageDrawable(null)
                }

                val downloaded = task.downloadedBytes.coerceAtLeast(0L)
                val total = task.totalBytes
                // Progress in tenths of a percent, 0 to 1000; an unknown total (0 or less) shows
                // 0. Example: 1 of 3 bytes gives 333, shown as 33.3%.
                val tenths = if (total > 0L) ((downloaded * 1000L) / total).coerceIn(0L, 1000L).toInt() else 0

                progress.progress = tenths
                infoLine.text = buildInfoLine(task, downloaded, total, tenths)

                val iconRes = when (task.status) {
                    1 -> R.drawable.ic_download_pause
                    2 -> R.drawable.ic_download_open_external
                    else -> R.drawable.ic_download_resume
                }
                pauseResume.contentDescription = when (task.status) {
                    1 -> "Pause download"
                    2 -> "Open file"
                    4 -> "Retry download"
                    else -> "Resume download"
                }
                // mutate keeps the grey tint on this row's own drawable copy.
                pauseResume.setImageDrawable(AppCompatResources.getDrawable(itemView.context, iconRes)?.mutate()?.apply {
                    setTint(0xFF5E6772.toInt())
                })
                pauseResume.setOnClickListener { onPauseResume(task) }
                // Tapping the row does the same as the button; a long press opens the menu.
                itemView.setOnClickListener { onPauseResume(task) }
                itemView.setOnLongClickListener {
                    showActionsMenu(task)
                    true
                }
            }

            private fun showActionsMenu(task: DalredorDownloadTask) {
                // Anchored on the action button. The first entry mirrors the button's action but
                // has no retry wording for status 4.
                val menu = PopupMenu(itemView.context, pauseResume)
                val primaryTitle = when (task.status) {
                    1 -> "Pause download"
                    2 -> "Open file"
                    else -> "Resume download"
                }
                menu.menu.add(0, 1, 0, primaryTitle)
                menu.menu.add(0, 2, 1, "Download again")
                menu.menu.add(0, 3, 2, "Delete")
                // Item ids 1 to 3 match the add calls above; any other id returns false as
                // unhandled.
                menu.setOnMenuItemClickListener {
                    when (it.itemId) {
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

    /**
     * Surrounds text with U+200E left-to-right marks so numbers and units keep their order inside
     * the RTL layout.
     */
    private fun ltrWrap(value: String): String = "\u200E$value\u200E"

    private fun formatBytesRaw(value: Long): String {
        // Negative sizes read 'Unknown', and units are binary. Example: 5,242,880 gives '5.0 MB',
        // while 1,536 gives '2 KB' because KB shows no decimals.
        if (value < 0L) return "Unknown"
        val d = value.toDouble()
        return when {
            d >= 1024.0 * 1024.0 * 1024.0 -> String.format(Locale.US, "%.2f GB", d / (1024.0 * 1024.0 * 1024.0))
            d >= 1024.0 * 1024.0 -> String.format(Locale.US, "%.1f MB", d / (1024.0 * 1024.0))
            d >= 1024.0 -> String.format(Locale.US, "%.0f KB", d / 1024.0)
            else -> "$value B"
        }
    }

    private fun formatBytes(value: Long): String {
        val raw = formatBytesRaw(value)
        // 'Unknown' is left unwrapped, and every other value is LTR-marked.
        return if (raw == "Unknown") raw else ltrWrap(raw)
    }

    private fun formatSizePair(downloaded: Long, total: Long): String {
        // With a known total both sizes are joined and then wrapped once as a whole, e.g. '1.0 MB
        // / 4.0 MB'; otherwise only the downloaded size shows.
        return if (total > 0L) ltrWrap("${formatBytesRaw(downloaded)} / ${formatBytesRaw(total)}") else formatBytes(downloaded)
    }

    private fun formatSpeedCompact(bytesPerSec: Long): String {
        // Zero or negative speeds read '0 B/s'; otherwise one decimal is shown, e.g. 1,572,864
        // gives '1.5 M/s'.
        if (bytesPerSec <= 0L) return ltrWrap("0 B/s")
        val d = bytesPerSec.toDouble()
        val raw = when {
            d >= 1024.0 * 1024.0 * 1024.0 -> String.format(Locale.US, "%.1f G/s", d / (1024.0 * 1024.0 * 1024.0))
            d >= 1024.0 * 1024.0 -> String.format(Locale.US, "%.1f M/s", d / (1024.0 * 1024.0))
            d >= 1024.0 -> String.format(Locale.US, "%.1f K/s", d / 1024.0)
            else -> "$bytesPerSec B/s"
        }
        return ltrWrap(raw)
    }

    private fun formatEtaCompact(seconds: Long): String {
        // A negative ETA shows a dash and under a minute reads like '45s'; longer times use
        // DateUtils, e.g. 125 gives '02:05' and 3725 gives '1:02:05'.
        if (seconds < 0L) return "—"
        if (seconds < 60L) return ltrWrap("${seconds}s")
        return ltrWrap(DateUtils.formatElapsedTime(seconds))
    }

    private fun formatSizeCompact(value: Long): String {
        // Same thresholds as formatBytesRaw with shorter unit letters; only the done line uses it.
        if (value < 0L) return "Unknown"
        val d = value.toDouble()
        val raw = when {
            d >= 1024.0 * 1024.0 * 1024.0 -> String.format(Locale.US, "%.2f G", d / (1024.0 * 1024.0 * 1024.0))
            d >= 1024.0 * 1024.0 -> String.format(Locale.US, "%.1f M", d / (1024.0 * 1024.0))
            d >= 1024.0 -> String.format(Locale.US, "%.0f K", d / 1024.0)
            else -> "$value B"
        }
        return ltrWrap(raw)
    }

    private fun buildInfoLine(task: DalredorDownloadTask, downloaded: Long, total: Long, tenths: Int): CharSequence {
        // A failed task with a message shows that message, cut to 40 characters, instead of its
        // sizes; this text is not LTR-wrapped.
        if (task.status == 4 && !task.errorMessage.isNullOrBlank()) {
            return "Error: ${shorten(task.errorMessage ?: "", 40)}"
        }

        return when (task.status) {
            // Downloading rows show speed, then the percent in the accent colour through a span,
            // then the ETA.
            1 -> {
                val speedTxt = formatSpeedCompact(task.speedBytesPerSec)
                val percentTxt = formatPercent(tenths)
                val etaTxt = formatEtaCompact(task.etaSec)
                SpannableStringBuilder().apply {
                    append(speedTxt)
                    append(" + ")
                    val start = length
                    append(percentTxt)
                    setSpan(ForegroundColorSpan(0xFFF5AD11.toInt()), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    append("   ")
                    append(etaTxt)
                }
            }
            2 -> {
                // Uses the total when known, otherwise the bytes downloaded.
                val doneSize = if (total > 0L) total else downloaded
                "${formatSizeCompact(doneSize)}   Done"
            }
            // Status 3 reads Paused; every other code, including 4 without a message, reads
            // Failed.
            3 -> {
                "${formatSizePair(downloaded, total)}   Paused"
            }
            else -> {
                "${formatSizePair(downloaded, total)}   Failed"
            }
        }
    }

    private fun shorten(text: String, max: Int): String {
        val clean = text.trim()
        // Keeps the result within max characters: a 50-character message becomes 39 characters
        // plus '…'.
        return if (clean.length <= max) clean else clean.take(max - 1) + "…"
    }

    private fun formatPercent(tenths: Int): String {
        // Example: 257 gives '25.7%' and 1000 gives '100%'; values outside 0 to 1000 are clamped.
        val safe = tenths.coerceIn(0, 1000)
        val whole = safe / 10
        val frac = safe % 10
        val raw = if (frac == 0) "$whole%" else "$whole.$frac%"
        return ltrWrap(raw)
    }

    companion object {
        /**
         * Rows added per page, and how many rows from the end trigger the next page.
         */
        private const val DOWNLOADS_PAGE_SIZE = 10
        private const val LOAD_MORE_THRESHOLD = 4
    }
}
