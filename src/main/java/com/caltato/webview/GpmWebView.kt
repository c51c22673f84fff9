package com.caltato.webview

import android.app.Activity
import com.caltato.webview.internal.WebViewManager
import com.caltato.webview.internal.WebViewSafeBrowsing

/**
 * Class to render an html file, an html string or any url.
 */
object GpmWebView {

    /**
     *
     * Indicates if webview can go back.
     *
     */
    @JvmStatic
    fun canGoBack(): Boolean {

        // Queries take no Activity, while every state-changing call below passes the caller's
        // activity on to WebViewManager.
        return WebViewManager.canGoBack()
    }

    /**
     *
     * Indicates if webview can go forward.
     *
     */
    @JvmStatic
    fun canGoForward(): Boolean {

        return WebViewManager.canGoForward()
    }

    /**
     *
     * Closes the current opened WebView.
     *
     * @param activity activity to execute this operation.
     *
     */
    @JvmStatic
    fun close(activity: Activity) {

        // Acts through WebViewManager; the safe browsing screen is opened through
        // WebViewSafeBrowsing instead.
        WebViewManager.close(activity)
    }

    /**
     *
     * Executes a script of javascript.
     *
     * @param activity activity to execute this operation.
     *
     * @param script javascript script.
     */
    @JvmStatic
    fun executeJavaScript(activity: Activity, script: String) {

        // The script is forwarded unchanged, with no escaping or wrapping done here.
        WebViewManager.evaluateJavaScript(activity, script)
    }

    /**
     *
     * Indicates current height of webview.
     *
     */
    @JvmStatic
    fun getHeight(): Int {

        return WebViewManager.getHeight()
    }

    /**
     *
     * Indicates current width of webview.
     *
     */
    @JvmStatic
    fun getWidth(): Int {

        return WebViewManager.getWidth()
    }

    /**
     *
     * Indicates current X-Position of webview.
     *
     */
    @JvmStatic
    fun getX(): Int {

        return WebViewManager.getX()
    }


    /**
     *
     * Indicates current Y-Position of webview.
     *
     */
    @JvmStatic
    fun getY(): Int {

        return WebViewManager.getY()
    }


    /**
     *
     * Runs "goBack" to the previous screen.
     *
     * @param activity activity to execute this operation.
     *
     */
    @JvmStatic
    fun goBack(activity: Activity) {

        WebViewManager.goBack(activity)
    }

    /**
     *
     * Runs "goForward" to the next screen.
     *
     * @param activity activity to execute this operation.
     *
     */
    @JvmStatic
    fun goForward(activity: Activity) {

        WebViewManager.goForward(activity)
    }

    /**
     *
     * Indicates if WebView is active.
     *
     */
    @JvmStatic
    fun isActive(): Boolean {

        return WebViewManager.isActive()
    }

    /**
     *
     * Redirects to a webbrowser with the url.
     *
     * @param activity activity to execute this operation.
     *
     * @param url url string value
     *
     */
    @JvmStatic
    fun openWebBrowser(activity: Activity, url: String) {

        // Unlike showUrl, this takes no configuration, whitelist or callback.
        WebViewManager.openWebBrowser(activity, url)
    }

    /**
     *
     * Sets margins of webview.
     *
     * @param activity activity to execute this operation.
     *
     * @param marginLeft margin-left to webview.
     * @param marginTop margin-top to webview.
     * @param marginRight margin-right to webview.
     * @param marginBottom margin-bottom to webview.
     *
     */
    @JvmStatic
    fun setMargins(activity: Activity, marginLeft: Int, marginTop: Int,
                   marginRight: Int, marginBottom: Int) {

        WebViewManager.setMargins(activity, marginLeft, marginTop,
            marginRight, marginBottom)
    }

