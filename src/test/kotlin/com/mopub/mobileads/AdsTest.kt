package com.mopub.mobileads

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.cheers.Phone
import app.cheers.Phone.settle
import app.cheers.PlayServicesPresent
import app.cheers.R
import app.cheers.ads.InterstitialAdManager
import app.cheers.chatroom.ChatroomActivity
import app.cheers.data.DatabaseRefs
import app.cheers.main.MainActivity
import com.mopub.nativeads.CustomEventNative
import com.mopub.nativeads.GooglePlayServicesNativeAsInterstitial
import com.mopub.nativeads.StaticNativeAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The ad SDKs get no fill here: the test answers for MoPub's server and AdMob where a job needs an ad. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common"])
class AdsTest {
    private val events = ArrayList<String>()

    @Before
    fun signIn() {
        val uid = Phone.signInAmy()
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java, "app.cheers.com.squareup.picasso")
        DatabaseRefs.getChatroomData("room-bob").child("participant").setValue(mapOf(uid to mapOf("send" to true), "bob" to mapOf("send" to true)))
    }

    private fun field(owner: Any, name: String): Any = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** MoPub's server names the AdMob native-as-interstitial event with its AdMob unit, and AdMob answers with its ad. */
    private fun loadAdMobAd(interstitial: MoPubInterstitial) {
        interstitial.setCurrentInterstitialState(MoPubInterstitial.InterstitialState.LOADING)
        interstitial.moPubInterstitialView.loadCustomEvent(GooglePlayServicesNativeAsInterstitial::class.java.name, mapOf("adunit" to "admob-unit", "close_size" to "30"))
        val event = field(field(interstitial, "mCustomEventInterstitialAdapter"), "mCustomEventInterstitial") as GooglePlayServicesNativeAsInterstitial
        val ad = (field(event, "nativeAd") as StaticNativeAd).apply { title = "Cheers VIP"; text = "Half price"; callToAction = "Get" }
        (field(event, "nativeListener") as CustomEventNative.CustomEventNativeListener).onNativeAdLoaded(ad)
    }

    @Test
    fun theChatsInterstitialShowsOnlyOnceTheEventMoPubNamesHasLoadedAnAd() {
        val chat = Robolectric.buildActivity(ChatroomActivity::class.java, Intent().putExtra("cid", "room-bob").putExtra("displayNickname", "Bob")).setup().get()
        settle()
        val adItem = chat.interstitialMenuItem!!
        assertFalse(adItem.isVisible)
        chat.onOptionsItemSelected(adItem)
        assertEquals(null, ShadowDialog.getLatestDialog())

        val interstitial = field(chat, "interstitialAd") as MoPubInterstitial
        loadAdMobAd(interstitial)
        assertTrue(interstitial.isReady)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(adItem.isVisible)

        chat.onOptionsItemSelected(adItem)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Cheers VIP", dialog.findViewById<TextView>(R.id.native_title).text)
        assertFalse(adItem.isVisible)
        dialog.findViewById<View>(R.id.close_view).performClick()
        settle()
        assertFalse(dialog.isShowing)
        assertFalse(interstitial.isReady)
    }

    @Test
    fun theMainScreensInterstitialShowsOnALaterResumeOnlyOnceReady() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("from", "init")).setup()
        settle()
        repeat(5) { main.pause().resume() }
        assertFalse(ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.native_title) != null })

        loadAdMobAd(field(InterstitialAdManager, "interstitial") as MoPubInterstitial)
        main.pause().resume()
        assertEquals("Cheers VIP", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.native_title).text)
    }

    @Test
    fun anInterstitialEventWithoutItsUnitFailsAndAnAdMobNoFillIsReportedAsNoFill() {
        val interstitial = MoPubInterstitial(Robolectric.buildActivity(android.app.Activity::class.java).setup().get(), "unit")
        fun named(serverExtras: Map<String, String>) = CustomEventInterstitialAdapter(interstitial, GooglePlayServicesNativeAsInterstitial::class.java.name, serverExtras, 1L, null).also {
            it.setAdapterListener(object : CustomEventInterstitialAdapter.CustomEventInterstitialAdapterListener {
                override fun onCustomEventInterstitialLoaded() { events += "loaded" }
                override fun onCustomEventInterstitialFailed(errorCode: MoPubErrorCode?) { events += "failed $errorCode" }
                override fun onCustomEventInterstitialShown() {}
                override fun onCustomEventInterstitialClicked() {}
                override fun onCustomEventInterstitialImpression() {}
                override fun onCustomEventInterstitialDismissed() {}
            })
            it.loadInterstitial()
        }
        named(mapOf())
        val event = field(named(mapOf("adunit" to "admob-unit")), "mCustomEventInterstitial")
        (field(event, "nativeListener") as CustomEventNative.CustomEventNativeListener).onNativeAdFailed(com.mopub.nativeads.NativeErrorCode.UNSPECIFIED)
        assertEquals(listOf("failed ${MoPubErrorCode.INTERNAL_ERROR}", "failed ${MoPubErrorCode.NETWORK_NO_FILL}"), events)
    }
}
