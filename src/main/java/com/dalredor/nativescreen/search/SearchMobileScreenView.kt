/*
 * Builds a full-screen, right-to-left title search with a text field, a filters button and a
 * three-column result grid that loads more as it scrolls. Typing schedules a debounced query,
 * while the editor action, the apply button and the clear button run one at once; each path ends
 * in resetAndLoad or clearResultsForInput. Network calls run one at a time on a single background
 * executor, and their results are posted to the main thread, where requestEpoch drops responses
 * from superseded searches. The filter sheet edits a copy of filters that only the apply button
 * writes back, and taxonomy options for the sheet are fetched once when the view is built.
 */
package com.dalredor.nativescreen.search

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalredor.R
import com.dalredor.nativescreen.NativeFonts
import com.dalredor.nativescreen.NativeImageLoader
import com.dalredor.nativescreen.net.FkApiClient
import com.dalredor.nativescreen.querygrid.QueryItem
import com.dalredor.nativescreen.querygrid.QueryResponseParser
import com.dalredor.nativescreen.taxtv.TaxTvItem
import com.dalredor.nativescreen.taxtv.TaxTvStore
import com.dalredor.util.SafeUserMessage
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Delay after the last keystroke before a typed query runs. Each edit restarts it, so typing with
 * gaps shorter than 320 ms sends nothing until the pause.
 */
private const val SEARCH_DEBOUNCE_MS = 320L

/**
 * Page size sent as per_page. A page that returns fewer items than this ends paging (see hasMore).
 */
private const val SEARCH_PER_PAGE = 36

/**
 * Upper bound on the rows held in the grid. When a page pushes the count past it, the oldest rows
 * are dropped from the front.
 */
private const val SEARCH_MAX_ITEMS = 1200

/**
 * Takes the context, the API base used for every request, and a Long callback that is handed to
 * the grid adapter. View state is changed on the main thread; executor tasks reach it only by
 * posting to mainHandler.
 */
