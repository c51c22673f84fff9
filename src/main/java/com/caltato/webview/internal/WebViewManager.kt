/*
 * Keeps a single web view session: it validates the content to show, creates one WebViewFragment,
 * and routes events to the caller's callback until closeProcess resets everything. The show
 * methods check their input, pack it into a Bundle under the keys "url", "htmlString", "loadType"
 * and "configuration", and hand it to showWebView. showWebView refuses a second session while a
 * fragment is still reachable. The fragment is held only through a WeakReference, so every
 * accessor returns a default such as 0 or false once the fragment is gone. Scheme lists are kept
 * from open to close so that shouldHandleCustomSchemeForEvent can match navigated URLs and run the
 * commands tied to the matched scheme.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil

import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException

import java.lang.ref.WeakReference
import java.util.Locale

internal object WebViewManager {
    private const val TAG = "WebViewManager"
    /**
     * Weak, so this object does not keep a fragment alive; closeProcess clears it to null.
     */
    private var webFragment: WeakReference<WebViewFragment>? = null
    /**
     * Receives OPEN errors, SCHEME and CLOSE events, and anything passed to raiseCallback; it is
     * null between sessions.
     */
    private var eventCallback: GpmWebViewCallback? = null
    private var savedSchemeList: List<String>? = null
    private var savedSchemeCommandList: List<String>? = null

    internal val webViewFragment: WebViewFragment?
        get() = webFragment?.get()

    /**
     * Copies each list, so later changes by the caller do not reach the saved lists. A null
     * argument leaves the earlier saved value in place rather than clearing it.
     */
    private fun setSchemeEvent(schemeList: List<String>?, schemeCommandList: List<String>?) {
        schemeList?.let { list ->
            savedSchemeList = list.toList()
            savedSchemeList?.forEach {
                Logger.d(TAG, "scheme add : $it")
            }
        }
        schemeCommandList?.let { list ->
            savedSchemeCommandList = list.toList()
            savedSchemeCommandList?.forEach {
                Logger.d(TAG, "schemeCommand add : $it")
            }
        }
    }

    private fun showWebView(
        activity: Activity,
        bundle: Bundle,
        schemeList: List<String>? = null,
        schemeCommandList: List<String>? = null,
        callback: GpmWebViewCallback? = null,
    ) {
        // A reachable fragment means a session is open, so the request fails with ALREADY_OPEN and
        // the current callback, lists and fragment stay as they are.
        if (webViewFragment != null) {
            Logger.w(TAG, "WebView already open.")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.ALREADY_OPEN, "WebView already open."),
            )
            return
        }

        // Set before init, so anything raised through raiseCallback from then on reaches this
        // callback.
        eventCallback = callback
        setSchemeEvent(schemeList, schemeCommandList)

        // Held strongly here until init hands it to the fragment manager
        val fragment = WebViewFragment()
        webFragment = WeakReference(fragment)
        fragment.init(activity, bundle)
    }

    /**
     * Queries read the fragment on the caller's thread and fall back to false or 0 when no
     * fragment is reachable.
     */
    fun canGoBack(): Boolean {
        return webViewFragment?.canGoBack() ?: false
    }

    fun canGoForward(): Boolean {
        return webViewFragment?.canGoForward() ?: false
    }

    /**
     * Does not reset the saved state itself; that happens in closeProcess.
     */
    fun close(activity: Activity) {
        webViewFragment?.closeFragment()
    }

    /**
     * Fires CLOSE, with an exception that may be null, before clearing the callback. Once
     * webFragment is null, showWebView accepts a new session.
     */
    fun closeProcess(exception: GpmWebViewException?) {
        Logger.d(TAG, "closeProcess : $exception")
        eventCallback?.onEvent(GpmWebViewCallbackType.CLOSE, null, exception)
        savedSchemeList = null
        savedSchemeCommandList = null
        eventCallback = null
        webFragment = null
    }

    /**
     * Posts the call to the UI thread, where WebView calls belong. The fragment is looked up when
     * the block runs, so a fragment closed in between is skipped.
     */
    fun evaluateJavaScript(activity: Activity, jsString: String) {
        activity.runOnUiThread { webViewFragment?.evaluateJavaScript(jsString) }
    }

    fun getHeight(): Int {
        return webViewFragment?.getHeight() ?: 0
    }

    fun getWidth(): Int {
        return webViewFragment?.getWidth() ?: 0
    }

    fun getX(): Int {
        return webViewFragment?.getX() ?: 0
    }

    fun getY(): Int {
        return webViewFragment?.getY() ?: 0
    }

    fun goBack(activity: Activity) {
        activity.runOnUiThread { webViewFragment?.goBack() }
    }

    fun goForward(activity: Activity) {
        activity.runOnUiThread { webViewFragment?.goForward() }
    }

    fun isActive(): Boolean {
        return webViewFragment?.isActive() ?: false
    }

    /**
     * Hands the URL to whatever activity handles ACTION_VIEW. Any exception, such as no matching
     * activity, is logged and swallowed.
     */
    fun openWebBrowser(activity: Activity, url: String) {
        try {
            Uri.parse(url)?.let { uri ->
                Logger.d(TAG, "openWebBrowser : $url")
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } ?: Logger.w(TAG, "scheme Syntax exception : $url")
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w(TAG, "Exception : ${e.message}")
        }
    }

    fun raiseCallback(type: GpmWebViewCallbackType, data: String?, error: GpmWebViewException?) {
        eventCallback?.onEvent(type, data, error)
    }

    fun setMargins(activity: Activity, left: Int, top: Int, right: Int, bottom: Int) {
        activity.runOnUiThread { webViewFragment?.setMargins(left, top, right, bottom) }
    }

    /**
     * Returns early with a warning when no fragment exists, unlike the other setters, which just
     * skip the call inside the UI block.
     */
    fun setOrientation(activity: Activity, orientation: Int) {
        if (webViewFragment == null) {
            Logger.w(TAG, "WebView instance is null.")
            return
        }
        activity.runOnUiThread { webViewFragment?.setOrientation(orientation) }
    }

    fun setPosition(activity: Activity, x: Int, y: Int) {
        activity.runOnUiThread { webViewFragment?.setPosition(x, y) }
    }

    fun setSize(activity: Activity, width: Int, height: Int) {
        activity.runOnUiThread { webViewFragment?.setSize(width, height) }
    }

    fun shouldHandleCustomSchemeForEvent(url: String): Boolean {
        var matchUrl = false
        Logger.d(TAG, "shouldHandleCustomScheme : $url")
        val schemeList = savedSchemeList
        // Without a saved list nothing matches and no callback fires.
        if (schemeList == null) {
            return matchUrl
        }
        for (scheme in schemeList) {
            if (url.lowercase(Locale.getDefault()).contains(scheme.lowercase(Locale.getDefault()))) {
                matchUrl = true
                eventCallback?.onEvent(GpmWebViewCallbackType.SCHEME, url, null)
                customSchemePostCommand(scheme)
                break
            }
        }
        return matchUrl
    }

    // Each command has the form "scheme|action[|argument]".
    private fun customSchemePostCommand(scheme: String) {
        // Every command whose first field equals the scheme, ignoring case, runs in list order, so
        // one scheme can trigger several actions. For example, "myapp|executeJavascript|init()"
        // runs init(). An argument that contains "|" is cut at its first bar, since only
        // options[2] is used.
        savedSchemeCommandList?.forEach { command ->
            val options = command.split("|")
            // Entries with fewer than two fields are skipped.
            if (options.size < 2) {
                return@forEach
            }

            if (scheme.equals(options[0], ignoreCase = true)) {
                // When this is null, executeJavascript and close do nothing.
                val activity = webViewFragment?.getActivity()

                // Unknown action names are ignored.
                when (options[1]) {
                    "executeJavascript" -> {
                        if (options.size > 2) {
                            activity?.let { evaluateJavaScript(it, options[2]) }
                        }
                    }
                    "loadUrl" -> {
                        if (options.size > 2) {
                            // Called on the current thread, not posted to the UI thread as
                            // executeJavascript is.
                            webViewFragment?.loadUrl(options[2])
                        }
                    }
                    "close" -> {
                        activity?.let { close(it) }
                    }
                }
            }
        }
    }

    fun showHtmlFile(
        activity: Activity,
        filepath: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null,
    ) {
        if (!URLUtil.isAssetUrl(filepath)) {
            Logger.w(TAG, "The custom scheme should be started by 'file:///android_asset/'.  ($filepath)")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid file path."),
            )
            return
        }

        val bundle = Bundle()
        bundle.putString("url", filepath)
        // The same configuration also supplies the scheme command list passed below.
        configuration?.let { bundle.putSerializable("configuration", it) }
        showWebView(
            activity,
            bundle,
            schemeList,
            configuration?.schemeCommandList,
            callback)
    }

    fun showHtmlString(
        activity: Activity,
        htmlString: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null,
    ) {
        // Only an empty string is rejected; the content itself is not checked.
        if (htmlString.isEmpty()) {
            Logger.w(TAG, "Invalid HTML string.")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid HTML string."),
            )
            return
        }

        val bundle = Bundle()
        bundle.putString("htmlString", htmlString)
        // Only this path sets "loadType"; the file and URL paths put just "url".
        bundle.putString("loadType", WebViewLoadType.HTML_STRING.value)
        configuration?.let { bundle.putSerializable("configuration", it) }
        showWebView(
            activity,
            bundle,
            schemeList,
            configuration?.schemeCommandList,
            callback)
    }

    fun showUrl(
        activity: Activity,
        url: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null,
    ) {
        if (!URLUtil.isNetworkUrl(url)) {
            Logger.w(TAG, "The custom scheme should be started by 'http://' or 'https://'.  ($url)")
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

        val bundle = Bundle()
        bundle.putString("url", url)
        configuration?.let { bundle.putSerializable("configuration", it) }
        showWebView(
            activity,
            bundle,
            schemeList,
            configuration?.schemeCommandList,
            callback)
    }
}
