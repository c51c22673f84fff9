package com.caltato.webview

/**
 * Interface for events triggered
 * by GpmWebView.
 */
interface GpmWebViewCallback {

    /**
     * Called for an event triggered by GpmWebView.
     *
     * @param eventType GpmWebViewCallbackType type
     * that represents the event.
     *
     * @param message message informed by callback.
     *
     * @param exception an exception, if exists.
     *
     */
    fun onEvent(eventType: GpmWebViewCallbackType, message: String?, exception: GpmWebViewException?) { }
}
