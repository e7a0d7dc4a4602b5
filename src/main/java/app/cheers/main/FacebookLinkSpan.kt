/*
 * Opens the fan page on tap, picking the URL by whether a package lookup throws.
 */
package app.cheers.main

import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View
import app.cheers.R

// Uses the app link when the Facebook app is installed, otherwise the browser link.
class FacebookLinkSpan(private val activity: MainActivity) : ClickableSpan() {
    override fun onClick(widget: View) {
        try {
            // The returned info is unused; getPackageInfo throws NameNotFoundException when the
            // package is absent, moving control to the catch.
            activity.ctx.packageManager.getPackageInfo("com.facebook.katana", 0)
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(activity.ctx.getString(R.string.facebook_page_url))
                )
            )
        } catch (e: Exception) {
            // Any exception from the try block, including from the first startActivity, lands
            // here.
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(activity.ctx.getString(R.string.facebook_page_url_web))
                )
            )
        }
    }
}
