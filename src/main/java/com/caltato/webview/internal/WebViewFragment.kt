/*
 * Shows web content in a WebView layered over a host Activity, with an optional navigation bar,
 * popup sizing and stacked sub-windows. init reads a GpmWebViewConfiguration from a Bundle,
 * attaches the fragment with no container, inflates the layout into its own FrameLayout placed
 * over the activity's content, configures the WebView and loads a URL or an HTML string.
 * GpmWebViewClient and GpmWebChromeClient handle page events, custom schemes, popups, permissions,
 * fullscreen views and file choosers, and report events through WebViewManager.raiseCallback. Open
 * sub-windows form a stack in subWebViewList, and the top of that stack receives back, forward,
 * load and script calls. Most UI work is posted to the activity's UI thread, and methods that
 * touch theView need init's posted work to have finished.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewStyle
import com.caltato.webview.R
import java.lang.ref.WeakReference
import java.net.URISyntaxException

/**
 * The activity is held only weakly, while the views live in lateinit fields set during init; once
 * the activity has been collected, the methods that start with getParentActivity return early and
 * do nothing.
 */
class WebViewFragment : Fragment() {

    /**
     * init reads the bundle keys, and onActivityResult uses the request codes to recognise file
     * chooser results. updateViewSize uses POPUP_MARGIN as raw pixels, with no dp conversion.
     */
    companion object {
        const val TAG = "WebViewFragment"

        /** URL */
        const val BUNDLE_KEY_URL = "url"
        /** HTML String */
        const val BUNDLE_KEY_HTML_STRING = "htmlString"
        /** Load type */
        const val BUNDLE_KEY_LOAD_TYPE = "loadType"
        /** Configuration */
        const val BUNDLE_KEY_CONFIGURATION = "configuration"
        /** File chooser request code(for Lollipop) */
        const val FILECHOOSER_REQUEST_CODE_LOLLIPOP = 1002

        /** File chooser request code */
        const val FILECHOOSER_REQUEST_CODE = 1001

        /** Alpha when button disabled */
        const val BUTTON_DISABLE_ALPHA = 0.3f

        /** Alpha when button enabled */
        const val BUTTON_ENABLE_ALPHA = 1f

        /** Popup margin */
        const val POPUP_MARGIN = 50
    }

    /** File upload callback (single file) */
    private var fileUploadMessage: ValueCallback<Uri>? = null

    /** Webview instance */
    private var webView: WebView? = null

    /** Root view of the fragment */
    private lateinit var theView: View

    /** File upload callback */
    private var fileUploadPathCallback: ValueCallback<Array<Uri>>? = null

    /** List of Sub Web View */
    private val subWebViewList = arrayListOf<WebView>()

