/*
 * Builds in code a paged grid of the signed-in user's watch history, and handles its loading, a
 * per-item action dialog, and focus restoration for remote navigation. Pages of PER_PAGE items are
 * fetched from "/onlinelist" on a single background executor and parsed by HistoryResponseParser.
 * They are applied on the main thread, where the loading flag allows only one request at a time;
 * scrolling near the end asks for the next page. Selecting an item saves the scroll position to
 * NativeScreenStateStore and opens a dialog to continue watching, after a subscription check, or
 * to remove the item. A state Bundle drives a one-time restore of position and focus, and
 * restoreLastFocus with focusWhenAttached focuses an item again by id or index.
 */
package com.dalredor.nativescreen.history

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.dalredor.AppState
import com.dalredor.PanelSingleActivity
import com.dalredor.SessionStore
import com.dalredor.nativescreen.NativeFonts
import com.dalredor.nativescreen.NativeImageLoader
import com.dalredor.nativescreen.NativeScreenState
import com.dalredor.nativescreen.NativeScreenStateStore
import com.dalredor.nativescreen.account.AccountParser
import com.dalredor.nativescreen.net.FkApiClient
import com.dalredor.startActivityWithScreenMotion
import com.dalredor.util.SafeUserMessage
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject
import org.json.JSONTokener

/**
 * This is the page size sent to the server, and also the count a page must reach for paging to
 * continue.
 */
private const val PER_PAGE = 20

