/*
 * Builds a right-to-left episodes panel inside the host view: an optional title, an optional
 * watch-progress summary card, and a grid that lists season headers with the episodes of at most
 * one expanded season under them. load() records its inputs and calls fetchEpisodes, which uses a
 * single background thread to parse the passed JSON and, when an API base is set, a signed
 * /PlayLinks response, then posts the result back to the main thread. parseEpisodesPayload turns
 * many JSON shapes into SeasonModel and EpisodeModel values with watch states, a resume point and
 * overall progress. bindPayload fills the summary and calls rebuildRows, which flattens seasons
 * into RowItem rows for RowsAdapter. Call release() when done; the destroyed flag makes late
 * posted results a no-op.
 */
package com.dalredor

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalredor.nativescreen.NativeFonts
import com.dalredor.nativescreen.net.FkApiClient
import com.dalredor.util.SafeUserMessage

import java.util.concurrent.Executors

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * rootView must be a ViewGroup, or buildUi leaves the panel empty. compactMode leaves out the
 * title and summary card. onEpisodeRequested receives the zero-based season and part indexes and a
 * title, and only for episodes with a playable link.
 */
class EpisodesPanelController(
    private val ctx: Context,
    private val rootView: View,
    private val compactMode: Boolean = false,
    private val onEpisodeRequested: ((seasonIndex: Int, partIndex: Int, preferredTitle: String) -> Unit)? = null
) {
    /**
     * Background work posts through this handler, so views and the state fields below are only
     * touched on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so fetches run one after another. release() shuts it down, and the
     * executor then rejects new tasks, so load must not be called after release.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Each typeface tries the bundled font resource, then NativeFonts, then a platform default.
     * Building rowsAdapter reads all three during construction, so the lazy delegates resolve as
     * soon as the controller is created.
     */
    private val regularTypeface: Typeface by lazy {
        ResourcesCompat.getFont(ctx, R.font.iranyekanx_regular) ?: NativeFonts.regular(ctx) ?: Typeface.DEFAULT
    }
    private val mediumTypeface: Typeface by lazy {
        ResourcesCompat.getFont(ctx, R.font.iranyekanx_medium) ?: NativeFonts.medium(ctx) ?: Typeface.DEFAULT_BOLD
    }
    private val boldTypeface: Typeface by lazy {
        ResourcesCompat.getFont(ctx, R.font.iranyekanx_bold) ?: NativeFonts.bold(ctx) ?: Typeface.DEFAULT_BOLD
    }

    /**
     * Set only by release(). Every posted result checks it before touching views.
     */
    private var destroyed = false
    /**
     * True while a fetch is running. fetchEpisodes returns early while it is set, and only the
     * posted main-thread callbacks clear it.
     */
    private var loading = false
    /**
     * Season index whose episodes are listed; null means every season is collapsed. So at most one
     * season is open at a time.
     */
    private var expandedSeasonIndex: Int? = null
    private var lastPostId: Long = 0L
    private var lastTitle: String = ""
    private var lastPlayonlineJson: String? = null
    private var lastSubscriberStatus: Any? = null

    /**
     * These views are created once per controller and reused for every load. buildUi attaches them
     * and later calls only change text, progress and visibility.
     */
    private val container = LinearLayout(ctx)
    private val contentTitle = TextView(ctx)
    private val summaryCard = LinearLayout(ctx)
    private val summaryPrimary = TextView(ctx)
    private val summarySecondary = TextView(ctx)
    private val summaryProgress = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal)
    private val summaryPercent = TextView(ctx)
    private val summaryCount = TextView(ctx)
    private val listFrame = FrameLayout(ctx)
    private val listRv = RecyclerView(ctx)
    private val loadingView = ProgressBar(ctx)
    private val emptyView = TextView(ctx)

    /**
     * Seasons from the latest bound payload. rebuildRows reads them each time a header is toggled.
     */
    private var seasons: List<SeasonModel> = emptyList()
    private var currentRows: List<RowItem> = emptyList()
    /**
     * Row key to scroll to on the next rebuildRows when no explicit anchor is passed, such as
     * "hdr_2" or "row_ep_1_4". It is cleared on that rebuild whether or not it was used.
     */
    internal var pendingScrollKey: String? = null

    /**
     * Tapping the open season's header collapses it; tapping another header opens that one and
     * closes the previous one. The rebuild anchors on the tapped header so it stays in view.
     */
    private val rowsAdapter = RowsAdapter(
        ctx = ctx,
        regularTypeface = regularTypeface,
        mediumTypeface = mediumTypeface,
        boldTypeface = boldTypeface,
        onSeasonToggle = { seasonIndex ->
            expandedSeasonIndex = if (expandedSeasonIndex == seasonIndex) null else seasonIndex
            rebuildRows(pendingAnchorKey = "hdr_$seasonIndex")
        },
        onEpisodeClick = { episode ->
            if (!episode.hasPlayable) {
                // Episodes without any playable link only show a toast, and the callback is not
                // invoked.
                showToast("لینک پخش برای این قسمت آماده نیست")
            } else {
                // customTitle is null or non-blank, because pickCustomTitle rejects blank values,
                // so the fallback is only used when no title was found. The displayTitle fallback
                // is already the numbered default label.
                onEpisodeRequested?.invoke(
                    episode.seasonIndex,
                    episode.partIndex,
                    episode.customTitle ?: episode.displayTitle
                )
            }
        }
    )

    /**
     * Init blocks run in declaration order, so every view field and rowsAdapter above is
     * initialized before buildUi uses them.
     */
    init {
        buildUi()
    }

    /**
     * Rejects ids of zero or below with an empty state instead of fetching. While a fetch is
     * running, fetchEpisodes returns early, so a second load updates the title but shows the
     * earlier fetch's result.
     */
    fun load(postId: Long, title: String, playonlineJson: String?, subscriberStatus: Any?) {
        lastPostId = postId
        lastTitle = title
        lastPlayonlineJson = playonlineJson
        lastSubscriberStatus = subscriberStatus

        contentTitle.text = title.ifBlank { "قسمت\u200cها" }
        if (postId <= 0L) {
            showEmpty("شناسه عنوان معتبر نیست")
            return
        }
        fetchEpisodes(postId, playonlineJson)
    }

    /**
     * shutdownNow interrupts the worker. Callbacks already queued on mainHandler still run, but
     * they return at once because destroyed is set. The views stay attached to the host.
     */
    fun release() {
        destroyed = true
        executor.shutdownNow()
    }

    /**
     * Returns without building when rootView is not a ViewGroup. Otherwise it clears the host,
     * builds the hierarchy once and ends in the empty state until load delivers data.
     */
    private fun buildUi() {
        val host = rootView as? ViewGroup ?: return
        host.removeAllViews()

        container.orientation = LinearLayout.VERTICAL
        // RTL layout direction puts the first child at the right edge, so the title and cards read
        // from the right.
        container.layoutDirection = View.LAYOUT_DIRECTION_RTL
        container.setPadding(dp(14), dp(2), dp(14), dp(14))

        contentTitle.apply {
            setTextColor(0xF2FFFFFF.toInt())
            textSize = 14f
            typeface = mediumTypeface
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            // The text views combine LTR layout with RTL text direction and right gravity, so
            // Persian text stays right-aligned inside a right-to-left parent.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            textDirection = View.TEXT_DIRECTION_RTL
            gravity = Gravity.RIGHT
            textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            setPadding(dp(12), dp(12), dp(12), dp(12))
            setBackgroundColor(0xFF121A1F.toInt())
            text = "قسمت\u200cها"
        }

        // In compact mode the title view is still configured but never attached, so load can set
        // its text without visible effect.
        if (!compactMode) {
            container.addView(contentTitle, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) })
        }

        summaryCard.apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = roundedBg(0x150E121B, 0x336E7480, dp(1), dp(12))
        }
        summaryPrimary.apply {
            setTextColor(Color.WHITE)
            textSize = 13f
            typeface = mediumTypeface
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            textDirection = View.TEXT_DIRECTION_RTL
            gravity = Gravity.RIGHT
            textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            text = "تا اینجا دیدی"
        }
        summarySecondary.apply {
            setTextColor(0xD8FFFFFF.toInt())
            textSize = 12f
            typeface = regularTypeface
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            textDirection = View.TEXT_DIRECTION_RTL
            gravity = Gravity.RIGHT
            textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            text = "هنوز قسمتی تماشا نشده"
        }
        summaryProgress.apply {
            // A maximum of 1000 gives tenths of a percent; bindPayload scales overallProgress by
            // 1000 to match.
            max = 1000
            progress = 0
            progressTintList = ColorStateList.valueOf(0xFFF5AD11.toInt())
            progressBackgroundTintList = ColorStateList.valueOf(0x2FFFFFFF)
            minimumHeight = dp(5)
        }
        summaryPercent.apply {
            setTextColor(0xFFF5AD11.toInt())
            textSize = 11f
            typeface = mediumTypeface
            includeFontPadding = false
            maxLines = 1
            gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            text = "0%"
        }
        summaryCount.apply {
            setTextColor(0xCBFFFFFF.toInt())
            textSize = 11f
            typeface = regularTypeface
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            textDirection = View.TEXT_DIRECTION_RTL
            gravity = Gravity.RIGHT
            textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            text = "0 از 0 قسمت"
        }

        // The row is LTR, so the weighted bar takes the left side and the percent label sits at
        // the end next to it.
        val progressRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            gravity = Gravity.CENTER_VERTICAL
        }
        // Zero width with weight 1 makes the bar fill whatever width the percent label leaves.
        progressRow.addView(summaryProgress, LinearLayout.LayoutParams(0, dp(5), 1f))
        progressRow.addView(summaryPercent, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(8)
        })

        summaryCard.addView(summaryPrimary, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        summaryCard.addView(summarySecondary, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(5)
        })
        summaryCard.addView(progressRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(9)
        })
        summaryCard.addView(summaryCount, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(7)
        })
        if (!compactMode) {
            container.addView(summaryCard, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(10) })
        }

        // The column count is fixed when the UI is built and is not recomputed later, for example
        // after a rotation.
        val columnCount = computeEpisodeColumns()
        val gridLayoutManager = GridLayoutManager(ctx, columnCount, RecyclerView.VERTICAL, false).apply {
            // Season headers span the full row; episodes take one cell each. With 3 columns, a
            // header fills a row and episodes follow three per row.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Asks the adapter for the view type, so spans follow the rows set by the
                    // latest setRows.
                    val type = rowsAdapter.getItemViewType(position)
                    return if (type == RowsAdapter.VIEW_SEASON_HEADER) columnCount else 1
                }
            }
        }
        listRv.apply {
            layoutManager = gridLayoutManager
            adapter = rowsAdapter
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            overScrollMode = View.OVER_SCROLL_NEVER
            // Nested scrolling is off, so when the panel sits inside another scroll container the
            // grid does not pass its scroll on to that parent.
            isNestedScrollingEnabled = false
            clipToPadding = false
            setPadding(dp(2), dp(8), dp(2), dp(18))
            // The guard keeps one spacing decoration on this RecyclerView; buildUi is only called
            // from init.
            if (itemDecorationCount == 0) {
                addItemDecoration(GridSpacingDecoration(dp(8), rowsAdapter))
            }
        }

        loadingView.apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(0xFFF5AD11.toInt())
            visibility = View.GONE
        }

        emptyView.apply {
            setTextColor(0xC6FFFFFF.toInt())
            textSize = 13f
            typeface = regularTypeface
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            visibility = View.GONE
            text = "قسمتی پیدا نشد"
            setPadding(dp(14), dp(20), dp(14), dp(20))
        }

        // List, spinner and empty text share one frame. showLoading, showEmpty and bindPayload
        // each leave exactly one of them visible.
        listFrame.addView(listRv, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        listFrame.addView(loadingView, FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER))
        listFrame.addView(emptyView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // Zero height with weight 1 gives the list frame all height left over after the title and
        // summary card.
        container.addView(listFrame, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f
        ).apply { topMargin = dp(8) })

        host.addView(container, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // The panel starts in the empty state until load delivers data.
        showEmpty("قسمتی پیدا نشد")
    }

    /**
     * Runs the parse and network call off the main thread, then always reports back through
     * mainHandler, which clears loading and binds data or shows the empty state.
     */
    private fun fetchEpisodes(postId: Long, playonlineJson: String?) {
        if (loading) return
        loading = true
        showLoading()

        // API base and session are read on the calling thread before the task starts. When
        // AppState holds no session, one is loaded from SessionStore and cached back into
        // AppState.
        val base = AppState.apiBase
        val sess = AppState.session ?: SessionStore.load(ctx).also { AppState.session = it }
        executor.execute {
            try {
                var apiError: String? = null
                // The passed JSON is parsed first as a baseline. It is kept when there is no API
                // base or when the API yields no seasons.
                var parsed: EpisodesPayload? = parseEpisodesPayload(playonlineJson)
                if (!base.isNullOrBlank()) {
                    val outHeaders = linkedMapOf<String, String>()
                    // Identity headers are added only for a positive user id with a non-blank
                    // token; otherwise the request goes out without them.
                    if (sess != null && sess.userId > 0L && !sess.sessionToken.isNullOrBlank()) {
                        outHeaders["x-fk-user-id"] = sess.userId.toString()
                        outHeaders["x-fk-session"] = sess.sessionToken
                    }
                    val resolvedUserId = sess?.userId ?: 0L
                    // Each id is sent under two spellings of its key. The user id is 0 when there
                    // is no session.
                    val payload = JSONObject()
                        .put("userID", resolvedUserId)
                        .put("userId", resolvedUserId)
                        .put("postID", postId)
                        .put("postId", postId)
                        .put("type", "series")
                        .toString()
                    val raw = FkApiClient.signedRequest(
                        base,
                        "/PlayLinks",
                        "POST",
                        headers = outHeaders,
                        body = payload
                    )
                    // A body that is not JSON becomes null instead of throwing, so it only leads
                    // to "no API seasons".
                    val responseJson = runCatching { JSONTokener(raw).nextValue() }.getOrNull()
                    // An explicit status of false marks a failure, and a missing status counts as
                    // success. The message is kept only if non-blank, and it is shown only when no
                    // seasons are found from either source.
                    if (responseJson is JSONObject && !responseJson.optBoolean("status", true)) {
                        apiError = responseJson.optString("message").takeIf { it.isNotBlank() }
                    }
                    // The API result replaces the local baseline only when it has at least one
                    // season.
                    val apiParsed = parseEpisodesPayload(unwrapResponse(responseJson))
                    if (apiParsed != null && apiParsed.seasons.isNotEmpty()) {
                        parsed = apiParsed
                    }
                }

                // Copied into vals so the posted lambda captures fixed values instead of the
                // mutable locals.
                val result = parsed
                val message = apiError
                mainHandler.post {
                    if (destroyed) return@post
                    loading = false
                    // A null result or zero seasons shows the API message, or a generic text when
                    // there is none.
                    if (result == null || result.seasons.isEmpty()) {
                        showEmpty(message ?: "لیست قسمت\u200cها در دسترس نیست")
                        return@post
                    }
                    bindPayload(result)
                }
            } catch (e: Throwable) {
                mainHandler.post {
                    if (destroyed) return@post
                    loading = false
                    val fallback = parseEpisodesPayload(playonlineJson)
                    if (fallback != null && fallback.seasons.isNotEmpty()) {
                        bindPayload(fallback)
                    } else {
                        showEmpty("لیست قسمت\u200cها در دسترس نیست")
                    }
                }
            }
        }
    }

    /**
     * Binds data that has at least one season; both callers check this first.
     */
    private fun bindPayload(payload: EpisodesPayload) {
        seasons = payload.seasons
        // Clearing the keys makes every row of the new data animate in once more.
        rowsAdapter.clearEntranceAnimationState()
        // Opens the resume season when there is one, else the highest season index. For seasons 0,
        // 1 and 2 with no resume point, season 2 opens.
        expandedSeasonIndex = if (payload.resumeSeason >= 0) {
            payload.resumeSeason
        } else {
            seasons.maxByOrNull { it.seasonIndex }?.seasonIndex
        }

        if (!compactMode) {
        val resume = payload.resumeEpisode
        // The resume episode counts only when it shows some progress: a state other than unseen,
        // watched seconds, a percent, or a watched flag.
        val hasResumeInfo = resume != null &&
            (resume.state != WatchState.UNSEEN || resume.watchedSec > 0L || resume.seenPercent > 0 || resume.watchedFlag)
        summaryPrimary.text = if (hasResumeInfo && resume != null) {
            "ادامه پخش: ${resume.seasonTitle} • قسمت ${resume.displayPartNumber}"
        } else {
            "هنوز قسمتی تماشا نشده"
        }
        // Secondary line priority: custom title, then the resume time, then the seen percent, then
        // the default episode title, and otherwise a hint about choosing an episode.
        summarySecondary.text = if (hasResumeInfo && resume != null && !resume.customTitle.isNullOrBlank()) {
            resume.customTitle
        } else if (hasResumeInfo && resume != null && payload.resumeTimeSec > 0L) {
            "ادامه از ${formatSeconds(payload.resumeTimeSec)}"
        } else if (hasResumeInfo && resume != null && resume.seenPercent > 0) {
            "${resume.seenPercent}% دیده شده"
        } else if (hasResumeInfo && resume != null) {
            resume.displayTitle
        } else {
            "با انتخاب قسمت، پخش از همان اپیزود شروع می\u200cشود"
        }
        // For an overallProgress of 0.375 the label shows 37% and the bar gets 375 of 1000.
        val percent = (payload.overallProgress * 100f).toInt().coerceIn(0, 100)
        summaryPercent.text = "$percent%"
        summaryProgress.progress = (payload.overallProgress * 1000f).toInt().coerceIn(0, 1000)
        summaryCount.text = "${payload.watchedCount} از ${payload.totalCount} قسمت دیده شده"
        }

        // The anchor row exists because the resume episode's season is the one expanded above. If
        // no row matches, findPositionByKey returns -1 and the list does not scroll.
        val anchor = payload.resumeEpisode?.let { "row_${it.key}" }
        rebuildRows(anchor)
        listRv.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        loadingView.visibility = View.GONE
    }

    /**
     * Seasons are listed newest index first, with episodes only under the expanded one. For
     * seasons 0, 1 and 2 with season 1 open and 4 episodes, the rows are hdr_2, hdr_1, four
     * episodes, hdr_0.
     */
    private fun rebuildRows(pendingAnchorKey: String? = null) {
        val expandedSeason = expandedSeasonIndex
        val out = ArrayList<RowItem>()
        seasons.sortedByDescending { it.seasonIndex }.forEach { season ->
            val isExpanded = expandedSeason == season.seasonIndex
            out += RowItem.SeasonHeader(season, isExpanded)
            if (isExpanded) {
                season.episodes.forEach { ep -> out += RowItem.EpisodeItem(season, ep) }
            }
        }
        currentRows = out
        rowsAdapter.setRows(out)
        // An explicit anchor takes priority over pendingScrollKey, and pendingScrollKey is
        // consumed either way.
        val key = pendingAnchorKey ?: pendingScrollKey
        pendingScrollKey = null
        if (!key.isNullOrBlank()) {
            // Posting waits until the list has applied the new rows, so the position lookup and
            // scroll act on the new layout.
            listRv.post {
                val pos = rowsAdapter.findPositionByKey(key)
                if (pos >= 0) {
                    listRv.scrollToPosition(pos)
                }
            }
        }
    }

    private fun showLoading() {
        listRv.visibility = View.GONE
        emptyView.visibility = View.GONE
        loadingView.visibility = View.VISIBLE
    }

    /**
     * Besides swapping visibility, it resets the summary card so no figures from an earlier load
     * stay on screen.
     */
    private fun showEmpty(message: String) {
        listRv.visibility = View.GONE
        loadingView.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
        // The message goes through SafeUserMessage.fromRaw with a fixed fallback text before it is
        // shown.
        emptyView.text = SafeUserMessage.fromRaw(message, "قسمتی برای نمایش وجود ندارد")
        if (!compactMode) {
            summaryPrimary.text = "قسمتی برای نمایش وجود ندارد"
            summarySecondary.text = ""
            summaryPercent.text = "0%"
            summaryProgress.progress = 0
            summaryCount.text = "0 از 0 قسمت دیده شده"
        }
    }

    private fun showToast(text: String) {
        val safeText = SafeUserMessage.fromRaw(text, "عملیات انجام نشد")
        Toast.makeText(ctx, safeText, Toast.LENGTH_SHORT).show()
    }

    /**
     * Takes the first key present among data, result and playonline. Values that are not JSON
     * objects pass through unchanged.
     */
    private fun unwrapResponse(root: Any?): Any? {
        if (root is JSONObject) {
            return root.opt("data") ?: root.opt("result") ?: root.opt("playonline") ?: root
        }
        return root
    }

    /**
     * Normalizes one JSON document into seasons, episode watch states, a resume point and totals.
     * It returns null when the input is empty, not JSON, or contains no episodes.
     */
    private fun parseEpisodesPayload(raw: Any?): EpisodesPayload? {
        // A string is trimmed and parsed as JSON; any other non-null value is treated as already
        // parsed.
        val parsedRoot = when (raw) {
            null -> return null
            is String -> {
                val text = raw.trim()
                if (text.isEmpty()) return null
                runCatching { JSONTokener(text).nextValue() }.getOrNull()
            }
            else -> raw
        } ?: return null

        val nodes = extractSeasonNodes(parsedRoot) ?: return null
        // Top-level resume fields come first. A missing or negative value gives null, which leaves
        // room for the episode-level and progress-based fallbacks below.
        var resumeSeason: Int? = readIndexField(parsedRoot, "saveSeason", "save_season")
        var resumePart: Int? = readIndexField(parsedRoot, "savePart", "save_part")
        // readLongField takes the largest value among these keys, so a stale zero under one name
        // does not hide a real time under another.
        var resumeTimeSec = readLongField(parsedRoot, "currentTime", "current_time", "saveTime", "save_time")

        val episodeDrafts = LinkedHashMap<Int, MutableList<EpisodeDraft>>()

        nodes.forEach { seasonNode ->
            val seasonIndex = seasonNode.seasonIndex
            val seasonTitle = seasonNode.seasonTitle

            val payload = seasonNode.payload
            val seasonObject = payload as? JSONObject
            val seasonArray = payload as? JSONArray
            // Season nodes that are neither object nor array, including null array entries, are
            // skipped.
            if (seasonObject == null && seasonArray == null) return@forEach

            val partKeys = resolvePartKeys(seasonObject, seasonArray)
            if (partKeys.isEmpty()) return@forEach

            // The bucket is created before any part is accepted. A season whose parts are all
            // rejected keeps an empty bucket, and later builds no SeasonModel.
            val partBucket = episodeDrafts.getOrPut(seasonIndex) { mutableListOf() }
            partKeys.forEach { partIndex ->
                val partNode = resolvePartValue(seasonObject, seasonArray, partIndex)
                // A part whose node cannot be turned into a qualities array is skipped entirely.
                val qualities = coerceQualitiesArray(partNode) ?: return@forEach
                val draft = inspectEpisode(qualities, seasonIndex, seasonTitle, partIndex, partNode)
                // inspectEpisode already counts a non-empty qualities array as playable, so only
                // parts with an empty array depend on a link found elsewhere in the part node.
                if (draft.hasPlayable || qualities.length() > 0) {
                    partBucket += draft
                    // When the top level gave no complete resume pair, the first episode carrying
                    // both saveSeason and savePart supplies it. Its time is used only if no
                    // top-level time exists.
                    if (resumeSeason == null || resumePart == null) {
                        if (draft.saveSeason != null && draft.savePart != null) {
                            resumeSeason = draft.saveSeason
                            resumePart = draft.savePart
                            if (resumeTimeSec <= 0L) {
                                resumeTimeSec = draft.saveTimeSec
                            }
                        }
                    }
                }
            }
        }

        if (episodeDrafts.isEmpty()) return null

        // Season indexes ascending, then parts ascending, give the watch order used for the
        // progress-based fallback.
        val seasonOrder = episodeDrafts.keys.toList().sorted()
        val flatDrafts = buildList {
            seasonOrder.forEach { seasonIdx ->
                episodeDrafts[seasonIdx]?.sortedBy { it.partIndex }?.let { addAll(it) }
            }
        }

        // Without explicit resume fields, the last episode in watch order with any progress
        // becomes the resume point. For example, with 120 seconds watched in season 0 part 2 and a
        // watched flag on season 1 part 0, it picks season 1 part 0.
        if ((resumeSeason == null || resumePart == null)) {
            val fromProgress = flatDrafts.lastOrNull {
                it.watchedSec > 0L || it.seenPercent > 0 || it.watchedFlag
            }
            if (fromProgress != null) {
                resumeSeason = fromProgress.seasonIndex
                resumePart = fromProgress.partIndex
                if (resumeTimeSec <= 0L) {
                    resumeTimeSec = fromProgress.watchedSec
                }
            }
        }

        // -1 stands for "no resume point" from here on.
        val resolvedResumeSeason = resumeSeason ?: -1
        val resolvedResumePart = resumePart ?: -1

        val resumeExact = flatDrafts.firstOrNull {
            it.seasonIndex == resolvedResumeSeason && it.partIndex == resolvedResumePart &&
                (it.watchedSec > 0L || it.seenPercent > 0 || it.watchedFlag)
        }
        // A resume point counts only with a positive time, or with progress on that exact episode.
        // A bare saveSeason 0 and savePart 2 on an untouched episode marks nothing as current.
        val hasResume = resolvedResumeSeason >= 0 && resolvedResumePart >= 0 &&
            (resumeTimeSec > 0L || resumeExact != null)

        val seasonModels = mutableListOf<SeasonModel>()
        var totalWatching = 0
        var total = 0
        var resumeEpisode: EpisodeModel? = null

        seasonOrder.forEach { seasonIdx ->
            val sourceEpisodes = episodeDrafts[seasonIdx].orEmpty().sortedBy { it.partIndex }
            val built = sourceEpisodes.map { ep ->
                total += 1
                val isCurrent = hasResume &&
                    ep.seasonIndex == resolvedResumeSeason &&
                    ep.partIndex == resolvedResumePart
                // Only the current episode takes the larger of its own watched seconds and the
                // resume time.
                val effectiveWatchedSec = if (isCurrent) {
                    max(ep.watchedSec, resumeTimeSec)
                } else {
                    ep.watchedSec
                }

                val durationSec = normalizeDurationForProgress(ep.durationSec, effectiveWatchedSec)
                // For 1500 watched seconds of 2400, this gives 62. It stays 0 when either value is
                // unknown.
                val progressBySec = if (durationSec > 0L && effectiveWatchedSec > 0L) {
                    (effectiveWatchedSec * 100f / durationSec).toInt()
                } else {
                    0
                }
                // The displayed percent is the larger of the reported percent and the one computed
                // from seconds, each limited to 0..100.
                val seen = max(ep.seenPercent.coerceIn(0, 100), progressBySec.coerceIn(0, 100))
                // Seconds-based progress wins. Otherwise the percent is used, so an episode known
                // only as "40%" gets a ratio of 0.4.
                val ratio = if (durationSec > 0L && effectiveWatchedSec > 0L) {
                    (effectiveWatchedSec.toFloat() / durationSec.toFloat()).coerceIn(0f, 1f)
                } else if (seen > 0) {
                    (seen / 100f).coerceIn(0f, 1f)
                } else {
                    0f
                }

                val completedByStatus = ep.watchedFlag
                // Any sign of activity marks the episode as watching, including a watched flag by
                // itself.
                val markedWatching = effectiveWatchedSec > 0L ||
                    seen > 0 ||
                    completedByStatus ||
                    (isCurrent && resumeTimeSec > 0L)
                // Seen needs at least 92 percent. 2250 of 2400 seconds (0.9375) qualifies, but a
                // watched flag alone does not and leaves the state at watching.
                val markedSeen = when {
                    durationSec > 0L && ratio >= 0.92f -> true
                    seen >= 92 -> true
                    else -> false
                }
                val state = when {
                    markedSeen -> WatchState.SEEN
                    markedWatching -> WatchState.WATCHING
                    else -> WatchState.UNSEEN
                }
                // Seen episodes show a full bar. Watching episodes with no measurable ratio get
                // 0.18 so the bar is still visible.
                val normalizedRatio = when (state) {
                    WatchState.SEEN -> 1f
                    WatchState.WATCHING -> when {
                        ratio > 0f -> ratio
                        seen > 0 -> (seen / 100f).coerceIn(0f, 1f)
                        else -> 0.18f
                    }
                    WatchState.UNSEEN -> 0f
                }

                // The default label uses the one-based number from the draft, so part index 0
                // shows as 1.
                val epTitle = "قسمت ${ep.displayPartNumber}"
                val shownTitle = ep.customTitle?.takeIf { it.isNotBlank() } ?: epTitle

                EpisodeModel(
                    seasonIndex = ep.seasonIndex,
                    seasonTitle = ep.seasonTitle,
                    partIndex = ep.partIndex,
                    displayPartNumber = ep.displayPartNumber,
                    displayTitle = shownTitle,
                    customTitle = ep.customTitle,
                    watchedSec = effectiveWatchedSec,
                    durationSec = ep.durationSec,
                    seenPercent = seen,
                    watchedFlag = ep.watchedFlag,
                    hasPlayable = ep.hasPlayable,
                    state = state,
                    isCurrent = isCurrent,
                    progressFraction = normalizedRatio
                ).also { model ->
                    if (model.state == WatchState.SEEN || model.state == WatchState.WATCHING) totalWatching += 1
                    // isCurrent matches at most one season and part pair, so at most one model is
                    // kept here.
                    if (model.isCurrent) resumeEpisode = model
                }
            }

            // Seasons whose bucket produced no episodes are left out of the result.
            if (built.isNotEmpty()) {
                val title = sourceEpisodes.firstOrNull()?.seasonTitle ?: "فصل ${seasonIdx + 1}"
                seasonModels += SeasonModel(
                    seasonIndex = seasonIdx,
                    displayTitle = title,
                    episodes = built,
                    seenCount = built.count { it.state == WatchState.SEEN || it.state == WatchState.WATCHING }
                )
            }
        }

        if (resumeEpisode == null && hasResume) {
            resumeEpisode = seasonModels.firstOrNull { it.seasonIndex == resolvedResumeSeason }
                ?.episodes
                ?.firstOrNull { it.partIndex == resolvedResumePart }
        }

        // Three watched or in-progress episodes out of 8 gives 0.375. No episodes gives 0.
        val overall = if (total <= 0) 0f else (totalWatching.toFloat() / total.toFloat()).coerceIn(0f, 1f)
        return EpisodesPayload(
            seasons = seasonModels,
            resumeSeason = resolvedResumeSeason,
            resumePart = resolvedResumePart,
            resumeTimeSec = resumeTimeSec.coerceAtLeast(0L),
            resumeEpisode = resumeEpisode,
            watchedCount = totalWatching,
            totalCount = total,
            overallProgress = overall,
            message = null
        )
    }

    /**
     * Finds the season list inside the document. It returns null when there is no array or object
     * of seasons, or when the list is empty.
     */
    private fun extractSeasonNodes(input: Any?): List<SeasonNode>? {
        // For an object, playonline is checked before data and result, the reverse of
        // unwrapResponse's order. A missing key falls back to the object itself.
        val root = when (input) {
            is JSONObject -> input.opt("playonline") ?: input.opt("data") ?: input.opt("result") ?: input
            else -> input
        }

        // In an array, each element is a season whose index is its position. The title comes from
        // a nested search, or is numbered i + 1.
        if (root is JSONArray) {
            return buildList {
                for (i in 0 until root.length()) {
                    val seasonValue = root.opt(i)
                    val rawSeasonName = readSeasonRawTitleDeep(seasonValue, 0)
                    add(
                        SeasonNode(
                            seasonIndex = i,
                            seasonTitle = formatSeasonTitle(rawSeasonName, i + 1),
                            payload = seasonValue
                        )
                    )
                }
            }.ifEmpty { null }
        }

        // In an object, only values that are objects or arrays count as seasons, so scalar fields
        // such as saveSeason are ignored here.
        if (root is JSONObject) {
            val entries = mutableListOf<Pair<String, Any?>>()
            val keys = root.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = root.opt(key)
                if (value is JSONObject || value is JSONArray) {
                    entries += key to value
                }
            }
            if (entries.isEmpty()) return null

            // If any key reads as season 0, numbered keys are taken as zero-based and shown as
            // index + 1; otherwise they are shown as written. Keys "0" and "1" show seasons 1 and
            // 2, and keys "1" and "2" also show 1 and 2.
            val parsed = entries.mapNotNull { (k, _) -> parseSeasonKeyIndex(k) }
            val hasZeroish = parsed.any { it == 0 }

            // Numbered season keys first, then by raw key.
            return entries.sortedWith(compareBy<Pair<String, Any?>>({ parseSeasonKeyIndex(it.first) ?: Int.MAX_VALUE }, { it.first }))
                .mapIndexed { idx, (k, v) ->
                    val parsedIndex = parseSeasonKeyIndex(k)
                    // A key without a number uses its position in the sorted order as its index,
                    // and its key text can serve as the title.
                    val seasonIndex = parsedIndex ?: idx
                    val fallbackNumber = when {
                        parsedIndex == null -> idx + 1
                        hasZeroish -> seasonIndex + 1
                        else -> seasonIndex
                    }
                    // A title found inside the season node beats the key text.
                    val rawFromNode = readSeasonRawTitleDeep(v, 0)
                    val rawFromKey = if (parsedIndex == null) k else null
                    val rawName = rawFromNode ?: rawFromKey
                    SeasonNode(
                        seasonIndex = seasonIndex,
                        seasonTitle = formatSeasonTitle(rawName, fallbackNumber),
                        payload = v
                    )
                }
                .ifEmpty { null }
        }

        return null
    }

    private fun readSeasonRawTitle(obj: JSONObject): String? {
        val direct = readSeasonTitleCandidate(obj)
        if (!direct.isNullOrBlank()) return direct
        return readSeasonRawTitleDeep(obj, 0)
    }

    /**
     * Returns the first label under the listed keys that is neither purely numeric nor
     * episode-like; optString yields an empty string for missing keys. The plain "season" field is
     * tried last and only rejected when purely numeric.
     */
    private fun readSeasonTitleCandidate(obj: JSONObject): String? {
        val labeled = firstSeasonLabelNonNumeric(
            obj.optString("seasonTitle"),
            obj.optString("season_title"),
            obj.optString("seasonName"),
            obj.optString("season_name"),
            obj.optString("nameSeason"),
            obj.optString("name_season"),
            obj.optString("name")
        )?.trim()
        if (!labeled.isNullOrBlank()) return labeled

        val plainSeason = obj.optString("season").trim()
        if (plainSeason.isNotBlank() && !isPureNumericSeasonLabel(plainSeason)) {
            return plainSeason
        }
        return null
    }

    /**
     * Depth-first search through objects and arrays at depths 0 to 3. It returns the first
     * candidate found in key and element order, so a title on the season object wins over nested
     * ones.
     */
    private fun readSeasonRawTitleDeep(node: Any?, depth: Int): String? {
        if (depth > 3 || node == null || node === JSONObject.NULL) return null
        when (node) {
            is JSONObject -> {
                readSeasonTitleCandidate(node)?.let { direct ->
                    if (direct.isNotBlank()) return direct
                }
                val keys = node.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val child = node.opt(key)
                    val nested = readSeasonRawTitleDeep(child, depth + 1)
                    if (!nested.isNullOrBlank()) return nested
                }
            }
            is JSONArray -> {
                for (i in 0 until node.length()) {
                    val child = node.opt(i)
                    val nested = readSeasonRawTitleDeep(child, depth + 1)
                    if (!nested.isNullOrBlank()) return nested
                }
            }
        }
        return null
    }

    /**
     * Examples: "2" gives 2, "۳" gives 3, "Season 4" gives 4, "s_5" gives 5, "-1" gives -1, and
     * "extras" gives null. Numbers too large for an Int give null.
     */
    private fun parseSeasonKeyIndex(raw: String): Int? {
        val text = normalizeDigits(raw.trim())
        // A plain signed integer is used as is, with no prefix required.
        if (text.matches(Regex("^-?\\d+$"))) {
            return text.toIntOrNull()
        }
        // Spaces are removed first, so "Season 4" is matched as "Season4".
        val compact = text.replace(" ", "")
        return Regex("^(?:season|s|فصل)[_\\-\\s]*(\\d+)$", RegexOption.IGNORE_CASE)
            .find(compact)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
    }

    /**
     * Blank or purely numeric names are replaced by the numbered default, with the number at least
     * 1. Other names get the season prefix when they lack one.
     */
    private fun formatSeasonTitle(rawName: String?, fallbackNumber: Int): String {
        val text = rawName?.trim().orEmpty()
        if (text.isNotBlank() && !isPureNumericSeasonLabel(text)) {
            return ensureSeasonPrefix(text)
        }
        return "فصل ${fallbackNumber.coerceAtLeast(1)}"
    }

    /**
     * Blank, purely numeric and episode-like values are skipped; the first value left is returned
     * trimmed.
     */
    private fun firstSeasonLabelNonNumeric(vararg values: String?): String? {
        values.forEach { raw ->
            val text = raw?.trim().orEmpty()
            if (text.isBlank()) return@forEach
            if (isPureNumericSeasonLabel(text)) return@forEach
            if (isLikelyEpisodeLabel(text)) return@forEach
            return text
        }
        return null
    }

    /**
     * Digits are normalized and spaces removed first, so "۱ ۲" counts as numeric ("12"), while
     * "1a" does not.
     */
    private fun isPureNumericSeasonLabel(raw: String): Boolean {
        val normalized = normalizeDigits(raw.trim()).replace(" ", "")
        if (normalized.isBlank()) return false
        return normalized.matches(Regex("^\\d+$"))
    }

    /**
     * Catches labels such as "EP01", "Part 2" or "Episode 3" after lowercasing and removing
     * whitespace. "Chapter 1" is not caught.
     */
    private fun isLikelyEpisodeLabel(raw: String): Boolean {
        val normalized = normalizeDigits(raw.trim())
            .lowercase()
            .replace(Regex("\\s+"), "")
        if (normalized.isBlank()) return false
        if (normalized.contains("قسمت") || normalized.contains("اپیزود")) return true
        if (normalized.contains("دانلودقسمت")) return true
        if (normalized.contains("episode") || normalized.contains("downloadepisode")) return true
        if (normalized.matches(Regex("^(?:e|ep|episode|part)\\d+.*$"))) return true
        return false
    }

    /**
     * Labels already starting with the Persian season word, "season", or a compact form such as
     * "s3" or "season3" are returned unchanged. Any other label, for example "Winter", gets the
     * Persian season word in front.
     */
    private fun ensureSeasonPrefix(raw: String?): String {
        val out = raw?.trim().orEmpty()
        if (out.startsWith("فصل")) return out
        val lower = out.lowercase()
        if (lower.startsWith("season ") || lower == "season") return out
        val compactLower = lower.replace(" ", "")
        if (compactLower.matches(Regex("^(season|s)\\d+$"))) return out
        return "فصل $out"
    }

    /**
     * Uses the same container lookups as resolvePartKeys, so each index that function returns can
     * be found here. A nested container object is searched recursively as if it were the season.
     */
    private fun resolvePartValue(seasonObj: JSONObject?, seasonArr: JSONArray?, partIdx: Int): Any? {
        if (seasonObj != null) {
            val partsObj = seasonObj.optJSONObject("episodes")
                ?: seasonObj.optJSONObject("parts")
                ?: seasonObj.optJSONObject("data")
                ?: seasonObj.optJSONObject("result")
            if (partsObj != null) return resolvePartValue(partsObj, null, partIdx)

            val partsArr = seasonObj.optJSONArray("episodes")
                ?: seasonObj.optJSONArray("parts")
                ?: seasonObj.optJSONArray("data")
                ?: seasonObj.optJSONArray("result")
            // Array containers are indexed by position; an index past the end gives null from opt.
            if (partsArr != null) return partsArr.opt(partIdx)

            // A key such as "part3" stands for index 3, as resolvePartKeys reads it.
            val directByIndex = seasonObj.opt(partIdx.toString())
                ?: seasonObj.keys().asSequence().firstOrNull { partKeyIndex(it) == partIdx }?.let { seasonObj.opt(it) }
            if (directByIndex != null && directByIndex !== JSONObject.NULL) return directByIndex

            // A season object that is itself one episode, with a link or a qualities list, stands
            // as part 0.
            if (partIdx == 0 && coerceQualitiesArray(seasonObj) != null) {
                return seasonObj
            }

            return null
        } else if (seasonArr != null) {
            return seasonArr.opt(partIdx)
        }
        return null
    }

    /**
     * Lists part indexes for a season: positions for array containers, digit-bearing keys for
     * object containers, or 0 when the season object is itself a single episode. Keys without
     * digits, such as "title", are ignored.
     */
    private fun resolvePartKeys(seasonObj: JSONObject?, seasonArr: JSONArray?): List<Int> {
        val out = mutableListOf<Int>()
        if (seasonObj != null) {
            val partsObj = seasonObj.optJSONObject("episodes")
                ?: seasonObj.optJSONObject("parts")
                ?: seasonObj.optJSONObject("data")
                ?: seasonObj.optJSONObject("result")
            // An object container with no usable keys does not end the search; the array
            // containers and the season's own keys are tried next.
            if (partsObj != null) {
                resolvePartKeys(partsObj, null).takeIf { it.isNotEmpty() }?.let { return it }
            }

            val partsArr = seasonObj.optJSONArray("episodes")
                ?: seasonObj.optJSONArray("parts")
                ?: seasonObj.optJSONArray("data")
                ?: seasonObj.optJSONArray("result")
            if (partsArr != null) {
                for (i in 0 until partsArr.length()) out += i
                // Array positions are 0..length-1 and already unique, so they return without
                // further sorting.
                return out.distinct()
            }

            val keys = seasonObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val idx = partKeyIndex(key)
                if (idx != null) out += idx
            }

            if (out.isEmpty() && coerceQualitiesArray(seasonObj) != null) {
                out += 0
            }
        } else if (seasonArr != null) {
            for (i in 0 until seasonArr.length()) out += i
        }
        // Sorting and removing duplicates makes keys "e1" and "e1_hd" give a single part 1.
        return out.sorted().distinct()
    }

    /** A key's part index: the key itself as a number, else the first run of digits it contains. */
    private fun partKeyIndex(key: String): Int? =
        key.toIntOrNull() ?: Regex("(\\d+)").find(key)?.groupValues?.getOrNull(1)?.toIntOrNull()

    /**
     * Merges everything known about one part from the raw part node, searched recursively, and
     * from each quality object. Numbers keep their maximum, flags keep any true value, and title
     * and save fields keep the first value found. Absorbing the same object twice therefore
     * changes nothing.
     */
    private fun inspectEpisode(
        qArr: JSONArray,
        defaultSeason: Int,
        defaultSeasonTitle: String,
        defaultPart: Int,
        rawEpisodeNode: Any?
    ): EpisodeDraft {
        var watchedSecMax = 0L
        var durationMax = 0L
        var seenPercentMax = 0
        var watchedFlag = false
        var customTitle: String? = null
        var hasPlayable = false
        var saveSeason: Int? = null
        var savePart: Int? = null
        var saveTimeSec = 0L

        // Reads one JSON object's fields and merges them into the running values above.
        fun absorb(obj: JSONObject) {
            if (!hasPlayable && hasPlayableLink(obj)) hasPlayable = true

            val localWatchedSec = readLongField(obj, "currentTime", "current_time", "watched_time", "watch_time")
            if (localWatchedSec > watchedSecMax) watchedSecMax = localWatchedSec
            // saveTimeSec keeps the first positive watched time found, while watchedSecMax keeps
            // the largest.
            if (saveTimeSec <= 0L && localWatchedSec > 0L) {
                saveTimeSec = localWatchedSec
            }

            val localSeenPercent = readPercentField(
                obj,
                "seen_percent",
                "seenPercent",
                "seenpercent",
                "watch_percent",
                "progress_percent",
                "watched_percent",
                "seenPercentage"
            )
            if (localSeenPercent > seenPercentMax) seenPercentMax = localSeenPercent

            if (!watchedFlag && readBoolField(
                    obj,
                    "watched",
                    "is_watched",
                    "seen",
                    "is_seen",
                    "done",
                    "completed",
                    "watched_status"
                )
            ) {
                watchedFlag = true
            }

            // Duration is the larger of the numeric fields and a parsed "duration_text" such as
            // "45:30".
            val localDuration = max(
                readLongField(obj, "duration", "duration_time", "totalTime", "total_time"),
                parseDurationText(obj.optString("duration_text"))
            )
            if (localDuration > durationMax) durationMax = localDuration

            // Only the first non-rejected title is kept; later objects cannot replace it.
            if (customTitle.isNullOrBlank()) {
                customTitle = pickCustomTitle(obj)
            }
            if (saveSeason == null) saveSeason = readIndexField(obj, "saveSeason", "save_season")
            if (savePart == null) savePart = readIndexField(obj, "savePart", "save_part")
        }

        // Walks objects and arrays. Progress-like children are read one level down, and the listed
        // container keys are searched recursively.
        fun absorbNested(value: Any?) {
            when (value) {
                is JSONObject -> {
                    absorb(value)
                    value.optJSONObject("progress")?.let(::absorb)
                    value.optJSONObject("watch")?.let(::absorb)
                    value.optJSONObject("playState")?.let(::absorb)
                    value.optJSONObject("meta")?.let(::absorb)
                    listOf("qualities", "quality", "items", "sources", "playLink", "links", "data", "episodes")
                        .forEach { key ->
                            when (val child = value.opt(key)) {
                                is JSONObject -> absorbNested(child)
                                is JSONArray -> absorbNested(child)
                                else -> {}
                            }
                        }
                }
                is JSONArray -> {
                    for (i in 0 until value.length()) absorbNested(value.opt(i))
                }
            }
        }

        absorbNested(rawEpisodeNode)

        // Entries in the qualities array that are not objects, such as plain strings, are skipped
        // here but still count toward the playable check below.
        for (i in 0 until qArr.length()) {
            val obj = qArr.opt(i) as? JSONObject ?: continue
            absorb(obj)
            absorbNested(obj.opt("progress"))
            absorbNested(obj.opt("watch"))
            absorbNested(obj.opt("playState"))
            absorbNested(obj.opt("meta"))
        }

        // A non-empty qualities array counts as playable even when no object in it has a link
        // field.
        if (!hasPlayable && qArr.length() > 0) hasPlayable = true

        // displayPartNumber is the part index plus one, so array position 0 shows as 1, and a key
        // "part3" (index 3) shows as 4.
        return EpisodeDraft(
            seasonIndex = defaultSeason,
            seasonTitle = defaultSeasonTitle,
            partIndex = defaultPart,
            displayPartNumber = defaultPart + 1,
            customTitle = customTitle,
            watchedSec = watchedSecMax.coerceAtLeast(0L),
            durationSec = durationMax.coerceAtLeast(0L),
            seenPercent = seenPercentMax.coerceIn(0, 100),
            watchedFlag = watchedFlag,
            hasPlayable = hasPlayable,
            saveSeason = saveSeason,
            savePart = savePart,
            saveTimeSec = saveTimeSec.coerceAtLeast(0L)
        )
    }

    /**
     * Rejects titles that look like release labels or URLs. "Episode 3 720p WEB-DL" gives null,
     * while "The Return" is kept.
     */
    private fun pickCustomTitle(obj: JSONObject): String? {
        val raw = firstNonBlank(
            obj.optString("episode_title"),
            obj.optString("episodeTitle"),
            obj.optString("part_title"),
            obj.optString("partTitle"),
            obj.optString("title"),
            obj.optString("fa_title"),
            obj.optString("fa_name"),
            obj.optString("name")
        )?.trim().orEmpty()
        if (raw.isBlank()) return null

        val lower = raw.lowercase()
        val notUseful = lower.matches(Regex(".*(360|480|720|1080|2160)p.*")) ||
            lower.contains("web-dl") ||
            lower.contains("bluray") ||
            lower.contains("x265") ||
            lower.contains("x264") ||
            lower.startsWith("http://") ||
            lower.startsWith("https://")
        return if (notUseful) null else raw
    }

    /**
     * True for a non-blank direct link. For a link array, it is false only when the array is
     * empty; any non-empty array returns true, even after the per-element checks fail. A nested
     * playLink or links object is checked recursively.
     */
    private fun hasPlayableLink(obj: JSONObject): Boolean {
        val directLink = firstNonBlank(
            obj.optString("link"),
            obj.optString("url"),
            obj.optString("src"),
            obj.optString("linkonplay")
        )
        if (!directLink.isNullOrBlank()) return true

        val playLink = obj.optJSONArray("playLink") ?: obj.optJSONArray("links") ?: obj.optJSONArray("sources")
        if (playLink != null) {
            if (playLink.length() == 0) return false
            for (i in 0 until playLink.length()) {
                val item = playLink.opt(i)
                if (item is JSONObject && hasPlayableLink(item)) return true
                if (item is String && item.isNotBlank()) return true
            }
            return true
        }

        val nested = obj.optJSONObject("playLink") ?: obj.optJSONObject("links")
        if (nested != null) return hasPlayableLink(nested)

        return false
    }

    /**
     * Returns arrays as they are. An object with a direct link becomes a one-element array. Other
     * objects become the values under their numeric keys, or else all their object values. A plain
     * string becomes one entry with that text as "link", and JSON text is parsed and coerced
     * again.
     */
    private fun coerceQualitiesArray(value: Any?): JSONArray? {
        return when (value) {
            null -> null
            is JSONArray -> value
            is JSONObject -> {
                val direct = firstNonBlank(
                    value.optString("link"),
                    value.optString("url"),
                    value.optString("src")
                )
                if (!direct.isNullOrBlank()) {
                    JSONArray().put(value)
                } else {
                    numericObjectToArray(value) ?: objectValuesToArray(value)
                }
            }
            is String -> {
                val text = value.trim()
                if (text.isEmpty()) return null
                // Text not starting with a bracket or brace is taken as a bare link, so
                // "video.m3u8" gives [{"link":"video.m3u8"}].
                if (!text.startsWith("[") && !text.startsWith("{")) {
                    JSONArray().put(JSONObject().put("link", text))
                } else {
                    val parsed = runCatching { JSONTokener(text).nextValue() }.getOrNull()
                    coerceQualitiesArray(parsed)
                }
            }
            else -> null
        }
    }

    /**
     * Collects object values directly and the object elements of array values; scalars are
     * dropped. Returns null when nothing was collected, so callers can tell an empty result from a
     * real one.
     */
    private fun objectValuesToArray(obj: JSONObject): JSONArray? {
        val out = JSONArray()
        val keys = obj.keys()
        var hasAny = false
        while (keys.hasNext()) {
            val v = obj.opt(keys.next())
            when (v) {
                is JSONObject -> {
                    out.put(v)
                    hasAny = true
                }
                is JSONArray -> {
                    for (i in 0 until v.length()) {
                        val item = v.opt(i)
                        if (item is JSONObject) {
                            out.put(item)
                            hasAny = true
                        }
                    }
                }
                else -> {}
            }
        }
        return if (hasAny) out else null
    }

    private fun extractArray(root: Any?): JSONArray? {
        if (root is JSONArray) return root
        if (root is JSONObject) {
            return root.optJSONArray("data")
                ?: root.optJSONArray("result")
                ?: root.optJSONArray("playonline")
                ?: numericObjectToArray(root)
        }
        return null
    }

    /**
     * Collects object or array values under all-digit keys, in the order keys() returns them, not
     * sorted by number. Returns null when there are none.
     */
    private fun numericObjectToArray(obj: JSONObject): JSONArray? {
        val keys = obj.keys()
        val out = JSONArray()
        var found = false
        while (keys.hasNext()) {
            val key = keys.next()
            if (key.any { !Character.isDigit(it) }) continue
            val value = obj.opt(key)
            if (value is JSONObject || value is JSONArray) {
                out.put(value)
                found = true
            }
        }
        return if (found) out else null
    }

    /**
     * Returns the first key present that holds a non-negative integer; a negative or unparseable
     * value moves on to the next key. Numbers are truncated, so 2.7 gives 2.
     */
    private fun readIndexField(obj: Any?, vararg keys: String): Int? {
        val node = obj as? JSONObject ?: return null
        keys.forEach { key ->
            if (!node.has(key)) return@forEach
            val raw = node.opt(key)
            val value = when (raw) {
                is Number -> raw.toInt()
                is String -> parseIntLoose(raw)
                else -> null
            }
            if (value != null && value >= 0) return value
        }
        return null
    }

    /**
     * Returns the largest value among the keys present, never below 0; 12.9 gives 12 and
     * unparseable text gives 0.
     */
    private fun readLongField(obj: Any?, vararg keys: String): Long {
        val node = obj as? JSONObject ?: return 0L
        var maxValue = 0L
        keys.forEach { key ->
            if (!node.has(key)) return@forEach
            val raw = node.opt(key)
            val parsed = when (raw) {
                is Number -> raw.toLong()
                is String -> parseLongLoose(raw)
                else -> 0L
            }
            if (parsed > maxValue) maxValue = parsed
        }
        return maxValue.coerceAtLeast(0L)
    }

    /**
     * Booleans count as 100 or 0. Text "45.5%" gives 45, and "150" ends up as 100 after the clamp.
     */
    private fun readPercentField(obj: Any?, vararg keys: String): Int {
        val node = obj as? JSONObject ?: return 0
        var maxValue = 0
        keys.forEach { key ->
            if (!node.has(key)) return@forEach
            val raw = node.opt(key)
            val parsed = when (raw) {
                is Number -> raw.toInt()
                is String -> parseIntLoose(raw) ?: 0
                is Boolean -> if (raw) 100 else 0
                else -> 0
            }
            if (parsed > maxValue) maxValue = parsed
        }
        return maxValue.coerceIn(0, 100)
    }

    /**
     * True as soon as any key holds a truthy value: a true boolean, a non-zero number, or one of
     * the listed words in any case. "0", "false" and unknown words count as false.
     */
    private fun readBoolField(obj: Any?, vararg keys: String): Boolean {
        val node = obj as? JSONObject ?: return false
        keys.forEach { key ->
            if (!node.has(key)) return@forEach
            val raw = node.opt(key)
            val value = when (raw) {
                is Boolean -> raw
                is Number -> raw.toInt() != 0
                is String -> when (raw.trim().lowercase()) {
                    "1", "true", "yes", "done", "seen", "completed", "watched", "on" -> true
                    else -> false
                }
                else -> false
            }
            if (value) return true
        }
        return false
    }

    /**
     * Colon text is read as m:s or h:m:s, so "1:02:03" gives 3723 and "45:30" gives 2730. Plain
     * text such as "2700" goes through parseLongLoose, and more than three parts gives 0.
     */
    private fun parseDurationText(raw: String?): Long {
        val text = normalizeDigits(raw?.trim().orEmpty())
        if (text.isEmpty()) return 0L
        if (text.contains(':')) {
            val parts = text.split(':').mapNotNull { it.toLongOrNull() }
            return when (parts.size) {
                1 -> parts[0]
                2 -> (parts[0] * 60L) + parts[1]
                3 -> (parts[0] * 3600L) + (parts[1] * 60L) + parts[2]
                else -> 0L
            }
        }
        return parseLongLoose(text)
    }

    /**
     * Removes Latin and Arabic commas and spaces, so "1,200" gives 1200, and drops a decimal
     * fraction, so "45.5" gives 45. Values outside Int range give null.
     */
    private fun parseIntLoose(raw: String?): Int? {
        val text = normalizeDigits(raw?.trim().orEmpty())
            .replace(",", "")
            .replace("،", "")
            .replace(" ", "")
            .substringBefore('.')
        if (text.isBlank()) return null
        // Anything but digits and minus signs is removed, so "12 min" gives 12 and text with no
        // digits gives null.
        return text.replace(Regex("[^0-9\\-]"), "").toIntOrNull()
    }

    /**
     * Keeps only the digits before any decimal point, so "1200.75" gives 1200. A value outside
     * Long range gives 0.
     */
    private fun parseLongLoose(raw: String?): Long {
        val text = normalizeDigits(raw?.trim().orEmpty())
            .replace(",", "")
            .replace("،", "")
            .replace(" ", "")
            .substringBefore('.')
        if (text.isBlank()) return 0L
        // Every non-digit is removed, so "45 min" gives 45 and digit-free text gives 0.
        return text.replace(Regex("[^0-9]"), "").toLongOrNull() ?: 0L
    }

    /**
     * Persian and Arabic-Indic digits become ASCII digits one for one; all other characters and
     * the length stay the same.
     */
    private fun normalizeDigits(input: String): String {
        if (input.isEmpty()) return input
        return buildString(input.length) {
            input.forEach { ch ->
                val mapped = when (ch) {
                    '۰', '٠' -> '0'
                    '۱', '١' -> '1'
                    '۲', '٢' -> '2'
                    '۳', '٣' -> '3'
                    '۴', '٤' -> '4'
                    '۵', '٥' -> '5'
                    '۶', '٦' -> '6'
                    '۷', '٧' -> '7'
                    '۸', '٨' -> '8'
                    '۹', '٩' -> '9'
                    else -> ch
                }
                append(mapped)
            }
        }
    }

    private fun firstNonBlank(vararg values: String?): String? = values.firstOrNull { !it.isNullOrBlank() }

    private fun compareEpisodeOrder(aSeason: Int, aPart: Int, bSeason: Int, bPart: Int): Int {
        if (aSeason != bSeason) return aSeason.compareTo(bSeason)
        return aPart.compareTo(bPart)
    }

    /**
     * 3723 seconds gives "1:02:03" and 95 gives "1:35". String.format uses the default locale,
     * which decides the digit characters.
     */
    private fun formatSeconds(sec: Long): String {
        val safe = sec.coerceAtLeast(0L)
        val h = safe / 3600L
        val m = (safe % 3600L) / 60L
        val s = safe % 60L
        return if (h > 0L) String.format("%d:%02d:%02d", h, m, s) else String.format("%d:%02d", m, s)
    }

    /**
     * Returns 0 for a missing duration and the raw value when nothing was watched. Example:
     * duration 45 with 1800 watched qualifies (45 ≤ 600 and 1800 > 270), and 1800 is within 5400,
     * so 2700 is returned. With 6000 watched the raw 45 is kept, and the ratio is then capped at 1
     * by the caller.
     */
    private fun normalizeDurationForProgress(rawDurationSec: Long, watchedSec: Long): Long {
        val safeRaw = rawDurationSec.coerceAtLeast(0L)
        if (safeRaw <= 0L) return 0L
        if (watchedSec <= 0L) return safeRaw

        // A small duration far below the watched time is treated as given in minutes.
        val looksLikeCompressedDuration = safeRaw <= 600L && watchedSec > safeRaw * 6L
        val minuteBasedDuration = safeRaw * 60L
        if (looksLikeCompressedDuration && watchedSec <= minuteBasedDuration * 2L) {
            return minuteBasedDuration
        }

        return safeRaw
    }

    /**
     * Width in dp: a 411dp phone gets 2 columns and a 600dp screen gets 3.
     */
    private fun computeEpisodeColumns(): Int {
        val widthDp = (ctx.resources.displayMetrics.widthPixels / ctx.resources.displayMetrics.density)
        return if (widthDp >= 500f) 3 else 2
    }

    private fun roundedBg(color: Int, strokeColor: Int, stroke: Int, radius: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            if (stroke > 0) {
                setStroke(stroke, strokeColor)
            }
            cornerRadius = radius.toFloat()
        }
    }

    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(1) gives 2.
     */
    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value.toFloat(),
        ctx.resources.displayMetrics
    ).toInt()

    /**
     * Watched state of one episode. SEEN needs at least 92 percent; any lesser activity is
     * WATCHING.
     */
    internal enum class WatchState { UNSEEN, WATCHING, SEEN }

    /**
     * One season found in the document: its index, its resolved title and the raw JSON holding its
     * parts.
     */
    private data class SeasonNode(
        val seasonIndex: Int,
        val seasonTitle: String,
        val payload: Any?
    )

    /**
     * Per-part data merged by inspectEpisode, before resume handling and state rules are applied.
     * saveSeason, savePart and saveTimeSec are the resume hints found inside the part.
     */
    internal data class EpisodeDraft(
        val seasonIndex: Int,
        val seasonTitle: String,
        val partIndex: Int,
        val displayPartNumber: Int,
        val customTitle: String?,
        val watchedSec: Long,
        val durationSec: Long,
        val seenPercent: Int,
        val watchedFlag: Boolean,
        val hasPlayable: Boolean,
        val saveSeason: Int? = null,
        val savePart: Int? = null,
        val saveTimeSec: Long = 0L
    )

    /**
     * One episode ready for display. progressFraction is 0..1 for the card bar, and key
     * ("ep_<season>_<part>") makes up the episode's row key.
     */
    internal data class EpisodeModel(
        val seasonIndex: Int,
        val seasonTitle: String,
        val partIndex: Int,
        val displayPartNumber: Int,
        val displayTitle: String,
        val customTitle: String?,
        val watchedSec: Long,
        val durationSec: Long,
        val seenPercent: Int,
        val watchedFlag: Boolean,
        val hasPlayable: Boolean,
        val state: WatchState,
        val isCurrent: Boolean,
        val progressFraction: Float
    ) {
        val key: String get() = "ep_${seasonIndex}_${partIndex}"
    }

    /**
     * A season with its sorted episodes. seenCount includes episodes in progress as well as seen
     * ones.
     */
    internal data class SeasonModel(
        val seasonIndex: Int,
        val displayTitle: String,
        val episodes: List<EpisodeModel>,
        val seenCount: Int
    ) {
        val key: String get() = "season_$seasonIndex"
    }

    /**
     * Result of one parse. resumeSeason and resumePart are -1 when there is no resume point, and
     * overallProgress is watchedCount divided by totalCount.
     */
    private data class EpisodesPayload(
        val seasons: List<SeasonModel>,
        val resumeSeason: Int,
        val resumePart: Int,
        val resumeTimeSec: Long,
        val resumeEpisode: EpisodeModel?,
        val watchedCount: Int,
        val totalCount: Int,
        val overallProgress: Float,
        val message: String? = null
    )

    /**
     * A flattened list row. Keys look like "hdr_2" or "row_ep_1_4"; they are used for scroll
     * anchors and for entrance-animation tracking, so they must stay unique within a row list.
     */
    private sealed class RowItem(val key: String) {
        class SeasonHeader(
            val season: SeasonModel,
            val expanded: Boolean
        ) : RowItem("hdr_${season.seasonIndex}")

        class EpisodeItem(
            val season: SeasonModel,
            val episode: EpisodeModel
        ) : RowItem("row_${episode.key}")
    }

    /**
     * Half a gap goes on the left and right of every cell. Headers get a full gap above and a
     * quarter below; an episode directly under a header gets a quarter above, otherwise half. With
     * an 8dp gap at density 2 (16px), that is 8px sides and 4px under headers.
     */
    private class GridSpacingDecoration(
        private val gap: Int,
        private val adapter: RowsAdapter
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val half = gap / 2
            outRect.left = half
            outRect.right = half

            // A view being removed has no adapter position and keeps only the side offsets.
            val pos = parent.getChildAdapterPosition(view)
            if (pos == RecyclerView.NO_POSITION) return

            val type = adapter.getItemViewType(pos)
            if (type == RowsAdapter.VIEW_SEASON_HEADER) {
                outRect.top = gap
                outRect.bottom = max(1, gap / 4)
            } else {
                // The first row is treated as if it followed an episode.
                val prevType = if (pos > 0) adapter.getItemViewType(pos - 1) else RowsAdapter.VIEW_EPISODE
                outRect.top = if (prevType == RowsAdapter.VIEW_SEASON_HEADER) max(1, gap / 4) else half
                outRect.bottom = half
            }
        }
    }

    /**
     * Holds the current rows and builds header and episode cards. Clicks go back to the controller
     * through the two callbacks, and each row key animates in once per data set.
     */
    private class RowsAdapter(
        private val ctx: Context,
        private val regularTypeface: Typeface,
        private val mediumTypeface: Typeface,
        private val boldTypeface: Typeface,
        private val onSeasonToggle: (Int) -> Unit,
        private val onEpisodeClick: (EpisodeModel) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            const val VIEW_SEASON_HEADER = 1
            const val VIEW_EPISODE = 2
        }

        private val rows = mutableListOf<RowItem>()
        private val animatedRowKeys = HashSet<String>()
        private val entranceInterpolator = DecelerateInterpolator(1.25f)

        /**
         * Replaces all rows and redraws every visible row; there is no item-level diffing.
         */
        fun setRows(newRows: List<RowItem>) {
            rows.clear()
            rows.addAll(newRows)
            notifyDataSetChanged()
        }

        /**
         * After this, every row animates in again the next time it is bound.
         */
        fun clearEntranceAnimationState() {
            animatedRowKeys.clear()
        }

        /**
         * Returns -1 when no row has the key.
         */
        fun findPositionByKey(key: String): Int = rows.indexOfFirst { it.key == key }

        override fun getItemCount(): Int = rows.size

        /**
         * Positions outside the list report the episode type, so span and spacing lookups during
         * layout changes get a value instead of failing.
         */
        override fun getItemViewType(position: Int): Int {
            return when (rows.getOrNull(position)) {
                is RowItem.SeasonHeader -> VIEW_SEASON_HEADER
                is RowItem.EpisodeItem -> VIEW_EPISODE
                else -> VIEW_EPISODE
            }
        }

        /**
         * Builds a header card or an episode card from code. Each click listener reads the
         * holder's bound item at click time, so a recycled holder reports the row it currently
         * shows.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_SEASON_HEADER) {
                val root = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutDirection = View.LAYOUT_DIRECTION_RTL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
                    background = roundedBg(0x120F141C, 0x2E6E7480, dp(ctx, 1), dp(ctx, 12))
                    isClickable = true
                    isFocusable = false
                    isFocusableInTouchMode = false
                }
                val titleCol = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutDirection = View.LAYOUT_DIRECTION_RTL
                    gravity = Gravity.CENTER_VERTICAL
                }
                val title = TextView(ctx).apply {
                    setTextColor(Color.WHITE)
                    textSize = 15f
                    typeface = boldTypeface
                    includeFontPadding = false
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    layoutDirection = View.LAYOUT_DIRECTION_LTR
                    textDirection = View.TEXT_DIRECTION_RTL
                    gravity = Gravity.RIGHT
                    textAlignment = View.TEXT_ALIGNMENT_GRAVITY
                }
                val meta = TextView(ctx).apply {
                    setTextColor(0xC0FFFFFF.toInt())
                    textSize = 11f
                    typeface = regularTypeface
                    includeFontPadding = false
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    layoutDirection = View.LAYOUT_DIRECTION_LTR
                    textDirection = View.TEXT_DIRECTION_RTL
                    gravity = Gravity.RIGHT
                    textAlignment = View.TEXT_ALIGNMENT_GRAVITY
                }
                titleCol.addView(title, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
                titleCol.addView(meta, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(ctx, 3) })
                val arrowWrap = FrameLayout(ctx).apply {
                    background = roundedBg(0x14101820, 0x2E6E7480, dp(ctx, 1), dp(ctx, 999))
                    setPadding(dp(ctx, 7), dp(ctx, 7), dp(ctx, 7), dp(ctx, 7))
                }
                // HeaderVH.bind rotates this arrow by 180 degrees for an expanded season.
                val arrow = AppCompatImageView(ctx).apply {
                    setImageResource(R.drawable.ic_download_toggle)
                    imageTintList = ColorStateList.valueOf(Color.WHITE)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                }
                arrowWrap.addView(arrow, FrameLayout.LayoutParams(dp(ctx, 14), dp(ctx, 14), Gravity.CENTER))
                root.addView(titleCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                root.addView(arrowWrap, LinearLayout.LayoutParams(dp(ctx, 36), dp(ctx, 36)).apply {
                    marginStart = dp(ctx, 10)
                })
                val vh = HeaderVH(root, title, meta, arrow)
                root.setOnClickListener {
                    // A header tapped before its first bind has no boundSeason and does nothing.
                    vh.boundSeason?.let { onSeasonToggle(it.season.seasonIndex) }
                }
                vh
            } else {
                val root = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutDirection = View.LAYOUT_DIRECTION_LTR
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(ctx, 10), dp(ctx, 9), dp(ctx, 10), dp(ctx, 9))
                    background = roundedBg(0x130F141C, 0x2E6E7480, dp(ctx, 1), dp(ctx, 10))
                    // Minimum height keeps episode cards in the same grid row at least equally
                    // tall, even when text is short.
                    minimumHeight = dp(ctx, 88)
                    isClickable = true
                    isFocusable = false
                    isFocusableInTouchMode = false
                }
                val icon = AppCompatImageView(ctx).apply {
                    setImageResource(R.drawable.ic_episode_unseen)
                    imageTintList = ColorStateList.valueOf(Color.WHITE)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                }
                val center = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutDirection = View.LAYOUT_DIRECTION_RTL
                    gravity = Gravity.CENTER_VERTICAL
                }
                val title = TextView(ctx).apply {
                    setTextColor(Color.WHITE)
                    textSize = 13f
                    typeface = mediumTypeface
                    includeFontPadding = false
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    layoutDirection = View.LAYOUT_DIRECTION_LTR
                    textDirection = View.TEXT_DIRECTION_RTL
                    gravity = Gravity.RIGHT
                    textAlignment = View.TEXT_ALIGNMENT_GRAVITY
                }
                val state = TextView(ctx).apply {
                    setTextColor(0xB6FFFFFF.toInt())
                    textSize = 10.8f
                    typeface = regularTypeface
                    includeFontPadding = false
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    layoutDirection = View.LAYOUT_DIRECTION_LTR
                    textDirection = View.TEXT_DIRECTION_RTL
                    gravity = Gravity.RIGHT
                    textAlignment = View.TEXT_ALIGNMENT_GRAVITY
                }
                val bar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 1000
                    progress = 0
                    progressTintList = ColorStateList.valueOf(0xFFF5AD11.toInt())
                    progressBackgroundTintList = ColorStateList.valueOf(0x2FFFFFFF)
                    minimumHeight = dp(ctx, 3)
                }
                center.addView(title, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
                center.addView(state, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(ctx, 4) })
                center.addView(bar, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(ctx, 3)
                ).apply { topMargin = dp(ctx, 6) })

                root.addView(icon, LinearLayout.LayoutParams(dp(ctx, 20), dp(ctx, 20)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    marginEnd = dp(ctx, 8)
                })
                root.addView(center, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                val vh = EpisodeVH(root, title, state, bar, icon)
                root.setOnClickListener {
                    // Nothing happens when the holder has not been bound yet.
                    vh.boundEpisode?.let(onEpisodeClick)
                }
                vh
            }
        }

        /**
         * A holder and item of different types skip binding but still go through the
         * entrance-animation step.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = rows.getOrNull(position) ?: return
            if (holder is HeaderVH && item is RowItem.SeasonHeader) {
                holder.bind(item)
            } else if (holder is EpisodeVH && item is RowItem.EpisodeItem) {
                holder.bind(item.episode)
            }
            animateRowEntranceIfNeeded(holder.itemView, item.key, position)
        }

        /**
         * The first bind of a key in this data set fades and slides the row in. Any later bind,
         * after scrolling back or after setRows, cancels running animations and resets the view to
         * rest, because a recycled view may still hold animation values.
         */
        private fun animateRowEntranceIfNeeded(view: View, rowKey: String, position: Int) {
            if (!animatedRowKeys.add(rowKey)) {
                view.animate().cancel()
                view.alpha = 1f
                view.translationY = 0f
                view.scaleX = 1f
                view.scaleY = 1f
                return
            }

            val translatePx = 16f * view.resources.displayMetrics.density
            // The delay grows 22 ms per position and stops growing at position 12. Position 5
            // waits 110 ms; position 20 waits 264 ms.
            val cappedPosition = position.coerceAtMost(12)
            val delay = cappedPosition * 22L

            view.animate().cancel()
            view.alpha = 0f
            view.translationY = translatePx
            view.scaleX = 0.99f
            view.scaleY = 0.99f
            view.animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(delay)
                .setDuration(270L)
                .setInterpolator(entranceInterpolator)
                .start()
        }

        private fun dp(ctx: Context, value: Int): Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            ctx.resources.displayMetrics
        ).toInt()

        private fun roundedBg(color: Int, strokeColor: Int, stroke: Int, radius: Int): GradientDrawable {
            return GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(color)
                if (stroke > 0) {
                    setStroke(stroke, strokeColor)
                }
                cornerRadius = radius.toFloat()
            }
        }

        private class HeaderVH(
            itemView: View,
            private val title: TextView,
            private val meta: TextView,
            private val arrow: AppCompatImageView
        ) : RecyclerView.ViewHolder(itemView) {
            var boundSeason: RowItem.SeasonHeader? = null

            /**
             * Shows the season title and a count of seen or in-progress episodes out of all
             * episodes, and turns the arrow to match the expanded state.
             */
            fun bind(item: RowItem.SeasonHeader) {
                boundSeason = item
                title.text = item.season.displayTitle
                meta.text = "${item.season.seenCount} از ${item.season.episodes.size} قسمت دیده شده"
                val targetRotation = if (item.expanded) 180f else 0f
                // Cancelling first lets a quick second toggle start from the arrow's current angle
                // instead of queuing behind a running rotation.
                arrow.animate().cancel()
                arrow.animate().rotation(targetRotation).setDuration(180).start()
            }
        }

        private class EpisodeVH(
            itemView: View,
            private val title: TextView,
            private val state: TextView,
            private val progress: ProgressBar,
            private val statusIcon: AppCompatImageView
        ) : RecyclerView.ViewHolder(itemView) {
            var boundEpisode: EpisodeModel? = null

            /**
             * Picks icon, state text and colors from the watch state, then sets the card
             * background and the progress bar.
             */
            fun bind(item: EpisodeModel) {
                boundEpisode = item
                title.text = item.displayTitle

                val iconRes: Int
                val stateText: String
                val stateColor: Int
                val strokeColor: Int
                val barProgressColor: Int
                when (item.state) {
                    WatchState.SEEN -> {
                        iconRes = R.drawable.ic_episode_seen
                        stateText = "دیده شده"
                        stateColor = 0xFF73D4A0.toInt()
                        strokeColor = 0x4C73D4A0
                        barProgressColor = 0xFF53C18A.toInt()
                    }
                    WatchState.WATCHING -> {
                        iconRes = R.drawable.ic_episode_seen
                        // For watching episodes: the current episode with seconds shows its resume
                        // time; other episodes show seconds watched, then the seen percent, then a
                        // generic "watching" label.
                        stateText = if (item.isCurrent && item.watchedSec > 0) "ادامه از ${formatSeconds(item.watchedSec)}" else if (item.watchedSec > 0) "تا ${formatSeconds(item.watchedSec)} دیده شده" else if (item.seenPercent > 0) "${item.seenPercent}% دیده شده" else "در حال تماشا"
                        stateColor = 0xFFF5AD11.toInt()
                        strokeColor = 0x66F5AD11
                        barProgressColor = 0xFFF5AD11.toInt()
                    }
                    WatchState.UNSEEN -> {
                        iconRes = R.drawable.ic_episode_unseen
                        stateText = "هنوز دیده نشده"
                        stateColor = 0xAFFFFFFF.toInt()
                        strokeColor = 0x2E6E7480
                        barProgressColor = 0x88FFFFFF.toInt()
                    }
                }

                state.text = stateText
                state.setTextColor(stateColor)
                statusIcon.setImageResource(iconRes)

                // Episodes without a playable link get a darker card fill.
                val cardColor = if (item.hasPlayable) 0x130F141C else 0x0F0E1216
                itemView.background = makeBg(cardColor, strokeColor, dp(itemView.context, 1), dp(itemView.context, 10))
                itemView.alpha = if (item.hasPlayable) 1f else 0.55f

                // A fraction of 0.18 gives 180 of 1000. Zero hides the bar as INVISIBLE, which
                // keeps its space so card heights do not change.
                val progressValue = (item.progressFraction * 1000f).toInt().coerceIn(0, 1000)
                if (progressValue > 0) {
                    progress.visibility = View.VISIBLE
                    progress.progress = progressValue
                    progress.progressTintList = ColorStateList.valueOf(barProgressColor)
                    progress.progressBackgroundTintList = ColorStateList.valueOf(0x2FFFFFFF)
                } else {
                    progress.visibility = View.INVISIBLE
                    progress.progress = 0
                }
            }

            /**
             * Formats the same way as the controller's formatSeconds: 95 gives "1:35" and 3723
             * gives "1:02:03".
             */
            private fun formatSeconds(sec: Long): String {
                val safe = sec.coerceAtLeast(0L)
                val h = safe / 3600L
                val m = (safe % 3600L) / 60L
                val s = safe % 60L
                return if (h > 0L) String.format("%d:%02d:%02d", h, m, s) else String.format("%d:%02d", m, s)
            }

            /**
             * Builds a rounded rectangle with an optional stroke, the same as roundedBg; a new
             * drawable is made for each bind.
             */
            private fun makeBg(color: Int, strokeColor: Int, stroke: Int, radius: Int): GradientDrawable {
                return GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(color)
                    if (stroke > 0) {
                        setStroke(stroke, strokeColor)
                    }
                    cornerRadius = radius.toFloat()
                }
            }

            /**
             * Converts dp to pixels for the given context and truncates, as the controller's dp
             * does.
             */
            private fun dp(ctx: Context, value: Int): Int = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value.toFloat(),
                ctx.resources.displayMetrics
            ).toInt()
        }
    }
}