    /**
     *
     * Sets orientation of webview.
     *
     * @param activity activity to execute this operation.
     *
     * @param value orientation value.
     *
     */
    @JvmStatic
    fun setOrientation(activity: Activity, value: Int) {

        // The orientation value is forwarded as given; no range is checked here.
        WebViewManager.setOrientation(activity, value)
    }

    /**
     *
     * Sets a new position of webview.
     *
     * @param activity activity to execute this operation.
     *
     * @param x x-position.
     * @param y y-position.
     *
     */
    @JvmStatic
    fun setPosition(activity: Activity, x: Int, y: Int) {

        // Coordinates are forwarded as given, with no bounds checking at this level.
        WebViewManager.setPosition(activity, x, y)
    }

    /**
     *
     * Sets a new width and height of webview.
     *
     * @param activity activity to execute this operation.
     *
     * @param width new width.
     * @param height new height.
     *
     */
    @JvmStatic
    fun setSize(activity: Activity, width: Int, height: Int) {

        // Width and height are forwarded as given; zero or negative values are not rejected here.
        WebViewManager.setSize(activity, width, height)
    }

    /**
     *
     * Renders an Html local file to WebView.
     *
     * @param activity activity to execute this operation.
     *
     * @param filepath Html file.
     *
     * @param properties options to configure this behavior.
     *
     * @param whiteListUrls list of urls to be allowed to navigate in.
     *
     * @param callback callback.
     */
    @JvmStatic
    fun showHtmlFile(activity: Activity, filepath: String, properties: GpmWebViewConfiguration? = null,
                     whiteListUrls: MutableList<String>? = null, callback: GpmWebViewCallback? = null) {

        // The trailing parameters default to null, but without JvmOverloads Java callers must
        // still pass all five arguments.
        WebViewManager.showHtmlFile(activity, filepath, properties, whiteListUrls, callback)
    }


    /**
     *
     * Renders an Html string to WebView.
     *
     * @param activity activity to execute this operation.
     *
     * @param htmlString Html content.
     *
     * @param properties options to configure this behavior.
     *
     * @param whiteListUrls list of urls to be allowed to navigate in.
     *
     * @param callback callback.
     */
    @JvmStatic
    fun showHtmlString(activity: Activity, htmlString: String, properties: GpmWebViewConfiguration? = null,
                     whiteListUrls: MutableList<String>? = null, callback: GpmWebViewCallback? = null) {

        // Takes the same arguments as showHtmlFile, except that htmlString is the markup itself
        // rather than a file path.
        WebViewManager.showHtmlString(activity, htmlString, properties, whiteListUrls, callback)
    }

    /**
     *
     * Shows url into SafeBrowsing screen.
     *
     * @param activity activity to execute this operation.
     *
     * @param url Url to render.
     *
     * @param properties options to configure this behavior.
     *
     * @param callback callback.
     */
    @JvmStatic
    fun showSafeBrowsing(activity: Activity, url: String, properties: GpmSafeBrowsingConfiguration? = null,
                         callback: GpmWebViewCallback? = null) {

        // Routed to WebViewSafeBrowsing rather than WebViewManager. It takes no whitelist, and it
        // uses GpmSafeBrowsingConfiguration instead of GpmWebViewConfiguration.
        WebViewSafeBrowsing.showUrl(activity, url, properties, callback)
    }


    /**
     *
     * Loads an Url to WebView.
     *
     * @param activity activity to execute this operation.
     *
     * @param url Url to render.
     *
     * @param properties options to configure this behavior.
     *
     * @param whiteListUrls list of urls to be allowed to navigate in.
     *
     * @param callback callback.
     */
    @JvmStatic
    fun showUrl(activity: Activity, url: String, properties: GpmWebViewConfiguration? = null,
                whiteListUrls: MutableList<String>? = null, callback: GpmWebViewCallback? = null) {

        // whiteListUrls is a MutableList passed by reference, so the caller's own list object
        // reaches WebViewManager.
        WebViewManager.showUrl(activity, url, properties, whiteListUrls, callback)
    }
}
