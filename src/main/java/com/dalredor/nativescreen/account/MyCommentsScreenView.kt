/*
 * Shows the signed-in user's comments, fetched page by page from the server, and lets the user
 * delete each one through a popup menu and a confirmation dialog. The init block reads the
 * session, lays a centred state panel over a RecyclerView, and starts the first load only when
 * both a user id and a token exist; a scroll listener then asks for the next page near the end of
 * the list. Requests run on a single background executor, and their results come back through
 * postToMain, which drops them once the view is detached. The list state (items, busyIds, loading,
 * hasMore, page) is changed only on the main thread. Parsing accepts several response shapes and
 * field names.
 */
package com.dalredor.nativescreen.account

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalredor.AppState
import com.dalredor.SessionStore
import com.dalredor.nativescreen.NativeFonts
import com.dalredor.nativescreen.net.FkApiClient
import com.dalredor.util.SafeUserMessage

import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * onRequireLogin is called once from init when no usable session exists. onOpenSingle receives a
 * post id when a row with a positive post id is tapped.
 */
class MyCommentsScreenView(
    val ctx: Context,
    private val apiBase: String,
    private val onRequireLogin: (() -> Unit)? = null,
    private val onOpenSingle: ((Long) -> Unit)? = null
) : FrameLayout(ctx) {
    @Volatile private var detached: Boolean = false

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread, so requests run one at a time in the order submitted. A delete waits behind a
     * page load. A new one replaces it when the view is attached again after a detach.
     */
    private var executor = Executors.newSingleThreadExecutor()

    private val rv = RecyclerView(ctx)
    private val stateWrap = LinearLayout(ctx)
    private val stateText = TextView(ctx)
    private val progress = ProgressBar(ctx)

    /**
     * items is the list the adapter renders, kept free of duplicate ids. loading blocks
     * overlapping page requests and is cleared on the main thread after both success and failure.
     * hasMore turns false once a page returns fewer than 20 entries. busyIds holds ids with a
     * delete in flight.
     */
    val adapter = CommentsAdapter()
    val items = ArrayList<MyComment>()
    var loading = false
    var hasMore = true
    val busyIds = HashSet<String>()

    /**
     * The last page that loaded successfully. A failed load leaves it unchanged, so the next
     * scroll asks for the same page + 1 again.
     */
    private var page = 1
    private var sessionUserId: Long = 0L
    private var sessionToken: String? = null

    init {
        layoutDirection = LAYOUT_DIRECTION_RTL
        setBackgroundColor(0xFF070B10.toInt())

        // Falls back to SessionStore when AppState has no session, and caches the result in
        // AppState, so later screens skip the store read.
        val session = AppState.session ?: SessionStore.load(ctx).also { AppState.session = it }
        sessionUserId = session?.userId ?: 0L
        sessionToken = session?.sessionToken

        rv.layoutManager = LinearLayoutManager(ctx)
        rv.adapter = adapter
        rv.clipToPadding = false
        // clipToPadding = false lets rows scroll through the padded edges instead of being cut off
        // at them.
        rv.setPadding(dp(14), dp(14), dp(14), dp(24))
        addView(rv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        stateWrap.orientation = LinearLayout.VERTICAL
        stateWrap.gravity = Gravity.CENTER
        stateWrap.setPadding(dp(24), dp(24), dp(24), dp(24))

        stateText.setTextColor(0xFFC6D6E6.toInt())
        stateText.textSize = 14f
        stateText.typeface = NativeFonts.medium(ctx) ?: stateText.typeface
        stateText.gravity = Gravity.CENTER
        stateText.setLineSpacing(dp(3).toFloat(), 1f)

        stateWrap.addView(progress, LinearLayout.LayoutParams(dp(28), dp(28)))
        stateWrap.addView(stateText, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
        })
        // Added after rv, so when both are visible the state panel draws on top of the list.
        addView(stateWrap, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger paging; scrolling up or a layout pass with dy
                // 0 never does.
                if (dy <= 0) return
                if (loading || !hasMore) return
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                // Prefetch threshold: with 20 items, itemCount - 4 = 16, so the next page is
                // requested once position 16 (the 17th row) becomes visible.
                if (lm.findLastVisibleItemPosition() >= adapter.itemCount - 4) {
                    loadPage(page + 1, append = true)
                }
            }
        })

        // A load needs both a positive user id and a non-blank token. Otherwise the panel shows a
        // login message and the host is told.
        if (sessionUserId > 0L && !sessionToken.isNullOrBlank()) {
            loadPage(1, append = false)
        } else {
            showState("برای دیدن دیدگاه‌ها ابتدا وارد حساب شوید.", loading = false)
            onRequireLogin?.invoke()
        }
    }

    private fun loadPage(targetPage: Int, append: Boolean) {
        // A non-append call still passes when hasMore is false, so a reload from page 1 always
        // works. An append stops once the last page was short.
        if (loading || (!hasMore && append)) return
        if (apiBase.isBlank()) {
            showState("آدرس سرور یافت نشد.", loading = false)
            return
        }
        loading = true
        // An append passes an empty message with loading=false, which hides the panel, so paging
        // shows no spinner. The first load shows the spinner and a message.
        showState(if (append) "" else "در حال دریافت دیدگاه‌ها...", !append)
        executor.execute {
            try {
                val payload = FkApiClient.signedRequest(
                    apiBase = apiBase,
                    endpoint = "/comments",
                    method = "GET",
                    queryParams = mapOf(
                        "userID" to sessionUserId.toString(),
                        "page" to targetPage.toString(),
                        "per_page" to "20"
                    ),
                    headers = authHeaders()
                )
                val parsed = parseComments(payload)
                postToMain {
                    loading = false
                    // A first-page load replaces the list. An append keeps what is already there.
                    if (!append) items.clear()
                    // An id already in the list is skipped, so a comment that comes back again on
                    // a later page appears only once.
                    val seen = HashSet(items.map { it.id })
                    for (c in parsed) {
                        if (seen.add(c.id)) items.add(c)
                    }
                    page = targetPage
                    // Uses the parsed count before de-duplication. For example, 20 parsed entries
                    // keep paging on, and 7 turn it off.
                    hasMore = parsed.size >= 20
                    adapter.notifyDataSetChanged()
                    renderState()
                }
            } catch (e: Throwable) {
                // On failure, items and page are kept and loading is cleared, so a later scroll or
                // a re-attach can try again.
                postToMain {
                    loading = false
                    showState(SafeUserMessage.fromThrowable(e, "دریافت دیدگاه‌ها انجام نشد"), loading = false)
                }
            }
        }
    }

    /**
     * Shows the empty-state message when nothing is loaded. Otherwise it hides the panel and shows
     * the list.
     */
    fun renderState() {
        if (items.isEmpty()) {
            showState("هنوز دیدگاهی ثبت نکرده‌اید.", loading = false)
        } else {
            stateWrap.visibility = GONE
            rv.visibility = VISIBLE
        }
    }

    /**
     * The loading parameter shadows the field. It only controls the spinner and never changes the
     * loading field. The list stays visible whenever items is non-empty, whatever the message is.
     */
    fun showState(message: String, loading: Boolean) {
        rv.visibility = if (items.isEmpty()) GONE else VISIBLE
        stateWrap.visibility = if (message.isBlank() && !loading) GONE else VISIBLE
        progress.visibility = if (loading) VISIBLE else GONE
        stateText.text = message
        stateText.visibility = if (message.isBlank()) GONE else VISIBLE
    }

    private fun showActions(anchor: View, item: MyComment) {
        // While a delete of this comment is pending, taps on its "..." button are ignored.
        if (busyIds.contains(item.id)) return
        PopupMenu(ctx, anchor).apply {
            menu.add(0, 1, 0, "حذف")
            setOnMenuItemClickListener {
                when (it.itemId) {
                    1 -> confirmDelete(item)
                    else -> return@setOnMenuItemClickListener false
                }
                // Returning true marks the click as handled; ids other than 1 fall through with
                // false.
                true
            }
        }.show()
    }

    /**
     * Only the positive button calls submitDelete. The negative button just dismisses the dialog.
     */
    private fun confirmDelete(item: MyComment) {
        AlertDialog.Builder(ctx)
            .setTitle("حذف دیدگاه")
            .setMessage("این دیدگاه حذف شود؟")
            .setNegativeButton("انصراف", null)
            .setPositiveButton("حذف") { _, _ -> submitDelete(item) }
            .show()
    }

    private fun submitDelete(item: MyComment) {
        // Marks the row busy and rebinds on the main thread before the request is queued, so the
        // "..." button dims right away.
        busyIds.add(item.id)
        adapter.notifyDataSetChanged()

        executor.execute {
            try {
                // The comment id is sent under both commentID and comment_id.
                val body = JSONObject()
                    .put("userID", sessionUserId)
                    .put("commentID", item.id)
                    .put("comment_id", item.id)
                    .toString()
                val payload = FkApiClient.signedRequest(
                    apiBase = apiBase,
                    endpoint = "/DeleteComment",
                    method = "POST",
                    headers = authHeaders(),
                    body = body
                )
                // Throws on an explicit failure in the payload, which sends control to the catch
                // branch instead of removing the row.
                ensureMutationSucceeded(payload)
                postToMain {
                    busyIds.remove(item.id)
                    // Removes the row locally instead of reloading. The page counter is not
                    // changed.
                    items.removeAll { it.id == item.id }
                    adapter.notifyDataSetChanged()
                    renderState()
                    Toast.makeText(ctx, "دیدگاه حذف شد", Toast.LENGTH_SHORT).show()
                }
            } catch (_: Throwable) {
                // On failure the comment stays in the list and its busy mark is cleared, so the
                // user can try the delete again.
                postToMain {
                    busyIds.remove(item.id)
                    adapter.notifyDataSetChanged()
                    Toast.makeText(ctx, "حذف دیدگاه انجام نشد", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    inner class CommentsAdapter : RecyclerView.Adapter<CommentsAdapter.VH>() {
        inner class VH(
            item: View,
            val title: TextView,
            val date: TextView,
            val body: TextView,
            val meta: TextView,
            val more: TextView
        ) : RecyclerView.ViewHolder(item)

        /**
         * Builds each row in code: a header with the title taking the spare width next to a fixed
         * 42x32 "..." button, then the date, the body and the like counts.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val root = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutDirection = LAYOUT_DIRECTION_RTL
                setPadding(dp(13), dp(12), dp(13), dp(12))
                background = roundedBg(0xFF101721.toInt(), 0x334E5A69, dp(1), dpF(10))
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dp(10)
                }
            }
            val top = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutDirection = LAYOUT_DIRECTION_RTL
                gravity = Gravity.CENTER_VERTICAL
            }
            val title = TextView(ctx).apply {
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 13.5f
                typeface = NativeFonts.bold(ctx) ?: typeface
            }
            val more = TextView(ctx).apply {
                text = "..."
                setTextColor(0xFFEAF2FA.toInt())
                textSize = 18f
                typeface = NativeFonts.bold(ctx) ?: typeface
                gravity = Gravity.CENTER
                background = roundedBg(0x18182028, 0x44FFFFFF, dp(1), dpF(999))
            }
            val date = TextView(ctx).apply {
                setTextColor(0x99FFFFFF.toInt())
                textSize = 11f
                typeface = NativeFonts.regular(ctx) ?: typeface
            }
            val body = TextView(ctx).apply {
                setTextColor(0xDDEAF2FA.toInt())
                textSize = 13f
                typeface = NativeFonts.regular(ctx) ?: typeface
                setLineSpacing(dp(4).toFloat(), 1f)
                gravity = Gravity.RIGHT
            }
            val meta = TextView(ctx).apply {
                setTextColor(0xB8FFFFFF.toInt())
                textSize = 11.5f
                typeface = NativeFonts.medium(ctx) ?: typeface
            }
            /**
             * Width 0 with weight 1 gives the title whatever space the button leaves.
             */
            top.addView(title, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            top.addView(more, LinearLayout.LayoutParams(dp(42), dp(32)))
            root.addView(top)
            root.addView(date, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(4)
            })
            root.addView(body, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
            })
            root.addView(meta, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(10)
            })
            return VH(root, title, date, body, meta, more)
        }

        override fun getItemCount(): Int = items.size

        /**
         * Listeners are set again on every bind because holders are reused. Each one captures the
         * item for this position.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            // The parser sets postId to 0 when no post id is present. Such rows get a generic
            // title, and tapping them does nothing.
            holder.title.text = if (item.postId > 0L) "دیدگاه برای عنوان #${item.postId}" else "دیدگاه"
            holder.date.text = item.date
            holder.body.text = item.text.ifBlank { "-" }
            holder.meta.text = "پسند ${item.liked}   نپسند ${item.disliked}"
            // Dims the button while a delete is pending. submitDelete calls notifyDataSetChanged
            // so this is re-evaluated.
            holder.more.alpha = if (busyIds.contains(item.id)) 0.55f else 1f
            holder.more.setOnClickListener { showActions(holder.more, item) }
            holder.itemView.setOnClickListener {
                if (item.postId > 0L) onOpenSingle?.invoke(item.postId)
            }
        }
    }

    /**
     * Adds a header only when its value exists, so a missing session sends no auth headers.
     * LinkedHashMap keeps the id header before the session header.
     */
    private fun authHeaders(): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        if (sessionUserId > 0L) out["x-fk-user-id"] = sessionUserId.toString()
        val token = sessionToken
        if (!token.isNullOrBlank()) out["x-fk-session"] = token
        return out
    }

    private fun postToMain(block: () -> Unit) {
        // Checked twice: once here, to skip posting after detach, and again when the block runs,
        // because detach can happen between the post and its execution.
        if (detached) return
        mainHandler.post {
            if (!detached) block()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // On the first attach detached is still false, so nothing is reset.
        if (!detached) return
        // Attached again: a new worker replaces the one shut down at detach, the deletes dropped
        // there are let go, and a dropped page load runs again.
        detached = false
        executor = Executors.newSingleThreadExecutor()
        busyIds.clear()
        adapter.notifyDataSetChanged()
        // loading is still true only if a page load was cut off by the detach. It is reset so the
        // guard in loadPage passes. With no items this reloads page 1; with items it appends page
        // + 1.
        if (loading) {
            loading = false
            loadPage(if (items.isEmpty()) 1 else page + 1, append = items.isNotEmpty())
        }
    }

    override fun onDetachedFromWindow() {
        // detached is set first so any worker finishing now drops its result. Queued main-thread
        // blocks are then removed, and shutdownNow interrupts the running worker.
        detached = true
        mainHandler.removeCallbacksAndMessages(null)
        executor.shutdownNow()
        super.onDetachedFromWindow()
    }

    /**
     * An empty payload, or one that is not a JSON object, counts as success.
     * {"status":false,"message":"m"} throws with "m". A success value of 0, "0" or false throws. A
     * payload with neither key passes.
     */
    private fun ensureMutationSucceeded(raw: String?) {
        if (raw.isNullOrBlank()) return
        val obj = runCatching { JSONTokener(raw).nextValue() as? JSONObject }.getOrNull() ?: return
        if (obj.has("status") && !obj.optBoolean("status", false)) {
            throw IllegalStateException(obj.optString("message", "COMMENT_MUTATION_FAILED"))
        }
        val success = obj.opt("success")
        if (success == null || success == JSONObject.NULL) return
        val ok = when (success) {
            is Boolean -> success
            is Number -> success.toInt() != 0
            is String -> success == "1" || success.equals("true", ignoreCase = true)
            else -> true
        }
        if (!ok) {
            throw IllegalStateException(obj.optString("message", "COMMENT_MUTATION_FAILED"))
        }
    }

    private fun parseComments(raw: String): List<MyComment> {
        // Unparseable text becomes an empty array, so a bad payload gives an empty list instead of
        // an exception.
        val root = runCatching { JSONTokener(raw).nextValue() }.getOrDefault(JSONArray())
        // A bare array is used as is. An object is searched for "comments", "items" and "data"
        // arrays in that order, and then for numeric keys such as {"0":{...},"1":{...}}.
        val arr = when (root) {
            is JSONArray -> root
            is JSONObject -> root.optJSONArray("comments")
                ?: root.optJSONArray("items")
                ?: root.optJSONArray("data")
                ?: numericObjectToArray(root)
                ?: JSONArray()
            else -> JSONArray()
        }
        val out = ArrayList<MyComment>(arr.length())
        for (i in 0 until arr.length()) {
            // Array entries that are not objects, or that have no id, are skipped.
            val o = arr.optJSONObject(i) ?: continue
            val commentId = pickString(o, "commentID", "comment_id", "id").orEmpty()
            if (commentId.isBlank()) continue
            // "comment_post_ID" wins over "postID". A string "42" gives 42, and an unparseable or
            // missing value gives 0.
            val postId =
                toLong(o.opt("comment_post_ID"))
                    ?: toLong(o.opt("postID"))
                    ?: 0L
            val author = pickString(o, "comment_author", "author").orEmpty().ifBlank { "کاربر" }
            val commentDate = pickString(o, "comment_date", "date").orEmpty()
            val commentText = pickString(o, "comment_text", "comment_content", "content").orEmpty()
            out.add(
                MyComment(
                    id = commentId,
                    postId = postId,
                    author = author,
                    date = commentDate,
                    text = commentText,
                    liked = toInt(o.opt("likedCount")) ?: 0,
                    disliked = toInt(o.opt("dislikedCount")) ?: 0,
                    spoil = toBool(o.opt("spoil"))
                )
            )
        }
        return out
    }

    /**
     * Collects object values under integer-like keys in the order keys() returns them, not sorted
     * by number. Returns null when nothing matched, so the caller's chain falls back to an empty
     * array.
     */
    private fun numericObjectToArray(obj: JSONObject): JSONArray? {
        val out = JSONArray()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key.toIntOrNull() == null) continue
            val item = obj.optJSONObject(key) ?: continue
            out.put(item)
        }
        return if (out.length() > 0) out else null
    }

    /**
     * Returns the first key's value that is non-null and non-blank. For example,
     * {"commentID":"","id":57} skips the blank string and gives "57". Other values such as objects
     * use toString().
     */
    private fun pickString(obj: JSONObject, vararg keys: String): String? {
        for (k in keys) {
            val v = obj.opt(k) ?: continue
            if (v == JSONObject.NULL) continue
            if (v is String && v.isNotBlank()) return v
            if (v is Number || v is Boolean) return v.toString()
            val s = v.toString()
            if (s.isNotBlank()) return s
        }
        return null
    }

    /**
     * Strings are trimmed before parsing, so " 12 " gives 12 and "abc" gives null. Fractional
     * numbers are truncated, so 3.9 gives 3.
     */
    private fun toLong(value: Any?): Long? = when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull()
        else -> null
    }

    private fun toInt(value: Any?): Int? = when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull()
        else -> null
    }

    /**
     * "TRUE", "On" and "1" count as true. Any other string, such as "yes", counts as false, and so
     * does null.
     */
    private fun toBool(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.equals("true", true) || value == "1" || value.equals("on", true)
        else -> false
    }

    /**
     * Truncates toward zero. At density 2.75, dp(14) is 38.5, which becomes 38.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    /**
     * Keeps the fraction for corner radii. dpF(999) goes past any row height, which makes a pill
     * shape.
     */
    private fun dpF(v: Int): Float = v * resources.displayMetrics.density

    private fun roundedBg(fill: Int, stroke: Int = 0, strokeWidth: Int = 0, radius: Float = 0f): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(fill)
            // No stroke is drawn unless its width is positive, so callers can pass a fill colour
            // alone.
            if (strokeWidth > 0) setStroke(strokeWidth, stroke)
        }
    }

    /**
     * id is a String because pickString turns numeric ids into text.
     */
    data class MyComment(
        val id: String,
        val postId: Long,
        val author: String,
        val date: String,
        val text: String,
        val liked: Int,
        val disliked: Int,
        val spoil: Boolean
    )
}
