/*
 * Applies a profile-load result: loading state is cleared first, then non-null data fills the form
 * with a status message, while null shows a retry state and the same failure message as a failed
 * request.
 */
package com.dalredor.nativescreen.account

import android.view.View

internal class LoadProfileResultAction(private val view: EditProfileScreenView, private val parsed: EditProfileScreenView.ProfileData?) : () -> Unit {
    override fun invoke() = with(view) {
        loadingProfile = false
        loadingView.visibility = View.GONE
        parsed?.let { fillProfile(it); setMessage("اطلاعات فعلی شما بارگذاری شد.", -3680022) } ?: run {
            showState("دریافت اطلاعات پروفایل ناموفق بود.", "تلاش دوباره", LoadProfileRetry(this))
            setMessage("خطا در دریافت اطلاعات.", -25958)
        }
    }
}
