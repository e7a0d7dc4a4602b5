/*
 * Picasso callback that finishes showing an IaaTypeAWrapper dialog: it sets up closing, notifies
 * the link handler, shows the dialog and logs showIAA. Only onSuccess is overridden, so a failed
 * load leaves the dialog unshown.
 */
package com.synelix.commonlib.iaa

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout

import com.squareup.picasso.Callback

class ImageLoadCallback(
    private val context: Context,
    private val wrapper: IaaTypeAWrapper,
    private val showOptions: IaaDialog.ShowOptions,
    private val layout: FrameLayout
): Callback.EmptyCallback() {
    override fun onSuccess() {
        if (!IaaUtils.isActivityAlive(context as Activity)) return
        try {
            // -1 skips the countdown, and the close layout works immediately.
            if (wrapper.parameters.minDisplayDuration != -1) {
                wrapper.callStartCountdown(context, showOptions.linkHandler)
            } else {
                layout.setOnClickListener { wrapper.dismissSafely() }
            }
            showOptions.linkHandler?.onUrlLoaded(wrapper.parameters.imageUrl)
            wrapper.dialog?.show()

            ActionLogger.logAction(context, "showIAA", wrapper.parameters.options)
        } catch (e: Exception) {
            // Stops any timer started before the failure.
            wrapper.callCancelCountdown()
            e.printStackTrace()
        }
    }
}
