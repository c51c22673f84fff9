/*
 * Tests the WebView clients that the overlay installs. It covers URL routing for listed schemes,
 * app intents and web links, page events and button state, sub-windows, downloads, file chooser
 * results, permission prompts, and full-screen custom views. Each test opens an overlay through
 * OverlayTest. It then calls the WebViewClient, WebChromeClient or DownloadListener taken from the
 * WebView's shadow, just as the platform would.
 */
package com.caltato.webview

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.caltato.webview.GpmWebViewCallbackType.CLOSE
import com.caltato.webview.GpmWebViewCallbackType.MULTI_WINDOW_CLOSE
import com.caltato.webview.GpmWebViewCallbackType.MULTI_WINDOW_OPEN
import com.caltato.webview.GpmWebViewCallbackType.OPEN
import com.caltato.webview.GpmWebViewCallbackType.PAGE_LOAD
import com.caltato.webview.GpmWebViewCallbackType.PAGE_STARTED
import com.caltato.webview.GpmWebViewCallbackType.SCHEME
import com.caltato.webview.internal.WebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class WebClientsTest : OverlayTest() {

    @Test
    fun listedSchemeIsReportedAndRunsItsCommands() {
        val webView = open(GpmWebViewConfiguration.Builder().schemeCommandList(listOf(
            "myapp://", "other://|executeJavascript|other()", "myapp://|executeJavascript|hello()",
            "myapp://|loadUrl|https://b.example/", "myapp://|close")), mutableListOf("myapp://"))
        // A URL that starts with a listed scheme is consumed. shouldOverrideUrlLoading returns
        // true, SCHEME carries the full URL, and the close command adds CLOSE.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "myapp://done?x=1"))
        idle()
        assertEquals(listOf(OPEN to null, SCHEME to "myapp://done?x=1", CLOSE to null), events.map { it.first to it.second })
        assertEquals("hello()", shadowOf(webView).lastEvaluatedJavascript)
        assertEquals("https://b.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun otherUrlsStayInTheWebViewOrStartAnActivity() {
        val webView = open(schemes = mutableListOf("myapp://"))
        val client = shadowOf(webView).webViewClient
        // An ordinary https link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://b.example/"))
        // An intent: URL whose app is not installed falls back to the store page for its package.
        // market: and tel: URLs are started as they are.
        listOf(
            "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end" to "market://details?id=com.example.scanner",
            "market://details?id=com.example.app" to "market://details?id=com.example.app",
            "tel:123" to "tel:123",
        ).forEach { (url, expected) ->
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
            assertEquals(expected, shadowOf(activity).nextStartedActivity.dataString)
        }
        // Once the app is installed, the intent: URL is started in the app's package with its
        // component cleared and CATEGORY_BROWSABLE added. The named .Private activity is therefore
        // not targeted directly.
        val app = ComponentName("com.example.app", "com.example.app.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(app)
        shadowOf(activity.packageManager).addIntentFilterForActivity(app,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertTrue(client.shouldOverrideUrlLoading(webView,
            "intent:#Intent;component=com.example.app/.Private;package=com.example.app;end"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(listOf("com.example.app", null, true),
            listOf(started.`package`, started.component, started.hasCategory(Intent.CATEGORY_BROWSABLE)))
        // None of these URLs adds an event beyond the opening OPEN.
        assertEquals(listOf(OPEN), types())
    }

    @Test
    fun pageEventsCarryTheUrlAndUpdateTheButtons() {
        val webView = open(GpmWebViewConfiguration.Builder().isForwardButtonVisible(true))
        // A finish with no start before it reports nothing, so only the full load below adds
        // PAGE_STARTED and PAGE_LOAD.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).pushEntryToHistory("https://b.example/")
        // The buttons change only on page events, so history pushed directly leaves back disabled
        // until pageLoaded runs.
        assertFalse(find<View>(R.id.back_button).isEnabled)
        pageLoaded(webView, "https://b.example/")
        assertEquals(listOf(OPEN to null, PAGE_STARTED to "https://b.example/", PAGE_LOAD to "https://b.example/"),
            events.map { it.first to it.second })
        assertTrue(find<View>(R.id.back_button).isEnabled)
        assertFalse(find<View>(R.id.forward_button).isEnabled)
    }

    /**
     * Calls onCreateWindow the way the platform does, with a WebViewTransport message. The new
     * WebView is read back from the transport only if the client returned true.
     */
    private fun createWindow(webView: WebView): WebView? {
        val transport = webView.WebViewTransport()
        val created = shadowOf(webView).webChromeClient.onCreateWindow(
            webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        return if (created) transport.webView else null
    }

    @Test
    fun subWindowsOpenAndClose() {
        val webView = open(GpmWebViewConfiguration.Builder().supportMultipleWindows(true).isCloseButtonVisible(true))
        val sub = createWindow(webView)!!
        // The sub-window becomes a child of the main WebView, and executeJavaScript then goes to
        // the sub-window.
        assertEquals(webView, sub.parent)
        GpmWebView.executeJavaScript(activity, "inSub()")
        assertEquals("inSub()", shadowOf(sub).lastEvaluatedJavascript)
        // While a sub-window is open, the close button asks the page to close it with
        // window.close() and reports MULTI_WINDOW_CLOSE. The overlay stays open.
        find<View>(R.id.close_button).performClick()
        idle()
        assertEquals("window.close();", shadowOf(sub).lastEvaluatedJavascript)
        assertEquals(listOf(OPEN, MULTI_WINDOW_OPEN, MULTI_WINDOW_CLOSE), types())
        assertTrue(GpmWebView.isActive())

        // When the page closes the window itself through onCloseWindow, the window is removed and
        // script goes to the main WebView again.
        val closedByPage = createWindow(webView)!!
        shadowOf(webView).webChromeClient.onCloseWindow(closedByPage)
        assertNull(closedByPage.parent)
        GpmWebView.executeJavaScript(activity, "inMain()")
        assertEquals("inMain()", shadowOf(webView).lastEvaluatedJavascript)

        closeOverlay()
        // Without supportMultipleWindows, onCreateWindow returns false and no window is made.
        assertNull(createWindow(open()))
    }

    @Test
    fun downloadIsEnqueued() {
        val webView = open()
        // The filename from the Content-Disposition value becomes the request title and the last
        // part of the destination. The user agent is sent as a User-Agent header.
        shadowOf(webView).downloadListener.onDownloadStart("https://a.example/get?id=1", "Agent/1",
            "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("https://a.example/get?id=1", request.uri.toString())
        assertEquals("report.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        assertTrue(request.destination.toString().endsWith("/report.pdf"))
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "Agent/1" })
    }

    @Test
    fun fileChooserResultReachesThePage() {
        val webView = open()
        // Minimal params for a single-file chooser. createIntent gives the intent that the client
        // starts for a result.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val chosen = mutableListOf<List<Uri>?>()
        fun choose(): Intent {
            // Returning true means the client will answer the ValueCallback. Each call then starts
            // the chooser for a result.
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { chosen += it?.toList() }, params))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        val (a, b) = Uri.parse("content://a/1") to Uri.parse("content://a/2")
        val intent = choose()
        assertEquals(Intent.ACTION_GET_CONTENT, intent.action)
        // A single data URI gives a one-item list and a cancel gives null. A ClipData with two
        // items gives both URIs in order, so each of the three choosers is answered once.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(a))
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        val both = Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_OK, both)
        assertEquals(listOf(listOf(a), null, listOf(a, b)), chosen)
    }

    @Test
    fun permissionRequestsAreGrantedOrDeniedByTheUser() {
        val webView = open()
        val answers = mutableListOf<String>()
        fun request() = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(url)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answers += "grant " + resources.joinToString() }
            override fun deny() { answers += "deny" }
        }
        val chrome = shadowOf(webView).webChromeClient
        // Each request shows a dialog. The positive button grants the requested resources and the
        // negative button denies the request.
        chrome.onPermissionRequest(request())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        chrome.onPermissionRequest(request())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // A client from a fragment that was never attached denies the request straight away,
        // without any click.
        WebViewFragment().GpmWebChromeClient().onPermissionRequest(request())
        assertEquals(listOf("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny", "deny"), answers)
    }

    @Test
    fun customViewIsShownOverTheWindowAndHidden() {
        val webView = open()
        val video = View(activity)
        // onShowCustomView attaches the view to the window, and onHideCustomView detaches it
        // again.
        shadowOf(webView).webChromeClient.onShowCustomView(video, null)
        idle()
        assertTrue(video.isAttachedToWindow)
        shadowOf(webView).webChromeClient.onHideCustomView()
        idle()
        assertFalse(video.isAttachedToWindow)
    }
}
