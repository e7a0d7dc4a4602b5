package app.cheers.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

// Opens the app's store listing, falling back to the web page when no market app can handle it.
class OpenStoreAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // A null ctx still builds a link: %s formats null as the text "null" instead of throwing.
        val link = String.format("market://details?id=%s", activity.ctx?.packageName)
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (ex: ActivityNotFoundException) {
            // Reached only when no installed app handles the market: URI.
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        String.format(
                            "https://play.google.com/store/apps/details?id=%s",
                            activity.ctx?.packageName
                        )
                    )
                )
            )
        }
    }
}