class HistoryScreenView(
  private val ctx: Context,
  private val apiBase: String,
  state: Bundle?,
  private val menuGutterPx: Int = -1,
  private val onOpenSingle: ((Long) -> Unit)? = null,
  private val onOpenPlayer: ((Long, String, String, Int, Int) -> Unit)? = null,
  private val onRequireLogin: (() -> Unit)? = null,
  private val showHeaderTitle: Boolean = true,
  private val gridTopPaddingPx: Int? = null,
  private val bottomPad: Int? = null
) : FrameLayout(ctx) {

  /**
   * Set once in init to half a gap plus the grid's start padding; only readable from outside.
   */
  var contentEdgeInsetPx: Int = 0
    private set

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Every network call runs on this one thread, so page loads, removals and subscription checks
   * run one after another. The executor is shut down on detach.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Touch devices get two columns, no gutter and no initial focus. Other devices get four columns
   * and remote-style focus handling.
   */
  private val isTouchDevice = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

  /**
   * This list is shared with HistoryAdapter. It changes only on the main thread, and each change
   * is followed by the matching notify call.
   */
  private val items = ArrayList<HistoryItem>()
  private val gridAdapter: HistoryAdapter
  private val gridRv: FocusLockRecyclerView
  private val loadingView: View
  private val loadingMoreBox: LinearLayout
  private val loadingMoreOverlay: FrameLayout
  private val stateOverlay: LinearLayout
  private val stateText: TextView
  private val stateButton: TextView

  /**
   * Set while a page request is in flight. loadPage and maybeLoadNext return early while it is
   * set.
   */
  private var loading = false
  /**
   * Cleared when a page returns fewer than PER_PAGE items, which stops paging until resetAndLoad
   * runs.
   */
  private var hasMore = true
  private var currentPage = 1
  private var initialFocusDone = false

  /**
   * The lastFocused values follow the focused item. The pendingRestore values hold the target a
   * restore must land on, and go back to -1 once that target is focused or the restore times out.
   */
  private var lastFocusedIndex = 0
  private var lastFocusedId = -1L
  private var pendingRestoreId = -1L
  private var pendingRestoreIndex = -1
  /**
   * Non-null only until maybeApplyRestore uses it.
   */
  private var restoreState: GridRestoreState? = GridRestoreState.fromBundle(state)
  private var lastFirstVisible = 0
  private var lastFirstOffset = 0
  /**
   * Layout-manager state saved by pushState and applied again by restoreLastFocus before it
   * focuses an item.
   */
  private var lastLayoutState: android.os.Parcelable? = null
  private var restoreApplied = false
  /**
   * The listener and the timeout belong to the latest focusWhenAttached call. The next call
   * cancels both, and so does detaching.
   */
  private var restoreAttachListener: RecyclerView.OnChildAttachStateChangeListener? = null
  private var restoreTimeout: Runnable? = null
  /**
   * A dialog button sets this when it handles navigation itself, so the dismiss listener skips one
   * focus restore.
   */
  private var skipDialogRestore = false
  private var actionDialog: Dialog? = null
  /**
   * Prevents a second subscription check from starting while one is still running.
   */
  private var checkingSubscription = false

  /**
   * Time of the last thumbnail preload, used to throttle maybePreloadAround.
   */
  private var lastPreloadAt = 0L

  private var sessionUserId: Long = 0L
  private var sessionToken: String? = null

  init {
    setBackgroundColor(Color.BLACK)
    // Uses the in-memory session, or loads one from SessionStore and caches it in AppState.
    // Without a session the user id stays 0, which shows the login prompt.
    var session = AppState.session
    if (session == null) {
      session = SessionStore.load(ctx)
      AppState.session = session
    }
    sessionUserId = session?.userId ?: 0L
    sessionToken = session?.sessionToken

    val panel = FrameLayout(ctx).apply {
      layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
      layoutDirection = View.LAYOUT_DIRECTION_RTL
      clipChildren = false
      clipToPadding = false
    }
    addView(panel)

    // An explicit gutter wins; otherwise the gutter is 0 on touch devices and 72 dp elsewhere.
    val desiredGutter = if (menuGutterPx >= 0) menuGutterPx else if (isTouchDevice) 0 else dp(72)

    val headerEdge = dp(12)
    var headerBox: LinearLayout? = null
    if (showHeaderTitle) {
      val title = TextView(ctx).apply {
        text = "لیست تماشا"
        setTextColor(Color.WHITE)
        textSize = 20f
        typeface = NativeFonts.bold(ctx) ?: typeface
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        gravity = Gravity.RIGHT
        textDirection = View.TEXT_DIRECTION_RTL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
      }
      headerBox = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
          gravity = Gravity.TOP
        }
        setPaddingRelative(headerEdge, dp(18), headerEdge, dp(6))
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        setBackgroundColor(Color.BLACK)
        clipChildren = false
        clipToPadding = false
        elevation = dp(10).toFloat()
        addView(title, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
          gravity = Gravity.END
          bottomMargin = dp(5)
        })
      }
      panel.addView(headerBox)
    }

    val screenW = resources.displayMetrics.widthPixels
    val gap = dp(if (isTouchDevice) 10 else 18)
    val rowGap = if (isTouchDevice) dp(14) else dp(22)
    val topInset = gridTopPaddingPx ?: dp(12)
    val cols = if (isTouchDevice) 2 else 4
    val centerExtra = dp(6)
    val bottomRoom = bottomPad ?: dp(84)
    val loadingBottomMargin = bottomRoom + dp(14)

    // Center the grid: leftover width after fitting the columns is split between both sides.
    val contentW = max(0, screenW - desiredGutter - (centerExtra * 2))
    // Example at density 1.0 on a non-touch screen 1280 px wide: contentW is 1280-72-12=1196,
    // cellW is (1196-54)/4=285, usedW is 1194 and free is 2. Both pads are 7, both overshoots are
    // 0 and contentEdgeInsetPx is 9. The 140 px minimum can make usedW exceed contentW, and free
    // is then 0.
    val cellW = max(140, (contentW - (gap * (cols - 1))) / cols)
    val usedW = cols * cellW + gap * (cols - 1)
    val free = max(0, contentW - usedW)
    val leftPad = centerExtra + (free / 2)
    val rightPad = centerExtra + (free - free / 2)
    // The grid padding covers only the part of each side pad beyond the half gap that
    // GridSpacingDecoration already gives the edge cells.
    val overshootL = max(leftPad - (gap / 2), 0)
    val overshootR = max(rightPad - (gap / 2), 0)
    contentEdgeInsetPx = (gap / 2) + overshootL
    // The header gets the same side pads as the grid, so the title lines up with the cells.
    headerBox?.setPaddingRelative(leftPad, dp(18), rightPad, dp(6))

    // The poster is the cell width minus 5 dp on each side, with a height of 0.56 times its width,
    // and both are at least 80 px; for example, cellW 285 at density 1 gives 275 by 154.
    val posW = max(80, cellW - dp(5) * 2)
    val posH = max(80, (posW * 0.56f).toInt())

    gridAdapter = HistoryAdapter(
      items,
      NativeImageLoader.get(ctx),
      isTouchDevice,
      { item, pos ->
        lastFocusedIndex = pos
        lastFocusedId = item.id
        // On click, the item becomes the restore target for when the dialog closes or the screen
        // comes back. pushState runs before the dialog opens, so the saved offsets match the grid
        // as the user left it.
        pendingRestoreId = item.id
        pendingRestoreIndex = pos
        pushState()
        showHistoryActions(item)
      },
      { item, pos ->
        if (pendingRestoreId > 0 && item.id != pendingRestoreId) return@HistoryAdapter
        lastFocusedIndex = pos
        lastFocusedId = item.id
        maybePreloadAround(pos)
      }
    )
    // The cell height adds 5 dp of padding above and below the poster.
    gridAdapter.setItemSize(cellW, posH + dp(5) * 2, posW, posH)

    gridRv = FocusLockRecyclerView(ctx)
    gridRv.id = View.generateViewId()
    gridRv.layoutManager = androidx.recyclerview.widget.GridLayoutManager(ctx, cols)
    gridRv.adapter = gridAdapter
    gridRv.setHasFixedSize(true)
    gridRv.itemAnimator = null
    gridRv.setItemViewCacheSize(cols * 4)
    gridRv.recycledViewPool.setMaxRecycledViews(0, cols * 6)
    // The restore code places focus explicitly, so focus is not kept across layouts.
    gridRv.setPreserveFocusAfterLayout(false)
    // On remote devices, cells cannot take focus until maybeInitialFocus runs after the first
    // page, unless a saved state will place focus instead.
    gridRv.descendantFocusability = if (isTouchDevice || restoreState != null) {
      ViewGroup.FOCUS_AFTER_DESCENDANTS
    } else {
      ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }
    gridRv.isFocusable = !isTouchDevice && restoreState != null
    gridRv.layoutDirection = View.LAYOUT_DIRECTION_RTL
    gridRv.clipChildren = false
    gridRv.clipToPadding = false
    gridRv.setPaddingRelative(overshootL, topInset, overshootR, bottomRoom)
    gridRv.addItemDecoration(GridSpacingDecoration(gap, rowGap))
    // Asks for the next page once the last visible item is within 8 of the end; for example, with
    // 20 items, reaching index 12 requests page 2.
    gridRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val lm = recyclerView.layoutManager as? androidx.recyclerview.widget.GridLayoutManager ?: return
        val total = lm.itemCount
        val lastVisible = lm.findLastVisibleItemPosition()
        if (total > 0 && lastVisible >= total - 8) {
          maybeLoadNext()
        }
      }
    })

    panel.addView(gridRv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    val wrap = headerBox
    if (wrap != null) {
      wrap.bringToFront()
      // Once the header has been measured, the grid's top padding becomes the header height plus 8
      // dp, so the first row starts below the header that sits on top of it.
      wrap.post {
        val needed = wrap.height + dp(8)
        if (gridRv.paddingTop != needed) {
          gridRv.setPaddingRelative(overshootL, needed, overshootR, bottomRoom)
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
    val loadingMoreSpinner = ProgressBar(ctx).apply {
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
    loadingMoreBox.addView(loadingMoreSpinner)
    loadingMoreBox.addView(loadingMoreText, LinearLayout.LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(8) })
    loadingMoreOverlay = FrameLayout(ctx).apply {
      visibility = View.GONE
      isClickable = false
      isFocusable = false
      addView(loadingMoreBox, LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT
      ).apply {
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        bottomMargin = loadingBottomMargin
      })
    }
    addView(loadingMoreOverlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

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
    stateOverlay.addView(stateButton, LinearLayout.LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(12) })
    addView(stateOverlay)

    // Without a user id no request is made, and only the login prompt is shown.
    if (sessionUserId <= 0L) {
      showState(
        "برای مشاهده لیست تماشا، ابتدا وارد حساب شوید.",
        "ورود به حساب"
      ) { onRequireLogin?.invoke() }
    } else {
      resetAndLoad()
    }
  }

  /**
   * The message passes through SafeUserMessage with a generic fallback. With action text, the
   * button gets the handler and takes focus after layout; without it, the button is hidden and its
   * listener removed. The grid is made unfocusable, so remote navigation stays on the overlay.
   */
  private fun showState(message: String, actionText: String?, onAction: (() -> Unit)? = null) {
    stateText.text = SafeUserMessage.fromRaw(message, "خطا در دریافت اطلاعات")
    if (actionText.isNullOrBlank()) {
      stateButton.visibility = View.GONE
      stateButton.setOnClickListener(null)
    } else {
      stateButton.visibility = View.VISIBLE
      stateButton.text = actionText
      stateButton.setOnClickListener { onAction?.invoke() }
      stateButton.post { stateButton.requestFocus() }
    }
    stateOverlay.visibility = View.VISIBLE
    gridRv.isFocusable = false
    gridRv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
  }

  /**
   * Lets focus enter the grid's cells again.
   */
  private fun hideState() {
    stateOverlay.visibility = View.GONE
    gridRv.isFocusable = true
    gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
  }

  /**
   * The current items are cleared with a removal notification, so the adapter never sees a stale
   * size, and then page 1 is loaded again.
   */
  private fun resetAndLoad() {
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
    loadPage(1, true)
  }

  /**
   * Called while scrolling; it does nothing during a load or after a short last page.
   */
  private fun maybeLoadNext() {
    if (loading || !hasMore) return
    loadPage(currentPage + 1, false)
  }

  /**
   * Returns without doing anything while another page is loading or when there is no user id. A
   * reset shows the centred spinner, and later pages show the load-more overlay. The request runs
   * on the executor, and its results are applied in a main-thread post.
   */
  private fun loadPage(page: Int, reset: Boolean) {
    if (loading) return
    if (sessionUserId <= 0L) {
      return
    }
    loading = true
    if (reset) {
      loadingView.visibility = View.VISIBLE
      loadingMoreOverlay.visibility = View.GONE
    } else {
      loadingMoreOverlay.visibility = View.VISIBLE
    }

    executor.execute {
      try {
        val query = mapOf(
          "userID" to sessionUserId.toString(),
          "page" to page.toString(),
          "per_page" to PER_PAGE.toString()
        )
        val headers = mutableMapOf<String, String>()
        // The session headers are sent only when a token exists; otherwise the request carries
        // only the query.
        if (!sessionToken.isNullOrBlank()) {
          headers["x-fk-user-id"] = sessionUserId.toString()
          headers["x-fk-session"] = sessionToken!!
        }
        val body = FkApiClient.signedRequest(apiBase, "/onlinelist", "GET", query, headers)
        val parsed = HistoryResponseParser.parseItems(body)
        mainHandler.post {
          // On a reset, whatever the list holds when the response arrives is replaced by this
          // page.
          if (reset) {
            val oldSize = items.size
            items.clear()
            gridAdapter.clearEntranceAnimationState()
            if (oldSize > 0) gridAdapter.notifyItemRangeRemoved(0, oldSize)
          }
          val start = items.size
          items.addAll(parsed)
          if (parsed.isNotEmpty()) gridAdapter.notifyItemRangeInserted(start, parsed.size)
          currentPage = page
          // Example: 20 items keep hasMore true, while 13 end paging. An exactly full last page
          // costs one more request, which comes back empty.
          hasMore = parsed.size >= PER_PAGE
          loading = false
          loadingView.visibility = View.GONE
          loadingMoreOverlay.visibility = View.GONE
          // The empty state appears only when page 1 is empty; an empty later page just ends
          // paging.
          if (items.isEmpty() && page == 1) {
            showState(
              "هنوز چیزی تماشا نکرده‌اید",
              "تلاش دوباره"
            ) { resetAndLoad() }
          } else {
            hideState()
          }
          // Automatic first focus applies only to a fresh first page with no saved state to
          // restore.
          if (restoreState == null && page == 1) {
            maybeInitialFocus()
          }
          // Each page that arrives retries the pending restore, then asks for the next page if the
          // saved page has not been reached.
          maybeApplyRestore()
          maybeLoadMoreForRestore()
        }
      } catch (t: Throwable) {
        mainHandler.post {
          loading = false
          loadingView.visibility = View.GONE
          loadingMoreOverlay.visibility = View.GONE
          // A 401 or 403, or a missing user id, leads to the login prompt; any other failure
          // offers a retry.
          val authIssue = t is FkApiClient.ApiException && (t.code == 401 || t.code == 403)
          if (sessionUserId > 0L && !authIssue) {
            showState(
              "خطا در دریافت اطلاعات",
              "تلاش دوباره"
            ) { resetAndLoad() }
          } else {
            showState("برای مشاهده لیست تماشا، ابتدا وارد حساب شوید.", "ورود به حساب") {
              onRequireLogin?.invoke()
            }
          }
        }
      }
    }
  }

  /**
   * Asks for the next page while the restore is still pending and the saved page lies beyond
   * currentPage. Each page that arrives calls this again, so the loads chain one after another.
   */
  private fun maybeLoadMoreForRestore() {
    val restore = restoreState ?: return
    if (restoreApplied) return
    val needed = restore.page
    if (needed > currentPage && !loading && hasMore) {
      loadPage(currentPage + 1, false)
    }
  }

  /**
   * Clamps the saved focused index to the loaded items; for example, index 30 with 20 items
   * targets 19. Clearing restoreState makes this run only once. The grid scrolls to the saved
   * first row and offset, then on the next frame focuses the target. If the target is not laid out
   * yet, the grid scrolls to it and tries once more a frame later.
   */
  private fun maybeApplyRestore() {
    val restore = restoreState ?: return
    if (restoreApplied) return
    if (items.isEmpty()) return
    val targetIndex = restore.focusedIndex.coerceIn(0, items.size - 1)
    if (items.size <= targetIndex) return
    restoreApplied = true
    restoreState = null
    val lm = gridRv.layoutManager as? androidx.recyclerview.widget.GridLayoutManager ?: return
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

  /**
   * Records the first visible position and its top relative to the grid padding, for example -40
   * for a row 40 px above the padding. It also records the layout-manager state, then pushes these
   * with the focused index and page under "history". GridRestoreState.fromBundle reads the same
   * keys.
   */
  private fun pushState() {
    val lm = gridRv.layoutManager as? androidx.recyclerview.widget.GridLayoutManager ?: return
    val first = lm.findFirstVisibleItemPosition().coerceAtLeast(0)
    val view = lm.findViewByPosition(first)
    val offset = if (view != null) view.top - gridRv.paddingTop else 0
    lastFirstVisible = first
    lastFirstOffset = offset
    lastLayoutState = lm.onSaveInstanceState()
    NativeScreenStateStore.push(
      NativeScreenState(
        "history",
        Bundle().apply {
          putString("apiBase", apiBase)
        },
        Bundle().apply {
          putInt("focusedIndex", lastFocusedIndex)
          putInt("firstVisible", first)
          putInt("firstOffset", offset)
          putInt("page", currentPage)
        }
      )
    )
  }

  /**
   * Uses the callback when one is given. Otherwise it starts PanelSingleActivity directly, adding
   * NEW_TASK when ctx is not an activity.
   */
  private fun openSingle(postId: Long) {
    onOpenSingle?.let {
      it(postId)
      return
    }
    val intent = Intent(ctx, PanelSingleActivity::class.java).apply {
      putExtra(PanelSingleActivity.EXTRA_POST_ID, postId)
      if (ctx !is android.app.Activity) {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
    }
    ctx.startActivityWithScreenMotion(intent)
  }

  /**
   * A dialog needs a live activity, so without one the item's page opens directly.
   */
  private fun showHistoryActions(item: HistoryItem) {
    val activity = ctx as? android.app.Activity
    if (activity == null || activity.isFinishing || activity.isDestroyed) {
      openSingle(item.postId)
      return
    }
    // Only one dialog is tracked at a time, so any earlier dialog is dismissed first.
    actionDialog?.dismiss()
    val dialog = Dialog(activity)
    val root = FrameLayout(ctx).apply {
      layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
      setBackgroundColor(0x66000000)
    }
    val card = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(dp(18), dp(16), dp(18), dp(16))
      background = GradientDrawable().apply {
        setColor(0xF20B0D0F.toInt())
        cornerRadius = dp(14).toFloat()
        setStroke(dp(1), 0x33FFFFFF)
      }
    }
    val continueBtn = actionButton("ادامه تماشا")
    val removeBtn = actionButton("حذف از لیست تماشا")
    continueBtn.setOnClickListener {
      // Both buttons set this flag before dismissing, because they navigate or move focus
      // themselves. Back or an outside tap leaves it false, so the dismiss listener focuses the
      // item again.
      skipDialogRestore = true
      dialog.dismiss()
      openPlayerForItem(item)
    }
    removeBtn.setOnClickListener {
      skipDialogRestore = true
      dialog.dismiss()
      removeFromHistory(item)
    }
    card.addView(continueBtn)
    card.addView(removeBtn, LinearLayout.LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(10) })
    root.addView(card, LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT
    ).apply { gravity = Gravity.CENTER })
    dialog.setContentView(root)
    dialog.setCancelable(true)
    dialog.setOnKeyListener { _, keyCode, event ->
      if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
        dialog.dismiss()
        true
      } else {
        false
      }
    }
    dialog.setOnDismissListener {
      actionDialog = null
      if (skipDialogRestore) {
        skipDialogRestore = false
      } else {
        restoreLastFocus()
      }
    }
    dialog.show()
    // Focuses the continue button after layout, so remote users land on it.
    continueBtn.post { continueBtn.requestFocus() }
    actionDialog = dialog
  }

  private fun actionButton(text: String): TextView =
    TextView(ctx).apply {
      this.text = text
      setTextColor(Color.WHITE)
      textSize = 14f
      gravity = Gravity.CENTER
      typeface = NativeFonts.medium(ctx) ?: typeface
      isFocusable = true
      isFocusableInTouchMode = true
      setPadding(dp(18), dp(10), dp(18), dp(10))
      background = actionButtonBg(false)
      setOnFocusChangeListener { v, hasFocus -> v.background = actionButtonBg(hasFocus) }
    }

  /**
   * A focused button gets a brighter fill and an accent stroke.
   */
  private fun actionButtonBg(focused: Boolean): GradientDrawable =
    GradientDrawable().apply {
      setColor(if (focused) 0x33FFFFFF else 0x1AFFFFFF)
      cornerRadius = dp(12).toFloat()
      setStroke(dp(1), if (focused) 0xFFE6B10E.toInt() else 0x55FFFFFF)
    }

  /**
   * Reads the API base from AppState rather than from the constructor's apiBase. It also needs a
   * session with both a user id and a token; otherwise it shows a toast and returns.
   */
  private fun removeFromHistory(item: HistoryItem) {
    val base = AppState.apiBase
    if (base.isNullOrBlank()) {
      showToast("آدرس سرور یافت نشد")
      return
    }
    var session = AppState.session
    if (session == null) {
      session = SessionStore.load(ctx)
      AppState.session = session
    }
    val userId = session?.userId ?: 0L
    val token = session?.sessionToken.orEmpty()
    if (userId <= 0L || token.isBlank()) {
      showToast("برای حذف باید وارد شوید")
      return
    }
    executor.execute {
      try {
        val headers = mutableMapOf<String, String>()
        headers["x-fk-user-id"] = userId.toString()
        headers["x-fk-session"] = token
        // objectID carries item.id, which equals the post id when the response had no objectID.
        val body = JSONObject()
          .put("userID", userId)
          .put("objectID", item.id)
          .toString()
        val response = FkApiClient.signedRequest(
          base,
          "/removeFromOnline",
          "POST",
          null,
          headers,
          body
        )
        // Uses the server's message when there is one, otherwise a default success text.
        val message = extractMessage(response).ifBlank { "با موفقیت حذف شد!" }
        mainHandler.post {
          // The item is looked up by id when the response is applied, because the list may have
          // changed in the meantime. If the item is gone, only the toast is shown.
          val idx = items.indexOfFirst { it.id == item.id }
          if (idx >= 0) {
            items.removeAt(idx)
            gridAdapter.notifyItemRemoved(idx)
            // Rebinds the rows that shifted up after the removed one.
            if (idx < items.size) gridAdapter.notifyItemRangeChanged(idx, items.size - idx)
            if (items.isEmpty()) {
              showState(
                "هنوز چیزی تماشا نکرده‌اید",
                "تلاش دوباره"
              ) { resetAndLoad() }
            } else {
              // Focus moves to the item that took the removed one's place, or to the new last
              // item; for example, removing index 5 of 6 focuses index 4.
              val next = min(idx, items.size - 1)
              lastFocusedIndex = next
              lastFocusedId = items[next].id
              pendingRestoreId = lastFocusedId
              pendingRestoreIndex = next
              gridRv.post { focusWhenAttached(next) }
            }
          }
          showToast(message)
        }
      } catch (t: Throwable) {
        mainHandler.post { showToast(SafeUserMessage.fromThrowable(t, "خطا در حذف")) }
      }
    }
  }

  /**
   * Plays an item only when the account has a subscription. It asks "/userPanelData", and
   * "/userData" if that throws, then opens the player only if parsing succeeds and
   * subscriberStatus is true. checkingSubscription is cleared on every outcome.
   */
  private fun openPlayerForItem(item: HistoryItem) {
    if (checkingSubscription) return
    if (sessionUserId <= 0L || sessionToken.isNullOrBlank()) {
      // The toast shows only when no onRequireLogin callback is set.
      onRequireLogin?.invoke() ?: showToast("برای تماشا ابتدا وارد حساب شوید")
      return
    }
    checkingSubscription = true
    executor.execute {
      try {
        val headers = mapOf(
          "x-fk-user-id" to sessionUserId.toString(),
          "x-fk-session" to sessionToken.orEmpty()
        )
        val query = mapOf(
          "userID" to sessionUserId.toString(),
          "userId" to sessionUserId.toString()
        )
        val body = try {
          FkApiClient.signedRequest(apiBase, "/userPanelData", "GET", query, headers)
        } catch (_: Throwable) {
          FkApiClient.signedRequest(apiBase, "/userData", "GET", query, headers)
        }
        val parsed = AccountParser.parseUserPanel(body)
        mainHandler.post {
          checkingSubscription = false
          val data = parsed.data
          if (!parsed.ok || data == null) {
            showToast("بررسی وضعیت اشتراک انجام نشد. دوباره تلاش کنید")
            return@post
          }
          if (!data.subscriberStatus) {
            showToast("اشتراک ندارید. برای تماشا ابتدا اشتراک تهیه کنید")
            return@post
          }
          dispatchPlayerOpen(item)
        }
      } catch (t: Throwable) {
        mainHandler.post {
          checkingSubscription = false
          showToast(SafeUserMessage.fromThrowable(t, "بررسی وضعیت اشتراک انجام نشد"))
        }
      }
    }
  }

  /**
   * Uses the item's type when present. Otherwise a season or part of 0 or more means "series", so
   * season -1 with part 3 gives "series" and both -1 give "post". Without onOpenPlayer, the item's
   * single page opens instead.
   */
  private fun dispatchPlayerOpen(item: HistoryItem) {
    val contentType = item.type?.takeIf { it.isNotBlank() }
      ?: if (item.season >= 0 || item.part >= 0) "series" else "post"
    val opener = onOpenPlayer
    if (opener != null) {
      opener(item.postId, contentType, item.title, item.season, item.part)
    } else {
      openSingle(item.postId)
    }
  }

  /**
   * Reads "message" from "data", else from "result", else from the root. An unparseable or
   * non-object body gives empty text.
   */
  private fun extractMessage(res: String): String =
    try {
      val obj = JSONTokener(res).nextValue() as? JSONObject
      val data = obj?.optJSONObject("data")
        ?: obj?.optJSONObject("result")
        ?: obj
      data?.optString("message").orEmpty()
    } catch (_: Throwable) {
      ""
    }

  /**
   * Blank messages are skipped.
   */
  private fun showToast(message: String) {
    if (message.isBlank()) return
    Toast.makeText(ctx, SafeUserMessage.fromRaw(message, "عملیات انجام نشد"), Toast.LENGTH_SHORT).show()
  }

  /**
   * Preloads the thumbnails of up to 8 items after the focused one at poster size, no more than
   * once per 120 ms. For example, index 10 with 15 items preloads 11 to 14; on the last item start
   * exceeds end, so nothing is loaded.
   */
  private fun maybePreloadAround(index: Int) {
    val now = System.currentTimeMillis()
    if (now - lastPreloadAt < 120) return
    lastPreloadAt = now
    val start = min(items.size - 1, max(0, index + 1))
    val end = min(items.size - 1, index + 8)
    if (start > end) return
    val loader = NativeImageLoader.get(ctx)
    for (i in start..end) {
      val url = items[i].thumb ?: continue
      loader.enqueue(
        ImageRequest.Builder(ctx)
          .data(url)
          .size(gridAdapter.posterWidthPx, gridAdapter.posterHeightPx)
          .allowHardware(true)
          .build()
      )
    }
  }

  private fun dp(v: Int) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    v.toFloat(),
    resources.displayMetrics
  ).toInt()

  /**
   * Runs on remote devices only, and only once: it focuses the first cell after layout, then lets
   * focus enter the grid.
   */
  private fun maybeInitialFocus() {
    if (isTouchDevice) return
    if (initialFocusDone) return
    initialFocusDone = true
    gridRv.post {
      val firstHolder = gridRv.findViewHolderForAdapterPosition(0)
      firstHolder?.itemView?.requestFocus()
      gridRv.isFocusable = true
      gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }
  }

  /**
   * shutdownNow interrupts a running request and rejects any later execute call on this view.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    actionDialog?.dismiss()
    actionDialog = null
    skipDialogRestore = false
    restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
    restoreAttachListener = null
    restoreTimeout?.let { mainHandler.removeCallbacks(it) }
    restoreTimeout = null
    executor.shutdownNow()
  }

  /**
   * The target is chosen by id first (the pending id, else the last focused id), then by the
   * pending index, then by the last focused index, clamped to the list. Focus is first parked on
   * the grid itself, with cells blocked and focus scrolling suppressed, so no cell takes focus and
   * scrolls while the saved layout state is applied. Two frames later, focusWhenAttached focuses
   * the target.
   */
  fun restoreLastFocus() {
    if (items.isEmpty()) return
    gridRv.stopScroll()
    val targetId = pendingRestoreId.takeIf { it > 0L } ?: lastFocusedId
    // Keeping the id pending makes the focus handler ignore other cells until the restore
    // finishes.
    if (targetId > 0L) pendingRestoreId = targetId
    val targetIndexById = if (targetId > 0L) items.indexOfFirst { it.id == targetId } else -1
    val targetIndex = if (targetIndexById >= 0) {
      targetIndexById
    } else if (pendingRestoreIndex >= 0) {
      pendingRestoreIndex
    } else {
      lastFocusedIndex
    }
    val target = targetIndex.coerceIn(0, items.size - 1)
    val lm = gridRv.layoutManager as? androidx.recyclerview.widget.GridLayoutManager ?: return
    gridRv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    gridRv.isFocusable = true
    gridRv.isFocusableInTouchMode = true
    gridRv.suppressFocusScroll = true
    gridRv.clearFocus()
    gridRv.requestFocus()
    gridRv.post {
      lastLayoutState?.let { lm.onRestoreInstanceState(it) }
      gridRv.post { focusWhenAttached(target) }
    }
  }

  /**
   * Cancels any earlier attempt, then focuses the target's view if it is already bound.
   */
  private fun focusWhenAttached(index: Int) {
    restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
    restoreAttachListener = null
    restoreTimeout?.let { mainHandler.removeCallbacks(it) }
    restoreTimeout = null

    // Lets focus enter the cells before the request, then clears the restore target and the scroll
    // suppression.
    val focusView = { view: View ->
      gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
      view.requestFocus()
      pendingRestoreId = -1L
      pendingRestoreIndex = -1
      gridRv.suppressFocusScroll = false
    }

    val holder = gridRv.findViewHolderForAdapterPosition(index)
    if (holder != null) {
      focusView(holder.itemView)
      return
    }

    // The target row is not laid out yet: focus it as soon as it gets attached.
    val listener = object : RecyclerView.OnChildAttachStateChangeListener {
      override fun onChildViewAttachedToWindow(view: View) {
        if (gridRv.getChildAdapterPosition(view) == index) {
          gridRv.removeOnChildAttachStateChangeListener(this)
          restoreAttachListener = null
          // Posted so the attached view finishes layout before it takes focus.
          gridRv.post { focusView(view) }
        }
      }

      override fun onChildViewDetachedFromWindow(view: View) {}
    }
    restoreAttachListener = listener
    gridRv.addOnChildAttachStateChangeListener(listener)

    // A target outside the visible range is scrolled in, 12 dp from the top, so that it attaches
    // and the listener fires.
    val lm = gridRv.layoutManager as? androidx.recyclerview.widget.GridLayoutManager
    if (lm != null) {
      val first = lm.findFirstVisibleItemPosition()
      val last = lm.findLastVisibleItemPosition()
      if (first == androidx.recyclerview.widget.RecyclerView.NO_POSITION || index !in first..last) {
        lm.scrollToPositionWithOffset(index, dp(12))
      }
    }

    // After 900 ms, the timeout drops the listener and clears the restore state and suppression,
    // so a target that never attaches cannot leave the grid blocked.
    val timeout = Runnable {
      restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
      restoreAttachListener = null
      pendingRestoreId = -1L
      pendingRestoreIndex = -1
      gridRv.suppressFocusScroll = false
      gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }
    restoreTimeout = timeout
    mainHandler.postDelayed(timeout, 900)
  }

  /**
   * The saved position, read from the keys pushState writes; missing keys default to 0, and page
   * defaults to 1.
   */
  private data class GridRestoreState(
    val focusedIndex: Int,
    val firstVisible: Int,
    val firstOffset: Int,
    val page: Int
  ) {
    companion object {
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
   * Gives every cell half the gap on each side, so neighbours end up a full gap apart; for
   * example, a gap of 18 gives 9 px per side.
   */
  private class GridSpacingDecoration(
    private val horizontalSpace: Int,
    private val verticalSpace: Int
  ) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
      val hs = horizontalSpace / 2
      val vs = verticalSpace / 2
      outRect.left = hs
      outRect.right = hs
      outRect.top = vs
      outRect.bottom = vs
    }
  }

  /**
   * While suppressFocusScroll is set, requests from a child to be scrolled into view are refused,
   * so focus changes during a restore do not move the list.
   */
  private class FocusLockRecyclerView(ctx: Context) : RecyclerView(ctx) {
    var suppressFocusScroll = false

    override fun requestChildRectangleOnScreen(
      child: View,
      rect: Rect,
      immediate: Boolean
    ): Boolean {
      if (suppressFocusScroll) {
        return false
      }
      return super.requestChildRectangleOnScreen(child, rect, immediate)
    }
  }
}
