/*
 * Shows the home screen as a vertical list of sections, built from the home JSON cached in
 * AppState, with pull-to-refresh, an error panel with retry, and a header scrim value reported to
 * the activity. onViewCreated wires the views and adapter, then loadData parses the JSON into
 * sections or shows an error. When data is missing or the user refreshes, refreshFromServer runs
 * the bootstrap on a single background thread, and finishRefresh returns to the main thread to
 * reload or show the error. Scroll events recompute a 0–1 scrim progress, and the public focus
 * methods hand off to the adapter.
 */
package com.dalredor.nativescreen.home

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalredor.ApiBootstrapper
import com.dalredor.AppState
import com.dalredor.R
import com.dalredor.util.SafeUserMessage
import java.util.concurrent.Executors
import kotlin.math.max

class HomeFragment : Fragment() {

    /**
     * The adapter creates this value in captureFocusSnapshot and reads it back in
     * restoreFocusSnapshot; the fragment only passes it through.
     */
    data class FocusSnapshot(
        val sectionPos: Int,
        val itemPos: Int,
        val isHero: Boolean
    )

    /**
     * The hosting activity implements this; onViewCreated looks it up with a safe cast, so item
     * clicks do nothing when the activity does not implement it.
     */
    interface Callback {
        fun openSingle(id: Long)
        fun openQuery(title: String, paramsJson: String)
    }

    /**
     * Receives a progress from 0 to 1 from dispatchHeaderScrim; showError and a hidden list both
     * send 1.
     */
    interface HeaderScrimHost {
        fun onHomeHeaderScrim(progress: Float)
    }

    private lateinit var list: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var errorWrap: View
    private lateinit var errorText: TextView
    private lateinit var retryBtn: Button

    private var adapter: HomeSectionAdapter? = null
    private var callback: Callback? = null
    /**
     * Stops a second bootstrap from starting while one is in flight; finishRefresh, the no-context
     * early exit and onDestroyView clear it.
     */
    private var refreshRunning = false
    /**
     * Time base from elapsedRealtime that finishRefresh uses to enforce the minimum spinner time.
     */
    private var refreshStartedAtMs = 0L
    /**
     * Header view and its listener are both kept so onDestroyView can detach the listener from the
     * activity's header.
     */
    private var headerForSpinner: View? = null
    private var headerSpinnerLayoutListener: View.OnLayoutChangeListener? = null
    /**
     * Background results are posted here; onDestroyView drops every pending post, including
     * delayed finishRefresh bodies.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread runs bootstraps in submission order; it is shut down in onDestroy, so it
     * outlives view recreation.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            dispatchHeaderScrim()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        list = view.findViewById(R.id.home_list)
        swipeRefresh = view.findViewById(R.id.home_swipe_refresh)
        errorWrap = view.findViewById(R.id.home_error)
        errorText = view.findViewById(R.id.home_error_text)
        retryBtn = view.findViewById(R.id.home_retry_btn)
        callback = activity as? Callback

        val dims = HomeDimens.from(requireContext())
        val pool = RecyclerView.RecycledViewPool()

        // calculateHeaderScrimProgress reads positions only if this manager is a
        // LinearLayoutManager and otherwise reports 0.
        list.layoutManager = HomeCenteringLayoutManager(requireContext(), dims.rowGap)
        list.setHasFixedSize(false)
        list.itemAnimator = null
        list.setItemViewCacheSize(6)
        list.clipToPadding = false
        list.clipChildren = false
        // The 86dp bottom padding, with clipToPadding off, lets the last section scroll up past
        // the bottom edge while still drawing in the padding area.
        list.setPaddingRelative(
            list.paddingStart,
            list.paddingTop,
            list.paddingEnd,
            dp(86)
        )
        list.addItemDecoration(VerticalSectionSpacingDecoration(dp(15)))
        list.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        list.addOnScrollListener(scrollListener)

        swipeRefresh.setColorSchemeColors(
            ContextCompat.getColor(requireContext(), R.color.fk_brand),
            ContextCompat.getColor(requireContext(), R.color.fk_text_primary)
        )
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.fk_bg_surface)
        swipeRefresh.setSize(SwipeRefreshLayout.LARGE)
        swipeRefresh.setDistanceToTriggerSync(dp(92))
        swipeRefresh.setSlingshotDistance(dp(120))
        // The swipe gesture triggers a refresh only when the list can no longer scroll up, that
        // is, when it is at its top.
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            list.canScrollVertically(-1)
        }
        // The spinner offset is applied once after the first layout and again each time the
        // activity header lays out.
        observeHeaderForSpinnerOffset()
        swipeRefresh.post { updateRefreshSpinnerOffset() }
        swipeRefresh.setOnRefreshListener {
            refreshFromServer()
        }

        adapter = HomeSectionAdapter(
            hostList = list,
            dims = dims,
            sharedPool = pool,
            onOpenSingle = { id -> callback?.openSingle(id) },
            onOpenQuery = { title, json -> callback?.openQuery(title, json) }
        )

        list.adapter = adapter
        retryBtn.setOnClickListener { retryBootstrap() }
        loadData()
        // Posted so the scrim is computed after the first layout, when child positions exist.
        list.post { dispatchHeaderScrim() }
    }

    /**
     * Runs only once views are bound; each failing stage shows its own message, and only the final
     * success hides the error panel.
     */
    private fun loadData() {
        if (!isUiReady()) return

        val raw = AppState.homeJson
        // Missing data starts a refresh whose success path calls loadData again.
        if (raw.isNullOrBlank()) {
            showError("در حال بازیابی اطلاعات...")
            refreshFromServer()
            return
        }

        val widgets = HomeParser.parseWidgets(raw)
        if (widgets.isEmpty()) {
            showError("داده‌ای برای صفحه اصلی یافت نشد")
            return
        }

        val sections = HomeSectionBuilder.build(widgets)
        if (sections.isEmpty()) {
            showError("لیست خالی است")
            return
        }

        hideError()
        adapter?.submitList(sections)
        list.post { dispatchHeaderScrim() }
    }

