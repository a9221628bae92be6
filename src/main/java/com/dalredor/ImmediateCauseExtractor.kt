/*
 * Returns the direct cause of a throwable, or null when it has none.
 */
package com.dalredor

internal object ImmediateCauseExtractor : (Throwable) -> Throwable? {
  override fun invoke(t: Throwable): Throwable? = t.cause
}
