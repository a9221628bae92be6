/*
 * Builds a right-to-left TV screen of five taxonomy rows (category, movie genre, series genre,
 * country, language), each a horizontal card list, from a TaxTvStore response fetched off the main
 * thread, with loading, error and retry states. Clicking a card turns its section and slug or name
 * into a QuerySeed and passes it to onOpenQuery with a focus snapshot. Focus restore runs as a
 * short state machine: a snapshot or a restore call sets pendingRestore and blocks child focus
 * through setRestoreBlock. focusRowItem and focusWhenAttached then wait for the target card to
 * attach, or for a 900 ms timeout, focus it, and call finishRestore to unblock. For 250 ms
 * afterwards, a hold pulls focus back if another card grabs it. Row indices are shared by
 * rowLists, rowY, sectionOrder and sectionItems, which render rebuilds together, and all of this
 * state is touched on the main thread.
 */
package com.dalredor.nativescreen.taxtv

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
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
import android.widget.ScrollView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalredor.nativescreen.NativeFonts
import com.dalredor.nativescreen.home.HomeDimens
import com.dalredor.nativescreen.home.HorizontalSpaceDecoration
import com.dalredor.nativescreen.querygrid.QueryBase
import com.dalredor.nativescreen.querygrid.QuerySeed
import com.dalredor.util.SafeUserMessage

import java.util.concurrent.Executors

import kotlin.math.max

/**
 * The optional restoreSnapshot seeds both the last-focus fields and a pending restore that the
 * first render carries out. onOpenQuery receives the seed for the clicked card and a snapshot that
 * can later be passed back to restoreLastFocus.
 */
