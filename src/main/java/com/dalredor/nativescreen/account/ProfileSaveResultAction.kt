/*
 * Applies a profile-save reply after resetting save state; first picks success or failure, and a
 * null second falls back to a built-in message shown inline and as a toast.
 */
package com.dalredor.nativescreen.account

internal class ProfileSaveResultAction(private val view: EditProfileScreenView, private val parsed: Pair<Boolean, String?>) : () -> Unit {
    override fun invoke() = with(view) {
        submitting = false; setSaveLoading(false)
        if (parsed.first) { val message = parsed.second ?: "اطلاعات با موفقیت بروزرسانی شد"; setMessage(message, -8857441); showToast(message) }
        else { val message = parsed.second ?: "ذخیره اطلاعات ناموفق بود."; setMessage(message, -25958); showToast(message) }
    }
}
