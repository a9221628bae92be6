package com.dalredor.nativescreen.net

import com.dalredor.AppState
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * JSON API client on the OkHttp client that FkNetworkCompat builds. Every request carries the
 * session headers when a session exists; a non-2xx answer throws ApiException with its status
 * and the body's message.
 */
object FkApiClient {
  class ApiException(val code: Int, message: String, val body: String? = null) : IOException(message)

  private val client: OkHttpClient by lazy { FkNetworkCompat.apiClientBuilder().build() }
  private val jsonType = "application/json; charset=utf-8".toMediaType()

  /**
   * Callers name the same parameters in several ways: baseUrl is apiBase, endpoint is path,
   * queryParams is query, extraHeaders is headers, bodyJson and jsonRaw are body.
   */
  fun signedRequest(
    apiBase: String? = null,
    path: String? = null,
    method: String = "GET",
    query: Map<String, Any?>? = null,
    headers: Map<String, String>? = null,
    body: String? = null,
    baseUrl: String? = null,
    endpoint: String? = null,
    queryParams: Map<String, Any?>? = null,
    extraHeaders: Map<String, String>? = null,
    bodyJson: String? = null,
    jsonRaw: String? = null,
  ): String {
    val base = (apiBase ?: baseUrl).orEmpty().trim().trimEnd('/')
    require(base.isNotEmpty()) { "API base is not set" }
    val url = (base + (path ?: endpoint).orEmpty()).toHttpUrl().newBuilder()
    for ((key, value) in query ?: queryParams ?: emptyMap()) {
      when (value) {
        null -> Unit
        is Iterable<*> -> value.forEach { url.addQueryParameter(key, it?.toString()) }
        else -> url.addQueryParameter(key, value.toString())
      }
    }
    val verb = method.uppercase()
    val content = body ?: bodyJson ?: jsonRaw
    val requestBody = when {
      verb == "GET" || verb == "HEAD" -> null
      else -> (content ?: "{}").toRequestBody(jsonType)
    }
    val request = Request.Builder().url(url.build()).method(verb, requestBody)
    request.header("Accept", "application/json")
    request.header("x-fk-platform", AppState.clientPlatform)
    AppState.session?.let {
      request.header("x-fk-user-id", it.userId.toString())
      request.header("x-fk-session", it.sessionToken)
    }
    (headers ?: extraHeaders)?.forEach { (k, v) -> request.header(k, v) }
    client.newCall(request.build()).execute().use { response ->
      val text = response.body?.string().orEmpty()
      if (!response.isSuccessful) {
        // The body's JSON message, or none: SafeUserMessage then shows the caller's fallback.
        throw ApiException(response.code, runCatching { JSONObject(text).optString("message") }.getOrDefault(""), text)
      }
      return text
    }
  }

  fun signedGet(apiBase: String, path: String, params: Map<String, Any?>): String =
    signedRequest(apiBase = apiBase, path = path, method = "GET", query = params)
}
