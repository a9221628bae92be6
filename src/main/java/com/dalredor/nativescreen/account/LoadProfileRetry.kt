/*
 * Callback that reruns loadProfile on the view, used by the null-result retry.
 */
package com.dalredor.nativescreen.account

internal class LoadProfileRetry(private val view: EditProfileScreenView) : () -> Unit {
    override fun invoke() = view.loadProfile()
}
