package com.dalredor.nativescreen.account

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.dalredor.AppState
import com.dalredor.R
import com.dalredor.SessionStore
import com.dalredor.nativescreen.NativeFonts
import com.dalredor.nativescreen.net.FkApiClient
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Edit profile (GET /profile, POST /saveProfile) and change password (POST /changePassword) on
 * one page. Results come back through the LoadProfile*, ProfileSave* and PasswordChange* actions,
 * posted on the main thread. With passwordFirst the page scrolls to the password part once the
 * profile is shown.
 */
class EditProfileScreenView(
    ctx: Context,
    private val apiBase: String,
    private val passwordFirst: Boolean = false,
) : FrameLayout(ctx) {

    data class ProfileData(val name: String, val email: String, val mobile: String)

    /** A labelled input; edit is the text field itself. */
    class InputField(val root: LinearLayout, val edit: EditText)

    private val main = Handler(Looper.getMainLooper())
    /** One thread, so a load, a save and a password change run one after another. */
    private val worker = Executors.newSingleThreadExecutor()
    private val session = AppState.session ?: SessionStore.load(ctx).also { AppState.session = it }
    @Volatile private var detached = false

    var loadingProfile = false
    var submitting = false
    var changingPassword = false

    val loadingView = ProgressBar(ctx)
    private val scroll = ScrollView(ctx)
    private val messageView = text("", 13.5f, 0xFFC7D8EA.toInt())
    private val form = LinearLayout(ctx)
    private val stateWrap = LinearLayout(ctx)
    private val stateText = text("", 15f, 0xFFC5D2DF.toInt())
    private val stateButton = button("")
    private val passwordSection = LinearLayout(ctx)

    val nameInput = input("نام نمایشی", InputType.TYPE_CLASS_TEXT, password = false)
    val emailInput = input("ایمیل", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, password = false)
    val mobileInput = input("شماره موبایل", InputType.TYPE_CLASS_PHONE, password = false)
    private val saveButton = button("ذخیره تغییرات")

    val currentPasswordInput = input("رمز عبور فعلی", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password = true)
    val newPasswordInput = input("رمز عبور جدید", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password = true)
    val repeatPasswordInput = input("تکرار رمز عبور جدید", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password = true)
    private val passwordMessageView = text("", 13.5f, 0xFFC7D8EA.toInt())
    private val changePasswordButton = button("تغییر رمز عبور")

    init {
        layoutDirection = LAYOUT_DIRECTION_RTL
        setBackgroundColor(0xFF070B10.toInt())

        val column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = LAYOUT_DIRECTION_RTL
            setPadding(dp(16), dp(16), dp(16), dp(60))
        }
        messageView.visibility = GONE
        column.addView(messageView, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })

        form.orientation = LinearLayout.VERTICAL
        form.visibility = GONE
        val profileSection = section("اطلاعات حساب")
        profileSection.addView(nameInput.root, fieldParams())
        profileSection.addView(emailInput.root, fieldParams())
        profileSection.addView(mobileInput.root, fieldParams())
        profileSection.addView(saveButton, LinearLayout.LayoutParams(-1, dp(46)).apply { topMargin = dp(6) })
        saveButton.setOnClickListener { saveProfile() }
        form.addView(profileSection, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(14) })

        passwordSection.apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(14), dp(14), dp(14))
            background = bg(0xFF101721.toInt(), 0x334E5A69)
        }
        passwordSection.addView(text("تغییر رمز عبور", 16f, 0xFFFFFFFF.toInt()).apply { typeface = NativeFonts.bold(context) ?: typeface })
        passwordSection.addView(currentPasswordInput.root, fieldParams())
        passwordSection.addView(newPasswordInput.root, fieldParams())
        passwordSection.addView(repeatPasswordInput.root, fieldParams())
        passwordMessageView.visibility = GONE
        passwordSection.addView(passwordMessageView, fieldParams())
        passwordSection.addView(changePasswordButton, LinearLayout.LayoutParams(-1, dp(46)).apply { topMargin = dp(6) })
        changePasswordButton.setOnClickListener { changePassword() }
        form.addView(passwordSection, LinearLayout.LayoutParams(-1, -2))
        column.addView(form, LinearLayout.LayoutParams(-1, -2))

        stateWrap.apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            visibility = GONE
            setPadding(dp(8), dp(40), dp(8), dp(8))
        }
        stateText.gravity = Gravity.CENTER
        stateWrap.addView(stateText, LinearLayout.LayoutParams(-1, -2))
        stateWrap.addView(stateButton, LinearLayout.LayoutParams(-2, dp(44)).apply { topMargin = dp(14) })
        column.addView(stateWrap, LinearLayout.LayoutParams(-1, -2))

        scroll.isVerticalScrollBarEnabled = false
        scroll.addView(column, LayoutParams(-1, -2))
        addView(scroll, LayoutParams(-1, -1))
        loadingView.visibility = GONE
        addView(loadingView, LayoutParams(dp(42), dp(42), Gravity.CENTER))

        if (session == null) {
            showState("برای ویرایش حساب ابتدا وارد حساب شوید.", "بازگشت") { (context as? Activity)?.finish() }
        } else {
            loadProfile()
        }
    }

    fun loadProfile() {
        if (loadingProfile) return
        loadingProfile = true
        stateWrap.visibility = GONE
        loadingView.visibility = VISIBLE
        worker.execute {
            try {
                val response = FkApiClient.signedRequest(apiBase, "/profile", "GET", query = userQuery(), headers = authHeaders())
                val parsed = AccountParser.parseProfile(response)
                postToMain(LoadProfileResultAction(this, parsed))
            } catch (_: Throwable) {
                postToMain(LoadProfileFailureHandler(this))
            }
        }
    }

    fun fillProfile(data: ProfileData) {
        stateWrap.visibility = GONE
        form.visibility = VISIBLE
        nameInput.edit.setText(data.name)
        emailInput.edit.setText(data.email)
        mobileInput.edit.setText(data.mobile)
        if (passwordFirst) scroll.post { scroll.smoothScrollTo(0, passwordSection.top) }
    }

    private fun saveProfile() {
        if (submitting || session == null) return
        submitting = true
        setSaveLoading(true)
        val body = JSONObject()
            .put("userID", session.userId)
            .put("name", nameInput.edit.text.toString().trim())
            .put("email", emailInput.edit.text.toString().trim())
            .put("mobile", mobileInput.edit.text.toString().trim())
            .toString()
        worker.execute {
            val action = mutation("/saveProfile", body, { ProfileSaveResultAction(this, it) }, { ProfileSaveFailureAction(this) })
            postToMain(action)
        }
    }

    private fun changePassword() {
        if (changingPassword || session == null) return
        val current = currentPasswordInput.edit.text.toString()
        val next = newPasswordInput.edit.text.toString()
        val repeat = repeatPasswordInput.edit.text.toString()
        if (current.isEmpty() || next.isEmpty() || repeat.isEmpty()) {
            setPasswordMessage("همه فیلدهای رمز عبور را پر کنید.", -25958)
            return
        }
        if (next != repeat) {
            setPasswordMessage("رمز عبور جدید با تکرار آن یکسان نیست.", -25958)
            return
        }
        changingPassword = true
        setChangePasswordLoading(true)
        val body = JSONObject()
            .put("userID", session.userId)
            .put("old_password", current)
            .put("new_password", next)
            .toString()
        worker.execute {
            val action = mutation("/changePassword", body, { PasswordChangeResultAction(this, it) }, { PasswordChangeFailureAction(this) })
            postToMain(action)
        }
    }

    /**
     * Runs a POST on the worker thread. A refusal the server explains (an error status whose body
     * carries a message) is a result like a 200 refusal; any other failure is the failure action.
     */
    private fun mutation(
        path: String,
        body: String,
        result: (Pair<Boolean, String?>) -> () -> Unit,
        failure: () -> () -> Unit,
    ): () -> Unit = try {
        result(AccountParser.parseMutation(FkApiClient.signedRequest(apiBase, path, "POST", headers = authHeaders(), body = body)))
    } catch (e: FkApiClient.ApiException) {
        val parsed = AccountParser.parseMutation(e.body)
        if (parsed.second != null) result(false to parsed.second) else failure()
    } catch (_: Throwable) {
        failure()
    }

    fun showState(message: String, actionLabel: String, action: () -> Unit) {
        form.visibility = GONE
        stateWrap.visibility = VISIBLE
        stateText.text = message
        stateButton.text = actionLabel
        stateButton.setOnClickListener { stateWrap.visibility = GONE; action() }
    }

    fun setMessage(text: String, color: Int) {
        messageView.text = text
        messageView.setTextColor(color)
        messageView.visibility = VISIBLE
    }

    fun setPasswordMessage(text: String, color: Int) {
        passwordMessageView.text = text
        passwordMessageView.setTextColor(color)
        passwordMessageView.visibility = VISIBLE
    }

    fun setSaveLoading(loading: Boolean) {
        saveButton.text = if (loading) "در حال ذخیره..." else "ذخیره تغییرات"
        saveButton.isEnabled = !loading
        saveButton.alpha = if (loading) 0.6f else 1f
    }

    fun setChangePasswordLoading(loading: Boolean) {
        changePasswordButton.text = if (loading) "در حال تغییر رمز..." else "تغییر رمز عبور"
        changePasswordButton.isEnabled = !loading
        changePasswordButton.alpha = if (loading) 0.6f else 1f
    }

    fun showToast(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    private fun userQuery(): Map<String, String> = mapOf("userID" to (session?.userId ?: 0L).toString())

    private fun authHeaders(): Map<String, String> {
        val s = session ?: return emptyMap()
        return mapOf("x-fk-user-id" to s.userId.toString(), "x-fk-session" to s.sessionToken)
    }

    /** Dropped once the view is detached, before and after the hop to the main thread. */
    private fun postToMain(block: () -> Unit) { if (!detached) main.post { if (!detached) block() } }

    override fun onDetachedFromWindow() { detached = true; main.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDetachedFromWindow() }

    private fun section(title: String) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(14), dp(14), dp(14), dp(14))
        background = bg(0xFF101721.toInt(), 0x334E5A69)
        addView(text(title, 16f, 0xFFFFFFFF.toInt()).apply { typeface = NativeFonts.bold(context) ?: typeface })
    }

    /** A label over a rounded field; a password field gets the eye button that shows or hides it. */
    private fun input(label: String, type: Int, password: Boolean): InputField {
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(text(label, 12.5f, 0xFFA9B9C9.toInt()))
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = bg(0xFF0B1118.toInt(), 0x444E5A69)
            setPadding(dp(12), 0, dp(8), 0)
        }
        val edit = EditText(context).apply {
            inputType = type
            hint = label
            textSize = 14f
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0x66FFFFFF)
            background = null
            typeface = NativeFonts.regular(context) ?: typeface
            isSingleLine = true
        }
        row.addView(edit, LinearLayout.LayoutParams(0, dp(46), 1f))
        if (password) {
            row.addView(passwordEye(edit, dp(8)), LinearLayout.LayoutParams(dp(38), dp(38)))
        }
        root.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
        return InputField(root, edit)
    }

    private fun fieldParams() = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) }

    private fun button(label: String) = text(label, 14.5f, 0xFFFFFFFF.toInt()).apply {
        gravity = Gravity.CENTER
        setPadding(dp(18), 0, dp(18), 0)
        background = bg(0xFF1F6FEB.toInt(), 0xFF3B82F6.toInt())
        isClickable = true
        isFocusable = true
    }

    private fun text(value: String, size: Float, color: Int) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(color)
        gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        typeface = NativeFonts.medium(context) ?: typeface
    }

    private fun bg(fill: Int, stroke: Int) = GradientDrawable().apply { setColor(fill); setStroke(dp(1), stroke); cornerRadius = dp(12).toFloat() }

    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}

/** The eye beside a password field: shows or hides the password, its icon telling which. */
internal fun passwordEye(edit: EditText, padding: Int): ImageView = ImageView(edit.context).apply {
    setImageResource(R.drawable.ic_password_eye_off)
    setPadding(padding, padding, padding, padding)
    isClickable = true
    setOnClickListener {
        val hidden = (edit.inputType and InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD
        edit.inputType = InputType.TYPE_CLASS_TEXT or (if (hidden) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD)
        edit.setSelection(edit.text.length)
        setImageResource(if (hidden) R.drawable.ic_password_eye_on else R.drawable.ic_password_eye_off)
    }
}
