/*
 * Builds a right-to-left poster grid of the signed-in user's watchlist, loading it page by page
 * from /watchlist on a single background thread and applying every result on the main thread. The
 * init block reads the session, sizes tiles from the screen width, assembles the header, the grid
 * and three overlays (first-load spinner, load-more box, message panel with button), then either
 * asks for login or loads page 1. Scrolling near the end, or a pending restore, pulls further
 * pages; removal posts to a toggle endpoint and drops the tile on confirmation. Focus position is
 * kept in fields and in a pushed screen-state bundle so D-pad focus can return to the same item.
 */
package com.dalredor.nativescreen.watchlist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.dalredor.AppState
import com.dalredor.PanelSingleActivity
import com.dalredor.SessionStore
import com.dalredor.nativescreen.NativeFonts
import com.dalredor.nativescreen.NativeImageLoader
import com.dalredor.nativescreen.NativeScreenState
import com.dalredor.nativescreen.NativeScreenStateStore
import com.dalredor.nativescreen.net.FkApiClient
import com.dalredor.nativescreen.querygrid.QueryItem
import com.dalredor.nativescreen.querygrid.QueryResponseParser
import com.dalredor.startActivityWithScreenMotion
import com.dalredor.util.SafeUserMessage
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Sent as per_page; a page returning fewer items than this marks the end of the list.
 */
private const val PER_PAGE = 36

