/*
 * Hosts a right-to-left screen with two tabs that switches between a watchlist view and a
 * play-history view. A rounded strip holds two text tabs, with an accent indicator drawn behind
 * the selected one. Clicks and horizontal flings go through selectTab, while focus changes only
 * restyle a tab. selectTab creates each content view once, keeps both inside contentFrame and
 * hides the inactive one, either at once or with a slide-and-fade animation. The indicator's size
 * and position come from the selected tab's laid-out bounds and are recomputed after layout
 * changes and tab switches.
 */
package com.dalredor.nativescreen.lists

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

import com.dalredor.nativescreen.NativeFonts
import com.dalredor.nativescreen.history.HistoryScreenView
import com.dalredor.nativescreen.watchlist.WatchlistScreenView

internal class ListsTabView(
    private val ctx: Context,
    private val apiBase: String,
    private val onOpenSingle: ((Long) -> Unit)?,
    private val onOpenPlayer: ((Long, String, String, Int, Int) -> Unit)?,
    private val onRequireLogin: (() -> Unit)?,
) : FrameLayout(ctx) {

    private enum class Tab {
        WATCHLIST,
        HISTORY,
    }

    private val accent = 0xFFF5AD11.toInt()
    private val screenFill = 0xFF070B10.toInt()
    private val cardFill = 0xFF101721.toInt()
    private val cardStroke = 0x3A4E5A69
    /**
     * Decides whether tab buttons can take focus and which row-gap sizes the content views get.
     */
    private val isTouchDevice = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

    /**
     * Must stay declared above watchlistTab and historyTab, because Kotlin initializes properties
     * in order and makeTabButton reads it while building them.
     */
    private var activeTab: Tab = Tab.WATCHLIST
    private val tabsWrap = FrameLayout(ctx)
    private val tabsIndicator = View(ctx)
    private val tabsRow = LinearLayout(ctx)
    private val tabsSpacer = View(ctx)

    private val contentFrame = FrameLayout(ctx)
    private var watchlistView: WatchlistScreenView? = null
    private var historyView: HistoryScreenView? = null
    private val tabInnerPadPx = dp(6)
    /**
     * Starts at dp(6) for the first margins, then syncTabsInsetWithContent overwrites it with the
     * selected content view's edge inset, so the strip lines up with the content below.
     */
    private var tabOuterInsetPx = dp(6)

    /**
     * These two buttons are built during property initialization, so isTouchDevice and activeTab
     * above them are already set.
     */
    private val watchlistTab = makeTabButton("نشان‌شده‌ها", Tab.WATCHLIST)
    private val historyTab = makeTabButton("سابقه پخش", Tab.HISTORY)

    // Horizontal fling switches between the two tabs.
    private val swipeDetector = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float,
        ): Boolean {
            if (e1 == null) return false
            val dx = e2.x - e1.x
            val dy = e2.y - e1.y
            // Both distance and speed must pass. At density 1, a drag of 40px fails the dp(52)
            // test however fast it is.
            if (abs(dx) < dp(52) || abs(velocityX) < 420f) return false
            // Rejects mostly vertical gestures. For example dx = -200 and dy = 100 passes because
            // 200 >= 135, while dy = 160 fails because 200 < 216.
            if (abs(dx) < abs(dy) * 1.35f) return false
            // In RTL the watchlist tab sits on the right, so a leftward fling (negative dx) moves
            // toward the history tab on the left.
            if (dx < 0f && activeTab == Tab.WATCHLIST) {
                selectTab(Tab.HISTORY)
                return true
            }
            if (dx > 0f && activeTab == Tab.HISTORY) {
                selectTab(Tab.WATCHLIST)
                return true
            }
            return false
        }
    })

    init {
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        setBackgroundColor(screenFill)

        val shell = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(0, dp(6), 0, 0)
        }
        addView(
            shell,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )

        tabsWrap.layoutDirection = View.LAYOUT_DIRECTION_RTL
        tabsWrap.setPadding(tabInnerPadPx, tabInnerPadPx, tabInnerPadPx, tabInnerPadPx)
        // Clipping to the padding keeps the accent indicator inside the rounded, padded area of
        // the strip.
        tabsWrap.clipChildren = true
        tabsWrap.clipToPadding = true
        tabsWrap.background = roundedBg(cardFill, cardStroke, dp(1), dpF(10))

        // The indicator starts at 1x1 and gets its real size from updateTabIndicator once the tabs
        // have been measured.
        tabsIndicator.background = roundedBg(accent, 0x00FFFFFF, 0, dpF(8))
        tabsWrap.addView(
            tabsIndicator,
            FrameLayout.LayoutParams(1, 1).apply { gravity = Gravity.TOP or Gravity.LEFT },
        )

        tabsRow.orientation = LinearLayout.HORIZONTAL
        tabsRow.layoutDirection = View.LAYOUT_DIRECTION_RTL
        tabsRow.gravity = Gravity.CENTER_VERTICAL
        tabsRow.addView(watchlistTab, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // The spacer is as wide as the strip's inner padding, so the gap between the tabs matches
        // the gap at the strip edges.
        tabsRow.addView(tabsSpacer, LinearLayout.LayoutParams(tabInnerPadPx, 1))
        tabsRow.addView(historyTab, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        tabsWrap.addView(
            tabsRow,
            FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ),
        )
        // Keeps the indicator on the selected tab whenever the strip resizes, without animating.
        tabsWrap.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateTabIndicator(animate = false)
        }

        shell.addView(
            tabsWrap,
            LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ).also {
                it.marginStart = tabOuterInsetPx
                it.marginEnd = tabOuterInsetPx
            },
        )

        contentFrame.layoutDirection = View.LAYOUT_DIRECTION_RTL
        shell.addView(
            contentFrame,
            LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                0,
                1f,
            ).also { it.topMargin = 0 },
        )

        // force makes the first selection run even though activeTab already equals WATCHLIST. The
        // watchlist view is then created and shown instantly.
        selectTab(Tab.WATCHLIST, force = true, animate = false)
        // The tabs have no size yet during init, so this recomputes the indicator after the first
        // layout pass.
        tabsWrap.post { updateTabIndicator(animate = false) }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The detector sees every event before the children do, so a fling is caught even when a
        // child list consumes the touch. The result is ignored, so normal dispatch always
        // continues.
        swipeDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        tabsIndicator.animate().cancel()
    }

    fun restoreActiveTabFocus() {
        when (activeTab) {
            Tab.WATCHLIST -> watchlistView?.restoreLastFocus()
            Tab.HISTORY -> historyView?.restoreLastFocus()
        }
    }

    private fun selectTab(
        next: Tab,
        force: Boolean = false,
        animate: Boolean = true,
    ) {
        // Reselecting the current tab only re-aligns the indicator. The content views and styles
        // stay as they are.
        if (!force && activeTab == next) {
            updateTabIndicator(animate = false)
            return
        }
        val previous = activeTab
        activeTab = next
        val nextView = when (next) {
            // Creating the view first lets its contentEdgeInsetPx set the strip margins before the
            // switch is shown.
            Tab.WATCHLIST -> ensureWatchlistView().also { syncTabsInsetWithContent(it.contentEdgeInsetPx) }
            Tab.HISTORY -> ensureHistoryView().also { syncTabsInsetWithContent(it.contentEdgeInsetPx) }
        }
        val outgoing = when (previous) {
            Tab.WATCHLIST -> watchlistView
            Tab.HISTORY -> historyView
        }
        // Swaps instantly when animation is off, on the forced first call, or when there is no
        // distinct outgoing view, for example when previous and next are the same view.
        if (!animate || force || outgoing == null || outgoing === nextView) {
            nextView.visibility = View.VISIBLE
            nextView.alpha = 1f
            nextView.translationX = 0f
            when (next) {
                Tab.WATCHLIST -> historyView?.visibility = View.GONE
                Tab.HISTORY -> watchlistView?.visibility = View.GONE
            }
        } else {
            animateContentSwitch(outgoing, nextView, next)
        }

        // Both tabs are restyled so that the old selection loses its selected look and the new one
        // gains it.
        applyTabStyle(watchlistTab, selected = (next == Tab.WATCHLIST), focused = watchlistTab.isFocused)
        applyTabStyle(historyTab, selected = (next == Tab.HISTORY), focused = historyTab.isFocused)
        updateTabIndicator(animate = animate && !force)
    }

    private fun syncTabsInsetWithContent(insetPx: Int) {
        // Negative insets are clamped to 0, so the strip margins never go negative.
        val next = insetPx.coerceAtLeast(0)
        tabOuterInsetPx = next
        val lp = tabsWrap.layoutParams as? LinearLayout.LayoutParams
        if (lp != null) {
            if (lp.marginStart != next || lp.marginEnd != next) {
                lp.marginStart = next
                lp.marginEnd = next
                // Assigning layoutParams again only when a margin changed avoids needless
                // relayouts. requestLayout still runs on every call.
                tabsWrap.layoutParams = lp
            }
        }
        tabsWrap.requestLayout()
        // Posted so the indicator is measured against the strip after the margin change has been
        // laid out.
        tabsWrap.post { updateTabIndicator(animate = false) }
    }

    private fun animateContentSwitch(outgoing: View, incoming: View, nextTab: Tab) {
        val slide = dp(30).toFloat()
        // Moving to HISTORY, the outgoing view drifts 18dp left (0.6 × 30) while the incoming one
        // enters from 30dp on the right. Going back to WATCHLIST mirrors this.
        val outTargetX = if (nextTab == Tab.HISTORY) -slide * 0.6f else slide * 0.6f
        val inStartX = if (nextTab == Tab.HISTORY) slide else -slide
        val interpolator = AccelerateDecelerateInterpolator()

        // Stops any animation still running on either view before new start values are set.
        outgoing.animate().cancel()
        incoming.animate().cancel()

        incoming.visibility = View.VISIBLE
        incoming.alpha = 0f
        incoming.translationX = inStartX

        outgoing.animate()
            .alpha(0f)
            .translationX(outTargetX)
            .setDuration(170L)
            .setInterpolator(interpolator)
            .withEndAction {
                // The end action hides the outgoing view and restores its alpha and offset, so it
                // starts from a neutral state when shown again.
                outgoing.visibility = View.GONE
                outgoing.alpha = 1f
                outgoing.translationX = 0f
            }
            .start()

        incoming.animate()
            .alpha(1f)
            .translationX(0f)
            .setDuration(220L)
            .setStartDelay(20L)
            .setInterpolator(interpolator)
            .start()
    }

    private fun updateTabIndicator(animate: Boolean) {
        val target = if (activeTab == Tab.WATCHLIST) watchlistTab else historyTab
        // Before layout the tab has no size. The method then retries on the next frame and repeats
        // until the tab is measured.
        if (target.width <= 0 || target.height <= 0) {
            tabsWrap.post { updateTabIndicator(animate = false) }
            return
        }
        // The indicator sits at tabsWrap's padding origin, so offsets are relative to it.
        val rect = Rect(0, 0, target.width, target.height)
        tabsWrap.offsetDescendantRectToMyCoords(target, rect)
        val startInset = tabsWrap.paddingLeft
        val topInset = tabsWrap.paddingTop
        val targetX = (rect.left - startInset).toFloat()
        val targetY = (rect.top - topInset).toFloat()
        // Sizes are kept at least 1px so the layout params never become zero or negative.
        val targetW = rect.width().coerceAtLeast(1)
        val targetH = rect.height().coerceAtLeast(1)
        val lp = tabsIndicator.layoutParams as FrameLayout.LayoutParams
        val sizeChanged = lp.width != targetW || lp.height != targetH
        if (sizeChanged) {
            lp.width = targetW
            lp.height = targetH
            tabsIndicator.layoutParams = lp
        }
        tabsIndicator.animate().cancel()
        // When the size changes, the new params only take effect on the next layout pass, so the
        // indicator jumps straight to its place instead of animating.
        if (animate && !sizeChanged) {
            tabsIndicator.animate()
                .translationX(targetX)
                .translationY(targetY)
                .setDuration(220L)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .start()
        } else {
            tabsIndicator.translationX = targetX
            tabsIndicator.translationY = targetY
        }
    }

    private fun ensureWatchlistView(): WatchlistScreenView {
        // Each content view is created once, then reused for the life of this view.
        watchlistView?.let { return it }
        val halfRowGap = watchlistHalfRowGap()
        // Example: on a touch device the watchlist top padding is dp(6) - dp(6) = 0. On other devices
        // the history top padding is dp(11) - dp(6), about 5dp. The padding is never negative.
        val watchlistTopPadding = (halfRowGap - tabInnerPadPx).coerceAtLeast(0)
        val view = WatchlistScreenView(
            ctx,
            apiBase,
            null,
            0,
            onOpenSingle,
            onRequireLogin,
            false,
            watchlistTopPadding,
        )
        contentFrame.addView(
            view,
            FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            ),
        )
        watchlistView = view
        return view
    }

    private fun ensureHistoryView(): HistoryScreenView {
        historyView?.let { return it }
        val halfRowGap = historyHalfRowGap()
        // The same rule as for the watchlist, with history's larger gaps: dp(7) on touch devices
        // and dp(11) on others, minus tabInnerPadPx.
        val historyTopPadding = (halfRowGap - tabInnerPadPx).coerceAtLeast(0)
        val view = HistoryScreenView(
            ctx,
            apiBase,
            null,
            0,
            onOpenSingle,
            onOpenPlayer,
            onRequireLogin,
            false,
            historyTopPadding,
        )
        contentFrame.addView(
            view,
            FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            ),
        )
        historyView = view
        return view
    }

    private fun makeTabButton(label: String, tab: Tab): TextView =
        TextView(ctx).apply {
            text = label
            gravity = Gravity.CENTER
            textSize = 13f
            // Keeps the TextView's default typeface when NativeFonts.medium returns null.
            typeface = NativeFonts.medium(ctx) ?: typeface
            includeFontPadding = false
            minHeight = dp(38)
            setPadding(dp(10), dp(7), dp(10), dp(7))
            isClickable = true
            // Tabs take focus only on devices without a touchscreen, where they are reached by key
            // navigation. Touch devices select tabs by click or fling alone.
            isFocusable = !isTouchDevice
            isFocusableInTouchMode = !isTouchDevice
            setOnClickListener { selectTab(tab) }
            setOnFocusChangeListener { _, hasFocus ->
                applyTabStyle(this, selected = activeTab == tab, focused = hasFocus)
            }
            applyTabStyle(this, selected = (tab == activeTab), focused = isFocused)
        }

    private fun applyTabStyle(view: TextView, selected: Boolean, focused: Boolean) {
        val fill = if (selected) {
            // The selected tab has a fully transparent fill, so the accent indicator behind it
            // shows through.
            0x00000000
        } else if (focused) {
            0x181E2A39
        } else {
            0x00000000
        }
        // The outline is visible only while the tab is focused, with a stronger alpha when that
        // tab is also selected.
        val stroke = if (selected && focused) {
            0x66FFFFFF
        } else if (!selected && focused) {
            0x44FFFFFF
        } else {
            0x00FFFFFF
        }
        val textColor = if (selected) {
            0xFF0B0F15.toInt()
        } else if (focused) {
            0xFFFFFFFF.toInt()
        } else {
            0xFFAFC2D8.toInt()
        }
        view.background = roundedBg(fill, stroke, dp(1), dpF(8))
        view.setTextColor(textColor)
    }

    private fun roundedBg(fill: Int, stroke: Int, strokeWidth: Int, radius: Float): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            setStroke(strokeWidth, stroke)
            cornerRadius = radius
        }

    /**
     * Truncates toward zero, so pixel sizes can be slightly smaller than the exact conversion. dpF
     * keeps the fraction, which is used for corner radii.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics,
        ).toInt()

    private fun dpF(value: Int): Float =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics,
        )

    /**
     * The half-row gap minus tabInnerPadPx gives the top padding passed to the content view.
     */
    private fun watchlistHalfRowGap(): Int = dp(if (isTouchDevice) 6 else 7)
    private fun historyHalfRowGap(): Int = dp(if (isTouchDevice) 7 else 11)
}
