/*
 * Keeps at most one MoPubInterstitial: load destroys any earlier one before creating and loading
 * another, while reload, show and isLoaded act on the current one, doing nothing or giving null
 * before load or after destroy.
 */
package app.cheers.ads

import android.app.Activity
import com.mopub.mobileads.MoPubInterstitial

/**
 * The main screen's interstitial, over MoPubInterstitial: loaded once, shown only when ready.
 */
object InterstitialAdManager {
    private const val AD_UNIT_ID = "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID"
    private var interstitial: MoPubInterstitial? = null

    fun load(activity: Activity) {
        interstitial?.destroy()
        interstitial = MoPubInterstitial(activity, AD_UNIT_ID).also { it.load() }
    }

    fun reload() {
        interstitial?.load()
    }

    fun isLoaded() = interstitial?.isReady

    fun show() {
        interstitial?.show()
    }

    fun destroy() {
        interstitial?.destroy()
        interstitial = null
    }
}
