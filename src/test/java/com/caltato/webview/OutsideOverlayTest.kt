package com.caltato.webview

import android.content.Intent
import android.graphics.Color
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsIntent
import com.caltato.webview.GpmWebViewCallbackType.CLOSE
import com.caltato.webview.GpmWebViewCallbackType.OPEN
import com.caltato.webview.internal.WebViewSafeBrowsing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OutsideOverlayTest : OverlayTest() {

    /** A device without Chrome's Custom Tabs service: Chrome itself is not rebuilt here. */
    @Before
    fun withoutChromeService() {
        shadowOf(activity.application).declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
    }

    private fun startedTab(): Intent {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
        assertEquals("com.android.chrome", intent.`package`)
        return intent
    }

    @Test
    fun showSafeBrowsingLaunchesACustomTabInChrome() {
        GpmWebView.showSafeBrowsing(activity, url, null, callback)
        assertEquals(Color.parseColor("#4B96E6"), startedTab().getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
        val red = GpmSafeBrowsingConfiguration.Builder().navigationBarColor(Color.RED).build()
        GpmWebView.showSafeBrowsing(activity, url, red, callback)
        assertEquals(Color.RED, startedTab().getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
        assertEquals(listOf(Triple(OPEN, null, null), Triple(OPEN, null, null)), events)
    }

    @Test
    fun safeBrowsingRefusesBadUrlsAndReportsTheTabHidden() {
        GpmWebView.showSafeBrowsing(activity, "ftp://x", null, callback)
        GpmWebView.showSafeBrowsing(activity, "https://", null, callback)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(List(2) { GpmWebViewErrorCode.INVALID_URL.value }, codes())

        GpmWebView.showSafeBrowsing(activity, url, null, callback)
        val tabCallback = WebViewSafeBrowsing.CustomCallback()
        tabCallback.onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null)
        tabCallback.onNavigationEvent(CustomTabsCallback.TAB_HIDDEN, null)
        assertEquals(listOf(OPEN, CLOSE), types().takeLast(2))
    }

    @Test
    fun openWebBrowserStartsAViewIntentAndSwallowsAFailure() {
        GpmWebView.openWebBrowser(activity, url)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, url), listOf(intent.action, intent.dataString))
        shadowOf(activity.application).checkActivities(true)
        GpmWebView.openWebBrowser(activity, url)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
