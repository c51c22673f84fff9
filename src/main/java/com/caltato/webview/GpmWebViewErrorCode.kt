package com.caltato.webview

/**
 * Error codes carried by GpmWebViewException; value is the code written by toJson.
 */
enum class GpmWebViewErrorCode(val value: Int) {
    INVALID_URL(1),
    ALREADY_OPEN(2)
}
