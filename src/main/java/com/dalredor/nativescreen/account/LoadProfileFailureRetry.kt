/*
 * Retry callback that starts the profile load on the given view again when invoked.
 */
package com.dalredor.nativescreen.account

internal class LoadProfileFailureRetry(private val view: EditProfileScreenView) : () -> Unit {
    override fun invoke() = view.loadProfile()
}
