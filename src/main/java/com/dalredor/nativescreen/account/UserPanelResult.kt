/*
 * Carries an outcome flag, an optional message and optional panel data together.
 */
package com.dalredor.nativescreen.account

data class UserPanelResult(
    val ok: Boolean,
    val message: String?,
    val data: UserPanelData?
)
