package app.cheers.main

import android.text.style.ClickableSpan
import android.view.View
import app.cheers.R
import app.cheers.showAlert

class MoreInfoSpanAlt(private val activity: MainActivity) : ClickableSpan() {
    override fun onClick(widget: View) {
        showAlert(activity.ctx, activity.ctx.getString(R.string.dialog_more_info), { })
    }
}