class SearchMobileScreenView(
    private val ctx: Context,
    private val apiBase: String,
    private val onOpenSingle: (Long) -> Unit
) : FrameLayout(ctx) {

    /**
     * A single thread, so the taxonomy fetch and page loads run strictly in submission order, one
     * at a time. A slow request delays every later one.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Carries background results back to the UI thread and also runs the pending debounce
     * runnable.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Live filters read by buildQueryMap. The sheet edits a copy, and only apply or clear change
     * this object.
     */
    private val filters = SearchFilters()
    /**
     * Trimmed query last committed by the debounce, the editor action or syncQueryFromInput. It
     * can lag behind the field's text while a debounce is pending.
     */
    private var queryText: String = ""

    /**
     * Rows shown by the grid adapter, in load order. Every change made to it here is followed by a
     * matching notify call on the adapter.
     */
    private val items = ArrayList<QueryItem>()
    /**
     * Ids present in items, used to drop repeats across pages. It is kept in step with items on
     * add, trim and clear.
     */
    private val loadedIds = HashSet<Long>()
    /**
     * Last page merged for the current epoch. It is 0 before the first page arrives, so the next
     * page requested is always currentPage + 1.
     */
    private var currentPage = 0
    /**
     * Turns false once a page comes back shorter than SEARCH_PER_PAGE, or after
     * clearResultsForInput. While false, maybeLoadNext does nothing.
     */
    private var hasMore = true
    /**
     * loadingInitial is set while page 1 of a new search is in flight, and loadingMore while a
     * later page is. Either one blocks maybeLoadNext, and both drive updateState.
     */
    private var loadingInitial = false
    private var loadingMore = false
    /**
     * Message from the last failed load of the current epoch. A non-blank message with no rows
     * makes the center text a tappable retry.
     */
    private var lastError: String? = null
    /**
     * Incremented on every reset or clear. Each load captures it and drops its posted result if
     * the value has moved on by the time the result arrives.
     */
    private var requestEpoch = 0
    /**
     * The pending debounced query, kept so a newer edit, an immediate submit or detachment can
     * cancel it.
     */
    private var debounceRunnable: Runnable? = null
    /**
     * Options for the four taxonomy selectors. They are empty until the fetch completes, then
     * filled by buildTaxonomyOptions or, on failure, with a single null-key option.
     */
    private val categoryOptions = ArrayList<SearchChoiceOption>()
    private val genreOptions = ArrayList<SearchChoiceOption>()
    private val countryOptions = ArrayList<SearchChoiceOption>()
    private val languageOptions = ArrayList<SearchChoiceOption>()
    /**
     * Selector titles, replaced by the fetched section titles when those are non-blank.
     */
    private var categorySectionTitle = "دسته‌بندی"
    private var genreSectionTitle = "ژانرها"
    private var countrySectionTitle = "کشورها"
    private var languageSectionTitle = "زبان‌ها"

    /**
     * Assigned in buildLayout, which init calls first; any method that reads these before then
     * throws.
     */
    private lateinit var searchInput: EditText
    private lateinit var filterButton: LinearLayout
    private lateinit var filterButtonText: TextView
    private lateinit var gridRv: RecyclerView
    private lateinit var centerWrap: LinearLayout
    private lateinit var centerLoading: ProgressBar
    private lateinit var centerText: TextView
    private lateinit var loadingMoreOverlay: FrameLayout

    private lateinit var gridAdapter: SearchMobileGridAdapter

    /**
     * Order matters: buildLayout must assign the lateinit views before updateFilterButtonState and
     * updateState read them. loadTaxonomyOptions only queues work whose result arrives later.
     */
    init {
        setBackgroundColor(Color.parseColor("#070B10"))
        buildLayout()
        loadTaxonomyOptions()
        updateFilterButtonState()
        updateState()
        // Deferred with post, so focus and the soft keyboard are requested after construction
        // returns rather than during it.
        searchInput.post {
            searchInput.isFocusableInTouchMode = true
            searchInput.requestFocus()
            // The keyboard is asked for only when the service lookup returns an
            // InputMethodManager.
            ctx.getSystemService(Context.INPUT_METHOD_SERVICE)?.let { imm ->
                if (imm is InputMethodManager) {
                    imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
    }

    /**
     * Cancels a pending debounced query and interrupts background work. After shutdownNow the
     * executor rejects new tasks, but runnables already posted to mainHandler can still run.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        debounceRunnable?.let { mainHandler.removeCallbacks(it) }
        executor.shutdownNow()
    }

    /**
     * Builds the view tree once: a search row with the input column and the filters column, above
     * a content frame. That frame stacks the grid, the center status and the load-more overlay,
     * with later children drawn on top.
     */
    private fun buildLayout() {
        val sidePad = dp(10)
        val searchH = dp(48)

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(0, 0, 0, dp(6))
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        }
        addView(root)

        val searchRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_VERTICAL
        }
        root.addView(searchRow, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        val rightSearchColumn = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = solidBg(0x111C2633)
        }
        searchInput = EditText(ctx).apply {
            hint = "جستجو عنوان"
            setHintTextColor(0x84B9CADC.toInt())
            setTextColor(0xF2FFFFFF.toInt())
            textSize = 14f
            minHeight = dp(48)
            maxLines = 1
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            textDirection = View.TEXT_DIRECTION_RTL
            setTextLocale(Locale("fa"))
            typeface = NativeFonts.medium(ctx) ?: typeface
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = null
            // Any search-like IME action, including IME_ACTION_UNSPECIFIED, or an Enter key press
            // submits at once instead of waiting for the debounce.
            setOnEditorActionListener { _, actionId, event ->
                val isSearchAction = actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                // Only ACTION_DOWN submits, so one Enter press does not submit twice on key up (a
                // hardware Enter reports its key up as IME_ACTION_UNSPECIFIED too; it is consumed).
                val isEnterKey = event != null &&
                    event.keyCode == KeyEvent.KEYCODE_ENTER &&
                    event.action == KeyEvent.ACTION_DOWN
                if (isSearchAction || isEnterKey) {
                    // A null event means the action came from the soft keyboard. A key event
                    // submits only on ACTION_DOWN, though the up event is still consumed by
                    // returning true.
                    if (event == null || event.action == KeyEvent.ACTION_DOWN) submitQueryNow()
                    true
                } else {
                    false
                }
            }
            // Every edit, including text set in code, goes through the debounce.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    scheduleQueryDebounce()
                }
            })
        }
        val inputTopSep = View(ctx).apply {
            setBackgroundColor(0x30FFFFFF)
        }
        rightSearchColumn.addView(inputTopSep, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(1)
        ))
        rightSearchColumn.addView(searchInput, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            searchH
        ))
        val inputBottomSep = View(ctx).apply {
            setBackgroundColor(0x30FFFFFF)
        }
        rightSearchColumn.addView(inputBottomSep, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(1)
        ))
        // Zero width with weight 1 lets the input column take all the width left after the filters
        // column. The height of searchH + 2 dp leaves room for the two 1 dp separators.
        searchRow.addView(
            rightSearchColumn,
            LinearLayout.LayoutParams(
                0,
                searchH + dp(2),
                1f
            ).apply {
                marginStart = dp(12)
            }
        )

        // A frame, so the 1 dp right separator can overlay the holder's edge instead of taking
        // width in a row.
        val filterColumn = FrameLayout(ctx).apply {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = solidBg(0x111C2633)
        }
        val filterHolder = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = solidBg(0x111C2633)
        }

        // Its first child must stay the icon, because updateFilterButtonState recolors
        // getChildAt(0) as an ImageView.
        filterButton = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER
            minimumHeight = searchH
            setPadding(dp(12), dp(8), dp(12), dp(8))
            background = solidBg(0x111C2633)
            isClickable = true
            isFocusable = true
            setOnClickListener { showFilterSheet() }
        }
        val filterIcon = ImageView(ctx).apply {
            setImageResource(R.drawable.ic_search_filter)
            setColorFilter(Color.WHITE)
        }
        filterButton.addView(filterIcon, LinearLayout.LayoutParams(dp(20), dp(20)))
        filterButtonText = TextView(ctx).apply {
            text = "فیلترها"
            setTextColor(Color.WHITE)
            textSize = 13f
            typeface = NativeFonts.medium(ctx) ?: typeface
            includeFontPadding = false
            gravity = Gravity.CENTER
        }
        filterButton.addView(filterButtonText, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            marginEnd = dp(6)
        })
        val filterTopSep = View(ctx).apply {
            setBackgroundColor(0x30FFFFFF)
        }
        filterHolder.addView(filterTopSep, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(1)
        ))
        filterHolder.addView(filterButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            searchH
        ))
        val filterBottomSep = View(ctx).apply {
            setBackgroundColor(0x30FFFFFF)
        }
        filterHolder.addView(filterBottomSep, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(1)
        ))
        filterColumn.addView(filterHolder, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        val filterRightSep = View(ctx).apply {
            setBackgroundColor(0x30FFFFFF)
        }
        filterColumn.addView(filterRightSep, FrameLayout.LayoutParams(
            dp(1),
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.RIGHT
        ))
        searchRow.addView(
            filterColumn,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                searchH + dp(2)
            )
        )

        // Zero height with weight 1 gives the content all the height below the search row.
        val content = FrameLayout(ctx).apply {
            setPadding(sidePad, 0, sidePad, 0)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            ).apply {
                topMargin = dp(12)
            }
        }
        root.addView(content)

        // Cell size comes from the screen width, not from this view's width. Example at density
        // 2.75 on a 1080 px screen: sidePad and hGap are 27, availableWidth is 1080 − 54 = 1026,
        // and cellWidth is (1026 − 54) / 3 = 324, above the dp(102) = 280 floor. That gives
        // posterHeight 486, textHeight 110 and itemHeight 596.
        val columns = 3
        val hGap = dp(10)
        val vGap = dp(14)
        val scenePad = sidePad * 2
        val availableWidth = (resources.displayMetrics.widthPixels - scenePad).coerceAtLeast(0)
        val cellWidth = ((availableWidth - (hGap * (columns - 1))) / columns)
            .coerceAtLeast(dp(102))
        // Posters are one and a half times as tall as they are wide.
        val posterHeight = (cellWidth * 1.5f).toInt()
        val textHeight = dp(40)
        val itemHeight = posterHeight + textHeight

        // The adapter is handed the items list and the fixed cell and poster sizes. Every later
        // change to items is paired with a notify call on this adapter.
        gridAdapter = SearchMobileGridAdapter(items, NativeImageLoader.get(ctx), onOpenSingle).also {
            it.setItemSize(cellWidth, itemHeight, cellWidth, posterHeight)
        }

        gridRv = RecyclerView(ctx).apply {
            layoutManager = GridLayoutManager(ctx, columns)
            adapter = gridAdapter
            // Adapter changes do not re-measure the RecyclerView itself, change animations are
            // off, 15 off-screen views stay bound, and the pool keeps up to 24 views of type 0.
            setHasFixedSize(true)
            itemAnimator = null
            setItemViewCacheSize(15)
            recycledViewPool.setMaxRecycledViews(0, 24)
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            clipChildren = false
            clipToPadding = false
            overScrollMode = View.OVER_SCROLL_NEVER
            setPaddingRelative(0, dp(4), 0, dp(26))
            addItemDecoration(SearchGridSpacingDecoration(hGap, vGap))
            // Prefetch trigger: once the last visible position is within 12 of the end,
            // maybeLoadNext is called. For example, with 36 items, reaching position 24 fires it.
            // Repeated scroll callbacks are harmless because maybeLoadNext returns while a load is
            // running.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val lm = recyclerView.layoutManager as? GridLayoutManager ?: return
                    val totalCount = lm.itemCount
                    val lastVisible = lm.findLastVisibleItemPosition()
                    if (totalCount <= 0) return
                    if (lastVisible >= totalCount - 12) {
                        maybeLoadNext()
                    }
                }
            })
        }
        content.addView(gridRv, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // Doubles as the retry button: a tap reloads only when an error is shown and nothing is
        // loading. updateState also turns isClickable off in every other state.
        centerWrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setOnClickListener {
                if (!lastError.isNullOrBlank() && !loadingInitial && !loadingMore) {
                    resetAndLoad()
                }
            }
        }
        centerLoading = ProgressBar(ctx).apply {
            isIndeterminate = true
            visibility = View.GONE
        }
        centerText = TextView(ctx).apply {
            setTextColor(0xCCFFFFFF.toInt())
            textSize = 14f
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            typeface = NativeFonts.medium(ctx) ?: typeface
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        centerWrap.addView(centerLoading)
        centerWrap.addView(centerText)
        content.addView(centerWrap, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // Neither clickable nor focusable, so touches pass through to the grid while the pill
        // shows at the bottom.
        loadingMoreOverlay = FrameLayout(ctx).apply {
            visibility = View.GONE
            isClickable = false
            isFocusable = false
        }
        val moreWrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = roundedBg(0xD9000000.toInt(), 0x26FFFFFF, dp(14))
        }
        val moreProgress = ProgressBar(ctx).apply {
            isIndeterminate = true
            layoutParams = LinearLayout.LayoutParams(dp(14), dp(14))
        }
        val moreText = TextView(ctx).apply {
            text = "در حال دریافت عناوین بیشتر..."
            setTextColor(0xCCFFFFFF.toInt())
            textSize = 12f
            gravity = Gravity.CENTER
            typeface = NativeFonts.medium(ctx) ?: typeface
        }
        moreWrap.addView(moreProgress)
        moreWrap.addView(moreText, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp(8)
        })
        loadingMoreOverlay.addView(moreWrap, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(18)
        })
        content.addView(loadingMoreOverlay, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
    }

    /**
     * Called after every text change, and it always cancels the pending run first. If the trimmed
     * text equals the committed query and would run, nothing is rescheduled; for example, adding a
     * trailing space to ab keeps the current results. Otherwise the runnable re-reads the field
     * when it fires, commits the text, and then either reloads or clears.
     */
    private fun scheduleQueryDebounce() {
        val normalized = searchInput.text?.toString()?.trim().orEmpty()
        debounceRunnable?.let { mainHandler.removeCallbacks(it) }
        if (normalized == queryText && shouldRunQuery(normalized)) return
        val runnable = Runnable {
            val next = searchInput.text?.toString()?.trim().orEmpty()
            if (shouldRunQuery(next)) {
                queryText = next
                resetAndLoad()
            } else {
                queryText = next
                clearResultsForInput()
            }
        }
        debounceRunnable = runnable
        mainHandler.postDelayed(runnable, SEARCH_DEBOUNCE_MS)
    }

    /**
     * Runs the current text immediately and drops any pending debounce, so the same text is not
     * loaded twice.
     */
    private fun submitQueryNow() {
        debounceRunnable?.let { mainHandler.removeCallbacks(it) }
        debounceRunnable = null
        val normalized = searchInput.text?.toString()?.trim().orEmpty()
        queryText = normalized
        if (shouldRunQuery(normalized)) {
            resetAndLoad()
        } else {
            clearResultsForInput()
        }
    }

    /**
     * Commits the field's trimmed text and cancels the debounce without loading. Callers then
     * choose between resetAndLoad and clearResultsForInput.
     */
    private fun syncQueryFromInput(): String {
        debounceRunnable?.let { mainHandler.removeCallbacks(it) }
        debounceRunnable = null
        val normalized = searchInput.text?.toString()?.trim().orEmpty()
        queryText = normalized
        return normalized
    }

    /**
     * Puts the screen into its idle state. Bumping requestEpoch makes any in-flight page discard
     * its result, and hasMore = false stops the scroll listener from loading. Removal is announced
     * to the adapter only when rows existed, and both branches reset the adapter's entrance
     * animation state.
     */
    private fun clearResultsForInput() {
        requestEpoch++
        currentPage = 0
        hasMore = false
        loadingInitial = false
        loadingMore = false
        lastError = null

        if (items.isNotEmpty()) {
            val size = items.size
            items.clear()
            loadedIds.clear()
            gridAdapter.clearEntranceAnimationState()
            gridAdapter.notifyItemRangeRemoved(0, size)
        } else {
            items.clear()
            loadedIds.clear()
            gridAdapter.clearEntranceAnimationState()
        }
        updateState()
    }

    /**
     * Starts a fresh search from page 1, or falls back to clearing when the committed query would
     * not run. A new epoch is taken before the rows are cleared, so pages from the previous search
     * are ignored. loadingInitial makes updateState show the center spinner while the grid is
     * empty.
     */
    private fun resetAndLoad() {
        if (!shouldRunQuery(queryText.trim())) {
            clearResultsForInput()
            return
        }
        val epoch = ++requestEpoch
        currentPage = 0
        hasMore = true
        loadingInitial = true
        loadingMore = false
        lastError = null

        if (items.isNotEmpty()) {
            val size = items.size
            items.clear()
            loadedIds.clear()
            gridAdapter.clearEntranceAnimationState()
            gridAdapter.notifyItemRangeRemoved(0, size)
        } else {
            items.clear()
            loadedIds.clear()
            gridAdapter.clearEntranceAnimationState()
        }
        updateState()
        loadPageInternal(page = 1, epoch = epoch)
    }

    /**
     * Requests the page after currentPage under the current epoch. It returns early for a query
     * that would not run, while any load is in flight, or after a short page.
     */
    private fun maybeLoadNext() {
        if (!shouldRunQuery(queryText.trim())) return
        if (loadingInitial || loadingMore || !hasMore) return
        loadingMore = true
        updateState()
        loadPageInternal(page = currentPage + 1, epoch = requestEpoch)
    }

    /**
     * Fetches one page on the executor, where building the query map, the signed GET and parsing
     * all happen off the main thread. Merging into items happens in a runnable posted to
     * mainHandler. That runnable first compares its captured epoch with requestEpoch and returns
     * if a reset or clear happened in the meantime.
     */
    private fun loadPageInternal(page: Int, epoch: Int) {
        executor.execute {
            try {
                // buildQueryMap reads filters and queryText here, on the executor thread, so the
                // request uses their values when the task starts rather than when it was queued.
                val params = buildQueryMap(page)
                val raw = FkApiClient.signedGet(apiBase, "/query", params)
                val pageItems = QueryResponseParser.parseItems(raw)
                mainHandler.post {
                    if (epoch != requestEpoch) return@post
                    val pageNewItems = ArrayList<QueryItem>()
                    // Deduplicates by id across pages: loadedIds.add returns false for an id
                    // already shown, so only unseen items are inserted.
                    for (item in pageItems) {
                        if (loadedIds.add(item.id)) {
                            pageNewItems.add(item)
                        }
                    }
                    val oldSize = items.size
                    items.addAll(pageNewItems)
                    if (pageNewItems.isNotEmpty()) {
                        gridAdapter.notifyItemRangeInserted(oldSize, pageNewItems.size)
                    }

                    // Keep memory bounded for very long infinite scrolls.
                    if (items.size > SEARCH_MAX_ITEMS) {
                        // Example: with 1190 rows and 36 new ones, the size is 1226, so 26 rows
                        // are removed from the front. Their ids also leave loadedIds, so those
                        // items can be inserted again if a later page returns them.
                        val removeCount = items.size - SEARCH_MAX_ITEMS
                        for (idx in 0 until removeCount) {
                            val removed = items.removeAt(0)
                            loadedIds.remove(removed.id)
                        }
                        gridAdapter.notifyItemRangeRemoved(0, removeCount)
                    }

                    // hasMore counts the raw page size before deduplication. A page of 36 items
                    // that were all repeats still keeps paging on, while a page of 20 new items
                    // ends it.
                    currentPage = page
                    hasMore = pageItems.size >= SEARCH_PER_PAGE
                    loadingInitial = false
                    loadingMore = false
                    lastError = null
                    updateState()
                }
            } catch (t: Throwable) {
                // A failure keeps any rows already shown. updateState shows the message with a
                // retry hint only when the grid is empty.
                mainHandler.post {
                    if (epoch != requestEpoch) return@post
                    loadingInitial = false
                    loadingMore = false
                    lastError = SafeUserMessage.fromThrowable(t, "خطا در دریافت نتایج")
                    updateState()
                }
            }
        }
    }

    /**
     * Builds the request parameters in insertion order. page, per_page, order, post_type and str
     * are always present, str even when empty for a filter-only search; every other entry is added
     * only when set. Genre, country, language and writer become indexed pairs, with indices
     * packed. For example, genre Drama plus writer X gives meta_key[0]=genre, meta_value[0]=Drama,
     * meta_key[1]=writer and meta_value[1]=X.
     */
    private fun buildQueryMap(page: Int): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        out["page"] = page.toString()
        out["per_page"] = SEARCH_PER_PAGE.toString()
        out["order"] = filters.order
        out["post_type"] = filters.postType
        out["str"] = queryText.trim()

        filters.categorySlug?.takeIf { it.isNotBlank() }?.let { out["slug"] = it }

        filters.actor.trim().takeIf { it.isNotEmpty() }?.let { out["actor"] = it }
        filters.director.trim().takeIf { it.isNotEmpty() }?.let { out["director"] = it }
        filters.imdbRate?.takeIf { it.isNotBlank() }?.let { out["imdbRate"] = it }

        // Year bounds are passed through as the strings chosen in the sheet, and only when
        // non-blank.
        if (filters.minYear.isNotBlank()) {
            out["min_yaer"] = filters.minYear
        }
        if (filters.maxYear.isNotBlank()) {
            out["max_yaer"] = filters.maxYear
        }

        val metaPairs = ArrayList<Pair<String, String>>(4)
        filters.genre?.takeIf { it.isNotBlank() }?.let { metaPairs.add("genre" to it) }
        filters.country?.takeIf { it.isNotBlank() }?.let { metaPairs.add("country" to it) }
        filters.language?.takeIf { it.isNotBlank() }?.let { metaPairs.add("language" to it) }
        filters.writer.trim().takeIf { it.isNotEmpty() }?.let { metaPairs.add("writer" to it) }
        metaPairs.forEachIndexed { idx, pair ->
            out["meta_key[$idx]"] = pair.first
            out["meta_value[$idx]"] = pair.second
        }

        // Flags are sent as 1 when on and left out when off.
        if (filters.dubbed) {
            out["dubbing"] = "1"
        }
        if (filters.k4) {
            out["k4"] = "1"
        }
        return out
    }

    /**
     * Derives the overlay and the center message from state, checked in priority order. A query
     * that would not run shows the minimum-length prompt; an initial load with an empty grid shows
     * the spinner; an error with an empty grid shows the message as a tappable retry; an empty
     * grid shows no-results; otherwise the center is hidden. The load-more overlay follows
     * loadingMore alone.
     */
    private fun updateState() {
        loadingMoreOverlay.visibility = if (loadingMore) View.VISIBLE else View.GONE
        val normalizedQuery = queryText.trim()
        if (!shouldRunQuery(normalizedQuery)) {
            centerWrap.visibility = View.VISIBLE
            centerLoading.visibility = View.GONE
            centerWrap.isClickable = false
            centerText.text = "برای جستجو حداقل 2 کاراکتر وارد کنید."
            return
        }

        if (loadingInitial && items.isEmpty()) {
            centerWrap.visibility = View.VISIBLE
            centerLoading.visibility = View.VISIBLE
            centerWrap.isClickable = false
            centerText.text = "در حال دریافت اطلاعات..."
            return
        }

        centerLoading.visibility = View.GONE
        if (!lastError.isNullOrBlank() && items.isEmpty()) {
            centerWrap.visibility = View.VISIBLE
            centerWrap.isClickable = true
            centerText.text = "$lastError\nبرای تلاش دوباره لمس کنید."
            return
        }

        if (items.isEmpty()) {
            centerWrap.visibility = View.VISIBLE
            centerWrap.isClickable = false
            centerText.text = "نتیجه‌ای برای جستجوی شما پیدا نشد."
            return
        }

        centerWrap.visibility = View.GONE
        centerWrap.isClickable = false
    }

    /**
     * Fills the button with the accent color and darkens its text and icon whenever any filter
     * differs from its default.
     */
    private fun updateFilterButtonState() {
        val hasFilters = hasAnyFilterApplied()
        filterButton.background = if (hasFilters) solidBg(0xFFF5AD11.toInt()) else solidBg(0x111C2633)
        filterButtonText.setTextColor(if (hasFilters) 0xFF14191C.toInt() else Color.WHITE)
        val iconColor = if (hasFilters) 0xFF14191C.toInt() else Color.WHITE
        val icon = filterButton.getChildAt(0) as? ImageView
        icon?.setColorFilter(iconColor)
    }

    /**
     * Fetches section titles and option lists on the executor, in the same queue as page loads. A
     * null payload or any exception puts one null-key option into each list that is still empty,
     * so the sheet always offers the unfiltered choice. Lists that are already filled are left
     * alone.
     */
    private fun loadTaxonomyOptions() {
        executor.execute {
            try {
                val payload = TaxTvStore.fetch(apiBase, false, 0L)
                mainHandler.post {
                    if (payload == null) {
                        if (categoryOptions.isEmpty()) categoryOptions.add(SearchChoiceOption(null, "همه"))
                        if (genreOptions.isEmpty()) genreOptions.add(SearchChoiceOption(null, "همه"))
                        if (countryOptions.isEmpty()) countryOptions.add(SearchChoiceOption(null, "همه"))
                        if (languageOptions.isEmpty()) languageOptions.add(SearchChoiceOption(null, "همه"))
                        return@post
                    }

                    // A missing or blank fetched title keeps the default title.
                    categorySectionTitle = payload.category?.title?.trim()?.takeIf { it.isNotBlank() } ?: "دسته‌بندی"
                    genreSectionTitle = payload.genre?.title?.trim()?.takeIf { it.isNotBlank() } ?: "ژانرها"
                    countrySectionTitle = payload.country?.title?.trim()?.takeIf { it.isNotBlank() } ?: "کشورها"
                    languageSectionTitle = payload.language?.title?.trim()?.takeIf { it.isNotBlank() } ?: "زبان‌ها"

                    buildTaxonomyOptions(
                        categories = payload.category?.items.orEmpty(),
                        genresMovie = payload.genre?.items.orEmpty(),
                        genresSeries = payload.genreSeries?.items.orEmpty(),
                        countries = payload.country?.items.orEmpty(),
                        languages = payload.language?.items.orEmpty()
                    )
                }
            } catch (_: Throwable) {
                mainHandler.post {
                    if (categoryOptions.isEmpty()) categoryOptions.add(SearchChoiceOption(null, "همه"))
                    if (genreOptions.isEmpty()) genreOptions.add(SearchChoiceOption(null, "همه"))
                    if (countryOptions.isEmpty()) countryOptions.add(SearchChoiceOption(null, "همه"))
                    if (languageOptions.isEmpty()) languageOptions.add(SearchChoiceOption(null, "همه"))
                }
            }
        }
    }

    /**
     * Rebuilds all four option lists, each starting with a null-key option. Categories are keyed
     * by slug and labelled by name, and an entry needs both; genres, countries and languages use
     * the trimmed name as both key and label. Repeats are dropped with the first one winning, so a
     * genre named in both the movie and series lists appears once.
     */
    private fun buildTaxonomyOptions(
        categories: List<TaxTvItem>,
        genresMovie: List<TaxTvItem>,
        genresSeries: List<TaxTvItem>,
        countries: List<TaxTvItem>,
        languages: List<TaxTvItem>
    ) {
        // Sources are read in the order given, so movie genres come before series genres.
        fun buildSectionOptions(out: ArrayList<SearchChoiceOption>, vararg sources: List<TaxTvItem>) {
            out.clear()
            out.add(SearchChoiceOption(null, "همه"))
            val seen = HashSet<String>()
            for (src in sources) {
                for (item in src) {
                    val name = item.name?.trim().orEmpty()
                    if (name.isBlank()) continue
                    if (seen.add(name)) {
                        out.add(SearchChoiceOption(name, name))
                    }
                }
            }
        }

        categoryOptions.clear()
        categoryOptions.add(SearchChoiceOption(null, "همه"))
        val seenSlug = HashSet<String>()
        for (item in categories) {
            val slug = item.slug?.trim().orEmpty()
            val label = item.name?.trim().orEmpty()
            if (slug.isBlank() || label.isBlank()) continue
            if (seenSlug.add(slug)) categoryOptions.add(SearchChoiceOption(slug, label))
        }

        buildSectionOptions(genreOptions, genresMovie, genresSeries)
        buildSectionOptions(countryOptions, countries)
        buildSectionOptions(languageOptions, languages)

        // Clears live selections whose key is no longer offered, then restyles the button. For
        // example, a saved genre missing from the new list becomes null, which can turn the filter
        // highlight off.
        if (!filters.categorySlug.isNullOrBlank() && categoryOptions.none { it.key == filters.categorySlug }) {
            filters.categorySlug = null
        }
        if (!filters.genre.isNullOrBlank() && genreOptions.none { it.key == filters.genre }) {
            filters.genre = null
        }
        if (!filters.country.isNullOrBlank() && countryOptions.none { it.key == filters.country }) {
            filters.country = null
        }
        if (!filters.language.isNullOrBlank() && languageOptions.none { it.key == filters.language }) {
            filters.language = null
        }
        updateFilterButtonState()
    }

    /**
     * The lists are empty until the taxonomy fetch completes, and meanwhile the sheet offers only
     * the null-key option.
     */
    private fun taxonomyOptionsOrFallback(src: List<SearchChoiceOption>): List<SearchChoiceOption> {
        return if (src.isEmpty()) listOf(SearchChoiceOption(null, "همه")) else src
    }

    /**
     * Returns the label of the option whose key equals selectedKey. A null key matches the
     * null-key first option, and a key not in the list gives fallback.
     */
    internal fun selectedLabel(options: List<SearchChoiceOption>, selectedKey: String?, fallback: String = "همه"): String {
        return options.firstOrNull { it.key == selectedKey }?.label ?: fallback
    }

    /**
     * Opens a new bottom sheet bound to draft, a copy of filters. Selectors and chips change only
     * the draft, and the three name inputs are read only when apply is tapped, so dismissing the
     * sheet discards every edit. Apply commits the draft through ApplyClickListener, while clear
     * resets the live filters directly and ignores the draft.
     */
    private fun showFilterSheet() {
        val draft = filters.copy()
        val dialog = BottomSheetDialog(ctx)
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(0xFF0C121A.toInt())
            setPadding(dp(16), dp(14), dp(16), dp(14))
        }

        val title = TextView(ctx).apply {
            text = "فیلترها"
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.RIGHT
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            typeface = NativeFonts.bold(ctx) ?: typeface
        }
        root.addView(title, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        addSpace(root, dp(8))

        // Labels are computed from the draft when the sheet opens and updated by each selector's
        // callback.
        val orderValue = TextView(ctx).apply {
            text = orderOptions().firstOrNull { it.key == draft.order }?.label ?: "جدیدترین"
        }
        root.addView(makeSelectorRow("مرتب‌سازی نتایج", orderValue) {
            showChoiceSheet("مرتب‌سازی نتایج", orderOptions(), draft.order) { selectedKey ->
                draft.order = selectedKey ?: "newest"
                orderValue.text = orderOptions().firstOrNull { it.key == draft.order }?.label ?: "جدیدترین"
            }
        })

        addSpace(root, dp(8))

        val imdbValue = TextView(ctx).apply {
            text = imdbOptions().firstOrNull { it.key == draft.imdbRate }?.label ?: "همه امتیازها"
        }
        root.addView(makeSelectorRow("امتیاز IMDb", imdbValue) {
            showChoiceSheet("امتیاز IMDb", imdbOptions(), draft.imdbRate) { selectedKey ->
                draft.imdbRate = selectedKey
                imdbValue.text = imdbOptions().firstOrNull { it.key == draft.imdbRate }?.label ?: "همه امتیازها"
            }
        })

        addSpace(root, dp(8))

        val typeValue = TextView(ctx).apply {
            text = postTypeOptions().firstOrNull { it.key == draft.postType }?.label ?: "همه"
        }
        root.addView(makeSelectorRow("نوع عنوان", typeValue) {
            showChoiceSheet("نوع عنوان", postTypeOptions(), draft.postType) { selectedKey ->
                draft.postType = selectedKey ?: "any"
                typeValue.text = postTypeOptions().firstOrNull { it.key == draft.postType }?.label ?: "همه"
            }
        })

        addSpace(root, dp(8))

        val categoryValue = TextView(ctx).apply {
            text = selectedLabel(taxonomyOptionsOrFallback(categoryOptions), draft.categorySlug)
        }
        // Options are read again on each tap, so a fetch that finishes while the sheet is open
        // appears on the next tap, though the label shown at open time stays.
        root.addView(makeSelectorRow(categorySectionTitle, categoryValue) {
            val options = taxonomyOptionsOrFallback(categoryOptions)
            showChoiceSheet(categorySectionTitle, options, draft.categorySlug) { selectedKey ->
                draft.categorySlug = selectedKey
                categoryValue.text = selectedLabel(options, draft.categorySlug)
            }
        })

        addSpace(root, dp(8))

        val genreValue = TextView(ctx).apply {
            text = selectedLabel(taxonomyOptionsOrFallback(genreOptions), draft.genre)
        }
        root.addView(makeSelectorRow(genreSectionTitle, genreValue) {
            val options = taxonomyOptionsOrFallback(genreOptions)
            showChoiceSheet(genreSectionTitle, options, draft.genre) { selectedKey ->
                draft.genre = selectedKey
                genreValue.text = selectedLabel(options, draft.genre)
            }
        })

        addSpace(root, dp(8))

        val countryValue = TextView(ctx).apply {
            text = selectedLabel(taxonomyOptionsOrFallback(countryOptions), draft.country)
        }
        root.addView(makeSelectorRow(countrySectionTitle, countryValue) {
            val options = taxonomyOptionsOrFallback(countryOptions)
            showChoiceSheet(countrySectionTitle, options, draft.country) { selectedKey ->
                draft.country = selectedKey
                countryValue.text = selectedLabel(options, draft.country)
            }
        })

        addSpace(root, dp(8))

        val languageValue = TextView(ctx).apply {
            text = selectedLabel(taxonomyOptionsOrFallback(languageOptions), draft.language)
        }
        root.addView(makeSelectorRow(languageSectionTitle, languageValue) {
            val options = taxonomyOptionsOrFallback(languageOptions)
            showChoiceSheet(languageSectionTitle, options, draft.language) { selectedKey ->
                draft.language = selectedKey
                languageValue.text = selectedLabel(options, draft.language)
            }
        })

        addSpace(root, dp(8))

        // Prefilled from the draft. Typed text reaches the draft only in applyFilters, which trims
        // it.
        val actorInput = makeSheetInput("نام بازیگر", draft.actor)
        root.addView(actorInput, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        addSpace(root, dp(8))

        val directorInput = makeSheetInput("نام کارگردان", draft.director)
        root.addView(directorInput, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        addSpace(root, dp(8))

        val writerInput = makeSheetInput("نام نویسنده", draft.writer)
        root.addView(writerInput, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        addSpace(root, dp(8))

        // Built once per sheet and shared by both year selectors.
        val yearChoices = yearChoiceOptions()
        val minYearValue = TextView(ctx)
        val maxYearValue = TextView(ctx)
        // A local helper bound to the two labels and the draft; the Companion qualifier calls the
        // three-argument version rather than this one.
        fun updateYearLabels() = Companion.updateYearLabels(minYearValue, draft, maxYearValue)
        updateYearLabels()

        root.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_VERTICAL
            addView(makeSelectorRow("از سال", minYearValue) {
                // An unset year is passed as null so that the null-key option shows as selected.
                // Picking a start later than the end raises the end: a start of 2015 with an end
                // of 2010 leaves both at 2015.
                showChoiceSheet("انتخاب سال شروع", yearChoices, draft.minYear.ifBlank { null }) { selected ->
                    draft.minYear = selected.orEmpty()
                    normalizeYearRange(draft)
                    updateYearLabels()
                }
            }, LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                marginStart = dp(4)
                marginEnd = dp(4)
            })
            addView(makeSelectorRow("تا سال", maxYearValue) {
                // Picking an end earlier than the start is overwritten by the start, because
                // normalizeYearRange only ever moves the end.
                showChoiceSheet("انتخاب سال پایان", yearChoices, draft.maxYear.ifBlank { null }) { selected ->
                    draft.maxYear = selected.orEmpty()
                    normalizeYearRange(draft)
                    updateYearLabels()
                }
            }, LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                marginStart = dp(4)
                marginEnd = dp(4)
            })
        })

        addSpace(root, dp(10))

        root.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_VERTICAL
            // Toggle chips flip the draft flag and restyle themselves, adding a check mark while
            // on.
            addView(makeSheetToggleChip("فقط دوبله", draft.dubbed) {
                draft.dubbed = !draft.dubbed
                it.text = if (draft.dubbed) "فقط دوبله ✓" else "فقط دوبله"
                it.setTextColor(if (draft.dubbed) 0xFF14191C.toInt() else 0xE8FFFFFF.toInt())
                it.background = if (draft.dubbed) {
                    roundedBg(0xFFF5AD11.toInt(), 0x00FFFFFF, dp(999))
                } else {
                    roundedBg(0x111C2633, 0x3A4E6074, dp(999))
                }
            }, LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                marginStart = dp(4)
                marginEnd = dp(4)
            })
            addView(makeSheetToggleChip("فقط 4K", draft.k4) {
                draft.k4 = !draft.k4
                it.text = if (draft.k4) "فقط 4K ✓" else "فقط 4K"
                it.setTextColor(if (draft.k4) 0xFF14191C.toInt() else 0xE8FFFFFF.toInt())
                it.background = if (draft.k4) {
                    roundedBg(0xFFF5AD11.toInt(), 0x00FFFFFF, dp(999))
                } else {
                    roundedBg(0x111C2633, 0x3A4E6074, dp(999))
                }
            }, LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                marginStart = dp(4)
                marginEnd = dp(4)
            })
        })

        addSpace(root, dp(12))

        root.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(ctx).apply {
                text = "اعمال فیلتر"
                gravity = Gravity.CENTER
                minHeight = dp(42)
                setTextColor(0xFF14191C.toInt())
                textSize = 13f
                typeface = NativeFonts.bold(ctx) ?: typeface
                setPadding(dp(14), dp(10), dp(14), dp(10))
                background = roundedBg(0xFFF5AD11.toInt(), 0x00FFFFFF, dp(12))
                // Apply commits the draft, including the name inputs, and then reloads or clears;
                // see applyFilters.
                setOnClickListener(ApplyClickListener(draft, actorInput, directorInput, writerInput, this@SearchMobileScreenView, dialog))
            }, LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                marginStart = dp(6)
                marginEnd = dp(6)
            })

            addView(TextView(ctx).apply {
                text = "پاک‌سازی"
                gravity = Gravity.CENTER
                minHeight = dp(42)
                setTextColor(0xFFE9A8AC.toInt())
                textSize = 13f
                typeface = NativeFonts.medium(ctx) ?: typeface
                setPadding(dp(14), dp(10), dp(14), dp(10))
                background = roundedBg(0x1A7C2427, 0x66EA5B62, dp(12))
                // Writes the defaults straight into the live filters, matching what
                // hasAnyFilterApplied treats as unset. Afterwards only the text length decides
                // whether a search runs.
                setOnClickListener {
                    val filters = this@SearchMobileScreenView.filters
                    filters.categorySlug = null
                    filters.order = "newest"
                    filters.imdbRate = null
                    filters.postType = "any"
                    filters.actor = ""
                    filters.director = ""
                    filters.writer = ""
                    filters.genre = null
                    filters.country = null
                    filters.language = null
                    filters.minYear = ""
                    filters.maxYear = ""
                    filters.dubbed = false
                    filters.k4 = false

                    // The live text is committed first, so the decision below uses what the field
                    // shows rather than a value still waiting on the debounce.
                    val liveQuery = syncQueryFromInput()
                    updateFilterButtonState()
                    dialog.dismiss()
                    if (shouldRunQuery(liveQuery)) {
                        resetAndLoad()
                    } else {
                        clearResultsForInput()
                    }
                }
            }, LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                marginStart = dp(6)
                marginEnd = dp(6)
            })
        })

        dialog.setContentView(root)
        dialog.show()
    }

    private fun addSpace(parent: LinearLayout, heightPx: Int) {
        parent.addView(View(ctx), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            heightPx
        ))
    }

    /**
     * True when any field differs from its default. Order newest, post type any, blank strings and
     * null keys all count as unset, and name fields are trimmed first.
     */
    private fun hasAnyFilterApplied(): Boolean {
        return !filters.categorySlug.isNullOrBlank() ||
            filters.order != "newest" ||
            !filters.imdbRate.isNullOrBlank() ||
            filters.postType != "any" ||
            filters.actor.trim().isNotEmpty() ||
            filters.director.trim().isNotEmpty() ||
            filters.writer.trim().isNotEmpty() ||
            !filters.genre.isNullOrBlank() ||
            !filters.country.isNullOrBlank() ||
            !filters.language.isNullOrBlank() ||
            filters.minYear.isNotBlank() ||
            filters.maxYear.isNotBlank() ||
            filters.dubbed ||
            filters.k4
    }

    /**
     * Gate for every load: at least two characters after trimming, or any active filter. For
     * example, a with no filters gives false and the prompt shows; a with 4K on gives true and
     * searches with that text.
     */
    private fun shouldRunQuery(rawQuery: String): Boolean {
        return rawQuery.trim().length >= 2 || hasAnyFilterApplied()
    }

    /**
     * Shows one tappable row per option in a new scrollable sheet. The row whose key equals
     * selectedKey is drawn as selected, and null matches the null-key option. A tap dismisses this
     * sheet before calling onSelected with that row's key.
     */
    private fun showChoiceSheet(
        title: String,
        options: List<SearchChoiceOption>,
        selectedKey: String?,
        onSelected: (String?) -> Unit
    ) {
        val dialog = BottomSheetDialog(ctx)
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(16), dp(14), dp(16), dp(12))
            setBackgroundColor(0xFF0C121A.toInt())
        }

        root.addView(TextView(ctx).apply {
            text = title
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.RIGHT
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            textDirection = View.TEXT_DIRECTION_RTL
            typeface = NativeFonts.bold(ctx) ?: typeface
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        val scroll = ScrollView(ctx).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        val list = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(0, dp(10), 0, 0)
        }
        scroll.addView(list)
        root.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp(8)
            bottomMargin = dp(8)
        })

        for (option in options) {
            val isSelected = option.key == selectedKey
            val row = TextView(ctx).apply {
                text = option.label
                setTextColor(if (isSelected) 0xFF14191C.toInt() else 0xECFFFFFF.toInt())
                textSize = 14f
                typeface = if (isSelected) {
                    NativeFonts.bold(ctx) ?: typeface
                } else {
                    NativeFonts.medium(ctx) ?: typeface
                }
                gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                textDirection = View.TEXT_DIRECTION_RTL
                minHeight = dp(44)
                setPadding(dp(12), dp(8), dp(12), dp(8))
                background = if (isSelected) {
                    roundedBg(0xFFF5AD11.toInt(), 0x00FFFFFF, dp(11))
                } else {
                    roundedBg(0x111C2633, 0x394E6074, dp(11))
                }
                setOnClickListener {
                    dialog.dismiss()
                    onSelected(option.key)
                }
            }
            list.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(6)
            })
        }

        dialog.setContentView(root)
        dialog.show()
    }

    /**
     * Builds a tappable row with a fixed label and the caller's value view, which is restyled and
     * added here. That view must not already have a parent, because addView rejects a child that
     * has one.
     */
    private fun makeSelectorRow(label: String, valueText: TextView, onClick: () -> Unit): LinearLayout {
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(46)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = roundedBg(0x111C2633, 0x394E6074, dp(11))
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
            addView(TextView(ctx).apply {
                text = label
                setTextColor(0xBFD0E1F3.toInt())
                textSize = 12f
                typeface = NativeFonts.regular(ctx) ?: typeface
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            addView(valueText.apply {
                setTextColor(0xF2FFFFFF.toInt())
                textSize = 13f
                gravity = Gravity.LEFT
                textAlignment = View.TEXT_ALIGNMENT_VIEW_END
                typeface = NativeFonts.medium(ctx) ?: typeface
            }, LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                marginEnd = dp(10)
            })
        }
    }

    /**
     * The Next action moves focus on to the following field instead of closing the keyboard.
     */
    private fun makeSheetInput(hintText: String, value: String): EditText {
        return EditText(ctx).apply {
            hint = hintText
            setText(value)
            setHintTextColor(0x84B9CADC.toInt())
            setTextColor(0xF2FFFFFF.toInt())
            textSize = 14f
            maxLines = 1
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_NEXT
            gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            textDirection = View.TEXT_DIRECTION_RTL
            typeface = NativeFonts.medium(ctx) ?: typeface
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = roundedBg(0x111C2633, 0x394E6074, dp(11))
        }
    }

    /**
     * The initial style follows selected. A click hands the chip itself to onClick, which has to
     * flip the state and restyle the chip.
     */
    private fun makeSheetToggleChip(text: String, selected: Boolean, onClick: (TextView) -> Unit): TextView {
        return TextView(ctx).apply {
            this.text = text
            gravity = Gravity.CENTER
            textSize = 12f
            typeface = NativeFonts.medium(ctx) ?: typeface
            minHeight = dp(42)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setTextColor(if (selected) 0xFF14191C.toInt() else 0xE8FFFFFF.toInt())
            background = if (selected) {
                roundedBg(0xFFF5AD11.toInt(), 0x00FFFFFF, dp(999))
            } else {
                roundedBg(0x111C2633, 0x3A4E6074, dp(999))
            }
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick(this) }
        }
    }

    /**
     * Keys go to the order parameter; newest is the default that hasAnyFilterApplied treats as
     * unset. A new list is built on every call.
     */
    internal fun orderOptions(): List<SearchChoiceOption> {
        return listOf(
            SearchChoiceOption("newest", "جدیدترین"),
            SearchChoiceOption("modified", "بروزرسانی اخیر"),
            SearchChoiceOption("imdb_rate", "بیشترین امتیاز IMDb"),
            SearchChoiceOption("imdb_vote", "بیشترین رای IMDb"),
            SearchChoiceOption("dalredor_vote", "بیشترین امتیاز ویدیوستان"),
            SearchChoiceOption("oldest", "قدیمی‌ترین")
        )
    }

    /**
     * A null key means no rating filter and is left out of the request; every other key goes to
     * imdbRate.
     */
    internal fun imdbOptions(): List<SearchChoiceOption> {
        return listOf(
            SearchChoiceOption(null, "همه امتیازها"),
            SearchChoiceOption("up9", "بالای 9"),
            SearchChoiceOption("up8", "بالای 8"),
            SearchChoiceOption("up7", "بالای 7"),
            SearchChoiceOption("up6", "بالای 6"),
            SearchChoiceOption("up5", "بالای 5"),
            SearchChoiceOption("down5", "زیر 5")
        )
    }

    /**
     * Keys go to post_type, and any is the unset default.
     */
    internal fun postTypeOptions(): List<SearchChoiceOption> {
        return listOf(
            SearchChoiceOption("any", "همه"),
            SearchChoiceOption("post", "فیلم"),
            SearchChoiceOption("series", "سریال")
        )
    }

    /**
     * A null-key option followed by every year from the current one down to 1888, newest first.
     * The capacity currentYear − 1888 + 2 fits those years plus the extra option.
     */
    private fun yearChoiceOptions(): List<SearchChoiceOption> {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val startYear = 1888
        val options = ArrayList<SearchChoiceOption>(currentYear - startYear + 2)
        options.add(SearchChoiceOption(null, "همه"))
        for (y in currentYear downTo startYear) {
            options.add(SearchChoiceOption(y.toString(), y.toString()))
        }
        return options
    }

    /**
     * A stroke of 0 draws no border, and any other value gets a 1 dp border. GradientDrawable caps
     * the radius at half the shorter side, so dp(999) gives fully rounded ends.
     */
    internal fun roundedBg(fill: Int, stroke: Int, radius: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius.toFloat()
            setColor(fill)
            if (stroke != 0) setStroke(dp(1), stroke)
        }
    }

    /**
     * Square-cornered fill with no border.
     */
    private fun solidBg(fill: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 0f
            setColor(fill)
        }
    }

    /**
     * Truncates toward zero: at density 2.75, dp(10) is 27.5 and becomes 27.
     */
    internal fun dp(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Focus returns to the search field unless a view inside the screen still holds it.
     */
    fun restoreLastFocus() {
        if (findFocus() == null) searchInput.requestFocus()
    }

    /**
     * Static helpers shared with the callback classes. As companion members they can reach the
     * host's private state and methods.
     */
    companion object {
        /**
         * The apply button of the filter sheet: draft is the sheet's copy, the three inputs are the
         * actor, director and writer fields.
         */
        internal fun applyFilters(
            draft: SearchFilters,
            actorInput: EditText,
            directorInput: EditText,
            writerInput: EditText,
            host: SearchMobileScreenView,
            dialog: BottomSheetDialog,
            v: View?
        ) {
            // Copies field by field into the host's live object instead of replacing it, because
            // filters is a val that buildQueryMap reads.
            val filters = host.filters
            // Name fields are read from the inputs only at this point, trimmed, so typing in them
            // never touches the draft before apply.
            draft.actor = actorInput.text?.toString()?.trim().orEmpty()
            draft.director = directorInput.text?.toString()?.trim().orEmpty()
            draft.writer = writerInput.text?.toString()?.trim().orEmpty()

            filters.categorySlug = draft.categorySlug
            filters.order = draft.order
            filters.imdbRate = draft.imdbRate
            filters.postType = draft.postType
            filters.actor = draft.actor
            filters.director = draft.director
            filters.writer = draft.writer
            filters.genre = draft.genre
            filters.country = draft.country
            filters.language = draft.language
            filters.minYear = draft.minYear
            filters.maxYear = draft.maxYear
            filters.dubbed = draft.dubbed
            filters.k4 = draft.k4

            // Committing the text first means a pending debounce cannot later run a second load
            // for the same text.
            val liveQuery = host.syncQueryFromInput()
            host.updateFilterButtonState()
            dialog.dismiss()
            if (host.shouldRunQuery(liveQuery)) {
                host.resetAndLoad()
            } else {
                host.clearResultsForInput()
            }
        }

        /**
         * Blank or non-numeric values parse to null and leave both fields unchanged. Only an end
         * year earlier than the start is changed, by copying the start into it.
         */
        internal fun normalizeYearRange(filters: SearchFilters) {
            val min = filters.minYear.toIntOrNull()
            val max = filters.maxYear.toIntOrNull()
            if (min != null && max != null && min > max) {
                filters.maxYear = filters.minYear
            }
        }

        /**
         * A blank year shows the same label as the null-key option.
         */
        internal fun updateYearLabels(minYearValue: TextView, draft: SearchFilters, maxYearValue: TextView) {
            minYearValue.text = if (draft.minYear.isBlank()) "همه" else draft.minYear
            maxYearValue.text = if (draft.maxYear.isBlank()) "همه" else draft.maxYear
        }
    }
}