class TaxTvScreenView(
    private val ctx: Context,
    private val apiBase: String,
    restoreSnapshot: TaxTvFocusSnapshot? = null,
    private val onOpenQuery: (QuerySeed, TaxTvFocusSnapshot) -> Unit
) : FrameLayout(ctx) {

    /**
     * Background fetch results and the delayed restore steps (timeout, hold clear) are posted here
     * so that they run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so forced and unforced fetches run one after another. It is shut down in
     * onDetachedFromWindow.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * scroll, loadingView and errorWrap are the three screen states. showLoading, showError and
     * render each make exactly one of them visible.
     */
    private val scroll: ScrollView
    private val content: LinearLayout
    private val loadingView: ProgressBar
    private val errorWrap: LinearLayout
    private val errorText: TextView
    private val retryBtn: TextView

    /**
     * Maps a section's row index to its top offset inside content. The section's layout listener
     * updates it, and ensureRowVisible reads it. A row that has not been laid out yet has no
     * entry.
     */
    private val rowY = mutableMapOf<Int, Int>()
    /**
     * Holds one slot per section, in row order, with null for a section that has no items. This
     * keeps slot i equal to row i even when rows are empty, and handleRowMove and focusRowItem
     * rely on that.
     */
    private val rowLists = mutableListOf<RecyclerView?>()
    /**
     * Holds section keys in row order, so indexOf(sectionKey) gives the row index, or -1 if the
     * section was never rendered.
     */
    private val sectionOrder = mutableListOf<String>()
    /**
     * Stores items as displayed, so category items are already sorted. Indices here therefore
     * match adapter positions for findItemIndex and keyForPosition.
     */
    private val sectionItems = mutableMapOf<String, List<TaxTvItem>>()

    /**
     * These three fields record the last card the user really focused. captureFocusSnapshot reads
     * them, and restoreFromKey uses them as fallbacks.
     */
    private var lastFocusedRow = restoreSnapshot?.rowIndex ?: 0
    private var lastFocusedIndex = restoreSnapshot?.itemIndex ?: 0
    private var lastFocusedKey: FocusKey? = restoreSnapshot?.let { FocusKey(it.sectionKey, it.itemKey) }
    /**
     * While pendingRestore is true, focus is blocked and handleItemFocused ignores cards other
     * than the pending key. A row or index of -1 means there is no exact position, so render falls
     * back to restoreFromKey.
     */
    private var pendingRestore = restoreSnapshot != null
    private var pendingRestoreKey: FocusKey? = restoreSnapshot?.let { FocusKey(it.sectionKey, it.itemKey) }
    private var pendingRestoreRow = restoreSnapshot?.rowIndex ?: -1
    private var pendingRestoreIndex = restoreSnapshot?.itemIndex ?: -1
    /**
     * These fields describe the single in-flight wait for a target card: the row being watched,
     * its attach listener and the timeout. They are torn down before a new wait starts and in
     * finishRestore.
     */
    private var restoreHostRv: RecyclerView? = null
    private var restoreAttachListener: RecyclerView.OnChildAttachStateChangeListener? = null
    private var restoreTimeout: Runnable? = null
    /**
     * The hold is the card just restored, plus its position. It lives for 250 ms after a restore
     * so that a stray focus change can be undone.
     */
    private var restoreHoldKey: FocusKey? = null
    private var restoreHoldRow = -1
    private var restoreHoldIndex = -1
    private var restoreHoldClear: Runnable? = null

    init {
        // Blocks focus before any child exists, so nothing can take focus before the snapshot
        // target is restored.
        if (pendingRestore) setRestoreBlock(true)
        val root = FrameLayout(ctx).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        }
        addView(root)

        scroll = ScrollView(ctx).apply {
            // The scroll view never takes focus itself. It only passes focus on to the cards
            // inside it.
            isFocusable = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            isFocusableInTouchMode = false
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        }
        content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            // With right-to-left layout, rows and titles start from the right edge. Because padEnd
            // is used for both sides, the horizontal padding stays symmetric.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            val padTop = dp(18)
            val padEnd = dp(18)
            val padBottom = dp(28)
            setPadding(padEnd, padTop, padEnd, padBottom)
        }
        scroll.addView(content)
        root.addView(scroll)

        // An indeterminate spinner that stays hidden until showLoading, centered over the whole
        // screen.
        loadingView = ProgressBar(ctx).apply {
            isIndeterminate = true
            visibility = View.GONE
        }
        root.addView(
            loadingView,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        )

        errorWrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        errorText = TextView(ctx).apply {
            setTextColor(Color.WHITE)
            textSize = 16f
            typeface = NativeFonts.medium(ctx) ?: typeface
            gravity = Gravity.CENTER
        }
        // The retry button is focusable so a D-pad can reach it, and showError moves focus onto
        // it.
        retryBtn = TextView(ctx).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            text = "تلاش دوباره"
            setTextColor(Color.WHITE)
            textSize = 14f
            typeface = NativeFonts.medium(ctx) ?: typeface
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(10), dp(16), dp(10))
            background = roundedBg(0xFF121B26.toInt(), 0x29FFFFFF)
            // Swaps between a brighter fill and stroke when focused and the dim pair otherwise, so
            // the focused button is visible on TV.
            setOnFocusChangeListener { v, hasFocus ->
                v.background = if (hasFocus) {
                    roundedBg(0xFF223349.toInt(), 0xE6FFFFFF.toInt())
                } else {
                    roundedBg(0xFF121B26.toInt(), 0x29FFFFFF)
                }
            }
            // force = true skips the cached peek and is also passed to TaxTvStore.fetch.
            setOnClickListener { loadData(force = true) }
        }
        errorWrap.addView(errorText)
        errorWrap.addView(
            retryBtn,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12) }
        )
        root.addView(errorWrap, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // If the store already holds a response for apiBase, render runs synchronously here,
        // inside the constructor.
        loadData(force = false)
    }

    /**
     * A call without force first shows any cached response and returns without fetching. Otherwise
     * it shows the spinner, fetches on the executor and posts the outcome to the main thread. A
     * null result and a thrown error both end in showError, and the retry button calls back here
     * with force = true.
     */
    private fun loadData(force: Boolean) {
        if (!force) {
            TaxTvStore.peek(apiBase)?.let {
                render(it)
                return
            }
        }
        showLoading()
        executor.execute {
            try {
                val data = TaxTvStore.fetch(apiBase, force)
                // Views may only be changed on the UI thread, so the fetched result is handed back
                // through mainHandler.
                mainHandler.post {
                    if (data == null) {
                        showError("خطا در دریافت دسته بندی ها")
                    } else {
                        render(data)
                    }
                }
            } catch (ex: Throwable) {
                mainHandler.post {
                    showError(SafeUserMessage.fromThrowable(ex, "خطا در دریافت دسته بندی ها"))
                }
            }
        }
    }

    private fun showLoading() {
        loadingView.visibility = View.VISIBLE
        errorWrap.visibility = View.GONE
        scroll.visibility = View.GONE
    }

    /**
     * The message is passed through SafeUserMessage.fromRaw with the same fallback text, whether
     * it comes from fetch returning null or from fromThrowable.
     */
    private fun showError(msg: String) {
        loadingView.visibility = View.GONE
        errorWrap.visibility = View.VISIBLE
        scroll.visibility = View.GONE
        errorText.text = SafeUserMessage.fromRaw(msg, "خطا در دریافت دسته بندی ها")
        // Moves D-pad focus onto the retry button, since the rows are hidden in the error state.
        retryBtn.requestFocus()
    }

    /**
     * Rebuilds the whole screen from a response. It clears all per-row maps and lists first, so
     * indices from an earlier render cannot point at views that are gone. If a restore is still
     * pending after the rows are built, it focuses that restore target; otherwise it focuses the
     * "post" category card.
     */
    private fun render(data: TaxTvResponse) {
        loadingView.visibility = View.GONE
        errorWrap.visibility = View.GONE
        scroll.visibility = View.VISIBLE
        content.removeAllViews()
        rowY.clear()
        rowLists.clear()
        sectionOrder.clear()
        sectionItems.clear()

        val dims = HomeDimens.from(ctx)
        val pad = dp(12)
        val (cardW, cardH) = calcWideCardSize(dims, pad)
        // Makes sure only one initial focus request is queued, even though the check runs once per
        // section.
        var focused = false
        // The pending flag is captured before the loop. The default category focus is skipped
        // whenever a restore will take over.
        val hasPending = pendingRestore

        val screenTitle = TextView(ctx).apply {
            // A null category, a null title or a blank title all fall back to the default heading
            // text.
            text = data.category?.title?.ifBlank { "دسته بندی ها" } ?: "دسته بندی ها"
            setTextColor(Color.WHITE)
            textSize = 20f
            typeface = NativeFonts.bold(ctx) ?: typeface
            gravity = Gravity.START
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            setPaddingRelative(pad, 0, 0, 0)
        }
        content.addView(
            screenTitle,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(8) }
        )

        // This list fixes the row order. Each entry's index becomes the row index used by
        // rowLists, rowY, sectionOrder and the adapters.
        val sections = listOf(
            SectionDef("category", "دسته بندی ها", data.category),
            SectionDef("genre", "ژانر فیلم ها", data.genre),
            SectionDef("genreseries", "ژانر سریال ها", data.genreSeries),
            SectionDef("country", "کشورها", data.country),
            SectionDef("language", "زبان ها", data.language)
        )

        sections.forEachIndexed { index, def ->
            val rawItems = def.section?.items.orEmpty()
            // Only the category row is reordered, by orderCategoryItems. The other sections keep
            // the server's order.
            val items = if (def.key == "category") orderCategoryItems(rawItems) else rawItems
            val title = def.section?.title?.ifBlank { def.fallbackTitle } ?: def.fallbackTitle
            sectionOrder.add(def.key)
            sectionItems[def.key] = items

            val section = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                clipChildren = false
                clipToPadding = false
                val padTop = dp(6)
                val padBottom = dp(18)
                setPadding(0, padTop, 0, padBottom)
                // The top of each section is measured relative to content, which is the scroll
                // view's only child, so it can be passed straight to smoothScrollTo. The map entry
                // is refreshed on every layout.
                addOnLayoutChangeListener { _, _, top, _, _, _, _, _, _ ->
                    rowY[index] = top
                }
            }
            val sectionTitle = TextView(ctx).apply {
                text = title
                setTextColor(Color.parseColor("#c7d2df"))
                textSize = 14f
                typeface = NativeFonts.medium(ctx) ?: typeface
                gravity = Gravity.START
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                setPaddingRelative(pad, 0, 0, 0)
            }
            section.addView(
                sectionTitle,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(8) }
            )

            // An empty section still takes a row slot, set to null, so the row indices after it do
            // not shift. handleRowMove skips that slot.
            if (items.isEmpty()) {
                val empty = TextView(ctx).apply {
                    text = "موردی یافت نشد"
                    setTextColor(Color.parseColor("#8fa0b3"))
                    textSize = 13f
                    typeface = NativeFonts.regular(ctx) ?: typeface
                    gravity = Gravity.START
                    setPadding(0, 0, 0, dp(10))
                }
                section.addView(empty)
                ensureRowSlot(index, null)
            } else {
                val rv = RowRecyclerView(ctx)
                var titleAligned = false
                // The adapter reports focus with only the item key. The wrapper adds the section
                // key, so handleItemFocused can compare against restore and hold keys, which
                // include the section.
                val adapter = TaxRowAdapter(
                    items = items,
                    sectionKey = def.key,
                    rowIndex = index,
                    cardW = cardW,
                    cardH = cardH,
                    onClick = ::handleItemClick,
                    onMoveRow = ::handleRowMove,
                    onFocus = { itemIndex, key ->
                        val fullKey = FocusKey(def.key, key)
                        handleItemFocused(index, itemIndex, fullKey)
                    }
                )
                // The list runs horizontally and right-to-left, so position 0 sits at the right
                // edge. The title-alignment code below depends on that.
                rv.layoutManager = LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false)
                rv.adapter = adapter
                rv.setHasFixedSize(false)
                // Item animations are turned off, so cards appear in their final places when
                // restore code searches for view holders right after a scroll.
                rv.itemAnimator = null
                rv.layoutDirection = View.LAYOUT_DIRECTION_RTL
                rv.clipToPadding = false
                rv.clipChildren = false
                rv.setPadding(pad, 0, pad, 0)
                rv.addItemDecoration(HorizontalSpaceDecoration(dims.itemGap))
                // Line the row title up with the right edge of the first card.
                rv.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                    if (titleAligned) return@addOnLayoutChangeListener
                    // In RTL the first card is the rightmost one. The gap between it and the
                    // list's right edge (list padding included) becomes the title's start padding.
                    // For example, width 1920 and card right 1896 give a padding of 24. This
                    // happens only once, and only when the gap is positive.
                    val holder = rv.findViewHolderForAdapterPosition(0) ?: return@addOnLayoutChangeListener
                    val rightGap = rv.width - holder.itemView.right
                    if (rightGap > 0) {
                        sectionTitle.setPaddingRelative(rightGap, 0, 0, 0)
                        titleAligned = true
                    }
                }
                // This covers the case where card 0 attaches after the last layout pass the
                // listener above saw. Both paths share titleAligned, so whichever runs first wins.
                val titleAlignListener = object : RecyclerView.OnChildAttachStateChangeListener {
                    override fun onChildViewAttachedToWindow(view: View) {
                        if (titleAligned) return
                        val holder = rv.getChildViewHolder(view)
                        if (holder.bindingAdapterPosition == 0) {
                            val rightGap = rv.width - view.right
                            if (rightGap > 0) {
                                sectionTitle.setPaddingRelative(rightGap, 0, 0, 0)
                                titleAligned = true
                            }
                        }
                    }
                    override fun onChildViewDetachedFromWindow(view: View) = Unit
                }
                rv.addOnChildAttachStateChangeListener(titleAlignListener)
                section.addView(
                    rv,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                )
                ensureRowSlot(index, rv)
                // Without a pending restore, start on the "post" category item.
                if (!focused && def.key == "category" && !hasPending) {
                    // Looks for the card whose trimmed slug is exactly "post" and falls back to
                    // the first card if none matches.
                    val postIndex = items.indexOfFirst { (it.slug?.trim() ?: "") == "post" }
                    val targetIndex = if (postIndex >= 0) postIndex else 0
                    // Posted because the view holders do not exist until the list has been laid
                    // out.
                    rv.post {
                        rv.findViewHolderForAdapterPosition(targetIndex)
                            ?.itemView
                            ?.requestFocus()
                    }
                    focused = true
                }
            }

            content.addView(section)
        }

        if (pendingRestore) {
            // Blocking is applied again now that rowLists holds the new lists, so the fresh rows
            // cannot take focus before the restore target does.
            setRestoreBlock(true)
            val exactRow = pendingRestoreRow
            val exactIndex = pendingRestoreIndex
            // Exact indices from the snapshot or from restoreExact take priority. Without them,
            // the target is found by section and item key.
            if (exactRow >= 0 && exactIndex >= 0) {
                focusRowItem(exactRow, exactIndex)
            } else {
                restoreFromKey()
            }
        }
    }

    /**
     * Clicking first records the card as the last focus, then builds a QuerySeed based on the
     * section. An unknown section produces null and returns, so nothing is opened.
     */
    private fun handleItemClick(sectionKey: String, item: TaxTvItem, position: Int) {
        val name = item.name?.trim().orEmpty()
        val slug = item.slug?.trim().orEmpty()
        updateFocusFromClick(sectionKey, item, position)
        val seed = when (sectionKey) {
            "category" -> {
                // A non-blank slug is always sent. Known slugs add post_type and meta filters; an
                // unknown slug sends only the slug.
                val params = mutableMapOf<String, Any?>()
                if (slug.isNotBlank()) params["slug"] = slug
                when (slug) {
                    "post" -> {
                        params["post_type"] = "post"
                    }
                    "series" -> {
                        params["post_type"] = "series"
                    }
                    "animations" -> {
                        params["post_type"] = "post"
                        params["meta_key"] = listOf("genre")
                        params["meta_value"] = listOf("انیمیشن")
                        params["compare"] = "like"
                    }
                    "anime" -> {
                        params["post_type"] = "series"
                        params["meta_key"] = listOf("genre", "country")
                        params["meta_value"] = listOf("انیمیشن", "ژاپن")
                        params["compare"] = "like"
                    }
                    "documents" -> {
                        params["post_type"] = "any"
                        params["meta_key"] = listOf("genre")
                        params["meta_value"] = listOf("مستند")
                        params["compare"] = "like"
                    }
                    "suggestions" -> {
                        params["post_type"] = "any"
                        params["meta_key"] = listOf("special")
                        params["meta_value"] = listOf("on")
                        params["compare"] = "eq"
                    }
                    "dubbed_movies" -> {
                        params["post_type"] = "post"
                        params["meta_key"] = listOf("dubbed")
                        params["meta_value"] = listOf("on")
                        params["compare"] = "eq"
                    }
                    "dubbed_series" -> {
                        params["post_type"] = "series"
                        params["meta_key"] = listOf("dubbed")
                        params["meta_value"] = listOf("on")
                        params["compare"] = "eq"
                    }
                    "indian_movies" -> {
                        params["post_type"] = "any"
                        params["meta_key"] = listOf("country")
                        params["meta_value"] = listOf("هند")
                        params["compare"] = "like"
                    }
                    "korean_series" -> {
                        params["post_type"] = "series"
                        params["meta_key"] = listOf("country")
                        params["meta_value"] = listOf("کره")
                        params["compare"] = "like"
                    }
                    "turkish_series" -> {
                        params["post_type"] = "series"
                        params["meta_key"] = listOf("country")
                        params["meta_value"] = listOf("ترکیه")
                        params["compare"] = "like"
                    }
                }
                // Every section opens with the "newest" ordering. A blank item name falls back to
                // the section's heading as the title.
                QuerySeed(
                    title = name.ifBlank { "دسته بندی ها" },
                    base = QueryBase(params),
                    initialOrder = "newest"
                )
            }
            "genre" -> QuerySeed(
                title = name.ifBlank { "ژانر فیلم ها" },
                base = QueryBase(
                    mapOf(
                        "post_type" to "post",
                        "meta_key" to listOf("genre"),
                        "meta_value" to listOf(name),
                        "compare" to "like"
                    )
                ),
                initialOrder = "newest"
            )
            "genreseries" -> QuerySeed(
                title = name.ifBlank { "ژانر سریال ها" },
                base = QueryBase(
                    mapOf(
                        "post_type" to "series",
                        "meta_key" to listOf("genre"),
                        "meta_value" to listOf(name),
                        "compare" to "like"
                    )
                ),
                initialOrder = "newest"
            )
            "country" -> QuerySeed(
                title = name.ifBlank { "کشورها" },
                base = QueryBase(
                    mapOf(
                        "post_type" to "any",
                        "meta_key" to listOf("country"),
                        "meta_value" to listOf(name),
                        "compare" to "like"
                    )
                ),
                initialOrder = "newest"
            )
            "language" -> QuerySeed(
                title = name.ifBlank { "زبان ها" },
                base = QueryBase(
                    mapOf(
                        "post_type" to "any",
                        "meta_key" to listOf("language"),
                        "meta_value" to listOf(name),
                        "compare" to "like"
                    )
                ),
                initialOrder = "newest"
            )
            else -> null
        } ?: return
        // sectionIndex becomes the snapshot's row index, so restoreExact and render can return
        // straight to this card later.
        val sectionIndex = sectionOrder.indexOf(sectionKey)
        val snapshot = TaxTvFocusSnapshot(
            sectionKey = sectionKey,
            itemKey = makeItemKey(item),
            rowIndex = sectionIndex,
            itemIndex = position
        )
        onOpenQuery(seed, snapshot)
    }

    /**
     * The key is always updated. Row and index are updated only when the section is rendered, and
     * a negative position is clamped to 0.
     */
    private fun updateFocusFromClick(sectionKey: String, item: TaxTvItem, position: Int) {
        lastFocusedKey = FocusKey(sectionKey, makeItemKey(item))
        val row = sectionOrder.indexOf(sectionKey)
        if (row >= 0) {
            lastFocusedRow = row
            lastFocusedIndex = position.coerceAtLeast(0)
        }
    }

    /**
     * Scrolls so that the row's top sits 12dp below the viewport top, never above 0. For example,
     * y = 300 px at density 2 scrolls to 276. It does nothing for a row not yet laid out.
     */
    private fun ensureRowVisible(rowIndex: Int) {
        val y = rowY[rowIndex] ?: return
        val pad = dp(12)
        val target = max(0, y - pad)
        scroll.smoothScrollTo(0, target)
    }

    /**
     * Pads rowLists with nulls until the index exists. For example, index 3 in an empty list adds
     * four nulls and then sets slot 3.
     */
    private fun ensureRowSlot(index: Int, rv: RecyclerView?) {
        while (rowLists.size <= index) rowLists.add(null)
        rowLists[index] = rv
    }

    /**
     * Starting one row past fromRow in the given direction, it skips null and empty rows and
     * focuses item 0 of the first row that has cards. For example, from row 0 with direction 1 and
     * row 1 empty, it lands on row 2. It returns false when it runs off either end.
     */
    private fun handleRowMove(fromRow: Int, direction: Int): Boolean {
        var row = fromRow + direction
        while (row >= 0 && row < rowLists.size) {
            val rv = rowLists[row]
            val size = rv?.adapter?.itemCount ?: 0
            if (rv != null && size > 0) {
                ensureRowVisible(row)
                // If card 0 is not bound because the row is scrolled, the row scrolls to 0 and
                // tries again on the next frame.
                rv.post {
                    rv.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                        ?: run {
                            rv.scrollToPosition(0)
                            rv.post {
                                rv.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                            }
                        }
                }
                return true
            }
            row += direction
        }
        return false
    }

    /**
     * Restores by key, using the given snapshot's key or the last focused key. It clears any exact
     * indices, so restoreFromKey resolves the row and item again against the current data.
     */
    fun restoreLastFocus(snapshot: TaxTvFocusSnapshot? = null) {
        pendingRestore = true
        pendingRestoreKey = snapshot?.let { FocusKey(it.sectionKey, it.itemKey) } ?: lastFocusedKey
        pendingRestoreRow = -1
        pendingRestoreIndex = -1
        setRestoreBlock(true)
        restoreFromKey()
    }

    /**
     * The restore stays pending even when the row is missing or empty. The next render then sees
     * exact indices and focuses them.
     */
    fun restoreExact(rowIndex: Int, itemIndex: Int) {
        pendingRestore = true
        pendingRestoreKey = null
        pendingRestoreRow = rowIndex
        pendingRestoreIndex = itemIndex
        setRestoreBlock(true)
        val rv = rowLists.getOrNull(rowIndex)
        val size = rv?.adapter?.itemCount ?: 0
        if (rv == null || size <= 0) return
        // Clamping means a shrunken row still gets focused. For example, index 12 in an 8-card row
        // becomes 7.
        val target = itemIndex.coerceIn(0, size - 1)
        mainHandler.post { focusRowItem(rowIndex, target) }
    }

    /**
     * Without a recorded key, the snapshot names only the category section with an empty item key.
     * Its remaining fields keep TaxTvFocusSnapshot's defaults.
     */
    fun captureFocusSnapshot(): TaxTvFocusSnapshot {
        val key = lastFocusedKey
        return if (key != null) {
            TaxTvFocusSnapshot(
                sectionKey = key.sectionKey,
                itemKey = key.itemKey,
                rowIndex = lastFocusedRow,
                itemIndex = lastFocusedIndex
            )
        } else {
            TaxTvFocusSnapshot(
                sectionKey = "category",
                itemKey = ""
            )
        }
    }

    /**
     * The adapter calls this on every card focus. During a hold, focus on any other card is sent
     * back to the held card. During a key restore, cards other than the expected key are ignored.
     * Only otherwise is the card recorded as last focus and its row scrolled into view.
     */
    private fun handleItemFocused(rowIndex: Int, itemIndex: Int, key: FocusKey) {
        val hold = restoreHoldKey
        if (hold != null && hold != key && restoreHoldRow >= 0 && restoreHoldIndex >= 0) {
            mainHandler.post { focusRowItem(restoreHoldRow, restoreHoldIndex) }
            return
        }
        val expected = pendingRestoreKey
        if (expected != null && expected != key) return
        lastFocusedRow = rowIndex
        lastFocusedIndex = itemIndex
        lastFocusedKey = key
        ensureRowVisible(rowIndex)
    }

    /**
     * With no key at all, it refocuses the last row and index, if any rows exist. Otherwise the
     * row comes from the section key and the item from a key search, each falling back to the last
     * position. The result is also stored as the pending exact indices, so a render that has not
     * happened yet will still use it.
     */
    private fun restoreFromKey() {
        val key = pendingRestoreKey ?: lastFocusedKey
        if (key == null) {
            if (rowLists.isNotEmpty()) {
                mainHandler.post { focusRowItem(lastFocusedRow, lastFocusedIndex) }
            }
            return
        }
        val rowIndex = sectionOrder.indexOf(key.sectionKey).takeIf { it >= 0 } ?: lastFocusedRow
        val itemIndex = findItemIndex(key.sectionKey, key.itemKey).takeIf { it >= 0 } ?: lastFocusedIndex
        lastFocusedRow = rowIndex
        lastFocusedIndex = itemIndex
        pendingRestoreRow = rowIndex
        pendingRestoreIndex = itemIndex
        mainHandler.post { focusRowItem(rowIndex, itemIndex) }
    }

    /**
     * A linear search for the item whose makeItemKey equals itemKey. A blank key or an unknown
     * section gives -1.
     */
    private fun findItemIndex(sectionKey: String, itemKey: String): Int {
        val items = sectionItems[sectionKey] ?: return -1
        if (itemKey.isBlank()) return -1
        for (i in items.indices) {
            if (makeItemKey(items[i]) == itemKey) return i
        }
        return -1
    }

    /**
     * Does nothing for a missing or empty row, which leaves the restore pending. Otherwise it
     * clamps the index, scrolls the row into view and makes the row itself take focus with its
     * children blocked, so scrolling cannot hand focus to some other card. It then posts
     * focusWhenAttached.
     */
    private fun focusRowItem(rowIndex: Int, itemIndex: Int) {
        val rv = rowLists.getOrNull(rowIndex) ?: return
        val size = rv.adapter?.itemCount ?: 0
        if (size <= 0) return
        val target = itemIndex.coerceIn(0, size - 1)
        ensureRowVisible(rowIndex)
        rv.stopScroll()
        rv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        rv.isFocusable = true
        rv.isFocusableInTouchMode = true
        rv.clearFocus()
        rv.requestFocus()
        rv.post {
            focusWhenAttached(rv, rowIndex, target)
        }
    }

    private fun focusWhenAttached(rv: RecyclerView, rowIndex: Int, target: Int) {
        // Cancels any earlier wait, whether its listener was on this row or another, so two waits
        // can never both fire focusView.
        restoreHostRv?.let { host ->
            restoreAttachListener?.let { host.removeOnChildAttachStateChangeListener(it) }
        }
        restoreAttachListener = null
        restoreTimeout?.let { mainHandler.removeCallbacks(it) }
        restoreTimeout = null

        restoreHostRv = rv
        // Unblocks the row's children and focuses the card. It records the card as last focus,
        // taking the pending key before finishRestore clears it. It sets the hold only while a
        // restore is pending, then ends the restore.
        val focusView: (View) -> Unit = { v ->
            rv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            v.requestFocus()
            lastFocusedRow = rowIndex
            lastFocusedIndex = target
            lastFocusedKey = pendingRestoreKey ?: lastFocusedKey
            if (pendingRestore) {
                setRestoreHold(rowIndex, target)
            }
            finishRestore()
        }
        val holder = rv.findViewHolderForAdapterPosition(target)
        if (holder != null) {
            focusView(holder.itemView)
            return
        }
        // If the target card is not bound yet, this listener waits for it to attach after
        // scrollToPosition. The focus call is posted so it runs after the attach pass.
        val listener = object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                if (rv.getChildViewHolder(view).bindingAdapterPosition == target) {
                    rv.removeOnChildAttachStateChangeListener(this)
                    restoreAttachListener = null
                    rv.post { focusView(view) }
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) = Unit
        }
        restoreAttachListener = listener
        rv.addOnChildAttachStateChangeListener(listener)
        rv.scrollToPosition(target)

        // If the card has not attached after 900 ms, it tries the target again, then card 0, then
        // scrolls to card 0 and tries once more. If all of these fail, it still calls
        // finishRestore so the screen is not left blocked.
        val timeout = Runnable {
            restoreAttachListener?.let { rv.removeOnChildAttachStateChangeListener(it) }
            restoreAttachListener = null
            rv.findViewHolderForAdapterPosition(target)?.itemView
                ?.let(focusView)
                ?: run {
                    rv.findViewHolderForAdapterPosition(0)?.itemView
                        ?.let(focusView)
                        ?: run {
                            rv.scrollToPosition(0)
                            rv.post {
                                rv.findViewHolderForAdapterPosition(0)?.itemView
                                    ?.let(focusView)
                                    ?: run { finishRestore() }
                            }
                        }
                }
        }
        restoreTimeout = timeout
        mainHandler.postDelayed(timeout, 900L)
    }

    /**
     * Returns at once if no restore is pending, so a second call does nothing. Otherwise it clears
     * every pending field, removes any attach listener and timeout, and re-enables child focus
     * across the screen.
     */
    private fun finishRestore() {
        if (!pendingRestore) return
        pendingRestore = false
        pendingRestoreRow = -1
        pendingRestoreIndex = -1
        pendingRestoreKey = null
        restoreHostRv?.let { host ->
            restoreAttachListener?.let { host.removeOnChildAttachStateChangeListener(it) }
        }
        restoreAttachListener = null
        restoreHostRv = null
        restoreTimeout?.let { mainHandler.removeCallbacks(it) }
        restoreTimeout = null
        setRestoreBlock(false)
    }

    /**
     * Records the held card and restarts the 250 ms clear timer, so only the latest restore's hold
     * is active.
     */
    private fun setRestoreHold(rowIndex: Int, itemIndex: Int) {
        restoreHoldKey = keyForPosition(rowIndex, itemIndex)
        restoreHoldRow = rowIndex
        restoreHoldIndex = itemIndex
        restoreHoldClear?.let { mainHandler.removeCallbacks(it) }
        val clear = Runnable {
            restoreHoldKey = null
            restoreHoldRow = -1
            restoreHoldIndex = -1
            restoreHoldClear = null
        }
        restoreHoldClear = clear
        mainHandler.postDelayed(clear, 250L)
    }

    /**
     * Returns null when the row, section or item index is out of range. With a null hold key,
     * handleItemFocused skips the hold check.
     */
    private fun keyForPosition(rowIndex: Int, itemIndex: Int): FocusKey? {
        val section = sectionOrder.getOrNull(rowIndex) ?: return null
        val items = sectionItems[section] ?: return null
        val item = items.getOrNull(itemIndex) ?: return null
        return FocusKey(section, makeItemKey(item))
    }

    /**
     * While active, the screen and every row block their children and are focusable themselves,
     * and the screen takes focus, so no card holds focus during a restore. Deactivating it does
     * not move focus; focusView has already focused the card by then.
     */
    private fun setRestoreBlock(active: Boolean) {
        descendantFocusability = if (active) {
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
        } else {
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        isFocusable = active
        isFocusableInTouchMode = active
        rowLists.forEach { rv ->
            rv?.descendantFocusability = if (active) {
                ViewGroup.FOCUS_BLOCK_DESCENDANTS
            } else {
                ViewGroup.FOCUS_AFTER_DESCENDANTS
            }
            rv?.isFocusable = active
            rv?.isFocusableInTouchMode = active
        }
        if (active) {
            requestFocus()
        }
    }

    /**
     * Fits 4.5 cards across the base width with 4 gaps, and takes the height from the wide card
     * ratio. For example, baseW 1920, pad 24 and itemGap 16 give (1920 - 48 - 64) / 4.5 = 401, and
     * a 9:16 ratio gives a height of 225.
     */
    private fun calcWideCardSize(dims: HomeDimens, pad: Int): Pair<Int, Int> {
        val cardsPerScreen = 4.5f
        val gapCount = 4f
        val width = ((dims.baseW - pad * 2 - dims.itemGap * gapCount) / cardsPerScreen).toInt()
        val ratio = dims.wideH.toFloat() / dims.wideW.toFloat()
        val height = (width * ratio).toInt()
        return width to height
    }

    private fun orderCategoryItems(list: List<TaxTvItem>): List<TaxTvItem> {
        if (list.isEmpty()) return list
        val weight = mapOf(
            "post" to 0,
            "series" to 1,
            "animations" to 2,
            "anime" to 3,
            "documents" to 4,
            "suggestions" to 5,
            "dubbed_movies" to 6,
            "dubbed_series" to 7,
            "indian_movies" to 8,
            "korean_series" to 9,
            "turkish_series" to 10
        )
        // Known slugs come first in the fixed weight order, and the rest get weight 99. sortedWith
        // is stable, so unknown slugs keep their server order at the end.
        return list.sortedWith(compareBy { weight[it.slug?.trim().orEmpty()] ?: 99 })
    }

    /**
     * Converts density-independent pixels to pixels for this view's display, truncating the
     * result. For example, 12dp at density 1.5 gives 18.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * Builds the rounded background used by the retry button: 14dp corners and a 1dp stroke in the
     * given colors.
     */
    private fun roundedBg(fill: Int, stroke: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(14).toFloat()
            setStroke(dp(1), stroke)
        }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the fetch thread when the view leaves the window, interrupting any fetch still
        // running.
        executor.shutdownNow()
    }

    /**
     * Pairs a section key with its heading to use when the server title is missing or blank, and
     * with the section data, which may be null.
     */
    private data class SectionDef(
        val key: String,
        val fallbackTitle: String,
        val section: TaxTvSection?
    )

}

