/*
 * Ends a failed profile save by resetting save state and reporting the error inline and as a
 * toast.
 */
package com.dalredor.nativescreen.account

internal class ProfileSaveFailureAction(private val view: EditProfileScreenView) : () -> Unit {
    override fun invoke() = with(view) { submitting = false; setSaveLoading(false); setMessage("خطا در ذخیره اطلاعات.", -25958); showToast("خطا در ذخیره اطلاعات.") }
}
