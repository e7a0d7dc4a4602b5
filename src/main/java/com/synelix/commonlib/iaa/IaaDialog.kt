package com.synelix.commonlib.iaa

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import com.synelix.commonlib.CommonUtils

/**
 * Base class for the IAA dialogs.
 *
 * Implementations encapsulate construction of the platform [Dialog] and lifecycle rules
 * (e.g. not attempting to dismiss after the host activity has been destroyed).
 */
abstract class IaaDialog {

    interface PrefsWriter {
        fun write(context: Context, sharedPref: SharedPreferences)
    }


    internal var dialog: Dialog? = null

    class ShowOptions(val linkHandler: CommonUtils.UrlHandlingWebViewClient?, val inlineLoad: Boolean)

    abstract fun show(context: Context, options: ShowOptions)

    fun dismissSafely() {
        try {
            if (isShowing()) {
                val ctx: Context? = dialog?.context
                // Unwraps only one level, which is enough when the dialog's context directly wraps
                // the activity.
                val base: Context? = (ctx as? ContextWrapper)?.baseContext
                // Dismissing after the activity is destroyed throws, because the window is gone,
                // so dismissal is skipped.
                if (base is Activity && !IaaUtils.isActivityAlive(base)) return
                dialog?.dismiss()
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The reference is cleared even when dismissal is skipped or throws, so isShowing()
            // reports false afterwards.
            dialog = null
        }
    }

    fun isShowing(): Boolean = dialog?.isShowing == true
}
