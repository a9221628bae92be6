package com.dalredor.nativescreen.player

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

// Keeps the trailer page from navigating its main frame anywhere else.
internal class TrailerWebViewClient : WebViewClient() {
    /**
     * Returning true cancels the load, so only subframe requests may proceed.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        request != null && request.isForMainFrame

    /**
     * The older overload blocks every URL.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = true
}
