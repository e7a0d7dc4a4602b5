/*
 * Shows a web page in a sized dialog, using the URL, title and header colours from IaaParams. show
 * dismisses any earlier dialog, computes the window size with DialogSizer, builds the Dialog from
 * its layout, then sets up the FocusableWebView, header and close button. The page is loaded
 * either inline, with the dialog shown at once, or deferred, with the dialog shown when the first
 * page finishes. Link loads go through UrlHandlingClient, and both the close button and cancelling
 * load about:blank into the web view.
 */
package com.synelix.commonlib.iaa

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView
import com.synelix.commonlib.CommonUtils
import com.synelix.commonlib.R

internal class HtmlIaaDialog(private val parameters: IaaParams) : IaaDialog() {

    companion object DialogSizer {
        /**
         * Sizes the HTML dialog to a 9:16 (width:height) aspect ratio plus the cancel bar.
         *
         * Fits into the visible screen area excluding the status bar height and a fixed margin,
         * constrained to 90% of screen width.
         */
        private fun computeDialogSize(context: Context): Point {
            // A missing service gives null here, and the returned (0, 0) makes show stop before
            // any dialog is built.
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            if (wm == null) {
                Log.e("HTMLIaa", "context windowManager is null")
                return Point(0, 0)
            }

            val disp = wm.defaultDisplay
            val termSize = Point()
            disp.getSize(termSize)

            var sbHeight = 0
            // getIdentifier returns 0 when the platform has no such dimen, so the status bar
            // height then stays 0.
            val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resId > 0) {
                sbHeight = context.resources.getDimensionPixelSize(resId)
            }

            val margin = CommonUtils.dpToPx(8f, context).toInt()
            val cancelHeight = context.resources.getDimensionPixelSize(R.dimen.iaa_webview_dialog_cancel_height)

            var y = termSize.y - sbHeight - margin
            // Integer arithmetic: a 1080 px wide screen gives 972.
            var x = termSize.x * 90 / 100

            val ratio = 1.777778f

            // Example: x = 972 gives 1728 plus a 120 px cancel bar, so 1848. With y = 1920 - 63 -
            // 24 = 1833 that is too tall, so x becomes (1833 - 120) / 1.777778, truncated to 963,
            // and the size is (963, 1833).
            val fullHeight = (x * ratio).toInt() + cancelHeight
            if (fullHeight > y) {
                // Too tall: keep the available height and narrow the width
                x = ((y - cancelHeight) / ratio).toInt()
            } else {
                // The dialog fits, so the height shrinks to exactly the web area plus the cancel
                // bar.
                y = fullHeight
            }
            return Point(x, y)
        }
    }

    /**
     * Reads views from the current dialog, so show must have set its content view and assigned the
     * dialog field first. parseColor throws IllegalArgumentException on a malformed colour, and
     * show does not catch it.
     */
    private fun bindCloseButton(view: FocusableWebView) {
        val closeButton = dialog?.findViewById<TextView>(R.id.closeIaaDialogTextView)
        closeButton?.setOnClickListener { v -> onCloseClick(view, this, v) }
        if (parameters.closeBtnColor != null) {
            closeButton?.setTextColor(Color.parseColor(parameters.closeBtnColor))
        }
    }

    private fun onCloseClick(focusableWebView: FocusableWebView, htmlDialog: HtmlIaaDialog, v: View?) {
        focusableWebView.showBlank()
        htmlDialog.dismissSafely()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(view: FocusableWebView) {
        // LOAD_NO_CACHE makes each show fetch the page afresh. The debugging switch is static and
        // applies to every WebView in the process, and only debuggable builds turn it on.
        view.settings.javaScriptEnabled = true
        view.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        view.webChromeClient = WebChromeClient()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            (view.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        ) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }

    private fun applyHeaderColor() {
        val headerLayout = dialog?.findViewById<RelativeLayout>(R.id.iaaDialogHeaderRelativeLayout)
        if (headerLayout != null && parameters.bgColor != null) {
            headerLayout.setBackgroundColor(Color.parseColor(parameters.bgColor))
        }
    }

    private fun applyHeaderText() {
        val headerTextView = dialog?.findViewById<TextView>(R.id.iaaDialogHeaderTextView)
        if (headerTextView != null) {
            headerTextView.text = parameters.title
            if (parameters.textColor != null) {
                headerTextView.setTextColor(Color.parseColor(parameters.textColor))
            }
        }
    }


    /**
     * Inner, so it can call the enclosing dialog's dismissSafely. Open, so the two load methods
     * can subclass it to add onPageFinished.
     */
    open inner class UrlHandlingClient(
        private val activity: Activity,
        private val options: ShowOptions
    ) : WebViewClient() {

        private fun shouldOverride(
            activity: Activity,
            linkHandler: CommonUtils.UrlHandlingWebViewClient?,
            view: WebView,
            url: String
        ): Boolean {
            return if (linkHandler != null) {
                linkHandler.handleUrl(activity, view, url)
            } else {
                if (url.startsWith("market://")) {
                    dismissSafely()
                }
                CommonUtils.UrlHandlingWebViewClient().handleUrl(activity, view, url)
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return shouldOverride(activity, options.linkHandler, view, url)
        }

        /**
         * The request overload is used on newer API levels and the string one on older ones; both
         * go through shouldOverride.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return shouldOverride(activity, options.linkHandler, view, request.url.toString())
        }
    }


    /**
     * Back or a touch outside cancels the dialog, which dismisses it; here the page is only
     * blanked.
     */
    private fun onCancel(focusableWebView: FocusableWebView, dialogInterface: DialogInterface?) {
        focusableWebView.showBlank()
    }

    private fun loadInlineDialog(view: FocusableWebView, activity: Activity, options: ShowOptions, url: String) {
        // A dead activity stops the inline path before the dialog is linked or the page is loaded.
        if (!IaaUtils.isActivityAlive(activity)) return
        view.dialog = dialog
        view.loadUrl(url)
        view.webViewClient = object : UrlHandlingClient(activity, options) {
            override fun onPageFinished(view: WebView, url: String) {
            }
        }
        try {
            options.linkHandler?.onUrlLoaded(url)
            // The dialog appears at once while the page is still loading. Exceptions from showing,
            // such as a bad window token, are only logged.
            dialog?.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Unlike the inline path, the activity check waits until the page has finished loading.
     */
    private fun loadDeferredDialog(view: FocusableWebView, activity: Activity, options: ShowOptions, url: String) {
        view.dialog = dialog
        view.loadUrl(url)
        val client = object : UrlHandlingClient(activity, options) {
            // Shows the dialog once, after the first page has loaded
            override fun onPageFinished(webView: WebView, url: String) {
                if (!IaaUtils.isActivityAlive(activity)) return
                // onPageFinished can fire again for redirects or later navigation; firstLoad on
                // the view lets only the first call show the dialog.
                if (!view.firstLoad) return
                view.firstLoad = false
                try {
                    options.linkHandler?.onUrlLoaded(url)
                    dialog?.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        view.webViewClient = client
    }

    override fun show(context: Context, options: ShowOptions) {
        // Clears any previously shown dialog so only one is held in the dialog field.
        dismissSafely()

        val size = computeDialogSize(context)
        if (size.x == 0 || size.y == 0) return
        // A context that is not an Activity throws ClassCastException here.
        val activity = context as Activity
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.html_iaa_dialog)
        // Assigned before the helper calls below, which look up views through this field.
        this.dialog = dialog

        val window = dialog.window
        if (window == null) {
            Log.e("HTMLIaa", "alertDialog window is null")
            return
        }

        // The window resizes for the soft keyboard, which starts hidden.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)


        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(size.x, size.y)

        // Without the web view, the dialog stays assigned but is never shown.
        val view = dialog.findViewById<FocusableWebView>(R.id.iaaWebView) ?: return
        configureWebView(view)
        applyHeaderText()
        applyHeaderColor()
        bindCloseButton(view)
        dialog.setOnCancelListener { di ->
            onCancel(view, di)
        }

        if (options.inlineLoad) {
            loadInlineDialog(view, activity, options, parameters.url)
        } else {
            loadDeferredDialog(view, activity, options, parameters.url)
        }
    }
}
