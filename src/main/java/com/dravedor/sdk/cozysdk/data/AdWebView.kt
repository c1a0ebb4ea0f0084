/*
 * A WebView subclass set up to show ad pages, with every constructor running the same setup. That
 * setup enables JavaScript, DOM storage, cookies including third-party ones, and multiple windows.
 * Page scripts can call into the app through the object registered as CozyInterface. Non-http
 * links are handed to other apps as browsable intents. Pages that open a new window get a
 * full-screen dialog holding a separate WebView, and the back key steps through its history before
 * closing it.
 */
package com.dravedor.sdk.cozysdk.data

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import java.net.URISyntaxException

class AdWebView : WebView {
    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initialize()
    }

    /**
     * Called from each constructor, so every instance gets identical settings whether created in
     * code or inflated from XML.
     */
    private fun initialize() {
        val webSettings = settings
        webSettings.useWideViewPort = true
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.javaScriptCanOpenWindowsAutomatically = true

        setPadding(0, 0, 0, 0)
        // Together with javaScriptCanOpenWindowsAutomatically, this makes window.open and
        // target=_blank go to PopupWebChromeClient.onCreateWindow instead of loading in place.
        webSettings.setSupportMultipleWindows(true)
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY)

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are enabled per WebView. The global setAcceptCookie alone does not
        // cover them.
        cookieManager.setAcceptThirdPartyCookies(this, true)

        // Page scripts reach WebAppInterface's annotated methods as window.CozyInterface.
        addJavascriptInterface(WebAppInterface(context), "CozyInterface")

        webViewClient = AppLinkWebViewClient()
        webChromeClient = PopupWebChromeClient()
    }

    class WebAppInterface(private val context: Context) {
        @JavascriptInterface
        fun showToast(message: String) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun openLandingPage(url: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
    }

    class AppLinkWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            val url = request!!.url.toString()

            if (!url.startsWith("http")) {
                try {
                    // With URI_INTENT_SCHEME, an intent: URI is parsed into a full Intent, and any
                    // other scheme becomes an ACTION_VIEW intent carrying that URI as data.
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)

                    if (intent != null) {
                        // The browsable category and the cleared component and selector limit the
                        // launch to activities that accept browser links, never an explicit target
                        // named by the page.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        view?.context?.startActivity(intent)
                        // Returning true tells the WebView the load was handled, so it does not
                        // try to render the scheme itself.
                        return true
                    }
                } catch (e: URISyntaxException) {
                } catch (e: ActivityNotFoundException) {
                    // No installed app takes the link, so the ad page stays as it is.
                    return true
                }
            }

            // http(s) URLs, and links that fail to parse, fall through to the default, which loads
            // them in this WebView.
            return super.shouldOverrideUrlLoading(view, request)
        }
    }

    class PopupWebChromeClient : WebChromeClient() {
        /**
         * Returning true commits to delivering a new WebView through resultMsg for the window the
         * page asked to open.
         */
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            // The popup gets only JavaScript and a plain client. It has none of the parent's other
            // settings, bridge or app-link handling.
            val popup = WebView(view!!.context).apply {
                settings.javaScriptEnabled = true
                webViewClient = WebViewClient()
            }

            val dialog = Dialog(view.context)
            dialog.setContentView(popup)
            // The dialog window is stretched to full screen by rewriting its attributes.
            val params = dialog.window!!.attributes
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            dialog.window!!.attributes = params
            dialog.show()

            // Back first walks the popup's own history. Only at its first page does back close the
            // dialog and destroy the popup. Only ACTION_DOWN is consumed, so other key events
            // return false.
            dialog.setOnKeyListener { dialogInterface, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                    if (popup.canGoBack()) {
                        popup.goBack()
                    } else {
                        dialogInterface.dismiss()
                        popup.destroy()
                    }
                    return@setOnKeyListener true
                }
                false
            }

            // Lets a page script's window.close() dismiss the dialog and free the popup WebView.
            popup.webChromeClient = object : WebChromeClient() {
                override fun onCloseWindow(window: WebView) {
                    dialog.dismiss()
                    window.destroy()
                }
            }

            // The transport hands the popup to the opener, and sendToTarget must follow or the new
            // window never loads.
            val transport = resultMsg!!.obj as WebView.WebViewTransport
            transport.webView = popup
            resultMsg.sendToTarget()

            return true
        }

    }

}
