/*
 * Tests NativeAdContainer and the AdMob native adapter by feeding MoPub's answers through the
 * SDK's package-private listeners, which is why the test lives in com.mopub.nativeads. The
 * container's callbacks and the adapter listener both append to the one events list, so each test
 * asserts the full order in which they arrived.
 */
package com.mopub.nativeads

import android.app.Activity
import android.widget.RelativeLayout
import android.widget.TextView
import app.cheers.Phone
import app.cheers.Phone.settle
import app.cheers.R
import app.cheers.ads.NativeAdContainer
import app.cheers.data.RewardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Native ads get no fill here: the test answers for MoPub's server where a job needs an ad. */
@RunWith(RobolectricTestRunner::class)
class NativeAdsTest {
    private val events = ArrayList<String>()
    private lateinit var activity: Activity

    @Before
    fun open() {
        Phone.signInAmy()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun field(owner: Any, name: String): Any = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /**
     * Given to the AdMob adapter; it records loaded, or failed with the error code, in events.
     */
    private val nativeListener = object : CustomEventNative.CustomEventNativeListener {
        override fun onNativeAdLoaded(ad: BaseNativeAd) { events += "loaded" }
        override fun onNativeAdFailed(errorCode: NativeErrorCode) { events += "failed $errorCode" }
    }

    @Test
    fun thePointsDialogsNativeAdFailsWithNoFillThenBindsAnAdMobAdWhenOneLoads() {
        // a container that never loaded is destroyed as well
        NativeAdContainer(activity, "native-unit").destroy()
        val container = NativeAdContainer(activity, "native-unit")
        container.setOnNativeAdsLoadedListener(object : NativeAdContainer.NativeAdsListener {
            override fun onAdLoaded() { events += "loaded" }
            override fun onAdFailed() { events += "failed" }
            override fun onAdVisibilityChanged(visible: Boolean) { events += "visible $visible" }
        })
        // The points dialog must move the container into its ad_container layout, which becomes
        // the container's parent.
        RewardManager.showRewardDialog(activity, container)
        val dialog = ShadowDialog.getLatestDialog()
        assertSame(dialog.findViewById<RelativeLayout>(R.id.ad_container), container.parent)
        // closing the dialog loads the next ad, which gets no fill here
        dialog.dismiss()
        // Settles at most 20 times and stops as soon as the first event arrives, so the failed
        // load is awaited without a fixed wait.
        repeat(20) { if (events.isEmpty()) settle() }
        assertEquals(listOf("failed"), events)

        // MoPub names AdMobNativeAdvanced and AdMob answers: the container binds the ad with the AdMob renderer it registered
        val native = field(container, "moPubNative") as MoPubNative
        val ad = AdMobNativeAdvanced.AdMobAppInstallAd(activity, nativeListener, "admob-unit").apply { title = "Daily points"; text = "Try it"; callToAction = "Open" }
        val renderer = native.mAdRendererRegistry.getRendererForAd(ad)!!
        // Fed a NativeAd that wraps the AdMob ad, the container places the ad view as its first
        // child and reports visible before loaded.
        native.moPubNativeNetworkListener.onNativeLoad(NativeAd(activity, emptyList(), "", "native-unit", ad, renderer))
        assertEquals("Daily points", container.getChildAt(0).findViewById<TextView>(R.id.ad_title).text)
        assertEquals(listOf("failed", "visible true", "loaded"), events)
    }

    @Test
    fun admobNativeAdvancedWithoutItsUnitIsAConfigurationError() {
        // An empty adUnitId in the server extras counts as missing, and the failure comes back at
        // once through the listener.
        AdMobNativeAdvanced().loadNativeAd(activity, nativeListener, HashMap(), mapOf("adUnitId" to ""))
        assertEquals(listOf("failed ${NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR}"), events)
    }
}
