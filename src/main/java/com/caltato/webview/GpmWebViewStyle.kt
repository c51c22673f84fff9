package com.caltato.webview

/**
 * How the WebView is laid over the Activity.
 */
enum class GpmWebViewStyle {
    FULLSCREEN,
    POPUP
}
