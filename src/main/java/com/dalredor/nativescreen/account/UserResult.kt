/*
 * Pairs a success flag with an optional message and optional user data.
 */
package com.dalredor.nativescreen.account

data class UserResult(
    val ok: Boolean,
    val message: String?,
    val data: UserData?
)
