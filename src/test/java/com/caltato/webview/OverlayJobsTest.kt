/*
 * Tests the jobs of the overlay itself. It covers the input checks and loading of each show
 * method, how GpmWebViewConfiguration settings reach the layout, bar, buttons and WebView, and the
 * later calls that close the overlay, walk its history, change its geometry and orientation, and
 * run script. Each test opens the overlay through OverlayTest, idles the main looper, and then
 * reads views by id or the WebView's shadow.
 */
package com.caltato.webview

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.caltato.webview.GpmWebViewCallbackType.BACK_BUTTON_CLOSE
import com.caltato.webview.GpmWebViewCallbackType.CLOSE
import com.caltato.webview.GpmWebViewCallbackType.GO_BACK
import com.caltato.webview.GpmWebViewCallbackType.GO_FORWARD
import com.caltato.webview.GpmWebViewCallbackType.OPEN
import com.caltato.webview.GpmWebViewCallbackType.TAP_NAVI_BAR
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OverlayJobsTest : OverlayTest() {
    /**
     * This is a getter, so each use starts a new Builder and settings from one case never leak
     * into the next.
     */
    private val builder get() = GpmWebViewConfiguration.Builder()
    /**
     * The full real screen size, which is the base the popup geometry and margins are measured
     * from.
     */
    private val screen get() = DisplayMetrics().also { activity.windowManager.defaultDisplay.getRealMetrics(it) }

    @Test
    fun showUrlLoadsTheUrlAndReportsOpen() {
        GpmWebView.showUrl(activity, url, GpmWebViewConfiguration.Builder().build(), null, callback)
        idle()
        assertEquals(url, shadowOf(find<WebView>(R.id.webview)).lastLoadedUrl)
        assertEquals(listOf(Triple(OPEN, null, null)), events)
    }

    @Test
    fun showUrlWithoutPropertiesUsesTheDefaults() {
        // The properties fall back to defaults when left out, and with those defaults the close
        // button starts hidden.
        GpmWebView.showUrl(activity, url, callback = callback)
        idle()
        assertEquals(listOf(Triple(OPEN, null, null)), events)
        assertTrue(GpmWebView.isActive())
        assertEquals(View.GONE, find<View>(R.id.close_button).visibility)
    }

    @Test
    fun invalidInputsOpenNothingAndASecondShowIsRefused() {
        // Each bad input is answered with an OPEN event carrying INVALID_URL and no overlay. The
        // inputs are a non-http scheme, a URL with no host, a plain file path and an empty HTML
        // string.
        GpmWebView.showUrl(activity, "ftp://x", null, null, callback)
        GpmWebView.showUrl(activity, "https://", null, null, callback)
        GpmWebView.showHtmlFile(activity, "/sdcard/a.html", null, null, callback)
        GpmWebView.showHtmlString(activity, "", null, null, callback)
        idle()
        assertEquals(List(4) { OPEN }, types())
        assertEquals(List(4) { GpmWebViewErrorCode.INVALID_URL.value }, codes())
        assertNull(activity.findViewById<View>(R.id.webview))
        assertFalse(GpmWebView.isActive())

        // While one overlay is open, a second showUrl gets ALREADY_OPEN and the first page stays
        // loaded.
        val webView = open()
        GpmWebView.showUrl(activity, "https://b.example/", null, null, callback)
        idle()
        assertEquals(GpmWebViewErrorCode.ALREADY_OPEN.value, codes().last())
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun showHtmlFileLoadsTheAsset() {
        GpmWebView.showHtmlFile(activity, "file:///android_asset/index.html", null, null, callback)
        idle()
        assertEquals("file:///android_asset/index.html", shadowOf(find<WebView>(R.id.webview)).lastLoadedUrl)
        assertEquals(listOf(OPEN), types())
    }

    @Test
    fun showHtmlStringLoadsTheMarkup() {
        GpmWebView.showHtmlString(activity, "<p>hi</p>", null, null, callback)
        idle()
        val loaded = shadowOf(find<WebView>(R.id.webview)).lastLoadDataWithBaseURL
        assertEquals("<p>hi</p>", loaded.data)
        assertEquals("text/html", loaded.mimeType)
        assertEquals(listOf(OPEN), types())
    }

    @Test
    fun styleAndPopupGeometryFollowTheConfiguration() {
        val (w, h) = screen.widthPixels to screen.heightPixels
        // This is a lambda, so each case builds its own POPUP builder.
        val popup = { builder.style(GpmWebViewStyle.POPUP) }
        // Each case maps to its expected left, top, width and height. A popup with no settings
        // keeps 50 on every side, so a screen 1080 wide would give 1080 - 100 = 980. Margins
        // shrink the size by left plus right and top plus bottom, for example w - (5 + 7).
        val cases = listOf(
            builder to intArrayOf(0, 0, w, h),
            popup() to intArrayOf(50, 50, w - 100, h - 100),
            popup().hasPosition(true).positionX(10).positionY(20).hasSize(true).sizeWidth(200).sizeHeight(100)
                    to intArrayOf(10, 20, 200, 100),
            popup().hasMargins(true).marginsLeft(5).marginsTop(6).marginsRight(7).marginsBottom(8)
                    to intArrayOf(5, 6, w - 12, h - 14),
        )
        for ((config, expected) in cases) {
            open(config)
            val params = overlayRoot().layoutParams as FrameLayout.LayoutParams
            assertArrayEquals(expected, intArrayOf(params.leftMargin, params.topMargin, params.width, params.height))
            // The popup cases get a FrameLayout root and the fullscreen case does not. A non-zero
            // left margin is simply how these cases tell them apart.
            assertEquals(expected[0] != 0, overlayRoot() is FrameLayout)
            // Closing between cases lets the next open succeed instead of getting ALREADY_OPEN.
            closeOverlay()
        }
    }

    @Test
    fun configurationIsAppliedToTheBarTheButtonsAndTheWebView() {
        // orientation(4) becomes SCREEN_ORIENTATION_LANDSCAPE, as the last check shows. The bar
        // colour is set even though the bar is hidden.
        val webView = open(builder.isNavigationBarVisible(false).navigationBarColor(Color.RED).title("Notice")
            .isBackButtonVisible(false).isForwardButtonVisible(true).isCloseButtonVisible(true)
            .backgroundColor(Color.BLACK).userAgentString("Agent/1").supportMultipleWindows(true)
            .isClearCache(true).orientation(4))
        // A page title arrives, yet the configured title "Notice" stays, as the title view check
        // below shows.
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "Page")
        idle()
        val bar = find<View>(R.id.navigation_bar)
        assertEquals(View.GONE, bar.visibility)
        assertEquals(Color.RED, (bar.background as ColorDrawable).color)
        assertEquals("Notice", find<TextView>(R.id.title_view).text)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE),
            listOf(R.id.back_button, R.id.forward_button, R.id.close_button).map { find<View>(it).visibility })
        assertEquals(Color.BLACK, shadowOf(webView).backgroundColor)
        assertEquals("Agent/1", webView.settings.userAgentString)
        assertTrue(webView.settings.supportMultipleWindows())
        // No configuration call in this test sets the mixed content mode, yet the WebView never
        // allows mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun pageTitleAndAddedJavascriptComeWithThePage() {
        val webView = open(builder.addJavascript("init()"))
        val shadow = shadowOf(webView)
        shadow.webViewClient.onPageFinished(webView, url)
        // onPageFinished alone, with no onPageStarted before it, evaluates nothing. The added
        // script runs only after a full start-then-finish load.
        assertNull(shadow.lastEvaluatedJavascript)
        shadow.webChromeClient.onReceivedTitle(webView, "Page")
        pageLoaded(webView, url)
        // With no configured title, the page's own title fills the title view.
        assertEquals("Page", find<TextView>(R.id.title_view).text)
        assertEquals("init()", shadow.lastEvaluatedJavascript)
    }

    @Test
    fun closeRemovesTheOverlayAndAllowsANewOne() {
        open()
        // A second close with nothing open adds no further CLOSE event.
        GpmWebView.close(activity)
        GpmWebView.close(activity)
        idle()
        assertNull(activity.findViewById<View>(R.id.webview))
        assertEquals(listOf(OPEN, CLOSE), types())
        assertFalse(GpmWebView.isActive())
        open()
        assertTrue(GpmWebView.isActive())
    }

    @Test
    fun goBackAndGoForwardFollowTheHistory() {
        val webView = open()
        val shadow = shadowOf(webView)
        // Two history entries leave the WebView on b with a behind it. pageLoaded then refreshes
        // what canGoBack and canGoForward report.
        shadow.pushEntryToHistory(url)
        shadow.pushEntryToHistory("https://b.example/")
        pageLoaded(webView, "https://b.example/")
        assertTrue(GpmWebView.canGoBack())
        assertFalse(GpmWebView.canGoForward())
        // goBack calls the WebView's goBack once. After the following load, the entry ahead makes
        // canGoForward true.
        GpmWebView.goBack(activity)
        pageLoaded(webView, url)
        assertEquals(1, shadow.goBackInvocations)
        assertTrue(GpmWebView.canGoForward())
        GpmWebView.goForward(activity)
        assertEquals(1, shadow.goForwardInvocations)
    }

    @Test
    fun backKeyAndButtonsGoThroughHistoryThenClose() {
        val webView = open(builder.isForwardButtonVisible(true).isCloseButtonVisible(true))
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).pushEntryToHistory("https://b.example/")
        shadowOf(webView).pushEntryToHistory("https://c.example/")
        // With three entries, the back key, the back button and the forward button each move one
        // step through history. Tapping the bar reports TAP_NAVI_BAR.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        find<View>(R.id.back_button).performClick()
        find<View>(R.id.forward_button).performClick()
        find<View>(R.id.navigation_bar).performClick()
        idle()
        assertEquals(listOf(OPEN, GO_BACK, GO_BACK, GO_FORWARD, TAP_NAVI_BAR), types())
        // From the middle entry, the first back click steps to the first page. The second, with no
        // history left, closes the overlay and reports CLOSE.
        find<View>(R.id.back_button).performClick()
        find<View>(R.id.back_button).performClick()
        idle()
        assertEquals(listOf(GO_BACK, CLOSE), types().takeLast(2))
        assertFalse(GpmWebView.isActive())

        // With isBackButtonCloseCallbackUsed, a back click at the start of history only reports
        // BACK_BUTTON_CLOSE and the overlay stays open. The close button still closes it.
        open(builder.isBackButtonCloseCallbackUsed(true))
        find<View>(R.id.back_button).performClick()
        idle()
        assertEquals(BACK_BUTTON_CLOSE, types().last())
        assertTrue(GpmWebView.isActive())
        find<View>(R.id.close_button).performClick()
        idle()
        assertEquals(CLOSE, types().last())
    }

    @Test
    fun geometryMovesAndSizesTheOverlay() {
        // Before any overlay is shown, setOrientation leaves the Activity unchanged, the getters
        // all return 0, and canGoBack is false.
        GpmWebView.setOrientation(activity, 4)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertEquals(listOf(0, 0, 0, 0), listOf(GpmWebView.getX(), GpmWebView.getY(), GpmWebView.getWidth(), GpmWebView.getHeight()))
        assertFalse(GpmWebView.canGoBack())

        open()
        // setPosition and setSize take effect once the looper idles, and the getters read them
        // back.
        GpmWebView.setPosition(activity, 10, 20)
        GpmWebView.setSize(activity, 300, 200)
        idle()
        assertEquals(listOf(10, 20, 300, 200), listOf(GpmWebView.getX(), GpmWebView.getY(), GpmWebView.getWidth(), GpmWebView.getHeight()))
        // Margins replace the position and size. Width is the screen width less left plus right (1
        // + 3 = 4), and height is the screen height less top plus bottom (2 + 4 = 6).
        GpmWebView.setMargins(activity, 1, 2, 3, 4)
        idle()
        val params = overlayRoot().layoutParams as FrameLayout.LayoutParams
        assertArrayEquals(intArrayOf(1, 2, screen.widthPixels - 4, screen.heightPixels - 6),
            intArrayOf(params.leftMargin, params.topMargin, params.width, params.height))

        GpmWebView.setOrientation(activity, 4)
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // An unknown value such as 99 falls back to SCREEN_ORIENTATION_UNSPECIFIED.
        GpmWebView.setOrientation(activity, 99)
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun executeJavaScriptRunsInTheWebView() {
        val webView = open()
        // Script passed to executeJavaScript is evaluated in the overlay's WebView once the looper
        // idles.
        GpmWebView.executeJavaScript(activity, "go()")
        idle()
        assertEquals("go()", shadowOf(webView).lastEvaluatedJavascript)
    }
}
