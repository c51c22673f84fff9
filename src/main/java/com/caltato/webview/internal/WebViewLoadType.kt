package com.caltato.webview.internal

/**
 * Values of the fragment's "loadType" bundle entry.
 */
enum class WebViewLoadType(val value: String) {
    HTML_STRING("htmlString")
}
