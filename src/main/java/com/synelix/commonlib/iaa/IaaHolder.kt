/*
 * Keeps a single IaaDialog set by setIaa for the process and forwards show and dismiss to it.
 */
package com.synelix.commonlib.iaa

import android.content.Context
import android.util.Log
import com.synelix.commonlib.CommonUtils

/**
 * Process-wide holder for the currently active [IaaDialog].
 */
object IaaHolder {
    private var current: IaaDialog? = null
    fun setIaa(iaa: IaaDialog?) {
        current = iaa
    }

    fun dismiss() {
        current?.dismissSafely()
    }

    fun show(context: Context, linkHandler: CommonUtils.UrlHandlingWebViewClient?, inlineLoad: Boolean) {
        val iaa = current
        if (iaa == null) {
            Log.e("IaaHolder", "show IAA is called with iaa being null")
            return
        }
        try {
            iaa.show(context, IaaDialog.ShowOptions(linkHandler, inlineLoad))
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception from show makes the holder dismiss that dialog and clear its
            // reference.
            iaa.dismissSafely()
        }
    }
}
