/*
 * Shared base for the overlay tests. After each GpmWebView call, the tests idle the main looper
 * before reading views or recorded events. open shows a fixed URL with an optional builder and
 * scheme list and returns the WebView by id. types and codes project the recorded events for
 * assertions, and pageLoaded replays a page load in the order a real one takes.
 */
package com.caltato.webview

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An Activity as the host, a callback that records events, and the overlay closed after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class OverlayTest {
    val url = "https://a.example/"
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val events = mutableListOf<Triple<GpmWebViewCallbackType, String?, GpmWebViewException?>>()
    val callback = object : GpmWebViewCallback {
        override fun onEvent(eventType: GpmWebViewCallbackType, message: String?, exception: GpmWebViewException?) {
            events += Triple(eventType, message, exception)
        }
    }

    /**
     * Runs every task queued on the main looper, so any UI work posted by the overlay has finished
     * before the test checks.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun types() = events.map { it.first }

    /**
     * Gives null for an event with no exception, otherwise the code that toJson writes, such as 1
     * for INVALID_URL.
     */
    fun codes() = events.map { it.third?.toJson()?.getInt("code") }

    fun <T : View> find(id: Int): T = activity.findViewById(id)

    fun open(builder: GpmWebViewConfiguration.Builder = GpmWebViewConfiguration.Builder(),
             schemes: MutableList<String>? = null): WebView {
        GpmWebView.showUrl(activity, url, builder.build(), schemes, callback)
        idle()
        return find(R.id.webview)
    }

    /** The inflated layout's root, inside the frame that init adds to the Activity's content. */
    fun overlayRoot(): View {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        return (content.getChildAt(content.childCount - 1) as ViewGroup).getChildAt(0)
    }

    /**
     * Calls start before finish, the order a real load takes, and then idles so that the events
     * and button state they trigger are in place.
     */
    fun pageLoaded(webView: WebView, pageUrl: String) {
        shadowOf(webView).webViewClient.onPageStarted(webView, pageUrl, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, pageUrl)
        idle()
    }

    @After
    fun closeOverlay() {
        // This runs even when the test opened nothing or already closed the overlay. A close with
        // nothing open adds no event.
        GpmWebView.close(activity)
        idle()
    }
}
