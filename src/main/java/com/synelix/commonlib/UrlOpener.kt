package com.synelix.commonlib

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.MailTo
import android.net.Uri
import android.os.Build

object UrlOpener {
    fun openFacebookUrl(
        presentingActivity: Activity,
        url: String,
    ) {
        var target = url
        try {
            val info = presentingActivity.packageManager.getPackageInfo("com.facebook.katana", 0)
            // longVersionCode is narrowed to Int so that both API branches give the same type for
            // the comparison below.
            val versionCode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    info.versionCode
                }

            // below this Facebook app version, fb:// links are turned into web links
            if (versionCode < 3002850) {
                if (url.startsWith("fb://page")) {
                    target = "https://www.facebook.com/" + url.substring(10)
                } else if (url.startsWith("fb://facewebmodal")) {
                    target = url.substring("fb://facewebmodal/f?href=".length)
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // handle for facebook not install
            if (url.startsWith("fb://page")) {
                target = "https://www.facebook.com/" + url.substring(10)
            } else if (url.startsWith("fb://facewebmodal")) {
                target = url.substring("fb://facewebmodal/f?href=".length)
            }
        }

        val intent =
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(target)
            }
        // Any failure to start the intent, such as no app handling the link, is dropped, so the
        // caller gets no signal.
        try {
            presentingActivity.startActivity(intent)
        } catch (e: Exception) {
            // ignored when the URL cannot be opened
        }
    }

    /**
     * Opens the link as given. Only if starting it throws does the method fall back to a web store
     * page for the id.
     */
    fun openUrlOrPlayStore(
        presentingActivity: Activity,
        url: String,
    ) {
        try {
            val intent =
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(url)
                }
            presentingActivity.startActivity(intent)
        } catch (e: Exception) {
            // A link without an id, such as a search link, has no store page to open.
            val id = url.split("id=".toRegex()).getOrNull(1) ?: return
            val intent =
                Intent(Intent.ACTION_VIEW).apply {
                    data =
                        Uri.parse("http://play.google.com/store/apps/details?id=$id")
                }
            presentingActivity.startActivity(intent)
        }
    }

    fun openMarketOrUrl(
        presentingActivity: Activity,
        url: String,
    ) {
        try {
            // Without "id=", index 1 does not exist and the throw lands in the catch, which opens
            // the link unchanged. The same catch also handles a market link that no app can open.
            val id = url.split("id=".toRegex()).toTypedArray()[1]
            val intent =
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("market://details?id=$id")
                }
            presentingActivity.startActivity(intent)
        } catch (e: Exception) {
            val intent =
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(url)
                }
            presentingActivity.startActivity(intent)
        }
    }

    /**
     * There is no fallback here: if no app can open the link, the exception from startActivity
     * reaches the caller.
     */
    fun openUrl(
        presentingActivity: Activity,
        url: String,
    ) {
        val intent =
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }
        presentingActivity.startActivity(intent)
    }

    fun sendEmail(
        presentingActivity: Activity,
        url: String,
    ) {
        // MailTo.parse needs a mailto: link. Only its recipient is kept, as a one-item EXTRA_EMAIL
        // array, so any subject or body in the link is not carried over.
        val intent = MailTo.parse(url)
        presentingActivity.startActivity(
            Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_EMAIL, arrayOf(intent.to))
                type = "message/rfc822"
            },
        )
    }
}
