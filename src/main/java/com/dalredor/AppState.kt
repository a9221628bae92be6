package com.dalredor

/**
 * Process-wide state filled by ApiBootstrapper (API base, home payload, client platform) and by
 * log-in (session, restored from SessionStore).
 */
object AppState {
  @Volatile var apiBase: String? = null
  @Volatile var homeJson: String? = null
  @Volatile var session: Session? = null
  @Volatile var clientPlatform: String = "android"
}
