/*
 * Holds a logged-in user's id, session token and optional expiry text.
 */
package com.dalredor

data class Session(
  val userId: Long,
  val sessionToken: String,
  val expires: String? = null
)