    /**
     * Listener for custom scheme URLs
     */
    private val webViewListener = object : WebViewListener {
        // A true result from WebViewManager ends the scheme handling in
        // GpmWebViewClient.handleUrlLoading and stops the WebView from loading the URL.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return WebViewManager.shouldHandleCustomSchemeForEvent(url)
        }
    }

    /**
     * Configuration
     */
    private lateinit var configuration: GpmWebViewConfiguration

    /** Parent Activity */
    private var parentActivity: WeakReference<Activity>? = null

    /** Parent layout */
    private lateinit var parentLayout: FrameLayout

    /** Title view */
    private lateinit var titleView: TextView


    /** Back button */
    private lateinit var backButton: View

    /** Forward button */
    private lateinit var forwardButton: View

    /** Close button */
    private lateinit var closeButton: View

    /** Navigation bar */
    private lateinit var navigationBar: View

    /** Title text */
    private var titleText: String? = null

    /** True if WebView instance is active */
    private var active = false

    /**
     * Key Listener
     */
    private val keyListener = object : View.OnKeyListener {
        // The root view and every WebView share this listener. Only the key-down of BACK is
        // consumed, so one press leads to one onBackPressed call, while the key-up and all other
        // keys go on to normal handling.
        override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event!!.action == KeyEvent.ACTION_DOWN) {
                    onBackPressed()
                    return true
                }
            }
            return false
        }
    }

    /** ============================================== Private Method ============================================== */

    /**
     * Call Javascript
     *
     * @param jsString Javascript String
     */
    private fun evaluateJavaScript(view: WebView?, jsString: String) {
        // Result is ignored
        view?.evaluateJavascript(jsString) { }
    }

    /**
     * Call Javascript
     *
     * @param jsString Javascript String
     */
    fun evaluateJavaScript(jsString: String) {
        // Scripts go to the foreground view: the newest sub-window when one is open, otherwise the
        // main WebView.
        evaluateJavaScript(getCurrentWebView(), jsString)
    }

    /**
     * Convert DP to Pixel
     *
     * @param dp DP value
     *
     * @return Pixel value
     */
    private fun convertDpToPixel(dp: Int): Int {
        // Scales by densityDpi over the 160 dpi baseline. On a 480 dpi screen the factor is 3.0,
        // so 10 dp gives 30 px. With no activity the input comes back unchanged.
        val parentActivity = getParentActivity() ?: return dp
        val metrics = DisplayMetrics()
        val windowManager = parentActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealMetrics(metrics)
        return (dp * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())).toInt()
    }

    /**
     * Convert Pixel to DP
     *
     * @param px Pixel value
     * @return DP value
     */
    private fun convertPixelsToDp(px: Int): Int {
        val parentActivity = getParentActivity() ?: return px
        val metrics = DisplayMetrics()
        val windowManager = parentActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealMetrics(metrics)

        // Uses the same factor as convertDpToPixel in reverse. On a 480 dpi screen 95 px gives
        // 31.66, which toInt truncates to 31 dp.
        return (px / (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())).toInt()
    }

    // ============================================== Inner class ==============================================
    /**
     * WebViewClient handling page events and custom schemes.
     */
    inner class GpmWebViewClient : WebViewClient() {
        /**
         * onPageStarted sets this and the end of onPageFinished clears it, so the finish work runs
         * once per started load; a finish with no matching start skips the PAGE_LOAD callback and
         * the script injection.
         */
        private var isPageStarted: Boolean = false
        /**
         * Start time in epoch milliseconds; its only use is the load time logged in
         * onPageFinished.
         */
        private var pageStartedTime = 0L

        //=========================================================================
        // Overrided specific scheme or url (WebViewClient.shouldOverrideUrlLoading(WebView view, String url))
        //=========================================================================
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Both overloads go through handleUrlLoading, so older and newer WebView entry points
            // follow the same scheme rules.
            return handleUrlLoading(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return handleUrlLoading(view, request.url.toString())
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError
        ) {
            Logger.d(
                TAG,
                "onReceivedError(url :${request?.url}, errorCode : ${error.errorCode}, description : ${error.description})"
            )
            // Only logs the error; the error page and behaviour stay those of the base
            // WebViewClient.
            super.onReceivedError(view, request, error)
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            response: WebResourceResponse?
        ) {
            // HTTP status errors such as 404 are only logged, and the page the server sent is
            // still shown.
            Logger.d(TAG, "onReceivedHttpError(url : ${request?.url}, code : ${response?.statusCode})")
            super.onReceivedHttpError(view, request, response)
        }

        /**
         * Returns true when the URL was handled outside this WebView and must not load, and false
         * to let the WebView load it. The checks run in order: WebViewManager's custom-scheme
         * check, then http(s) and javascript URLs loading in place, then intent: URLs opening an
         * installed app or its store page, then market: URLs opening the store, and finally any
         * other scheme offered to the system. A failure in any of the last three is logged and
         * falls through to false.
         */
        private fun handleUrlLoading(view: WebView, url: String): Boolean {
            var result = false
            // Call webViewListener.shouldOverrideUrlLoading
            if (webViewListener.shouldOverrideUrlLoading(view, url)) {
                return true
            }
            // Handle specific scheme
            when {
                // http=running on webView, https=running on webView
                URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url) -> result = false

                // intent=running on package
                url.startsWith("intent:") -> {
                    try {
                        // URI_INTENT_SCHEME parses the intent: syntax, including its package= part
                        // and extras, into an Intent.
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        // Only a browsable activity of the package may start, never a named component
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        val packageManager = view.context.packageManager
                        // The package is read with !!, so an intent URL with no package= throws
                        // here; the catch below logs it and the URL is left to the WebView. When
                        // the package has a launch intent the parsed intent is started; otherwise
                        // the store page for that package id is opened.
                        if (packageManager.getLaunchIntentForPackage(intent.`package`!!) != null) {
                            view.context.startActivity(intent)
                        } else {
                            // go to google play using market intent
                            view.context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + intent.`package`!!)
                                )
                            )
                        }
                        // Returned from both the app branch and the store branch, so the WebView
                        // never loads the intent: URL itself.
                        return true
                    } catch (e: Exception) {
                        Logger.d(TAG, "package Exception : " + e.message)
                    }
                }
                // market=running on google play
                url.startsWith("market://") -> {
                    try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        // A market: URL has no intent: prefix, so parseUri yields a plain
                        // ACTION_VIEW intent carrying that URL, which starts the store app. If no
                        // app can take it, the exception is logged and false is returned.
                        intent?.let {
                            // run google play
                            view.context.startActivity(intent)
                        }
                        return true
                    } catch (e: URISyntaxException) {
                        Logger.d(TAG, "URISyntaxException : " + e.message)
                    } catch (e: Exception) {
                        Logger.d(TAG, "market:// Exception : " + e.message)
                    }
                }
                else -> {
                    try {
                        // Any other scheme, such as tel: or mailto:, goes to the system as
                        // ACTION_VIEW. If no app can handle it, startActivity throws, the error is
                        // logged, and the method returns false.
                        val uri = Uri.parse(url)
                        view.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        return true
                    } catch (e: URISyntaxException) {
                        Logger.d(TAG, "URISyntaxException : " + e.message)
                    } catch (e: Exception) {
                        Logger.d(TAG, "Unknown scheme Exception : " + e.message)
                    }
                }
            }
            return result
        }

        //=========================================================================
        // Callback : method when page start to load.
        //=========================================================================
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // PAGE_STARTED is raised for every started load, including loads in sub-windows, since
            // each sub-window gets its own instance of this client.
            WebViewManager.raiseCallback(GpmWebViewCallbackType.PAGE_STARTED, url, null)

            // Record page load start time
            pageStartedTime = System.currentTimeMillis()

            // The buttons are refreshed at both the start and the finish of a load. The update is
            // posted to the UI thread, so it reads the history at the moment it runs.
            updateStepButtonEnabled()

            isPageStarted = true
            super.onPageStarted(view, url, favicon)
        }

        //=========================================================================
        // Callback : method when Page Loading is finished
        //=========================================================================
        override fun onPageFinished(view: WebView?, url: String?) {
            // Measured from the most recent onPageStarted seen by this client instance.
            Logger.d(TAG, "Page loading time: ${System.currentTimeMillis() - pageStartedTime}ms")

            // Only a finish that follows a recorded start refreshes the buttons and raises
            // PAGE_LOAD; a null or empty URL raises nothing.
            if (isPageStarted) {
                // Modify state of prev, next buttons state
                updateStepButtonEnabled()

                // Raise callback
                if (url != null && url.isNotEmpty()) {
                    WebViewManager.raiseCallback(GpmWebViewCallbackType.PAGE_LOAD, url, null)
                }
            }
            // super runs before the configured addJavascript is evaluated, and the flag is cleared
            // only after that check. The script therefore runs at most once per started load,
            // after the page has finished.
            super.onPageFinished(view, url)

            // Insert javascript after DOM loading
            if (isPageStarted && configuration.addJavascript != null) {
                // Result is ignored
                view?.evaluateJavascript(configuration.addJavascript!!) { }
            }
            isPageStarted = false
        }
    }

    //=========================================================================
    // Manage web page behaviors for WebView
    //=========================================================================
    inner class GpmWebChromeClient : WebChromeClient() {
        /**
         * The fullscreen view currently added to the window manager, or null when none is shown;
         * onShowCustomView uses it to tell a repeated show request from a first one.
         */
        private var customView: View? = null
        private var customViewCallback: CustomViewCallback? = null

        /**
         * Runs when a sub-window's page closes itself. onCreateWindow added the sub-window as a
         * child of the WebView that opened it, which explains the cast of its parent. The
         * sub-window is then dropped from the stack and destroyed, and the buttons are refreshed
         * for the view now on top. If back or the close button already took it off the list,
         * remove finds nothing and only the view removal and destroy take effect.
         */
        override fun onCloseWindow(window: WebView?) {
            // Remove Sub Web View
            super.onCloseWindow(window)
            (window?.parent as? WebView)?.removeView(window)
            subWebViewList.remove(window)
            window?.destroy()

            updateStepButtonEnabled()
        }

        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            // Multi-window support is read from the main WebView even when a sub-window opens
            // another; both are set from the same configuration value.
            val parentWebView = this@WebViewFragment.webView!!
            // Check enabled Sub Web View
            val webSettings = parentWebView.settings
            if (webSettings.supportMultipleWindows()) {
                // Create Sub Web View
                val webView = WebView(getParentActivity()!!)
                // The new WebView is built on the activity and gets the same JavaScript,
                // multi-window and user agent settings as the main one. It also gets the shared
                // key listener, a fresh GpmWebViewClient and this same chrome client, so nested
                // popups come back through here.
                webView.settings.apply {
                    javaScriptEnabled = true
                    javaScriptCanOpenWindowsAutomatically = true
                    setSupportMultipleWindows(configuration.supportMultipleWindows)
                    if (!TextUtils.isEmpty(configuration.userAgentString)) {
                        userAgentString = configuration.userAgentString
                    }
                }
                webView.setOnKeyListener(keyListener)
                // Added over the opener's content, so it covers the page that opened it;
                // onCloseWindow relies on this parent when it removes the sub-window.
                view?.addView(webView)
                webView.webViewClient = GpmWebViewClient()
                webView.webChromeClient = this
                // Passing the new WebView through the transport and sending the message lets the
                // engine load the popup's content into it. The clients are set before this step,
                // so the new view's first events are already handled.
                val transport = resultMsg!!.obj as WebView.WebViewTransport
                transport.webView = webView
                resultMsg.sendToTarget()

                // Add Sub Web View
                subWebViewList.add(webView)

                // Raise Callback(MULTI_WINDOW_OPEN)
                WebViewManager.raiseCallback(GpmWebViewCallbackType.MULTI_WINDOW_OPEN, null, null)

                // Returning true tells WebView the window was created. Once MULTI_WINDOW_OPEN has
                // been raised, the new view is the foreground view for back, forward, loads and
                // scripts.
                return true
            } else {
                // Without multi-window support, the base class handles the request.
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
            }
        }

        override fun onPermissionRequestCanceled(request: PermissionRequest) {
            super.onPermissionRequestCanceled(request)
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            // With no activity there is nothing to show the question on, so the request is denied
            // at once.
            val parentActivity = getParentActivity()
            if (parentActivity == null) {
                request.deny()
                return
            }
            // The dialog is built on the UI thread and lists the page origin and every requested
            // resource. OK grants all of them together; Cancel or dismissing the dialog denies the
            // whole request.
            parentActivity.runOnUiThread {
                AlertDialog.Builder(parentActivity)
                    .setMessage("${request.origin} wants to use: ${request.resources.joinToString(", ")}")
                    .setPositiveButton(android.R.string.ok) { _, _ -> request.grant(request.resources) }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> request.deny() }
                    .setOnCancelListener { request.deny() }
                    .show()
            }
        }

        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            // A page title appears only when no title is configured, because updateTitleTextView
            // gives the configured titleText priority.
            updateTitleTextView(title)
        }

        /**
         * Called when the page enters fullscreen, such as for video. A request that arrives while
         * a view is already shown only hides the current one and does not show the new one.
         * Otherwise the view is added directly to the activity's window manager, above the
         * fragment's layout. The status bar is then hidden with the insets controller from API 30
         * and with FLAG_FULLSCREEN before that.
         */
        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            if (customView != null) {
                onHideCustomView()
                return
            }

            customView = view
            customViewCallback = callback

            getParentActivity()?.windowManager?.addView(
                customView, WindowManager.LayoutParams()
            )

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getParentActivity()?.window?.insetsController?.hide(WindowInsets.Type.statusBars())
            } else {
                getParentActivity()?.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
        }

        /**
         * Undoes onShowCustomView with the same API split, then removes the view from the window
         * manager and clears customView, so the next show counts as a first one.
         */
        override fun onHideCustomView() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getParentActivity()?.window?.insetsController?.show(WindowInsets.Type.statusBars())
            } else {
                getParentActivity()?.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }

            getParentActivity()?.windowManager?.removeView(customView)
            customView = null
        }

        // Legacy file chooser entry point
        override fun openFileChooser(uploadFile: ValueCallback<Uri>, acceptType: String, capture: String) {
            // Used by older WebView versions. It opens a system chooser for any openable content
            // of any type; acceptType and capture are not applied.
            fileUploadMessage = uploadFile
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = "*/*"
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_REQUEST_CODE)
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // A chooser that is still pending is answered with null first, which releases the
            // page's earlier file input before the new callback replaces it.
            fileUploadPathCallback?.onReceiveValue(null)
            fileUploadPathCallback = filePathCallback
            // createIntent builds the picker intent from the page's accepted types and its
            // multiple-selection flag.
            val intent = fileChooserParams.createIntent()
            try {
                startActivityForResult(intent, FILECHOOSER_REQUEST_CODE_LOLLIPOP)
            } catch (e: ActivityNotFoundException) {
                // If no activity can pick files, the stored callback is dropped and false is
                // returned, telling WebView this class will not answer it.
                fileUploadPathCallback = null
                return false
            }

            // True means onActivityResult will answer filePathCallback, with null if the user
            // cancels.
            return true
        }
    }

    /**
     * Get WebView DownloadListener (to handle download request)
     *
     * @return DownloadListener
     */
    private fun getDownloadListener(): DownloadListener {
        // Each download is queued with DownloadManager instead of being shown in the WebView. The
        // URL's cookies and the page's user agent are forwarded, so requests that rely on a
        // session still work. The file name is guessed from the URL, the Content-Disposition
        // header and the MIME type. The file goes to the public Downloads folder, with a
        // notification that stays after completion. The content length argument is ignored.
        return DownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimeType)

            val cookies = CookieManager.getInstance().getCookie(url)
            request.addRequestHeader("cookie", cookies)
            request.addRequestHeader("User-Agent", userAgent)
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimeType)
            )
            //==============================================================
            // Get DownloadManager instance through SystemService Request
            //==============================================================
            val dm = theView.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // theView is assigned later in the same UI-thread run of init that installs this
            // listener, so it is already set when a download callback arrives on that thread.
            dm.enqueue(request)
        }
    }

    /**
     * Back button pressed
     */
    private fun onBackPressed() {
        // Back button Callback
        val parentActivity = getParentActivity() ?: return
        // Back is resolved in this order: first the foreground view's history, then closing the
        // newest sub-window, then closing the fragment. When isBackButtonCloseCallbackUsed is set,
        // the last step only raises BACK_BUTTON_CLOSE and leaves the decision to the app.
        // stopLoading ends any load in progress before the history moves.
        parentActivity.runOnUiThread(object : Runnable {
            override fun run() {
                // Back button Callback
                val webView = getCurrentWebView()
                if (webView != null && webView.canGoBack()) {
                    webView.stopLoading()
                    webView.goBack()

                    WebViewManager.raiseCallback(GpmWebViewCallbackType.GO_BACK, null, null)
                } else {
                    // Closing a sub-window with back raises no MULTI_WINDOW_CLOSE, unlike the
                    // close button.
                    if (subWebViewList.size > 0) {
                        // Remove Sub Web View
                        val sub = subWebViewList.removeLast()
                        // The sub-window leaves the stack before its page is asked to close, so
                        // getCurrentWebView already returns the view beneath it for the button
                        // update and the focus request below.
                        evaluateJavaScript(sub, "window.close();")

                        // Update buttons state
                        updateStepButtonEnabled()

                        // Resume Parent Focus
                        getCurrentWebView()?.requestFocus()
                    } else {
                        if (!configuration.isBackButtonCloseCallbackUsed) {
                            closeFragment()
                        } else {
                            // Raise Callback(BACK_BUTTON_CLOSE)
                            WebViewManager.raiseCallback(GpmWebViewCallbackType.BACK_BUTTON_CLOSE, null, null)
                        }
                    }
                }
            }
        })
    }

    /**
     * Forward button pressed
     */
    private fun onForwardPressed() {
        val parentActivity = getParentActivity() ?: return
        // Forward has no fallback: with no forward history nothing happens and no callback is
        // raised.
        parentActivity.runOnUiThread(object : Runnable {
            override fun run() {
                // Forward button Callback
                val webView = getCurrentWebView()
                if (webView != null && webView.canGoForward()) {
                    webView.stopLoading()
                    webView.goForward()

                    WebViewManager.raiseCallback(GpmWebViewCallbackType.GO_FORWARD, null, null)
                }
            }
        })
    }

    /**
     * Set Close button
     */
    private fun setCloseButton(view: View) {
        closeButton = view.findViewById(R.id.close_button)
        // When any sub-window is open, the close button closes only the newest one and raises
        // MULTI_WINDOW_CLOSE; with none open, it closes the whole fragment.
        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (subWebViewList.size > 0) {
                    // Remove Sub Web View
                    val sub = subWebViewList.removeLast()
                    evaluateJavaScript(sub, "window.close();")

                    // Update buttons state
                    updateStepButtonEnabled()

                    // Resume Parent Focus
                    getCurrentWebView()?.requestFocus()

                    // Raise Callback(MULTI_WINDOW_CLOSE)
                    WebViewManager.raiseCallback(GpmWebViewCallbackType.MULTI_WINDOW_CLOSE, null, null)
                } else {
                    closeFragment()
                }
            }
        })
    }

    /**
     * Set Navigation bar
     */
    private fun setNavigationBar(view: View) {
        titleView = view.findViewById(R.id.title_view)
        backButton = view.findViewById(R.id.back_button)
        forwardButton = view.findViewById(R.id.forward_button)
        // init calls setCloseButton first, so this lookup returns the same view and its click
        // listener is kept.
        closeButton = view.findViewById(R.id.close_button)
        navigationBar = view.findViewById(R.id.navigation_bar)

        // Each part is shown or removed as the configuration says; GONE frees the space instead of
        // leaving a blank area.
        navigationBar.visibility = if (configuration.isNavigationBarVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }

        backButton.visibility = if (configuration.isBackButtonVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }

        forwardButton.visibility = if (configuration.isForwardButtonVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }

        closeButton.visibility = if (configuration.isCloseButtonVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }

        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })

        forwardButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onForwardPressed()
            }
        })

        // The configured title is stored before the first update; passing null shows it, or leaves
        // the text empty when no title is configured.
        titleText = configuration.title
        updateTitleTextView(null)
        // Activity.runOnUiThread runs at once when already on the UI thread, and webView has not
        // been assigned yet at this point, so both buttons start disabled at 0.3 alpha.
        updateStepButtonEnabled()

        navigationBar.setBackgroundColor(configuration.navigationBarColor)
        // Taps on the bar outside its buttons raise TAP_NAVI_BAR, while the buttons handle their
        // own clicks.
        navigationBar.setOnClickListener {
            WebViewManager.raiseCallback(GpmWebViewCallbackType.TAP_NAVI_BAR, null, null)
        }
    }

    /**
     * check WebViewManager is started
     *
     * @return true: This WebView object is started, false: This WebView object is not started.
     */
    fun isActive(): Boolean {
        // Set to true at the end of init's UI work and to false in onDestroy, so it stays false
        // while init's posted work is still pending.
        return active
    }

    /**
     * Get current foreground web view
     */
    private fun getCurrentWebView(): WebView? {
        // The list works as a stack: the newest sub-window is last and is the foreground view.
        // With none open, the main WebView is returned, which is null before init has run.
        return if (subWebViewList.size > 0) {
            subWebViewList.last()
        } else {
            webView
        }
    }

    /**
     * Set view properties based on configuration
     */
    private fun updateViewSize(view: View) {
        // Computes placement from the configuration and the real screen size. Non-popup styles
        // fill the screen at 0,0. For POPUP the default is a 50 px margin on every side, a
        // configured position or size replaces the matching default, and configured margins
        // override both. Example on 1080 x 1920: the defaults give 50,50 and 980 x 1820; margins
        // of 100 left and right and 200 top and bottom give 100,200 and 880 x 1520. When margins
        // are set, sizeWidth and sizeHeight are ignored.
        val parentActivity = getParentActivity() ?: return
        val metrics = DisplayMetrics().apply {
            val window = parentActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            window.defaultDisplay.getRealMetrics(this)
        }
        // Screen size
        var screenWidth = metrics.widthPixels
        var screenHeight = metrics.heightPixels

        // Position
        var positionX = 0
        var positionY = 0

        // When style is popup
        if (configuration.style == GpmWebViewStyle.POPUP) {
            // Set default position and size
            positionX = POPUP_MARGIN
            positionY = POPUP_MARGIN
            var popupWidth = screenWidth - POPUP_MARGIN * 2   // margin left & right
            var popupHeight = screenHeight - POPUP_MARGIN * 2  // margin top & bottom

            if (configuration.hasPosition) {
                positionX = configuration.positionX
                positionY = configuration.positionY
            }

            if (configuration.hasSize) {
                popupWidth = configuration.sizeWidth
                popupHeight = configuration.sizeHeight
            }

            if (configuration.hasMargins) {
                // Margins are applied to the full screen size
                positionX = configuration.marginsLeft
                positionY = configuration.marginsTop
                // If the margins use up the whole width, for example 600 + 600 on a 1080 px
                // screen, the full screen width is kept instead of a zero or negative width; the
                // height follows the same rule.
                screenWidth = if (screenWidth - configuration.marginsRight - configuration.marginsLeft > 0) {
                    screenWidth - configuration.marginsRight - configuration.marginsLeft
                } else {
                    screenWidth
                }
                screenHeight = if (screenHeight - configuration.marginsBottom - configuration.marginsTop > 0) {
                    screenHeight - configuration.marginsBottom - configuration.marginsTop
                } else {
                    screenHeight
                }
            } else {
                screenWidth = popupWidth
                screenHeight = popupHeight
            }
        }

        // Reset margin and size of view
        val layoutParams: FrameLayout.LayoutParams? = view.layoutParams as FrameLayout.LayoutParams?
        layoutParams?.leftMargin = positionX
        layoutParams?.topMargin = positionY
        layoutParams?.width = screenWidth
        layoutParams?.height = screenHeight
        // The cast relies on the view's params being FrameLayout.LayoutParams, and null params
        // leave the view unchanged; requestLayout applies the new values.
        view.requestLayout()
    }
    // ============================================== Public Method ==============================================

    /**
     * Check if enable or disable backButton
     * @return return true if backButton is enabled, otherwise false
     */
    fun canGoBack(): Boolean {
        // Reports the button's enabled state as last set by updateStepButtonEnabled, not a live
        // history check; backButton must already be set by init.
        return backButton.isEnabled
    }

    /**
     * Check if enable or disable forwardButton
     * @return return true if forwardButton is enabled, otherwise false
     */
    fun canGoForward(): Boolean {
        // Like canGoBack, this reflects the last posted button update and needs init to have set
        // forwardButton.
        return forwardButton.isEnabled
    }

    /**
     * Clear cookies on current webView.
     *
     * @param context Context of the caller
     */
    fun clearCookies(context: Context) {
        // Removes every cookie in the app's shared CookieManager, not only those of this WebView;
        // flush writes the change to storage.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    /**
     * Close this fragment
     */
    fun closeFragment() {
        val parentActivity = getParentActivity() ?: return
        parentActivity.runOnUiThread(object : Runnable {
            override fun run() {
                // The fragment has no container view, so removing it does not remove the layout;
                // parentLayout is detached from the activity's content separately.
                parentActivity.fragmentManager.beginTransaction().remove(this@WebViewFragment).commitAllowingStateLoss()
                // A second close before the fragment is destroyed finds the layout already removed
                (parentLayout.parent as ViewGroup?)?.removeView(parentLayout)
            }
        })
    }

    /**
     * Return view size(height)
     *
     * @return height of view (=theView.getHeight())
     */
    fun getHeight(): Int {
        // Returns the laid-out height of the inflated root, which is 0 before the first layout
        // pass; it throws if init's UI work has not yet set theView.
        return theView.height
    }

    /**
     * Return parent activity instance
     *
     * @return Parent Activity
     */
    fun getParentActivity(): Activity? {
        // Null before init and after the activity has been collected; most methods here then
        // return without doing anything.
        return parentActivity?.get()
    }

    /**
     * Return view size(width)
     *
     * @return width of view (=theView.getWidth())
     */
    fun getWidth(): Int {
        return theView.width
    }

    /**
     * Return x position of the view
     *
     * @return x position of the view
     */
    fun getX(): Int {
        // Position within parentLayout, truncated to whole pixels; margins set by updateViewSize
        // or setPosition move it after layout.
        return theView.x.toInt()
    }

    /**
     * Return Y position of the view
     *
     * @return Y position of the view
     */
    fun getY(): Int {
        return theView.y.toInt()
    }

    /**
     * Go back to previous Content
     */
    fun goBack() {
        // Unlike onBackPressed, this runs on the caller's thread, raises no GO_BACK, and never
        // closes sub-windows or the fragment.
        val webView = getCurrentWebView()
        if (webView != null && webView.canGoBack()) {
            webView.stopLoading()
            webView.goBack()
        }
    }

    /**
     * Go forward to next Content
     */
    fun goForward() {
        // Mirrors goBack in the forward direction; no GO_FORWARD callback is raised here.
        val webView = getCurrentWebView()
        if (webView != null && webView.canGoForward()) {
            webView.stopLoading()
            webView.goForward()
        }
    }

    /**
     * Initialize new WebViewFragment instance.
     *
     * @param activity Parent activity
     * @param bundle Bundle with configuration and content to load
     */
    fun init(activity: Activity, bundle: Bundle) {
        // The activity is held weakly, so this fragment does not keep it alive.
        parentActivity = WeakReference(activity)

        // A bundle with no configuration falls back to a default built configuration.
        configuration = bundle.getSerializable(BUNDLE_KEY_CONFIGURATION) as GpmWebViewConfiguration?
            ?: GpmWebViewConfiguration.Builder().build()

        activity.runOnUiThread(object : Runnable {
            override fun run() {
                // Container id 0 attaches the fragment with no view in the hierarchy. Its UI is
                // parentLayout, which addContentView adds below, and closeFragment removes both.
                activity.fragmentManager.beginTransaction().add(0, this@WebViewFragment, TAG)
                    .commitAllowingStateLoss()
                parentLayout = FrameLayout(activity)

                // Layout for the configured style
                val resourceId: Int = when (configuration.style) {
                    // POPUP has its own layout; every other style uses the full-screen one.
                    GpmWebViewStyle.POPUP -> R.layout.fragment_web_popup
                    else -> R.layout.fragment_web
                }

                // set view
                val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // The layout is inflated against the content view but not attached, so its root
                // gets layout params suited to that parent, which updateViewSize later adjusts.
                // The root also takes focus and the key listener, so back presses reach
                // onBackPressed.
                val view = inflater.inflate(
                    resourceId, activity.findViewById<ViewGroup>(android.R.id.content), false
                )
                view.isFocusableInTouchMode = true
                view.requestFocus()
                view.setOnKeyListener(keyListener)

                // setCloseButton must run before setNavigationBar, which sets the visibility of
                // that same close button along with the title and button states.
                setCloseButton(view)
                setNavigationBar(view)
                parentLayout.addView(view)
                webView = view.findViewById<WebView>(R.id.webview)
                webView?.settings?.loadWithOverviewMode = true
                webView?.settings?.useWideViewPort = true

                // builtInZoomControls turns on pinch zoom, while displayZoomControls set to false
                // hides the on-screen zoom buttons.
                webView?.settings?.builtInZoomControls = true
                webView?.settings?.supportZoom()

                webView?.settings?.displayZoomControls = false
                webView?.setOnKeyListener(keyListener)

                // Cookies and cache are cleared before the first load, so the page starts without
                // earlier stored state.
                if (configuration.isClearCookie) {
                    clearCookies(view.context)
                }

                // Clear cache
                if (configuration.isClearCache) {
                    webView?.clearCache(true)
                    webView?.clearHistory()
                }

                // The clients are set before loading so that the first load's events reach
                // GpmWebViewClient and its callbacks.
                webView?.webViewClient = GpmWebViewClient()
                webView?.webChromeClient = GpmWebChromeClient()
                webView?.setBackgroundColor(configuration.backgroundColor)

                val webSettings = webView!!.settings
                webSettings.javaScriptEnabled = true
                webSettings.javaScriptCanOpenWindowsAutomatically = true
                // GpmWebChromeClient.onCreateWindow checks this setting before building a
                // sub-window.
                webSettings.setSupportMultipleWindows(configuration.supportMultipleWindows)
                webSettings.domStorageEnabled = true
                webSettings.loadWithOverviewMode = true
                webSettings.useWideViewPort = true
                webSettings.allowFileAccess = true
                webSettings.allowContentAccess = true

                if (!TextUtils.isEmpty(configuration.userAgentString)) {
                    webSettings.userAgentString = configuration.userAgentString
                }
                // Block plain-HTTP content in secure pages
                webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

                // Load URL
                if (bundle.getString(BUNDLE_KEY_LOAD_TYPE) == WebViewLoadType.HTML_STRING.value) {
                    // The content for the chosen load type must be in the bundle. Otherwise !!
                    // throws, and the rest of init's UI work, including setting active, does not
                    // run.
                    webView?.loadDataWithBaseURL(null, bundle.getString(BUNDLE_KEY_HTML_STRING)!!, "text/html", "utf-8", null)
                } else {
                    webView?.loadUrl(bundle.getString(BUNDLE_KEY_URL)!!)
                }

                // Setup DownloadListener
                webView?.setDownloadListener(getDownloadListener())

                // Apply screen size
                updateViewSize(view)
                // The layout is placed over the existing content and fills the activity;
                // updateViewSize has already set the inner view's margins and size within it.
                activity.addContentView(
                    parentLayout, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )

                // theView is set only here, near the end, so setMargins, setPosition, setSize,
                // getHeight and onConfigurationChanged need this run to have finished.
                theView = view
                // Orientation 0 leaves the activity's orientation unchanged; other values go
                // through setOrientation's mapping.
                if (configuration.orientation != 0) {
                    setOrientation(configuration.orientation)
                }
                // WebViewManager is Opened
                active = true
                // OPEN is raised last, after the layout is attached and active is true.
                WebViewManager.raiseCallback(GpmWebViewCallbackType.OPEN, null, null)
            }
        })
    }

    /**
     * Load URL
     */
    fun loadUrl(url: String) {
        // Loads into the foreground view, so with a sub-window open the URL replaces that
        // sub-window's page rather than the main one.
        val parentActivity = getParentActivity() ?: return
        parentActivity.runOnUiThread(object : Runnable {
            override fun run() {
                getCurrentWebView()?.loadUrl(url)
            }
        })
    }

    /**
     * Only results for the request code sent by onShowFileChooser are handled; other codes have no
     * effect. A multiple selection comes back as clipData and takes precedence over the single
     * dataString, so three picked files give an array of three URIs. A pending callback is
     * answered and then cleared, so a later chooser can start.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILECHOOSER_REQUEST_CODE_LOLLIPOP) {
            if (null == fileUploadPathCallback) {
                return
            }

            // A cancelled or empty choice answers null, so the page's file input works again
            var result: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val dataString = data.dataString
                    val clipData = data.clipData
                    if (clipData != null) {
                        // Several files chosen
                        result = Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                    } else if (dataString != null) {
                        result = arrayOf(Uri.parse(dataString))
                    }
                }
            }
            fileUploadPathCallback?.onReceiveValue(result)
            fileUploadPathCallback = null
        }
    }

    /**
     * A rotation or resize recomputes the layout from the stored configuration and the new real
     * screen size. For non-POPUP styles this returns the view to full screen at 0,0; for POPUP it
     * reapplies the margins, position or size set earlier.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val parentActivity = getParentActivity() ?: return
        parentActivity.runOnUiThread(object : Runnable {
            override fun run() {
                // Reset screen size
                updateViewSize(theView)
            }
        })
    }

    /**
     * active is cleared first, so isActive returns false during the super call and
     * WebViewManager.closeProcess.
     */
    override fun onDestroy() {
        // WebViewManager is Closed
        active = false
        super.onDestroy()
        Logger.d(TAG, "onDestroy")
        WebViewManager.closeProcess(null)
    }

    /**
     * Set WebView margin.
     * If configuration has "hasPosition" or "hasSize" values,
     * remove values and use configuration as margin values(marginsLeft, marginsTop, marginsRight, marginsBottom)
     *
     * @param marginsLeft Margin in the left side
     * @param marginsTop Margin in the top side
     * @param marginsRight Margin in the right side
     * @param marginsBottom Margin in the bottom side
     */
    fun setMargins(marginsLeft: Int, marginsTop: Int, marginsRight: Int, marginsBottom: Int) {
        // With no activity, nothing is stored or applied. Otherwise margins replace position and
        // size, and the flags are switched so that updateViewSize uses the margins on later
        // configuration changes. Example on 1080 x 1920 with margins 100, 200, 100, 200: the view
        // is placed at 100,200 and sized 880 x 1520.
        val parentActivity = getParentActivity() ?: return

        // Save size and position to congiguration
        configuration.hasPosition = false
        configuration.hasSize = false
        configuration.hasMargins = true
        configuration.marginsLeft = marginsLeft
        configuration.marginsTop = marginsTop
        configuration.marginsRight = marginsRight
        configuration.marginsBottom = marginsBottom

        // Screen size
        val metrics = DisplayMetrics()
        val windowManager = parentActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val screenWidth = metrics.widthPixels - configuration.marginsRight - configuration.marginsLeft
        val screenHeight = metrics.heightPixels - configuration.marginsBottom - configuration.marginsTop

        // Reset margin and size of view
        val layoutParams: FrameLayout.LayoutParams? = theView.layoutParams as FrameLayout.LayoutParams?
        layoutParams?.leftMargin = marginsLeft
        layoutParams?.topMargin = marginsTop
        layoutParams?.width = screenWidth
        layoutParams?.height = screenHeight
        theView.requestLayout()
    }

    /**
     * Set setOrientation
     * 1 : SCREEN_ORIENTATION_PORTRAIT
     * 2 : SCREEN_ORIENTATION_REVERSE_PORTRAIT
     * 3 : SCREEN_ORIENTATION_SENSOR_PORTRAIT
     * 4 : SCREEN_ORIENTATION_LANDSCAPE
     * 8 : SCREEN_ORIENTATION_REVERSE_LANDSCAPE
     * 12 : SCREEN_ORIENTATION_SENSOR_LANDSCAPE
     * 13 : SCREEN_ORIENTATION_FULL_SENSOR
     *
     * @param orientation orientation to be set
     */
    fun setOrientation(orientation: Int) {
        // Save orientation value to congfiguration
        configuration.orientation = orientation
        // Only the listed codes are mapped; 0 and any other value give
        // SCREEN_ORIENTATION_UNSPECIFIED. The value is stored in configuration even if the
        // activity is gone.
        val ori: Int = when (orientation) {
            1 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            2 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            3 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            4 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            8 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            12 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            13 -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        // Apply orientation on the parent activity
        val parentActivity = getParentActivity() ?: return
        parentActivity.runOnUiThread(object : Runnable {
            override fun run() {
                // The request applies to the whole parent activity, not just this view.
                parentActivity.requestedOrientation = ori
            }
        })
    }

    /**
     * Set WebView position.
     * If configuration has "hasMargins" values,
     * remove them and use configuration as position values(positionX, positionY)
     *
     * @param positionX X position of WebView
     * @param positionY Y position of WebView
     */
    fun setPosition(positionX: Int, positionY: Int) {
        // Save size and position to congiguration
        configuration.hasMargins = false
        // Clears hasMargins so that updateViewSize uses this position on later configuration
        // changes. hasSize keeps its value, so a size set earlier still applies, and width and
        // height stay as they are.
        configuration.hasPosition = true
        configuration.positionX = positionX
        configuration.positionY = positionY

        // Reset margin and size of view
        val layoutParams: FrameLayout.LayoutParams? = theView.layoutParams as FrameLayout.LayoutParams?
        layoutParams?.leftMargin = positionX
        layoutParams?.topMargin = positionY
        theView.requestLayout()
    }

    /**
     * Set WebView size.
     * If configuration has "hasMargins" values,
     * remove them and use configuration as size values(sizeWidth, sizeHeight)
     *
     * @param width Wdith size to be set
     * @param height Height size to be set
     */
    fun setSize(width: Int, height: Int) {
        // Save size and position to congiguration
        configuration.hasMargins = false
        // Follows the same pattern as setPosition: margins are dropped, a stored position stays,
        // and only width and height change, in pixels.
        configuration.hasSize = true
        configuration.sizeWidth = width
        configuration.sizeHeight = height

        // Reset margin and size of view
        val layoutParams: FrameLayout.LayoutParams? = theView.layoutParams as FrameLayout.LayoutParams?
        layoutParams?.width = width
        layoutParams?.height = height
        theView.requestLayout()
    }

    /**
     * Update buttons enabled states
     */
    fun updateStepButtonEnabled() {
        // Posted to the UI thread, or run at once when already on it; canGoBack and canGoForward
        // read the result later.
        val parentActivity = getParentActivity() ?: return
        parentActivity.runOnUiThread(object : Runnable {
            override fun run() {
                // Modify state of prev, next buttons state
                val webView = getCurrentWebView()
                // Page callbacks can run this before setNavigationBar has set the lateinit
                // buttons, hence the checks. A null foreground view disables both buttons, which
                // are then drawn at 0.3 alpha instead of 1.
                if (this@WebViewFragment::backButton.isInitialized) {
                    backButton.isEnabled = webView?.canGoBack() ?: false
                    backButton.alpha = if (backButton.isEnabled) BUTTON_ENABLE_ALPHA else BUTTON_DISABLE_ALPHA
                }
                if (this@WebViewFragment::forwardButton.isInitialized) {
                    forwardButton.isEnabled = webView?.canGoForward() ?: false
                    forwardButton.alpha = if (forwardButton.isEnabled) BUTTON_ENABLE_ALPHA else BUTTON_DISABLE_ALPHA
                }
            }
        })
    }

    /**
     * Update title text view,
     *
     * If configuration.title has value, change text of title view
     *
     * @param title If configuration.title has no value, change text of this value
     */
    fun updateTitleTextView(title: String?) {
        val parentActivity = getParentActivity() ?: return
        parentActivity.runOnUiThread(object : Runnable {
            override fun run() {
                if (this@WebViewFragment::titleView.isInitialized) {
                    // A configured title wins over page titles: with "Help" configured, every page
                    // shows Help; with none, the title passed in is shown.
                    titleView.text = if (TextUtils.isEmpty(titleText)) title else titleText
                }
            }
        })
    }
}
