package com.caltato.webview.internal

import android.webkit.WebView

/**
 * Asked first for each URL the WebView is about to load; true means the URL was handled.
 */
interface WebViewListener {
    fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
}
