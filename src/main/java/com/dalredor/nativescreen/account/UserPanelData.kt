package com.dalredor.nativescreen.account

/**
 * The user panel: the user (null when the body names none) and whether a subscription is active.
 */
data class UserPanelData(
    val user: UserData?,
    val subscriberStatus: Boolean
)
