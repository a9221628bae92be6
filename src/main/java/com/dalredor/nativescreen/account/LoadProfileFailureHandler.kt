/*
 * Reacts to a failed profile load by clearing the loading flag and hiding the loading view, then
 * offering a retry and an error message.
 */
package com.dalredor.nativescreen.account

import android.view.View

internal class LoadProfileFailureHandler(private val view: EditProfileScreenView) : () -> Unit {
    override fun invoke() = with(view) {
        loadingProfile = false
        loadingView.visibility = View.GONE
        showState("دریافت اطلاعات پروفایل ناموفق بود.", "تلاش دوباره", LoadProfileFailureRetry(this))
        setMessage("خطا در دریافت اطلاعات.", -25958)
    }
}
