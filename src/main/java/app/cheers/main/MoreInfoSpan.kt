/*
 * Shows the more-info dialog text in an alert on tap; the alert's callback does nothing.
 */
package app.cheers.main

import android.text.style.ClickableSpan
import android.view.View
import app.cheers.R
import app.cheers.showAlert

class MoreInfoSpan(private val activity: MainActivity) : ClickableSpan() {
    override fun onClick(widget: View) {
        showAlert(activity.ctx, activity.ctx.getString(R.string.dialog_more_info), { })
    }
}
