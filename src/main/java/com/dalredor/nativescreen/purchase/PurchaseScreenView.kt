/*
 * Builds a right-to-left subscription purchase screen in code, with a header and back button, a
 * status banner, plan cards, a discount code field, a price summary and a pay button, all above a
 * loading spinner and an error panel. On construction it reads the user id from the session and
 * requests the plan list from "/subscribers" on a background worker. The result is posted to the
 * main thread, stored in fields, and then drives the banner, the cards and the totals. A
 * successful "/discount" request stores a percentage and the plan ids it covers, and
 * calculatePrice folds these into every card and into the summary. Paying builds a URL from the
 * response's pay address, or from an app address in AppState.homeJson, adds plan, user and code
 * parameters, and opens it with an ACTION_VIEW intent.
 */
package com.dalredor.nativescreen.purchase

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.appcompat.widget.AppCompatEditText

import com.dalredor.AppState
import com.dalredor.R
import com.dalredor.SessionStore
import com.dalredor.nativescreen.NativeFonts
import com.dalredor.nativescreen.net.FkApiClient
import com.dalredor.util.SafeUserMessage

import java.util.concurrent.Executors

import org.json.JSONObject
import org.json.JSONTokener

/**
 * onRequireLogin runs when paying or applying a code is tried with no user id; a toast follows it
 * either way, and a null callback only skips that call.
 */
