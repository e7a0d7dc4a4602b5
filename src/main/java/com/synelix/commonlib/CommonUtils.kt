/*
 * Gathers app-wide helpers that either hand work to other components or read device state. The
 * Launcher stores a package override in AppConfig before starting a session through
 * SessionStarter. The WebViewClient base sends special URLs to UrlOpener, and the ad calls pass
 * straight to IaaManager. Country detection reads AppConfig's override and time-zone map ahead of
 * the device sources, so values set there change what it returns.
 */
package com.synelix.commonlib

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.telephony.TelephonyManager
import android.webkit.WebView
import android.webkit.WebViewClient

import com.synelix.commonlib.startup.SessionStarter
import com.synelix.commonlib.iaa.IaaManager

import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

object CommonUtils {

    interface Callback {
        fun onConfirm()
        fun onCancel()
    }

    class Launcher {
        private var storePackage : String? = null
        private var listener : Callback? = null
        private var allowBack = true
        private var allowForward = true
        fun open(activity: Activity) {
            // The override is written before the session starts so that launchWithOptions sees the
            // stored package. A null storePackage replaces any earlier override with null.
            AppConfig.packageOverride = storePackage
            SessionStarter.launchWithOptions(activity, allowBack, allowForward, listener)
        }
    }
    open class UrlHandlingWebViewClient : WebViewClient() {
        open fun setListener(result: IaaResult?) {}
        /**
         * Checks run in order and the first match wins. True means the URL went to UrlOpener;
         * false, also for a null URL, leaves it to the caller. Every check except mailto uses
         * contains, so the pattern may appear anywhere in the URL, not just at its start.
         */
        open fun handleUrl(presentingActivity: Activity, webView: WebView?, url: String?) : Boolean {
            url?.run {
                if (url.contains("fb://")) {
                    UrlOpener.openFacebookUrl(presentingActivity, url)
                    return true
                } else if (url.contains("://play.google.com/store/apps/details?id=")) {
                    UrlOpener.openMarketOrUrl(presentingActivity, url)
                    return true
                } else if (url.contains("market://")) {
                    UrlOpener.openUrlOrPlayStore(presentingActivity, url)
                    return true
                } else if (url.contains("http://line.naver.jp")) {
                    UrlOpener.openUrl(presentingActivity, url)
                    return true
                } else if (url.startsWith("mailto:")) {
                    UrlOpener.sendEmail(presentingActivity, url)
                    return true
                }
            }
            return false
        }
        open fun onPageEvent(event: String?, data: String?) {}
        open fun onUrlLoaded(url: String) {}
    }

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Float {
        // For example, 10 dp on a screen with density 2.0 gives 20 px.
        return dp * context.resources.displayMetrics.density
    }

    // Override first, then network (not on CDMA), SIM, time zone and finally the default locale
    @JvmStatic
    fun getCountryCode(context: Context): String {

        // Lowercasing with Locale.ENGLISH keeps the result independent of the device language,
        // which matters for letters such as 'I' under a Turkish locale.
        AppConfig.countryOverride?.let { return it.lowercase(Locale.ENGLISH) }

        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        manager?.run {
            // On CDMA phones the network ISO is skipped and only the SIM ISO is tried.
            if (phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                val countryCode = networkCountryIso
                if (countryCode?.isNotEmpty() == true) {
                    return countryCode.lowercase(Locale.ENGLISH)
                }
            }
            val countryCode = simCountryIso
            if (countryCode?.isNotEmpty() == true) {
                return countryCode.lowercase(Locale.ENGLISH)
            }
        }
        val id: String? = TimeZone.getDefault().id
        id?.let {
            // The zone ID is used as a key into AppConfig.countryCodes, and an unmapped zone falls
            // through to the locale.
            AppConfig.countryCodes[it]?.let {
                return it.lowercase(Locale.ENGLISH)
            }
        }
        // This can be an empty string when the default locale has no region.
        return Locale.getDefault().country.lowercase(Locale.ENGLISH)
    }
    @JvmStatic
    fun showAd(activity: Activity, enableFirebase: Boolean, adParams: JSONObject?, webView: UrlHandlingWebViewClient? = null) {
        IaaManager.loadIaa(activity, enableFirebase, adParams, webView)
    }
    @JvmStatic
    fun showAdWithClient(context: Context, webView: UrlHandlingWebViewClient?, enableFirebase: Boolean) {
        IaaManager.requestIaa(context, webView, enableFirebase)
    }
    @JvmStatic
    fun getAndroidId(context: Context) : String {
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }
    @JvmStatic
    fun openPlayStore(context: Context, pkg : String?) {

        // A null or empty package falls back to this app's own package name.
        val targetPackage = pkg?.takeIf { it.isNotEmpty() } ?: context.packageName
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(String.format("market://details?id=%s", targetPackage))
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s", targetPackage))
            )
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            }
        }
    }
}