/**
 * Does the same dp conversion for code that has a Context but no view.
 */
internal fun dp(ctx: Context, v: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()

/**
 * Builds a section-local identity for an item from its trimmed taxonomy, termId, trimmed slug and
 * trimmed name, joined by "|". For example, genre, 12, drama, Drama becomes
 * "genre|12|drama|Drama". A null item gives "", which findItemIndex treats as not found.
 */
internal fun makeItemKey(item: TaxTvItem?): String {
    if (item == null) return ""
    return listOf(
        (item.taxonomy ?: "").trim(),
        item.termId,
        (item.slug ?: "").trim(),
        (item.name ?: "").trim()
    ).joinToString("|")
}

/**
 * Reports whether a D-pad press at position pos would move past the last card. In RTL the last
 * card sits on the left, so only LEFT counts; otherwise only RIGHT counts. For example, with count
 * 10, pos 9, rtl and LEFT, it returns true. An empty row or a negative position gives false.
 */
private fun shouldBlockEdge(keyCode: Int, pos: Int, count: Int, rtl: Boolean): Boolean {
    if (count <= 0 || pos < 0) return false
    val last = count - 1
    return if (rtl) {
        keyCode == KeyEvent.KEYCODE_DPAD_LEFT && pos >= last
    } else {
        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && pos >= last
    }
}
