/*
 * Counts down on the dialog's close button every 100 ms. When it finishes, the button becomes a
 * working close control, and if autoRedirect is set it triggers the same market action as the
 * accept button.
 */
package com.synelix.commonlib.iaa

import android.content.Context
import android.os.CountDownTimer
import android.widget.FrameLayout
import android.widget.TextView

import com.synelix.commonlib.CommonUtils

class CloseCountdownTimer(
    private val textView: TextView,
    private val layout: FrameLayout,
    private val wrapper: IaaTypeAWrapper,
    private val context: Context,
    private val handler: CommonUtils.UrlHandlingWebViewClient?,
    millis: Long
): CountDownTimer(millis, 100) {
    override fun onFinish() {
        textView.text = "X"
        layout.setOnClickListener { wrapper.dismissSafely() }

        if (wrapper.parameters.autoRedirect) {
            wrapper.callCheckPressMarketBtn(context, handler)
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        // Rounds up to whole seconds: 2500 ms left shows 3, and 1001 ms shows 2.
        textView.text = ((millisUntilFinished + 1000 - 1) / 1000).toString()
    }
}