class PurchaseScreenView(
    private val ctx: Context,
    private val apiBase: String,
    private val onRequireLogin: (() -> Unit)? = null
) : FrameLayout(ctx) {

    /**
     * Worker tasks never touch views directly; they post every result through this main-looper
     * handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker runs plan loads and discount requests one at a time, in the order they were
     * submitted. Every UI update from them goes back through mainHandler. A new one replaces it
     * when the view is attached again after a detach.
     */
    private var executor = Executors.newSingleThreadExecutor()

    /**
     * Colors are ARGB values; toInt() is needed where the alpha byte's top bit is set, because
     * those literals do not fit in an Int.
     */
    private val accent = 0xFFF5AD11.toInt()
    private val screenBg = 0xFF070B10.toInt()
    private val cardFill = 0xFF101721.toInt()
    private val cardStroke = 0x3A4E5A69
    private val fieldFill = 0xFF05080D.toInt()
    private val fieldStroke = 0xFF2B323A.toInt()

    /**
     * These views are assigned once, in the second init block. Property initializers and init
     * blocks run in textual order, so the color fields above are already set when that block calls
     * roundedBg.
     */
    private val statusBanner: TextView
    private val plansWrap: LinearLayout
    private val couponInput: AppCompatEditText
    private val couponApplyBtn: TextView
    private val discountValueText: TextView
    private val payableValueText: TextView
    private val payBtn: TextView
    private val loadingView: ProgressBar
    private val errorWrap: LinearLayout
    private val errorText: TextView
    private val retryBtn: TextView

    /**
     * A value of 0 means no logged-in user; startPayment and applyDiscountCode refuse to proceed
     * until it is positive.
     */
    private var sessionUserId = 0L
    /**
     * selectedPlanIndex indexes into this list, and readers use getOrNull, so an empty list reads
     * as "no plan selected".
     */
    private var plans: List<SubscriptionPlan> = emptyList()
    /**
     * Blank means buildPaymentUrl falls back to the address found in the home JSON.
     */
    private var payUrlBase = ""
    /**
     * Days left on an active subscription, clamped to at least 0; a positive value switches the
     * banner to its green state.
     */
    private var subDays = 0
    private var topMessage = ""
    private var selectedPlanIndex = 0
    /**
     * The percentage only counts for plans whose ids are in discountPanels. A failed apply leaves
     * both values as they were.
     */
    private var discountPercent = 0
    private var discountPanels: Set<Long> = emptySet()
    /**
     * Holds the last code the server accepted; it is sent as the "code" payment parameter only
     * when it is not blank.
     */
    private var appliedCode = ""
    /**
     * Blocks a second apply while one request is in flight; it is cleared on both the success and
     * failure posts.
     */
    private var applyingCode = false

    /**
     * Kept in the same order as plans, so updateSelectionState can match a card to
     * selectedPlanIndex by position.
     */
    private val planViews = mutableListOf<PlanItemView>()

    /**
     * Runs before the second init block, so the direction and background are set before any child
     * is built.
     */
    init {
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        setBackgroundColor(screenBg)
    }

    init {
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        addView(content)

        val header = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = solidBg(0xFF0A1017.toInt())
        }
        run {
            val backCard = FrameLayout(ctx).apply {
                isClickable = true
                isFocusable = true
                foreground = roundedBg(0x10182431, 0x30FFFFFF, dp(1), dpF(10))
                setPadding(dp(10), dp(10), dp(10), dp(10))
                // Going through ComponentActivity's dispatcher lets registered back callbacks run.
                // A plain Activity is simply finished, and any other context makes the tap do
                // nothing.
                setOnClickListener {
                    val activity = ctx as? ComponentActivity
                    if (activity != null) {
                        activity.onBackPressedDispatcher.onBackPressed()
                    } else {
                        (ctx as? Activity)?.finish()
                    }
                }
            }
            val backIcon = ImageView(ctx).apply {
                setImageResource(R.drawable.ic_back_arrow_left)
                setColorFilter(0xFFFFFFFF.toInt())
            }
            backCard.addView(backIcon, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
            // The header is RTL, so this first child sits at the right edge and the back button,
            // added after it, sits at the left.
            header.addView(TextView(ctx).apply {
                text = "خرید اشتراک"
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 19f
                typeface = NativeFonts.bold(ctx) ?: typeface
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                textDirection = View.TEXT_DIRECTION_RTL
                includeFontPadding = false
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(10)
            })
            header.addView(backCard, LinearLayout.LayoutParams(dp(44), dp(44)))
        }
        content.addView(header)

        // Stays hidden until applyBannerState runs after the first successful plan load.
        statusBanner = TextView(ctx).apply {
            text = ""
            setTextColor(0xFFF8D98A.toInt())
            textSize = 13f
            typeface = NativeFonts.medium(ctx) ?: typeface
            gravity = Gravity.CENTER
            includeFontPadding = false
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = roundedBg(0x141E1708, 0x45F5B312, dp(1), dpF(12))
            visibility = View.GONE
        }
        content.addView(statusBanner, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            marginStart = dp(14)
            marginEnd = dp(14)
            topMargin = dp(8)
        })

        // Takes the height left below the header (height 0, weight 1) and stacks the scroll list,
        // spinner and error panel so the two overlays center over the list.
        val body = FrameLayout(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
        }
        content.addView(body)

        val scroll = ScrollView(ctx).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            setPadding(0, 0, 0, dp(14))
        }
        body.addView(scroll)

        val inner = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(14), dp(14), dp(14), dp(24))
        }
        scroll.addView(inner, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        plansWrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        inner.addView(plansWrap)

        // This row is LTR, so the button added first sits at the left edge. That matches
        // roundedLeftBtnBg rounding only its left corners, while the input takes the remaining
        // width.
        val applyRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            gravity = Gravity.CENTER_VERTICAL
            background = roundedBg(fieldFill, fieldStroke, dp(1), dpF(12))
            clipToPadding = false
            setPadding(dp(0), dp(0), dp(0), dp(0))
        }
        inner.addView(applyRow, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp(14)
        })

        couponApplyBtn = TextView(ctx).apply {
            text = "اعمال"
            setTextColor(0xFF0B0F15.toInt())
            textSize = 14f
            typeface = NativeFonts.medium(ctx) ?: typeface
            gravity = Gravity.CENTER
            minHeight = dp(52)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = roundedLeftBtnBg()
            setOnClickListener { applyDiscountCode() }
        }
        applyRow.addView(couponApplyBtn, LinearLayout.LayoutParams(dp(90), ViewGroup.LayoutParams.WRAP_CONTENT))

        // A null background lets the row's rounded field background show through behind the text.
        couponInput = AppCompatEditText(ctx).apply {
            hint = "اگر کد تخفیف دارید اینجا وارد کنید"
            setHintTextColor(0x88AEC1D9.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 13f
            typeface = NativeFonts.regular(ctx) ?: typeface
            background = null
            inputType = InputType.TYPE_CLASS_TEXT
            gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        applyRow.addView(couponInput, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val summary = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        inner.addView(summary, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp(18)
        })

        // Only the value TextView is kept; refreshAmounts rewrites it, and the label never
        // changes.
        val discountRow = makeSummaryRow("میزان تخفیف")
        discountValueText = discountRow.second
        summary.addView(discountRow.first)

        val payableRow = makeSummaryRow("مبلغ پرداختی")
        payableValueText = payableRow.second
        summary.addView(payableRow.first, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp(12)
        })

        payBtn = TextView(ctx).apply {
            text = "پرداخت"
            setTextColor(0xFF0B0F15.toInt())
            textSize = 15f
            typeface = NativeFonts.bold(ctx) ?: typeface
            gravity = Gravity.CENTER
            setPadding(dp(14), dp(11), dp(14), dp(11))
            background = roundedBg(accent, 0x00FFFFFF, 0, dpF(12))
            setOnClickListener { startPayment() }
        }
        inner.addView(payBtn, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp(22)
            marginStart = dp(8)
            marginEnd = dp(8)
        })

        // Shown only while plans load; discount requests show progress on the apply button
        // instead.
        loadingView = ProgressBar(ctx).apply {
            isIndeterminate = true
            indeterminateDrawable?.setTint(accent)
            visibility = View.GONE
        }
        body.addView(loadingView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))

        errorWrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            setPadding(dp(24), dp(24), dp(24), dp(24))
            background = roundedBg(0xCC0D131A.toInt(), 0x30FFFFFF, dp(1), dpF(14))
        }
        errorText = TextView(ctx).apply {
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            typeface = NativeFonts.medium(ctx) ?: typeface
            gravity = Gravity.CENTER
        }
        errorWrap.addView(errorText)
        retryBtn = TextView(ctx).apply {
            text = "تلاش دوباره"
            setTextColor(0xFF0B0F15.toInt())
            textSize = 14f
            typeface = NativeFonts.bold(ctx) ?: typeface
            gravity = Gravity.CENTER
            setPadding(dp(18), dp(10), dp(18), dp(10))
            background = roundedBg(accent, 0x00FFFFFF, 0, dpF(12))
            // Retrying reruns the full load: the spinner comes back and the error panel hides.
            setOnClickListener { loadPlans() }
        }
        errorWrap.addView(retryBtn, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp(12)
        })
        body.addView(errorWrap, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))

        // loadSession runs first so that sessionUserId is set before the plans request decides
        // whether to send user_id.
        loadSession()
        loadPlans()
    }

    private fun loadSession() {
        // Prefers the in-memory session, otherwise loads the stored one and caches it in AppState.
        // With neither, the user id stays 0.
        val session = AppState.session ?: SessionStore.load(ctx).also { AppState.session = it }
        sessionUserId = session?.userId ?: 0L
    }

    private fun loadPlans() {
        // Called on the main thread from the constructor or the retry tap; the current list stays
        // visible under the spinner.
        showLoading(true)
        executor.execute {
            try {
                val qs = mutableMapOf<String, String>()
                // user_id is only sent for a logged-in user, while platform is always sent.
                if (sessionUserId > 0L) qs["user_id"] = sessionUserId.toString()
                qs["platform"] = resolvePlatformForApi()
                val body = FkApiClient.signedRequest(
                    apiBase = apiBase,
                    path = "/subscribers",
                    method = "GET",
                    queryParams = qs
                )
                val parsed = PurchaseParser.parse(body)
                // A null parse and an empty plan list are both handled as failures. The error
                // panel then shows over whatever plans were rendered before.
                mainHandler.post {
                    if (parsed == null || parsed.plans.isEmpty()) {
                        showError("اطلاعات پلن\u200cها دریافت نشد")
                    } else {
                        updateData(parsed)
                    }
                }
            } catch (e: Throwable) {
                mainHandler.post {
                    showError(SafeUserMessage.fromThrowable(e, "خطا در دریافت پلن\u200cها"))
                }
            }
        }
    }

    /**
     * Both branches hide the error panel, so starting a load clears an earlier error.
     */
    private fun showLoading(show: Boolean) {
        loadingView.visibility = if (show) View.VISIBLE else View.GONE
        errorWrap.visibility = View.GONE
    }

    /**
     * The message is filtered again through fromRaw, so a blank input gets the generic fallback
     * text.
     */
    private fun showError(message: String) {
        showLoading(false)
        errorText.text = SafeUserMessage.fromRaw(message, "خطا در دریافت اطلاعات")
        errorWrap.visibility = View.VISIBLE
    }

    /**
     * Keeps the same plan selected across reloads by matching its id. For example, if id 7 moves
     * from index 2 to index 0, index 0 is selected; if id 7 is gone, the first plan is selected.
     */
    private fun updateData(data: SubscribersResponse) {
        showLoading(false)
        errorWrap.visibility = View.GONE
        // On the first load the old list is empty, so the -1 sentinel is used as the old id.
        val oldSelectedId = plans.getOrNull(selectedPlanIndex)?.id ?: -1L

        plans = data.plans
        payUrlBase = data.payUrl.trim()
        topMessage = SafeUserMessage.fromRaw(data.topMessage, "").trim()
        // A null or negative day count becomes 0, which means no active subscription.
        subDays = (data.days ?: 0).coerceAtLeast(0)

        val newIndex = plans.indexOfFirst { it.id == oldSelectedId }
        selectedPlanIndex = if (newIndex >= 0) newIndex else 0

        // renderPlans has to rebuild planViews before refreshAmounts rebinds those cards and the
        // summary.
        applyBannerState()
        renderPlans()
        refreshAmounts()
    }

    /**
     * Priority goes to active days, then the server's top message, then a default prompt. Once
     * shown, the banner is never hidden again.
     */
    private fun applyBannerState() {
        when {
            subDays > 0 -> {
                statusBanner.text = "شما تا $subDays روز آینده اشتراک دارید"
                statusBanner.setTextColor(0xFF58D68A.toInt())
                statusBanner.background = roundedBg(0x1F122418, 0x553EE086, dp(1), dpF(12))
            }
            topMessage.isNotBlank() -> {
                statusBanner.text = topMessage
                statusBanner.setTextColor(0xFFF8D98A.toInt())
                statusBanner.background = roundedBg(0x141E1708, 0x45F5B312, dp(1), dpF(12))
            }
            else -> {
                statusBanner.text = "با خرید اشتراک، بدون محدودیت تماشا کنید"
                statusBanner.setTextColor(0xFFF8D98A.toInt())
                statusBanner.background = roundedBg(0x141E1708, 0x45F5B312, dp(1), dpF(12))
            }
        }
        statusBanner.visibility = View.VISIBLE
    }

    /**
     * Cards are rebuilt only on data loads. A tap on a card restyles the cards and recomputes
     * totals using the index captured for it.
     */
    private fun renderPlans() {
        plansWrap.removeAllViews()
        planViews.clear()
        plans.forEachIndexed { index, plan ->
            val item = PlanItemView(ctx, plan).apply {
                setOnClickListener {
                    selectedPlanIndex = index
                    updateSelectionState()
                    refreshAmounts()
                }
            }
            plansWrap.addView(item, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // The top margin only separates cards, so the first card sits flush with the top
                // of the list.
                if (index > 0) topMargin = dp(10)
            })
            planViews.add(item)
        }
        updateSelectionState()
    }

    private fun updateSelectionState() {
        planViews.forEachIndexed { index, view -> view.applyState(index == selectedPlanIndex) }
    }

    /**
     * The checks run in this order: request in flight, login, selected plan, non-blank code. Each
     * failing check returns before anything is queued.
     */
    private fun applyDiscountCode() {
        if (applyingCode) return
        if (sessionUserId <= 0L) {
            onRequireLogin?.invoke()
            showToast("برای استفاده از کد تخفیف ابتدا وارد حساب شوید")
            return
        }
        // The plan is captured at tap time, so changing the selection while the request runs does
        // not change the planID that is sent.
        val plan = plans.getOrNull(selectedPlanIndex)
        if (plan == null) {
            showToast("ابتدا یک پلن انتخاب کنید")
            return
        }
        val code = couponInput.text?.toString()?.trim().orEmpty()
        if (code.isBlank()) {
            showToast("لطفا کد تخفیف خود را وارد کنید")
            return
        }
        // The button is disabled before the task is queued; both the success and failure posts
        // re-enable it.
        setApplyingDiscount(true)
        executor.execute {
            try {
                val payload = JSONObject().apply {
                    put("code", code)
                    put("userID", sessionUserId)
                    put("planID", plan.id)
                }
                val raw = FkApiClient.signedRequest(
                    apiBase = apiBase,
                    path = "/discount",
                    method = "POST",
                    bodyJson = payload.toString()
                )
                val result = PurchaseParser.parseDiscount(raw)
                mainHandler.post {
                    setApplyingDiscount(false)
                    // A rejected code shows the server's message, or a default one, and keeps any
                    // discount applied earlier.
                    if (!result.success) {
                        showToast(result.message ?: "کد تخفیف معتبر نیست")
                        return@post
                    }
                    appliedCode = code
                    // A negative percentage is clamped to 0, which turns off both the percent
                    // display and the extra discount.
                    discountPercent = result.percentage.coerceAtLeast(0)
                    // With no ids returned, the discount covers only the submitted plan. For
                    // example, 20 percent with an empty id list on plan 3 discounts plan 3 alone.
                    discountPanels = if (result.subscriptionIds.isNotEmpty()) result.subscriptionIds else setOf(plan.id)
                    showToast(result.message ?: "کد تخفیف اعمال شد")
                    refreshAmounts()
                }
            } catch (e: Throwable) {
                mainHandler.post {
                    setApplyingDiscount(false)
                    showToast(SafeUserMessage.fromThrowable(e, "خطا در اعمال کد تخفیف"))
                }
            }
        }
    }

    /**
     * While a request runs, the button is dimmed and shows "..." instead of its label.
     */
    private fun setApplyingDiscount(applying: Boolean) {
        applyingCode = applying
        couponApplyBtn.isEnabled = !applying
        couponApplyBtn.alpha = if (applying) 0.75f else 1f
        couponApplyBtn.text = if (applying) "..." else "اعمال"
    }

    /**
     * Every card is rebound because a change to discount state can affect any of them, not just
     * the selected one. An empty plan list shows zeros and disables pay.
     */
    private fun refreshAmounts() {
        planViews.forEach { it.refresh() }
        val plan = plans.getOrNull(selectedPlanIndex)
        if (plan == null) {
            discountValueText.text = "0 تومان"
            payableValueText.text = "0 تومان"
            payBtn.isEnabled = false
            payBtn.alpha = 0.65f
            return
        }
        val amount = calculatePrice(plan)
        // The percentage is shown only when the code covers this plan. Otherwise only the amount
        // is shown, and it can still be non-zero from the plan's own discountPrice.
        val discountShownPercent = discountPercent > 0 && discountPanels.contains(plan.id)
        discountValueText.text = if (discountShownPercent) {
            "$discountPercent٪ (${formatToman(amount.discountAmount)} تومان)"
        } else {
            "${formatToman(amount.discountAmount)} تومان"
        }
        payableValueText.text = "${formatToman(amount.payableAmount)} تومان"
        payBtn.isEnabled = true
        payBtn.alpha = 1f
    }

    /**
     * For example, price 200000, discountPrice 150000 and a covering 10 percent code give a base
     * discount of 50000, an extra 15000, a total of 65000 and a payable amount of 135000. A
     * discountPrice of 0, or one at or above the price, is ignored.
     */
    private fun calculatePrice(plan: SubscriptionPlan): PriceInfo {
        val full = plan.price.coerceAtLeast(0L)
        val effectiveBase = if (plan.discountPrice > 0L && plan.discountPrice < full) {
            plan.discountPrice
        } else {
            full
        }
        val baseDiscount = (full - effectiveBase).coerceAtLeast(0L)
        // Integer division truncates, so 999 at 10 percent adds 99.
        val partnerDiscount = if (discountPanels.contains(plan.id) && discountPercent > 0) {
            (effectiveBase * discountPercent) / 100L
        } else {
            0L
        }
        // Clamping the total to the full price keeps the payable amount from going below zero.
        val totalDiscount = (baseDiscount + partnerDiscount).coerceAtMost(full)
        val payable = (full - totalDiscount).coerceAtLeast(0L)
        return PriceInfo(full, totalDiscount, payable)
    }

    /**
     * Checks login, then the selected plan, then the URL. Any exception from startActivity, such
     * as no app to handle the URL, becomes a toast.
     */
    private fun startPayment() {
        if (sessionUserId <= 0L) {
            onRequireLogin?.invoke()
            showToast("برای خرید اشتراک ابتدا وارد حساب شوید")
            return
        }
        val plan = plans.getOrNull(selectedPlanIndex)
        if (plan == null) {
            showToast("ابتدا یک پلن انتخاب کنید")
            return
        }
        val payUrl = buildPaymentUrl(plan)
        if (payUrl.isBlank()) {
            showToast("آدرس پرداخت در دسترس نیست")
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(payUrl))
            ctx.startActivity(intent)
        } catch (_: Throwable) {
            showToast("باز کردن صفحه پرداخت ممکن نشد")
        }
    }

    /**
     * The same plan id is sent under both "subscriptionsID" and "plan". appendQueryParameter
     * encodes the values and keeps any query already on the base. A parse failure returns "",
     * which startPayment reports as an unavailable payment address.
     */
    private fun buildPaymentUrl(plan: SubscriptionPlan): String {
        val base = payUrlBase.ifBlank { fallbackPayUrlFromHome() }
        if (base.isBlank()) return ""
        return try {
            val uri = Uri.parse(base).buildUpon()
            uri.appendQueryParameter("subscriptionsID", plan.id.toString())
            uri.appendQueryParameter("plan", plan.id.toString())
            uri.appendQueryParameter("userID", sessionUserId.toString())
            if (appliedCode.isNotBlank()) {
                uri.appendQueryParameter("code", appliedCode)
            }
            uri.build().toString()
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Looks for app_url or appUrl at the root of the home JSON, then under "data". For example,
     * "site//" becomes "site/?buy_subscriptions_application=on". A root that is not an object, or
     * one with no usable value, yields "".
     */
    private fun fallbackPayUrlFromHome(): String {
        val json = AppState.homeJson?.trim().orEmpty()
        if (json.isBlank()) return ""
        val root = try {
            JSONTokener(json).nextValue() as? JSONObject
        } catch (_: Throwable) {
            null
        } ?: return ""
        val fromRoot = pickString(root, listOf("app_url", "appUrl"))
            ?: pickString(root.optJSONObject("data"), listOf("app_url", "appUrl"))
            ?: return ""
        // trimEnd strips every trailing slash, so exactly one slash comes before the query part.
        return fromRoot.trim().trimEnd('/').let {
            if (it.isBlank()) "" else "$it/?buy_subscriptions_application=on"
        }
    }

    /**
     * The first key whose value is present, not JSON null and not blank once trimmed wins.
     * Non-string values are used through toString, and a null source gives null.
     */
    private fun pickString(source: JSONObject?, keys: List<String>): String? {
        source ?: return null
        keys.forEach { key ->
            val raw = source.opt(key)
            if (raw != null && raw != JSONObject.NULL) {
                val value = raw.toString().trim()
                if (value.isNotBlank()) return value
            }
        }
        return null
    }

    /**
     * Maps "windows" to "win" and "osx" or "macos" to "mac", and passes the known values through
     * lowercased. Anything else, including an empty string, becomes "tv".
     */
    private fun resolvePlatformForApi(): String {
        return when (AppState.clientPlatform.trim().lowercase()) {
            "windows" -> "win"
            "osx", "macos" -> "mac"
            "android", "tv", "ios", "mac", "win", "linux" -> AppState.clientPlatform.trim().lowercase()
            else -> "tv"
        }
    }

    /**
     * Every toast text passes through fromRaw with a generic fallback; all calls shown come from
     * click handlers or mainHandler posts.
     */
    private fun showToast(message: String) {
        val safeMessage = SafeUserMessage.fromRaw(message, "عملیات انجام نشد")
        android.widget.Toast.makeText(ctx, safeMessage, android.widget.Toast.LENGTH_SHORT).show()
    }

    // Inserts a comma between every group of three digits.
    private fun formatToman(value: Long): String {
        // Negative values are shown as 0. For example, 1234567 becomes "1,234,567", while 999
        // stays as it is.
        val raw = value.coerceAtLeast(0L).toString()
        return raw.replace(Regex("\\B(?=(\\d{3})+(?!\\d))"), ",")
    }

    /**
     * The row is RTL, so the label sits at the right, a weighted 1dp divider fills the middle, and
     * the value sits at the left.
     */
    private fun makeSummaryRow(label: String): Pair<LinearLayout, TextView> {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_VERTICAL
        }
        row.addView(TextView(ctx).apply {
            text = label
            setTextColor(0xFFB8CBE0.toInt())
            textSize = 14f
            typeface = NativeFonts.medium(ctx) ?: typeface
        })
        row.addView(View(ctx).apply {
            background = solidBg(0x2AFFFFFF)
            alpha = 0.8f
        }, LinearLayout.LayoutParams(0, dp(1), 1f).apply {
            marginStart = dp(10)
            marginEnd = dp(10)
        })
        val value = TextView(ctx).apply {
            text = "0 تومان"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            typeface = NativeFonts.medium(ctx) ?: typeface
            gravity = Gravity.START
        }
        row.addView(value)
        return row to value
    }

    /**
     * cornerRadii lists x/y pairs in the order top-left, top-right, bottom-right, bottom-left, so
     * only the left corners are rounded.
     */
    private fun roundedLeftBtnBg(): GradientDrawable {
        return GradientDrawable().apply {
            setColor(accent)
            cornerRadii = floatArrayOf(
                dpF(12), dpF(12),
                dpF(0), dpF(0),
                dpF(0), dpF(0),
                dpF(12), dpF(12)
            )
        }
    }

    /**
     * A selected card gets a lighter fill, an accent-tinted stroke and a 2dp border in place of
     * 1dp.
     */
    private fun roundedCardBg(selected: Boolean): GradientDrawable {
        return roundedBg(
            if (selected) 0xFF152130.toInt() else cardFill,
            if (selected) 0x66F5AD11 else cardStroke,
            dp(if (selected) 2 else 1),
            dpF(16)
        )
    }

    /**
     * The pay and retry buttons pass a stroke width of 0 with a transparent color, so they draw no
     * border.
     */
    private fun roundedBg(fill: Int, stroke: Int, strokeWidth: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            setColor(fill)
            cornerRadius = radius
            setStroke(strokeWidth, stroke)
        }
    }

    private fun solidBg(color: Int): GradientDrawable {
        return GradientDrawable().apply { setColor(color) }
    }

    /**
     * toInt truncates fractional pixels; dpF keeps the fraction for corner radii.
     */
    private fun dp(v: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics
    ).toInt()

    private fun dpF(v: Int): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics
    )

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The executor shut down at a detach rejects new tasks, so a retry or apply tap after
        // attaching again runs on a new one.
        if (executor.isShutdown) executor = Executors.newSingleThreadExecutor()
    }

    /**
     * shutdownNow interrupts a running request and drops queued ones; onAttachedToWindow replaces
     * the executor if the view comes back.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        executor.shutdownNow()
    }

    /**
     * Always returns false; this view keeps no back-navigation state of its own.
     */
    fun handleBackPressed(): Boolean = false

    /**
     * discountAmount is the plan's own reduction plus any code reduction, capped at fullPrice.
     */
    private data class PriceInfo(
        val fullPrice: Long,
        val discountAmount: Long,
        val payableAmount: Long
    )

    /**
     * As an inner class it reuses the outer dp, formatToman, calculatePrice and the current
     * discount state, so a rebind always reflects the latest applied code.
     */
    private inner class PlanItemView(
        context: Context,
        private val plan: SubscriptionPlan
    ) : LinearLayout(context) {
        private val durationValue: TextView
        private val durationLabel: TextView
        private val oldPriceText: TextView
        private val newPriceValueText: TextView
        private val newPriceUnitText: TextView

        init {
            orientation = HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))

            // The row is RTL, so this first child sits at the right edge and the price group added
            // last sits at the left.
            val left = LinearLayout(context).apply {
                orientation = HORIZONTAL
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                gravity = Gravity.CENTER_VERTICAL
            }
            durationValue = TextView(context).apply {
                setTextColor(accent)
                textSize = 19f
                typeface = NativeFonts.bold(context) ?: typeface
                includeFontPadding = false
            }
            durationLabel = TextView(context).apply {
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 11f
                typeface = NativeFonts.regular(context) ?: typeface
                includeFontPadding = false
            }
            left.addView(durationValue)
            left.addView(durationLabel, LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = dp(3) })
            val middle = LinearLayout(context).apply {
                orientation = VERTICAL
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                gravity = Gravity.START
            }
            oldPriceText = TextView(context).apply {
                setTextColor(0x90AEC1D9.toInt())
                textSize = 12f
                typeface = NativeFonts.regular(context) ?: typeface
                paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                includeFontPadding = false
            }
            newPriceValueText = TextView(context).apply {
                setTextColor(accent)
                textSize = 15f
                typeface = NativeFonts.bold(context) ?: typeface
                includeFontPadding = false
            }
            newPriceUnitText = TextView(context).apply {
                text = "تومان"
                setTextColor(accent)
                textSize = 12f
                typeface = NativeFonts.medium(context) ?: typeface
                includeFontPadding = false
            }
            // This row is LTR, so the unit label comes first and the number sits to its right.
            val newPriceRow = LinearLayout(context).apply {
                orientation = HORIZONTAL
                layoutDirection = View.LAYOUT_DIRECTION_LTR
                gravity = Gravity.CENTER_VERTICAL
                addView(newPriceUnitText)
                addView(newPriceValueText, LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = dp(6) })
            }
            middle.addView(oldPriceText)
            middle.addView(newPriceRow, LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(2) })
            addView(left)
            // A weighted 1px spacer pushes the duration group and the price group to opposite
            // edges.
            addView(View(context), LayoutParams(0, 1, 1f))
            addView(middle)

            // Each card starts unselected; renderPlans calls updateSelectionState afterwards to
            // mark the real selection.
            bind()
            applyState(false)
        }

        /**
         * Scale is reset to 1 in both states, so selection changes only the background.
         */
        fun applyState(selected: Boolean) {
            background = roundedCardBg(selected)
            scaleX = 1f
            scaleY = 1f
        }

        fun refresh() {
            bind()
        }

        /**
         * The struck-through old price shows only when the list price is above the payable amount;
         * for example, 100000 against 100000 hides it. Green marks only a code discount that
         * covers this plan, not the plan's own discountPrice.
         */
        private fun bind() {
            val amount = calculatePrice(plan)
            val hasDiscount = discountPercent > 0 && discountPanels.contains(plan.id)
            durationValue.text = "${plan.durationDays}"
            durationLabel.text = "روز"
            oldPriceText.text = formatToman(plan.price.coerceAtLeast(0L))
            oldPriceText.visibility = if (plan.price > amount.payableAmount) View.VISIBLE else View.GONE
            newPriceValueText.text = formatToman(amount.payableAmount)
            val discountColor = 0xFF22C55E.toInt()
            newPriceValueText.setTextColor(if (hasDiscount) discountColor else accent)
            newPriceUnitText.setTextColor(if (hasDiscount) discountColor else accent)
            durationValue.setTextColor(if (hasDiscount) discountColor else accent)
            durationLabel.setTextColor(if (hasDiscount) discountColor else 0xFFFFFFFF.toInt())
        }

        /**
         * Rebinding on attach picks up any discount state that changed while the card was
         * detached.
         */
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            bind()
        }
    }
}
