/*
 * Opens a network URL in a Chrome Custom Tab and reports the tab's opening and closing to a
 * caller-supplied callback. showUrl checks the URL, stores the callback, drops any earlier binding
 * and binds to Chrome's custom tabs service. On the first connection it warms up the client,
 * creates a session with CustomCallback and launches the tab; if binding fails, it launches at
 * once. The object's fields hold the client, session, connection and callback that successive
 * calls share, so each valid call replaces the previous callback and binding.
 */
package com.caltato.webview.internal

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import com.caltato.webview.GpmSafeBrowsingConfiguration
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException

@SuppressLint("StaticFieldLeak")
object WebViewSafeBrowsing {

    private const val TAG = "WebViewSafeBrowsing"
    private const val CHROME_PACKAGE_NAME = "com.android.chrome"

    /**
     * Set on each service connection and cleared on disconnect; it is used only to warm up and to
     * create the session.
     */
    private var client: CustomTabsClient? = null

    /**
     * Stays null until the service connects, which also marks a connection as the first. When
     * null, the tab is built without a session.
     */
    private var session: CustomTabsSession? = null
    private var serviceConnection : CustomTabsServiceConnection? = null

    /**
     * Read by CustomCallback to report CLOSE. A rejected URL is reported to the callback passed in
     * and leaves this field unchanged.
     */
    private var eventCallback : GpmWebViewCallback? = null

    fun showUrl(
        activity: Activity,
        url: String,
        configuration: GpmSafeBrowsingConfiguration?,
        callback: GpmWebViewCallback?,
    ) {
        if (!URLUtil.isNetworkUrl(url)) {
            Logger.w(
                TAG,
                "The custom scheme should be started by 'http://' or 'https://'.  ($url)",
            )
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid URL."),
            )
            return
        }

        if (Uri.parse(url).host.isNullOrEmpty()) {
            Logger.w(TAG, "URL host is empty. ($url)")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid URL."),
            )
            return
        }

        eventCallback = callback

        // With a null configuration, the default builder's navigation bar color becomes the tab's
        // toolbar color.
        val colorScheme = (configuration ?: GpmSafeBrowsingConfiguration.Builder().build()).navigationBarColor

        // The previous call's binding is released and its session dropped. Binding through the
        // application context lets a call from another activity unbind it.
        serviceConnection?.let { activity.applicationContext.unbindService(it) }
        // With the session cleared, the next connection counts as the first and launches the tab.
        session = null
        // Returns whether binding started. The connection is stored through also before the call
        // returns, so the next showUrl can unbind it.
        val bound = CustomTabsClient.bindCustomTabsService(
            activity.applicationContext,
            CHROME_PACKAGE_NAME,
            object : CustomTabsServiceConnection() {
                override fun onCustomTabsServiceConnected(
                    componentName: ComponentName,
                    customTabsClient: CustomTabsClient,
                ) {
                    // The tab waits for its session, so its navigation events reach CustomCallback.
                    // A reconnection after the service restarts makes a new session, not a new tab.
                    val firstConnection = session == null
                    client = customTabsClient
                    client?.warmup(0L)
                    session = client?.newSession(CustomCallback())
                    if (firstConnection) {
                        loadCustomTabForSite(activity, url, colorScheme)
                    }
                }

                // Only the client is cleared; the session stays non-null, so a later reconnection
                // does not launch a second tab.
                override fun onServiceDisconnected(name: ComponentName) {
                    client = null
                }
            }.also {
                serviceConnection = it
            },
        )

        // Without Chrome's service the tab opens at once, with no session.
        if (!bound) {
            loadCustomTabForSite(activity, url, colorScheme)
        }
    }

    private fun loadCustomTabForSite(
        activity: Activity,
        url: String,
        colorScheme: Int,
    ) {
        // The session is null when binding failed, so that tab receives no navigation events.
        val customTabsIntent = CustomTabsIntent.Builder(session)
            .apply {
                setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(colorScheme)
                        .build()
                )
            }
            .setShowTitle(true)
            .build()

        // Pins the intent to Chrome, the same package the service was bound to.
        customTabsIntent.intent.setPackage(CHROME_PACKAGE_NAME)
        customTabsIntent.launchUrl(activity, Uri.parse(url))

        // Reported after launchUrl returns, with no result and no exception.
        eventCallback?.onEvent(GpmWebViewCallbackType.OPEN, null, null)
    }

    internal class CustomCallback: CustomTabsCallback() {
        @SuppressLint("SwitchIntDef")
        override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
            super.onNavigationEvent(navigationEvent, extras)
            Logger.d(TAG,"onNavigationEvent : $navigationEvent")
            // TAB_HIDDEN is reported as CLOSE and returns without logging. Every other code is
            // logged as a label, and unknown codes are logged as "TabElse".
            val log = when (navigationEvent) {
                NAVIGATION_STARTED -> "TabStart"
                NAVIGATION_FINISHED -> "TabFinished"
                NAVIGATION_FAILED -> "TabFailed"
                NAVIGATION_ABORTED -> "TabAborted"
                TAB_SHOWN -> "TabShown"
                TAB_HIDDEN -> {
                    eventCallback?.onEvent(GpmWebViewCallbackType.CLOSE, null, null)
                    return
                }
                else -> "TabElse"
            }
            Logger.d(TAG,log)
        }
    }


}
