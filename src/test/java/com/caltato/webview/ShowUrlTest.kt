package com.caltato.webview

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShowUrlTest {
    @Test
    fun showUrlOpensTheOverlay() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = mutableListOf<Pair<GpmWebViewCallbackType, GpmWebViewException?>>()
        val callback = object : GpmWebViewCallback {
            override fun onEvent(eventType: GpmWebViewCallbackType, message: String?, exception: GpmWebViewException?) {
                events += eventType to exception
            }
        }
        GpmWebView.showUrl(activity, "https://a.example/", GpmWebViewConfiguration.Builder().build(), null, callback)
        shadowOf(Looper.getMainLooper()).idle()
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals("https://a.example/", shadowOf(webView).lastLoadedUrl)
        assertEquals(listOf(GpmWebViewCallbackType.OPEN to null), events)
    }
}
