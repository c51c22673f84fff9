/*
 * Tests the two paths that leave the app's own overlay. showSafeBrowsing binds Chrome's Custom
 * Tabs service and starts a Custom Tab tied to the session that service creates. openWebBrowser
 * starts a plain VIEW intent. The helpers decide how binding the service behaves: it is either
 * refused, or answered by a service that records each session. startedTab then pops and checks the
 * launched intent.
 */
package com.caltato.webview

import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Binder
import android.support.customtabs.ICustomTabsCallback
import android.support.customtabs.ICustomTabsService
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsIntent
import com.caltato.webview.GpmWebViewCallbackType.CLOSE
import com.caltato.webview.GpmWebViewCallbackType.OPEN
import com.caltato.webview.internal.WebViewSafeBrowsing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OutsideOverlayTest : OverlayTest() {

    /** As on a device, unbinding calls no onServiceDisconnected. */
    @Before
    fun unbindAsOnADevice() {
        shadowOf(activity.application).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    /** A device without Chrome's Custom Tabs service. */
    private fun withoutChromeService() {
        // Binding for this action is refused from here on, so showSafeBrowsing has no session to
        // wait for and, as the second test shows, starts the tab anyway.
        shadowOf(activity.application).declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
    }

    /** Chrome's Custom Tabs service as a device binds it; it only records the sessions made. Chrome itself is not rebuilt. */
    private fun chromeService(): List<ICustomTabsCallback> {
        val sessions = mutableListOf<ICustomTabsCallback>()
        val service = object : ICustomTabsService.Default() {
            // Each newSession call stores the callback the client handed over, so a test can later
            // drive navigation events through it. add returns true, which tells the client the
            // session was created.
            override fun newSession(callback: ICustomTabsCallback) = sessions.add(callback)
        }
        // The service is bound under Chrome's package, the same package that startedTab expects on
        // the launched intent.
        shadowOf(activity.application).setComponentNameAndServiceForBindService(
            ComponentName("com.android.chrome", "Service"), Binder().apply { attachInterface(service, ICustomTabsService.DESCRIPTOR) })
        return sessions
    }

    private fun startedTab(): Intent {
        // Reading nextStartedActivity also removes that intent, so successive calls see successive
        // tabs.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
        assertEquals("com.android.chrome", intent.`package`)
        return intent
    }

    @Test
    fun showSafeBrowsingLaunchesACustomTabInChromeOnceItsSessionIsReady() {
        val sessions = chromeService()
        // The tab appears only after idle lets the bind and newSession finish. It carries that
        // session's binder and, with no configuration, the toolbar colour #4B96E6.
        GpmWebView.showSafeBrowsing(activity, url, null, callback)
        idle()
        val tab = startedTab()
        assertEquals(Color.parseColor("#4B96E6"), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
        assertSame(sessions.single().asBinder(), tab.extras!!.getBinder(CustomTabsIntent.EXTRA_SESSION))
        val red = GpmSafeBrowsingConfiguration.Builder().navigationBarColor(Color.RED).build()
        // A second launch with a configuration reuses the one bound connection, as the count of 1
        // below shows, and takes its toolbar colour from navigationBarColor.
        GpmWebView.showSafeBrowsing(activity, url, red, callback)
        idle()
        assertEquals(Color.RED, startedTab().getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
        assertEquals(1, shadowOf(activity.application).boundServiceConnections.size)
        // TAB_HIDDEN on the session callback is what produces CLOSE. The two OPEN events come from
        // the two launches.
        sessions.last().onNavigationEvent(CustomTabsCallback.TAB_HIDDEN, null)
        idle()
        assertEquals(listOf(Triple(OPEN, null, null), Triple(OPEN, null, null), Triple(CLOSE, null, null)), events)
    }

    @Test
    fun safeBrowsingRefusesBadUrlsAndReportsTheTabHidden() {
        withoutChromeService()
        // A non-http scheme and a URL with no host each give INVALID_URL, and neither starts an
        // activity.
        GpmWebView.showSafeBrowsing(activity, "ftp://x", null, callback)
        GpmWebView.showSafeBrowsing(activity, "https://", null, callback)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(List(2) { GpmWebViewErrorCode.INVALID_URL.value }, codes())

        GpmWebView.showSafeBrowsing(activity, url, null, callback)
        startedTab()
        // A fresh CustomCallback turns events into callbacks on its own. NAVIGATION_FINISHED adds
        // nothing and TAB_HIDDEN adds CLOSE, so the last two events are the launch's OPEN and this
        // CLOSE.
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
        // With checkActivities(true), startActivity throws when no activity resolves the intent.
        // openWebBrowser catches the exception, so nothing is started and the test sees no throw.
        shadowOf(activity.application).checkActivities(true)
        GpmWebView.openWebBrowser(activity, url)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