class WatchlistScreenView(
    private val ctx: Context,
    private val apiBase: String,
    state: Bundle?,
    private val menuGutterPx: Int = -1,
    private val onOpenSingle: ((Long) -> Unit)? = null,
    private val onRequireLogin: (() -> Unit)? = null,
    private val showHeaderTitle: Boolean = true,
    private val gridTopPaddingPx: Int? = null,
    private val bottomContentPadding: Int? = null
) : FrameLayout(ctx) {
    /**
     * List and view state are changed only in callbacks posted here; the executor thread only
     * performs requests and parsing.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single thread, so page loads and removal requests never overlap and run in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Selects the touch or D-pad variant: gutter, gaps, 3 or 6 columns, and whether grid focus
     * starts blocked.
     */
    private val isTouchDevice = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

    /**
     * Same list instance the adapter reads; every change here is followed by the matching notify
     * call on the main thread.
     */
    private val items = mutableListOf<QueryItem>()
    /**
     * Set before a load is submitted and cleared only in its posted success or failure handler.
     */
    private var loading = false
    private var hasMore = true
    /**
     * Last page whose items were appended, not the page being requested.
     */
    private var currentPage = 1

    private lateinit var gridRv: FocusLockRecyclerView
    private lateinit var gridAdapter: WatchlistAdapter
    private lateinit var loadingView: View
    private lateinit var loadingMoreOverlay: FrameLayout
    private lateinit var loadingMoreBox: LinearLayout
    private lateinit var stateOverlay: LinearLayout
    private lateinit var stateText: TextView
    private lateinit var stateButton: TextView

    /**
     * Read-only outside; equals half a column gap plus the grid's start padding, computed in init.
     */
    var contentEdgeInsetPx: Int = 0
        private set
    /**
     * Ids with a removal request in flight; a second removal of the same id is ignored until the
     * first finishes.
     */
    private val removingIds = HashSet<Long>()

    /**
     * Layout-manager snapshot taken in pushState and reapplied by restoreLastFocus to bring back
     * the scroll position.
     */
    private var lastLayoutState: Parcelable? = null
    private var lastFocusedIndex = 0
    /**
     * -1 means no id recorded; real ids are tested with > 0.
     */
    private var lastFocusedId = -1L
    private var lastFirstVisible = 0
    private var lastFirstOffset = 0
    /**
     * Time of the last poster preload, used to throttle maybePreloadAround to once per 120 ms.
     */
    private var lastPreloadAt = 0L

    private data class GridRestoreState(
        val focusedIndex: Int,
        val firstVisible: Int,
        val firstOffset: Int,
        val page: Int
    ) {
        companion object {
            /**
             * Reads the keys pushState writes; missing keys default to index 0, offset 0 and page
             * 1, and a null bundle means no restore.
             */
            fun fromBundle(b: Bundle?): GridRestoreState? {
                if (b == null) return null
                return GridRestoreState(
                    focusedIndex = b.getInt("focusedIndex", 0),
                    firstVisible = b.getInt("firstVisible", 0),
                    firstOffset = b.getInt("firstOffset", 0),
                    page = b.getInt("page", 1)
                )
            }
        }
    }

    /**
     * Target of a pending focus restore, -1 when none. While pendingRestoreId is set, focus events
     * on other tiles are ignored so transient focus during scrolling cannot replace the target.
     */
    private var pendingRestoreIndex = -1
    private var pendingRestoreId = -1L
    /**
     * Listener and timeout of the current focusWhenAttached attempt, kept so a newer attempt or a
     * detach can cancel them.
     */
    private var restoreAttachListener: RecyclerView.OnChildAttachStateChangeListener? = null
    private var restoreTimeout: Runnable? = null
    /**
     * Non-null only when built from a saved bundle; cleared once the restore is applied.
     */
    private var restoreState: GridRestoreState? = GridRestoreState.fromBundle(state)
    private var restoreApplied = false
    private var initialFocusDone = false
    private var sessionUserId: Long = 0L
    private var sessionToken: String? = null

    init {
        setBackgroundColor(Color.BLACK)
        // Prefers the in-memory session and caches a loaded one in AppState; with no session the
        // user id stays 0, which later selects the login panel.
        val session = AppState.session ?: SessionStore.load(ctx).also { AppState.session = it }
        sessionUserId = session?.userId ?: 0L
        sessionToken = session?.sessionToken

        val root = FrameLayout(ctx).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            clipChildren = false
            clipToPadding = false
        }
        addView(root)

        // An explicit menuGutterPx wins; otherwise touch devices reserve no gutter and others 72
        // dp.
        val gutter = if (menuGutterPx >= 0) menuGutterPx else if (isTouchDevice) 0 else dp(72)
        val titleStartPad = dp(12)
        val titleEndPad = dp(12)

        val header: LinearLayout? = if (showHeaderTitle) {
            val titleView = TextView(ctx).apply {
                text = "نشان شده ها"
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                typeface = NativeFonts.bold(ctx) ?: typeface
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                gravity = Gravity.RIGHT
                textDirection = View.TEXT_DIRECTION_RTL
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            }

            LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.TOP
                }
                setPaddingRelative(titleStartPad, dp(18), titleEndPad, dp(6))
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                setBackgroundColor(Color.BLACK)
                clipChildren = false
                clipToPadding = false
                // Keeps the header drawn above the grid, which scrolls beneath it.
                elevation = dp(10).toFloat()
                addView(
                    titleView,
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        gravity = Gravity.END
                        bottomMargin = dp(5)
                    }
                )
            }.also { root.addView(it) }
        } else {
            null
        }

        val screenW = resources.displayMetrics.widthPixels
        val colGap = if (isTouchDevice) dp(10) else dp(12)
        val rowGap = if (isTouchDevice) dp(12) else dp(14)
        val gridPadTop = gridTopPaddingPx ?: dp(12)
        val cardPadInPx = dp(5)
        val labelHeight = dp(36)
        val spanCount = if (isTouchDevice) 3 else 6

        val bottomNavHeight = bottomContentPadding ?: dp(84)
        val loadingMoreGap = dp(14)

        val tileW: Int
        val tileH: Int
        val posterW: Int
        val posterH: Int
        val gridStartPadPx: Int
        val gridEndPadPx: Int
        // Example at density 3 on a 1080 px touch screen: availableW 1080-36 = 1044, colGap 30,
        // totalSpacing 60, tileBase (1044-60)/3 = 328, posterW 328-30 = 298, posterH 447, tileH
        // 447+30+108 = 585; the block is 3*328+60 = 1044, so spare is 0 and both sides are 18.
        run {
            val sideGutter = dp(6)
            val availableW = maxOf(0, screenW - gutter - sideGutter * 2)
            val totalSpacing = (spanCount - 1) * colGap
            val tileBase = (availableW - totalSpacing) / spanCount
            // Tiles never go below 100 dp; when that floor applies the block can exceed availableW
            // and spare clamps to 0.
            tileW = maxOf(dp(100), tileBase)
            val extra = 2 * cardPadInPx
            posterW = maxOf(dp(90), tileW - extra)
            posterH = (posterW * 1.5f).toInt()
            tileH = posterH + extra + labelHeight
            val gridBlock = spanCount * tileW + totalSpacing
            val spare = maxOf(0, availableW - gridBlock)
            // An odd spare pixel goes to the right side: spare 5 gives 2 extra on the left and 3
            // on the right.
            val sideLeft = sideGutter + spare / 2
            val sideRight = sideGutter + (spare - spare / 2)
            // RecyclerView adds ItemDecoration horizontal margins around every tile (extra colGap/2
            // on each end), so the padding is reduced by that amount.
            val decEdgeOverhang = colGap / 2
            gridStartPadPx = maxOf(0, sideLeft - decEdgeOverhang)
            gridEndPadPx = maxOf(0, sideRight - decEdgeOverhang)
            // In the example 15 + max(0, 18-15) = 18, so the first tile's content starts exactly
            // at sideLeft.
            contentEdgeInsetPx = colGap / 2 + maxOf(0, sideLeft - decEdgeOverhang)
            // The header takes the unreduced side values so the title lines up with the tiles'
            // outer edges.
            header?.setPaddingRelative(
                sideLeft,
                dp(18),
                sideRight,
                dp(6)
            )
        }

        // Callbacks in order: click, focus and remove.
        gridAdapter = WatchlistAdapter(
            items,
            NativeImageLoader.get(ctx),
            isTouchDevice,
            { item, idx ->
                lastFocusedIndex = idx
                lastFocusedId = item.id
                // The clicked item becomes the restore target before leaving, so restoreLastFocus
                // returns to it even if focus moves meanwhile.
                pendingRestoreId = item.id
                pendingRestoreIndex = idx
                // Saves scroll and focus state before navigating away.
                pushState()
                openSingle(item.id)
            },
            { item, idx ->
                if (pendingRestoreId <= 0L || item.id == pendingRestoreId) {
                    // Accepted only when no restore is pending or this tile is the restore target.
                    lastFocusedIndex = idx
                    lastFocusedId = item.id
                    maybePreloadAround(idx)
                }
            },
            { item, idx -> removeFromWatchlist(item, idx) }
        ).also {
            it.setItemSize(tileW, tileH, posterW, posterH, labelHeight)
        }

        gridRv = FocusLockRecyclerView(ctx).apply {
            id = View.generateViewId()
            layoutManager = GridLayoutManager(ctx, spanCount)
            adapter = gridAdapter
            setHasFixedSize(true)
            // No item animator, so inserts and removals appear immediately.
            itemAnimator = null
            // Keeps four rows cached and pools six rows of view type 0, e.g. 24 and 36 views with
            // 6 columns.
            setItemViewCacheSize(spanCount * 4)
            recycledViewPool.setMaxRecycledViews(0, spanCount * 6)
            // Focus across layouts is handled by restoreLastFocus and maybeInitialFocus, not by
            // RecyclerView.
            setPreserveFocusAfterLayout(false)
            // On D-pad devices without a restore, tiles start unfocusable; maybeInitialFocus lifts
            // this after page 1 arrives.
            descendantFocusability = if (isTouchDevice || restoreState != null) {
                ViewGroup.FOCUS_AFTER_DESCENDANTS
            } else {
                ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
            isFocusable = !isTouchDevice && restoreState != null
            // RTL places item 0 at the right and fills each row leftwards.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            clipChildren = false
            clipToPadding = false
            // Bottom padding keeps the last row clear of the bottom navigation area.
            setPaddingRelative(gridStartPadPx, gridPadTop, gridEndPadPx, bottomNavHeight)
            addItemDecoration(GridSpacingDecoration(colGap, rowGap))
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val lm = recyclerView.layoutManager as? GridLayoutManager ?: return
                    val total = lm.itemCount
                    val last = lm.findLastVisibleItemPosition()
                    // Prefetch window of 12: with 36 items loaded, reaching position 24 requests
                    // page 2.
                    if (total > 0 && last >= total - 12) {
                        maybeLoadNext()
                    }
                }
            })
        }
        root.addView(gridRv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        header?.let { headerView ->
            headerView.bringToFront()
            // After the header is measured, the top padding becomes its height plus 8 dp so the
            // first row starts below it, replacing gridPadTop.
            headerView.post {
                val want = headerView.height + dp(8)
                if (gridRv.paddingTop != want) {
                    gridRv.setPaddingRelative(gridStartPadPx, want, gridEndPadPx, bottomNavHeight)
                }
            }
        }

        loadingView = ProgressBar(ctx).apply {
            isIndeterminate = true
            visibility = View.GONE
        }
        addView(loadingView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })

        loadingMoreBox = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = GradientDrawable().apply {
                setColor(0xD9000000.toInt())
                cornerRadius = dp(14).toFloat()
                setStroke(dp(1), 0x26FFFFFF)
            }
        }

        val spinner = ProgressBar(ctx).apply {
            isIndeterminate = true
            layoutParams = LinearLayout.LayoutParams(dp(14), dp(14))
        }
        val loadingMoreText = TextView(ctx).apply {
            text = "در حال بارگیری بیشتر..."
            setTextColor(0xCCFFFFFF.toInt())
            textSize = 12f
            gravity = Gravity.CENTER
            typeface = NativeFonts.medium(ctx) ?: typeface
        }
        loadingMoreBox.addView(spinner)
        loadingMoreBox.addView(
            loadingMoreText,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
            }
        )

        // Full-size layer that neither takes clicks nor focus, so the box shows without blocking
        // the grid.
        loadingMoreOverlay = FrameLayout(ctx).apply {
            visibility = View.GONE
            isClickable = false
            isFocusable = false
        }
        loadingMoreOverlay.addView(
            loadingMoreBox,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                // Raised by the bottom content padding plus a 14 dp gap so it sits above the
                // bottom navigation area.
                bottomMargin = bottomNavHeight + loadingMoreGap
            }
        )
        addView(
            loadingMoreOverlay,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )

        stateOverlay = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        stateText = TextView(ctx).apply {
            setTextColor(0xE6FFFFFF.toInt())
            textSize = 15f
            gravity = Gravity.CENTER
            typeface = NativeFonts.medium(ctx) ?: typeface
        }
        stateButton = TextView(ctx).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
            typeface = NativeFonts.medium(ctx) ?: typeface
            isFocusable = true
            isFocusableInTouchMode = true
            setPadding(dp(18), dp(10), dp(18), dp(10))
            background = GradientDrawable().apply {
                setColor(0x1AFFFFFF)
                cornerRadius = dp(12).toFloat()
                setStroke(dp(1), 0x55FFFFFF)
            }
        }
        stateOverlay.addView(stateText)
        stateOverlay.addView(
            stateButton,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(12)
            }
        )
        addView(stateOverlay)

        // With no signed-in user no request is made; the panel's button calls onRequireLogin.
        if (sessionUserId <= 0L) {
            showState("برای مشاهده علاقه\u200cمندی\u200cها، ابتدا وارد حساب شوید.", "ورود به حساب") {
                onRequireLogin?.invoke()
            }
        } else {
            resetAndLoad()
        }
    }

    private fun showState(msg: String, buttonText: String?, onClick: (() -> Unit)?) {
        // Passed through SafeUserMessage, so text it judges technical or masked is replaced by the
        // fixed fallback.
        stateText.text = SafeUserMessage.fromRaw(msg, "خطا در دریافت اطلاعات")
        if (!buttonText.isNullOrBlank()) {
            stateButton.visibility = View.VISIBLE
            stateButton.text = buttonText
            stateButton.setOnClickListener { onClick?.invoke() }
            // Posted so focus is requested after the button is visible and laid out.
            stateButton.post { stateButton.requestFocus() }
        } else {
            stateButton.visibility = View.GONE
            stateButton.setOnClickListener(null)
        }
        stateOverlay.visibility = View.VISIBLE
        // Blocks grid focus so D-pad navigation reaches only the panel's button.
        gridRv.isFocusable = false
        gridRv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    private fun hideState() {
        stateOverlay.visibility = View.GONE
        gridRv.isFocusable = true
        gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    /**
     * Empties the grid right away so stale tiles vanish while page 1 loads; the reset load's
     * success handler clears again before appending. In-flight removal ids are forgotten too, and
     * their results are later matched by id against the new list.
     */
    internal fun resetAndLoad() {
        removingIds.clear()
        if (items.isNotEmpty()) {
            val oldSize = items.size
            items.clear()
            gridAdapter.clearEntranceAnimationState()
            gridAdapter.notifyItemRangeRemoved(0, oldSize)
        } else {
            items.clear()
            gridAdapter.clearEntranceAnimationState()
        }
        currentPage = 1
        hasMore = true
        loadPage(1, reset = true)
    }

    private fun maybeLoadNext() {
        // Ignored while a load runs or after a short page.
        if (loading || !hasMore) return
        loadPage(currentPage + 1, reset = false)
    }

    private fun loadPage(page: Int, reset: Boolean) {
        // A call made while loading is dropped, not queued.
        if (loading) return
        if (sessionUserId <= 0L) return
        loading = true
        // A reset shows the centre spinner; later pages show the bottom load-more box.
        if (reset) {
            loadingView.visibility = View.VISIBLE
            loadingMoreOverlay.visibility = View.GONE
        } else {
            loadingMoreOverlay.visibility = View.VISIBLE
        }
        executor.execute {
            try {
                // Session headers are only sent when a token is available.
                val query = mapOf("userID" to sessionUserId.toString(), "page" to page.toString(), "per_page" to PER_PAGE.toString())
                val headers = mutableMapOf<String, String>()
                val token = sessionToken
                if (!token.isNullOrBlank()) {
                    headers["x-fk-user-id"] = sessionUserId.toString()
                    headers["x-fk-session"] = token
                }
                // Blocking call on the executor thread; any throw, including from parsing, goes to
                // the catch below.
                val raw = FkApiClient.signedRequest(apiBase, "/watchlist", "GET", query, headers)
                val parsed = QueryResponseParser.parseItems(raw)
                mainHandler.post {
                    if (reset) {
                        val oldSize = items.size
                        items.clear()
                        gridAdapter.clearEntranceAnimationState()
                        if (oldSize > 0) gridAdapter.notifyItemRangeRemoved(0, oldSize)
                    }
                    val start = items.size
                    items.addAll(parsed)
                    if (parsed.isNotEmpty()) gridAdapter.notifyItemRangeInserted(start, parsed.size)
                    // Advanced only on success, so a failed page is requested again on the next
                    // trigger.
                    currentPage = page
                    // A full page of exactly 36 counts as possibly more, so a 36-item list costs
                    // one extra request whose empty reply sets hasMore false.
                    hasMore = parsed.size >= PER_PAGE
                    loading = false
                    loadingView.visibility = View.GONE
                    loadingMoreOverlay.visibility = View.GONE
                    // The empty panel appears only for an empty first page; an empty later page
                    // just ends paging.
                    if (items.isEmpty() && page == 1) {
                        showState("چیزی در علاقه\u200cمندی\u200cها نیست.", "تلاش دوباره") { resetAndLoad() }
                    } else {
                        hideState()
                    }
                    // Order matters: initial focus applies only without a restore, then a pending
                    // restore is tried, then more pages are fetched if the restore still waits.
                    if (restoreState == null && page == 1) maybeInitialFocus()
                    maybeApplyRestore()
                    maybeLoadMoreForRestore()
                }
            } catch (e: Throwable) {
                // Items already loaded stay in the list behind the error panel; retry reloads from
                // page 1.
                mainHandler.post {
                    loading = false
                    loadingView.visibility = View.GONE
                    loadingMoreOverlay.visibility = View.GONE
                    showState("خطا در دریافت اطلاعات", "تلاش دوباره") { resetAndLoad() }
                }
            }
        }
    }

    private fun maybeLoadMoreForRestore() {
        // Fetches one more page per call until the saved page is reached, unless the restore was
        // already applied; each successful load calls back here.
        val restore = restoreState ?: return
        if (restoreApplied) return
        if (restore.page <= currentPage) return
        if (loading || !hasMore) return
        loadPage(currentPage + 1, reset = false)
    }

    private fun maybeApplyRestore() {
        val restore = restoreState ?: return
        if (restoreApplied) return
        if (items.isEmpty()) return
        // Clamped to the loaded range, e.g. saved index 50 with 36 items targets 35.
        val targetIndex = restore.focusedIndex.coerceIn(0, items.size - 1)
        if (items.size <= targetIndex) return
        restoreApplied = true
        // Cleared before scrolling, so a saved restore is attempted at most once.
        restoreState = null
        val lm = gridRv.layoutManager as? GridLayoutManager ?: return
        // Nested posts: first scroll to the saved first row and offset, then after layout focus
        // the target; if it is still not laid out, scroll to it and try once more.
        gridRv.post {
            try {
                lm.scrollToPositionWithOffset(restore.firstVisible, restore.firstOffset)
            } catch (_: Throwable) {
                gridRv.scrollToPosition(targetIndex)
            }
            gridRv.post {
                val holder = gridRv.findViewHolderForAdapterPosition(targetIndex)
                if (holder != null) {
                    holder.itemView.requestFocus()
                } else {
                    gridRv.scrollToPosition(targetIndex)
                    gridRv.post {
                        gridRv.findViewHolderForAdapterPosition(targetIndex)?.itemView?.requestFocus()
                    }
                }
            }
        }
    }

    private fun pushState() {
        val lm = gridRv.layoutManager as? GridLayoutManager ?: return
        // The offset is the first view's top measured from the padding edge, the form
        // scrollToPositionWithOffset takes.
        val firstVisible = lm.findFirstVisibleItemPosition().coerceAtLeast(0)
        val firstView = lm.findViewByPosition(firstVisible)
        val firstOffset = firstView?.let { it.top - gridRv.paddingTop } ?: 0
        lastFirstVisible = firstVisible
        lastFirstOffset = firstOffset
        lastLayoutState = lm.onSaveInstanceState()
        val stateBundle = Bundle().apply {
            putInt("focusedIndex", lastFocusedIndex)
            putInt("firstVisible", firstVisible)
            putInt("firstOffset", firstOffset)
            putInt("page", currentPage)
        }
        // The state bundle uses the keys GridRestoreState.fromBundle reads, stored under the
        // screen name watchlist with the API base.
        NativeScreenStateStore.push(
            NativeScreenState("watchlist", Bundle().apply {
                putString("apiBase", apiBase)
            }, stateBundle)
        )
    }

    private fun openSingle(postId: Long) {
        // Prefers the supplied callback; otherwise starts the detail activity directly, adding
        // NEW_TASK when ctx is not an Activity, as Android requires.
        val cb = onOpenSingle
        if (cb != null) {
            cb(postId)
            return
        }
        val intent = Intent(ctx, PanelSingleActivity::class.java)
        intent.putExtra(PanelSingleActivity.EXTRA_POST_ID, postId)
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivityWithScreenMotion(intent)
    }

    private fun removeFromWatchlist(item: QueryItem, adapterPosition: Int) {
        if (sessionUserId <= 0L) {
            onRequireLogin?.invoke()
            return
        }
        // Needs both a user id and a non-blank token; otherwise the login callback runs and
        // nothing is sent.
        val tok = sessionToken.orEmpty()
        if (tok.isBlank()) {
            onRequireLogin?.invoke()
            return
        }
        // Skips ids that are not positive and ids already being removed.
        if (item.id <= 0L || removingIds.contains(item.id)) return
        removingIds.add(item.id)
        gridAdapter.setRemoving(item.id, true)

        // Posts to /AddToWatchlist and lets parseWatchlistRemovalResponse judge the reply; any
        // throw counts as failure.
        executor.execute {
            val ok = try {
                val headers = mutableMapOf<String, String>().apply {
                    put("x-fk-user-id", sessionUserId.toString())
                    put("x-fk-session", tok)
                }
                val body = JSONObject()
                    .put("userID", sessionUserId)
                    .put("postID", item.id)
                    .toString()
                val raw = FkApiClient.signedRequest(
                    apiBase,
                    "/AddToWatchlist",
                    "POST",
                    null,
                    headers,
                    body
                )
                parseWatchlistRemovalResponse(raw)
            } catch (_: Throwable) {
                false
            }
            mainHandler.post {
                // The removing mark is cleared on both outcomes.
                removingIds.remove(item.id)
                gridAdapter.setRemoving(item.id, false)
                if (!ok) {
                    showToast("حذف از نشان\u200cشده\u200cها انجام نشد")
                    return@post
                }
                // Looks the item up by id, since pages may have been appended or the list reset
                // meanwhile; the original position is only a fallback, and if neither is in range
                // nothing is removed.
                val idx = items.indexOfFirst { it.id == item.id }
                val removeIdx = when {
                    idx >= 0 -> idx
                    adapterPosition in items.indices -> adapterPosition
                    else -> -1
                }
                if (removeIdx in items.indices) {
                    items.removeAt(removeIdx)
                    gridAdapter.notifyItemRemoved(removeIdx)
                    // Rebinds every tile after the removed one, as each moved up one position.
                    if (removeIdx < items.size) {
                        gridAdapter.notifyItemRangeChanged(removeIdx, items.size - removeIdx)
                    }
                    if (items.isEmpty()) {
                        showState("چیزی در علاقه\u200cمندی\u200cها نیست.", "تلاش دوباره") { resetAndLoad() }
                    } else {
                        hideState()
                    }
                }
            }
        }
    }

    /**
     * Unparseable or non-object replies count as removed. An object is unwrapped from data or
     * result when present. A watchlist field wins, with true meaning the item is still listed, so
     * the removal failed. Otherwise a flag of remove or removed is success, add or added is
     * failure, and any other or missing flag is success. Example: {"data":{"watchlist":false}}
     * returns true.
     */
    private fun parseWatchlistRemovalResponse(raw: String): Boolean {
        val json = runCatching { JSONTokener(raw).nextValue() }.getOrNull() ?: return true
        val envelope = if (json is JSONObject) {
            json.opt("data") ?: json.opt("result") ?: json
        } else {
            json
        }
        val obj = envelope as? JSONObject ?: return true
        if (obj.has("watchlist")) return !obj.optBoolean("watchlist", false)
        val flag = obj.optString("flag", "").trim().lowercase(Locale.US)
        return when (flag) {
            "remove", "removed" -> true
            "add", "added" -> false
            else -> true
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(ctx, SafeUserMessage.fromRaw(message, "عملیات انجام نشد"), Toast.LENGTH_SHORT).show()
    }

    private fun maybePreloadAround(index: Int) {
        val now = System.currentTimeMillis()
        // Calls within 120 ms of the last preload are ignored.
        if (now - lastPreloadAt < 120) return
        lastPreloadAt = now
        // Covers the next 12 items, clamped to the last index: focus on index 5 with 36 items
        // preloads 6 to 17.
        val start = (index + 1).coerceAtLeast(0).coerceAtMost(items.size - 1)
        val end = (index + 12).coerceAtMost(items.size - 1)
        if (start > end) return
        val loader = NativeImageLoader.get(ctx)
        for (i in start..end) {
            val poster = items[i].poster
            if (poster != null) {
                // Sized like the tiles' posters via the adapter's poster dimensions.
                loader.enqueue(
                    ImageRequest.Builder(ctx)
                        .data(poster)
                        .size(gridAdapter.posterWidthPx, gridAdapter.posterHeightPx)
                        .allowHardware(true)
                        .build()
                )
            }
        }
    }

    private fun dp(value: Int): Int {
        // Rounds down: 12 dp at density 2.75 is 33 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
    }

    private fun maybeInitialFocus() {
        // Runs at most once and only on D-pad devices; after layout it focuses item 0 and lifts
        // the focus block set in init.
        if (isTouchDevice) return
        if (initialFocusDone) return
        initialFocusDone = true
        gridRv.post {
            gridRv.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            // Ensure keys are routed to grid after we focus an item.
            gridRv.isFocusable = true
            gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }

    /** Prevents focus changes from scrolling the grid while the position is being restored. */
    private class FocusLockRecyclerView(ctx: Context) : RecyclerView(ctx) {
        /**
         * Set by restoreLastFocus; cleared when the restore focuses its target or times out.
         */
        var suppressFocusScroll: Boolean = false

        override fun requestChildRectangleOnScreen(child: View, rect: Rect, immediate: Boolean): Boolean {
            // Returning false keeps the grid from scrolling a newly focused child into view.
            return if (suppressFocusScroll) false else super.requestChildRectangleOnScreen(child, rect, immediate)
        }
    }

    private class GridSpacingDecoration(
        private val colGap: Int,
        private val rowGap: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Adjacent tiles end up a full gap apart; the half gap left at the outer edges is what
            // init subtracts from the side padding.
            val half = colGap / 2
            val halfRow = rowGap / 2
            // Half of each gap on every side of a tile.
            outRect.left = half
            outRect.right = half
            outRect.top = halfRow
            outRect.bottom = halfRow
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels any pending focus restore and shuts down the executor, interrupting a running
        // request.
        restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
        restoreAttachListener = null
        restoreTimeout?.let { mainHandler.removeCallbacks(it) }
        restoreTimeout = null
        executor.shutdownNow()
    }

    fun restoreLastFocus() {
        // The target is chosen in this order: the pending id, then the last focused id, either
        // looked up in the current list. When no id matches, the pending index and then the last
        // index are used, clamped to the list.
        if (items.isEmpty()) return
        gridRv.stopScroll()
        val restoreId = if (pendingRestoreId > 0L) pendingRestoreId else lastFocusedId
        if (restoreId > 0L) pendingRestoreId = restoreId
        val resolvedIndex = if (restoreId > 0L) {
            items.indexOfFirst { it.id == restoreId }.takeIf { it >= 0 }
        } else {
            null
        }
        val focusedIndex = (resolvedIndex ?: pendingRestoreIndex.takeIf { it >= 0 } ?: lastFocusedIndex)
            .coerceIn(0, items.size - 1)
        val lm = gridRv.layoutManager as? GridLayoutManager ?: return
        // Blocks tile focus and parks focus on the grid with focus scrolling suppressed, so no
        // tile grabs focus or scrolls the grid before the saved layout is back.
        gridRv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        gridRv.isFocusable = true
        gridRv.isFocusableInTouchMode = true
        gridRv.suppressFocusScroll = true
        gridRv.clearFocus()
        gridRv.requestFocus()
        // The layout state is restored one frame later, and the tile is focused only after the
        // resulting layout.
        gridRv.post {
            lastLayoutState?.let { lm.onRestoreInstanceState(it) }
            gridRv.post {
                focusWhenAttached(focusedIndex)
            }
        }
    }

    private fun focusWhenAttached(targetIndex: Int) {
        restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
        restoreAttachListener = null
        restoreTimeout?.let { mainHandler.removeCallbacks(it) }
        restoreTimeout = null

        fun focusView(view: View) {
            gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            view.requestFocus()
            pendingRestoreIndex = -1
            pendingRestoreId = -1L
            gridRv.suppressFocusScroll = false
        }

        // An already laid-out target is focused at once; otherwise a one-shot attach listener
        // focuses it when RecyclerView attaches it.
        val existing = gridRv.findViewHolderForAdapterPosition(targetIndex)
        if (existing != null) {
            focusView(existing.itemView)
            return
        }

        restoreAttachListener = object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                val pos = gridRv.getChildAdapterPosition(view)
                if (pos == targetIndex) {
                    gridRv.removeOnChildAttachStateChangeListener(this)
                    restoreAttachListener = null
                    gridRv.post { focusView(view) }
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) = Unit
        }
        gridRv.addOnChildAttachStateChangeListener(restoreAttachListener!!)

        val lm = gridRv.layoutManager as? GridLayoutManager
        val firstVisible = lm?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
        val lastVisible = lm?.findLastVisibleItemPosition() ?: RecyclerView.NO_POSITION
        // Scrolls only when the target is off-screen, placing it 12 dp below the top padding edge.
        if (firstVisible == RecyclerView.NO_POSITION || targetIndex !in firstVisible..lastVisible) {
            lm?.scrollToPositionWithOffset(targetIndex, dp(12))
        }

        // After 900 ms an unattached target is abandoned: the listener goes, and pending state and
        // focus locks are cleared without focusing anything.
        restoreTimeout = Runnable {
            restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
            restoreAttachListener = null
            pendingRestoreIndex = -1
            pendingRestoreId = -1L
            gridRv.suppressFocusScroll = false
            gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }.also { mainHandler.postDelayed(it, 900) }
    }
}
