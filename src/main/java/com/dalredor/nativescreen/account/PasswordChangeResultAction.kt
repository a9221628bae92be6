/*
 * Applies a password-change reply whose first value marks success and whose second holds an
 * optional message; loading state is reset before either branch.
 */
package com.dalredor.nativescreen.account

internal class PasswordChangeResultAction(private val view: EditProfileScreenView, private val parsed: Pair<Boolean, String?>) : () -> Unit {
    override fun invoke() = with(view) {
        changingPassword = false; setChangePasswordLoading(false)
        if (parsed.first) {
            // Only success clears the new-password fields; a failure keeps the typed values.
            newPasswordInput.edit.setText(""); repeatPasswordInput.edit.setText("")
            val message = parsed.second ?: "رمز عبور با موفقیت تغییر کرد"
            setPasswordMessage(message, -8857441); showToast(message)
        } else {
            val message = parsed.second ?: "تغییر رمز عبور انجام نشد."
            setPasswordMessage(message, -25958); showToast(message)
        }
    }
}
