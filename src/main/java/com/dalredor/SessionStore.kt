/*
 * Persists one session in private shared preferences: save writes all three keys, load rebuilds
 * the session from them, and clear removes them.
 */
package com.dalredor

import android.content.Context

object SessionStore {
  private const val PREFS = "dalredor_session"
  private const val KEY_USER_ID = "user_id"
  private const val KEY_SESSION = "session_token"
  private const val KEY_EXPIRES = "expires"

  fun load(ctx: Context): Session? {
    val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val userId = sp.getLong(KEY_USER_ID, 0L)
    val token = sp.getString(KEY_SESSION, null)
    // Missing values read as 0 or null, so a never-saved or cleared store yields null.
    if (userId <= 0L || token.isNullOrBlank()) return null
    return Session(userId = userId, sessionToken = token, expires = sp.getString(KEY_EXPIRES, null))
  }

  /**
   * apply() writes asynchronously, and a null expires removes that key.
   */
  fun save(ctx: Context, session: Session) {
    val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    sp.edit()
      .putLong(KEY_USER_ID, session.userId)
      .putString(KEY_SESSION, session.sessionToken)
      .putString(KEY_EXPIRES, session.expires)
      .apply()
  }

  fun clear(ctx: Context) {
    val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    sp.edit().remove(KEY_USER_ID).remove(KEY_SESSION).remove(KEY_EXPIRES).apply()
  }
}
