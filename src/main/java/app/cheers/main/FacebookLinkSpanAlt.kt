package app.cheers.main

import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View

// Uses the app link when the Facebook app is installed, otherwise the browser link.
class FacebookLinkSpanAlt(private val activity: MainActivity) : ClickableSpan() {
    override fun onClick(widget: View) {
        try {
            activity.ctx.packageManager.getPackageInfo("com.facebook.katana", 0)
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(activity.ctx.getString(2131755312))
                )
            )
        } catch (e: Exception) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(activity.ctx.getString(2131755313))
                )
            )
        }
    }
}
