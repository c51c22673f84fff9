/*
 * Names each kind of event that GpmWebViewCallback.onEvent receives as its eventType.
 */
package com.caltato.webview

/**
 * Events reported to GpmWebViewCallback.
 */
enum class GpmWebViewCallbackType {
    OPEN,
    CLOSE,
    PAGE_STARTED,
    PAGE_LOAD,
    GO_BACK,
    GO_FORWARD,
    BACK_BUTTON_CLOSE,
    MULTI_WINDOW_OPEN,
    MULTI_WINDOW_CLOSE,
    TAP_NAVI_BAR,
    SCHEME
}