    private fun retryBootstrap() {
        showError("در حال بروزرسانی...")
        refreshFromServer()
    }

    private fun refreshFromServer() {
        // The flag is set before any early exit, so overlapping calls from swipe and retry start
        // only one bootstrap.
        if (refreshRunning) return
        refreshRunning = true
        refreshStartedAtMs = SystemClock.elapsedRealtime()
        // The swipe gesture has already shown the spinner itself; retry and loadData have not.
        if (!swipeRefresh.isRefreshing) {
            swipeRefresh.isRefreshing = true
        }

        // The application context is captured so the background task holds no fragment context;
        // without one the spinner and flag are reset at once.
        val appCtx = context?.applicationContext
        if (appCtx == null) {
            refreshRunning = false
            swipeRefresh.isRefreshing = false
            return
        }

        executor.execute {
            try {
                // Success means only that bootstrap returned without throwing; loadData then
                // re-reads AppState.homeJson.
                ApiBootstrapper.bootstrap(appCtx) { _ -> }
                mainHandler.post {
                    finishRefresh {
                        loadData()
                    }
                }
            } catch (t: Throwable) {
                mainHandler.post {
                    finishRefresh {
                        showError(SafeUserMessage.fromThrowable(t, "خطا در دریافت داده"))
                    }
                }
            }
        }
    }

    /**
     * Hides the list and forces the scrim fully on, because there is no scrolled content under the
     * header.
     */
    private fun showError(msg: String) {
        if (!isUiReady()) return
        errorWrap.visibility = View.VISIBLE
        errorText.text = SafeUserMessage.fromRaw(msg, "خطا در دریافت داده")
        list.visibility = View.GONE
        (activity as? HeaderScrimHost)?.onHomeHeaderScrim(1f)
    }

    private fun hideError() {
        if (!isUiReady()) return
        errorWrap.visibility = View.GONE
        list.visibility = View.VISIBLE
        dispatchHeaderScrim()
    }

