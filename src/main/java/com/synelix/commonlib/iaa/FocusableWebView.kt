package com.synelix.commonlib.iaa

import android.app.Dialog
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

/**
 * WebView that takes focus on touch and reports itself as a text editor,
 * so the soft keyboard can be used for inputs inside it.
 */
internal class FocusableWebView : WebView {

    var dialog: Dialog? = null

    /**
     * HtmlIaaDialog clears this after the first finished page load in deferred mode, so later
     * loads in the same view don't show the dialog again.
     */
    var firstLoad: Boolean = true

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onCheckIsTextEditor(): Boolean {
        return true
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.getAction()) {
            // Focus is requested only when missing, and the event still reaches the WebView, so
            // taps keep working as normal.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN -> if (!hasFocus()) {
                requestFocus()
            }
        }
        return super.onTouchEvent(ev)
    }

    fun showBlank() {
        loadUrl("about:blank")
    }
}
