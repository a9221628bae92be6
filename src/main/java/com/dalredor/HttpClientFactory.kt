/*
 * Builds a new OkHttpClient with default settings on every call.
 */
package com.dalredor

import okhttp3.OkHttpClient

internal object HttpClientFactory : () -> OkHttpClient {
  override fun invoke(): OkHttpClient {
    return OkHttpClient.Builder().build()
  }
}