    override fun onDestroyView() {
        list.removeOnScrollListener(scrollListener)
        headerSpinnerLayoutListener?.let { listener ->
            headerForSpinner?.removeOnLayoutChangeListener(listener)
        }
        headerForSpinner = null
        headerSpinnerLayoutListener = null
        // Reset so a new view can start a refresh, even if the old bootstrap is still queued or
        // running on the executor.
        refreshRunning = false
        mainHandler.removeCallbacksAndMessages(null)
        callback = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The executor lives as long as the fragment; its worker thread ends with it.
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * If views are not bound yet, the load is retried once on the view's next message, provided
     * the fragment is still added.
     */
    fun refreshWithCurrentState() {
        if (!isAdded) return
        if (!isUiReady()) {
            view?.post {
                if (isAdded && isUiReady()) {
                    loadData()
                }
            }
            return
        }
        loadData()
    }

    fun recenterOnFocus() {
        adapter?.recenterOnFocused()
    }

    fun focusFirstRowFromHero() {
        adapter?.focusFirstRowFromHero()
    }

    /**
     * Without an adapter the focus request is deferred once via the view's message queue.
     */
    fun focusHeroFirstItem() {
        val currentAdapter = adapter
        if (currentAdapter != null) {
            currentAdapter.focusHeroFirstItem()
            return
        }
        view?.post {
            adapter?.focusHeroFirstItem()
        }
    }

    fun captureFocusSnapshot(): FocusSnapshot? {
        return adapter?.captureFocusSnapshot()
    }

    fun restoreFocusSnapshot(snapshot: FocusSnapshot, onDone: (() -> Unit)? = null) {
        // When there is no adapter, onDone runs at once so the caller is not left waiting.
        adapter?.restoreFocusSnapshot(snapshot, onDone) ?: onDone?.invoke()
    }

    private fun dispatchHeaderScrim() {
        val host = activity as? HeaderScrimHost ?: return
        if (!::list.isInitialized || list.visibility != View.VISIBLE) {
            host.onHomeHeaderScrim(1f)
            return
        }
        host.onHomeHeaderScrim(calculateHeaderScrimProgress())
    }

    /**
     * Example: at density 2, transitionPx is 128; a first row with top −64 gives hidden 64 and
     * progress 0.5. Any first visible position above 0 gives 1.
     */
    private fun calculateHeaderScrimProgress(): Float {
        val llm = list.layoutManager as? LinearLayoutManager ?: return 0f
        val first = llm.findFirstVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION) return 0f
        if (first > 0) return 1f
        val firstView = llm.findViewByPosition(0) ?: return 0f
        val transitionPx = (64f * resources.displayMetrics.density).toInt()
        if (transitionPx <= 0) return 1f
        val hidden = maxOf(-firstView.top, 0).toFloat()
        return (hidden / transitionPx).coerceIn(0f, 1f)
    }

    /**
     * The spinner starts 12dp above the top and rests 18dp down; the false flag means it is not
     * scaled while it moves.
     */
    private fun updateRefreshSpinnerOffset() {
        if (!isAdded || view == null) return
        if (!::swipeRefresh.isInitialized) return

        val endTarget = dp(18)
        val start = -dp(12)

        swipeRefresh.setProgressViewOffset(false, start, endTarget)
        swipeRefresh.setProgressViewEndTarget(false, endTarget)
    }

    /**
     * Falls back to density 1 when detached; 86dp at density 2.75 is 236.5, truncated to 236.
     */
    private fun dp(value: Int): Int {
        val density = context?.resources?.displayMetrics?.density ?: 1f
        return (value * density).toInt()
    }

    /**
     * Does nothing if the activity has no top_header view, and the spinner then keeps the offset
     * set by the first post.
     */
    private fun observeHeaderForSpinnerOffset() {
        val header = activity?.findViewById<View>(R.id.top_header) ?: return
        headerForSpinner = header

        val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateRefreshSpinnerOffset()
        }
        headerSpinnerLayoutListener = listener
        header.addOnLayoutChangeListener(listener)
    }

    // Keeps the refresh spinner on screen for a minimum time before running the follow-up.
    private fun finishRefresh(after: () -> Unit) {
        // Example: with the 650 ms minimum, a refresh that took 200 ms waits 450 ms more, and one
        // that took 900 ms runs at once.
        val elapsed = SystemClock.elapsedRealtime() - refreshStartedAtMs
        val delay = (MIN_REFRESH_VISIBLE_MS - elapsed).coerceAtLeast(0L)

        mainHandler.postDelayed({
            // If the view is gone, the spinner and flag are left alone; onDestroyView has already
            // reset the flag.
            if (!isAdded || view == null) return@postDelayed
            swipeRefresh.isRefreshing = false
            refreshRunning = false
            after()
        }, delay)
    }

    /**
     * Every lateinit view is checked, because loadData and showError can be reached from posts or
     * public calls made before binding.
     */
    private fun isUiReady(): Boolean {
        return view != null &&
            ::list.isInitialized &&
            ::swipeRefresh.isInitialized &&
            ::errorWrap.isInitialized &&
            ::errorText.isInitialized &&
            ::retryBtn.isInitialized
    }

    /**
     * Adds a bottom gap after every section except the last. With 5 items, positions 0 to 3 get
     * spacingPx and position 4 gets none.
     */
    private class VerticalSectionSpacingDecoration(
        private val spacingPx: Int
    ) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val pos = parent.getChildAdapterPosition(view)
            if (pos == RecyclerView.NO_POSITION) return

            // max keeps lastIndex at 0 when the item count is 0.
            val lastIndex = max(0, state.itemCount - 1)
            if (pos < lastIndex) {
                outRect.bottom = spacingPx
            }
        }
    }

    companion object {
        /**
         * Minimum time the refresh spinner stays visible, in milliseconds, applied by
         * finishRefresh.
         */
        private const val MIN_REFRESH_VISIBLE_MS = 650L

        fun newInstance(): HomeFragment = HomeFragment()
    }
}
