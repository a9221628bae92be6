/*
 * Resets password-change state after a failed request and reports the error both inline and as a
 * toast.
 */
package com.dalredor.nativescreen.account

internal class PasswordChangeFailureAction(private val view: EditProfileScreenView) : () -> Unit {
    override fun invoke() = with(view) {
        changingPassword = false; setChangePasswordLoading(false)
        setPasswordMessage("خطا در تغییر رمز عبور.", -25958); showToast("خطا در تغییر رمز عبور.")
    }
}
