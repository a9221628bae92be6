package com.dalredor.nativescreen.account

/**
 * The signed-in user as /userData and /userPanelData describe it. A blank display name falls back
 * to the user name when parsed.
 */
data class UserData(
    val userId: Long,
    val username: String,
    val displayName: String,
    val email: String
)
