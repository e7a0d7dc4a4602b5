/*
 * Drives the app's MoPub interstitials, rewarded videos and native ads under Robolectric by
 * calling the SDK's listeners and reading its private fields through reflection, which is why the
 * test sits in com.mopub.mobileads. Each test signs in a user and seeds a chatroom in which both
 * sides may send. It then opens a screen, lets pending work run with settle, and gives the SDK a
 * loaded ad through loadAdMobAd or a delivered AdResponse. The checks follow what the user would
 * see: menu items, dialog views and started activities, plus the points record and view counters
 * that rewards leave behind. PlayedRewardedVideo is the rewarded video the delivered response
 * names, and it grants 5 points as soon as it is shown.
 */
package com.mopub.mobileads

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cheers.Phone
import app.cheers.Phone.settle
import app.cheers.PlayServicesPresent
import app.cheers.R
import app.cheers.RewardDialogActivity
import app.cheers.ads.InterstitialAdManager
import app.cheers.chatroom.ChatroomActivity
import app.cheers.data.DatabaseRefs
import app.cheers.data.RewardManager
import app.cheers.main.MainActivity
import app.cheers.main.MatchFragment
import com.mopub.common.LifecycleListener
import com.mopub.common.MoPubReward
import com.mopub.nativeads.AdRendererRegistry
import com.mopub.nativeads.CustomEventNative
import com.mopub.nativeads.GooglePlayServicesNativeAsInterstitial
import com.mopub.nativeads.MoPubNative
import com.mopub.nativeads.NativeAd
import com.mopub.nativeads.StaticNativeAd
import com.mopub.network.AdLoader
import com.mopub.network.AdResponse
import org.junit.After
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
    /**
     * Only the last test fills this, in callback order, so its assertion compares the whole
     * sequence of loaded and failed calls.
     */
    private val events = ArrayList<String>()

    @After
    fun answered() = Phone.registrationAnswered()

    @Before
    fun signIn() {
        val uid = Phone.signInAmy()
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java, "app.cheers.com.squareup.picasso")
        // Writes room-bob with the signed-in uid and bob as participants who may send; the chat
        // test opens this room by its cid.
        DatabaseRefs.getChatroomData("room-bob").child("participant").setValue(mapOf(uid to mapOf("send" to true), "bob" to mapOf("send" to true)))
    }

    /**
     * getDeclaredField looks only at the owner's own class, so a field that is inherited rather
     * than declared there throws NoSuchFieldException and fails the test.
     */
    private fun field(owner: Any, name: String): Any = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** MoPub's server names the AdMob native-as-interstitial event with its AdMob unit, and AdMob answers with its ad. */
    private fun loadAdMobAd(interstitial: MoPubInterstitial) {
        // Puts the interstitial in the LOADING state that a real request would have left it in,
        // before the custom event is loaded by name.
        interstitial.setCurrentInterstitialState(MoPubInterstitial.InterstitialState.LOADING)
        // The server extras carry the AdMob unit under adunit and a close size, as a MoPub server
        // answer naming this event would.
        interstitial.moPubInterstitialView.loadCustomEvent(GooglePlayServicesNativeAsInterstitial::class.java.name, mapOf("adunit" to "admob-unit", "close_size" to "30"))
        // Goes through the adapter MoPub built for the event to the event object itself, so these
        // strings must match the SDK's private field names.
        val event = field(field(interstitial, "mCustomEventInterstitialAdapter"), "mCustomEventInterstitial") as GooglePlayServicesNativeAsInterstitial
        // Fills the event's own StaticNativeAd with a title, text and call to action, then reports
        // it loaded through the event's native listener, as AdMob would on success.
        val ad = (field(event, "nativeAd") as StaticNativeAd).apply { title = "Cheers VIP"; text = "Half price"; callToAction = "Get" }
        (field(event, "nativeListener") as CustomEventNative.CustomEventNativeListener).onNativeAdLoaded(ad)
    }

    @Test
    fun theChatsInterstitialShowsOnlyOnceTheEventMoPubNamesHasLoadedAnAd() {
        val chat = Robolectric.buildActivity(ChatroomActivity::class.java, Intent().putExtra("cid", "room-bob").putExtra("displayNickname", "Bob")).setup().get()
        settle()
        // With nothing loaded, the interstitial menu item starts hidden, and choosing it anyway
        // puts up no dialog.
        val adItem = chat.interstitialMenuItem!!
        assertFalse(adItem.isVisible)
        chat.onOptionsItemSelected(adItem)
        assertEquals(null, ShadowDialog.getLatestDialog())

        // The ad goes to the same MoPubInterstitial the activity keeps in its interstitialAd
        // field, so the activity's own listeners hear the load.
        val interstitial = field(chat, "interstitialAd") as MoPubInterstitial
        loadAdMobAd(interstitial)
        assertTrue(interstitial.isReady)
        // Moves the main looper's clock 30 seconds so that any work the load posted with a delay
        // has run before the menu item is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(adItem.isVisible)

        // Choosing the item now shows the native dialog titled with the title set in loadAdMobAd,
        // and the item is hidden again.
        chat.onOptionsItemSelected(adItem)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Cheers VIP", dialog.findViewById<TextView>(R.id.native_title).text)
        assertFalse(adItem.isVisible)
        // Closing through the dialog's close view dismisses it, and the interstitial is no longer
        // ready afterwards.
        dialog.findViewById<View>(R.id.close_view).performClick()
        settle()
        assertFalse(dialog.isShowing)
        assertFalse(interstitial.isReady)
    }

    @Test
    fun theMainScreensInterstitialShowsOnALaterResumeOnlyOnceReady() {
        // The main screen starts with from set to init; five pause and resume cycles with nothing
        // loaded must show no dialog that holds a native title.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("from", "init")).setup()
        settle()
        repeat(5) { main.pause().resume() }
        assertFalse(ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.native_title) != null })

        // InterstitialAdManager is a Kotlin object, and its interstitial field holds the
        // MoPubInterstitial the main screen uses, so after this load the very next resume shows
        // the ad.
        loadAdMobAd(field(InterstitialAdManager, "interstitial") as MoPubInterstitial)
        main.pause().resume()
        assertEquals("Cheers VIP", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.native_title).text)
    }

    @Test
    fun thePointsDialogsOffersRewardAWatchedAdOnceMoPubHasOneAndItsNativeAdTakesTheImagesPlace() {
        // The user starts with 0 points, so every pointsDialog call below can end on the points
        // dialog.
        DatabaseRefs.getUserPoint().setValue(mapOf("point" to 0L))
        // Opened with pushType goOfflineMatch; the test then takes the offline fragment from
        // pagerAdapter, and the !! fails the test if it is not there yet.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("pushType", "goOfflineMatch")).setup().get()
        settle()
        val tab = main.pagerAdapter.offlineFragment!!
        // a ticket with too few points leads to the points dialog
        fun pointsDialog(): Dialog {
            // Clicks the match button, then creates and binds the first interest row of the ticket
            // dialog itself instead of relying on layout, picks it and confirms; the dialog that
            // confirming put up is returned.
            tab.requireView().findViewById<View>(R.id.uiOfflineMatchButton).performClick()
            val ticket = ShadowDialog.getLatestDialog()
            val interests = ticket.findViewById<RecyclerView>(R.id.uiInterestRecyclerView)
            @Suppress("UNCHECKED_CAST") val adapter = interests.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            adapter.createViewHolder(interests, 0).also { adapter.bindViewHolder(it, 0) }.itemView.findViewById<View>(R.id.uiInterestText).performClick()
            ticket.findViewById<View>(R.id.uiConfirmBtn).performClick()
            return ShadowDialog.getLatestDialog()
        }
        val empty = pointsDialog()
        // Before any ad has loaded, both reward buttons are disabled and the native slot still
        // shows its image.
        assertEquals(listOf(false, false, View.VISIBLE), listOf(empty.findViewById<View>(R.id.rewarded_video_btn).isEnabled,
            empty.findViewById<View>(R.id.interstitial_btn).isEnabled, empty.findViewById<View>(R.id.native_creative_image).visibility))
        empty.dismiss()

        // MoPub answers the rewarded video the app asked for once its SDK was up, the interstitial, and the native ad
        val rewardedVideos = field(field(MoPubRewardedVideoManager::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.get(null), "rewardedAdsLoaders"), "mAdUnitToAdLoader") as Map<*, *>
        // Settles up to 50 times while that unit's loader is missing or still running: a missing
        // loader gives null?.isRunning, which is null, and null != false is true, so a request not
        // made yet is waited for too.
        repeat(50) { if ((rewardedVideos[MatchFragment.rewardedVideoAdUnitId] as AdLoader?)?.isRunning != false) settle() }
        // Invokes the loader's private deliverResponse with a response that names
        // PlayedRewardedVideo and has empty server extras, as if MoPub's server had filled the
        // unit.
        AdLoader::class.java.getDeclaredMethod("deliverResponse", AdResponse::class.java).apply { isAccessible = true }.invoke(rewardedVideos[MatchFragment.rewardedVideoAdUnitId],
            AdResponse.Builder().setAdUnitId(MatchFragment.rewardedVideoAdUnitId).setCustomEventClassName(PlayedRewardedVideo::class.java.name).setServerExtras(mapOf()).build())
        // RewardManager.interstitial must exist by now; it gets the same AdMob ad as the chat
        // test.
        loadAdMobAd(RewardManager.interstitial!!)
        // rewardNativeAd is a by lazy property, so its backing field rewardNativeAd$delegate holds
        // a Lazy; reading value creates the holder if needed, and its MoPubNative is taken from
        // it.
        val native = field((tab.javaClass.getDeclaredField("rewardNativeAd\$delegate").apply { isAccessible = true }.get(tab) as Lazy<*>).value!!, "moPubNative")
        // An empty anonymous subclass of StaticNativeAd, which is abstract in MoPub's SDK. It is
        // wrapped in a NativeAd with whatever renderer the registry picks for it, and the !! fails
        // the test if none matches.
        val ad = object : StaticNativeAd() {}.apply { title = "Daily points" }
        (field(native, "mMoPubNativeNetworkListener") as MoPubNative.MoPubNativeNetworkListener)
            .onNativeLoad(NativeAd(main, emptyList(), "", "unit", ad, (field(native, "mAdRendererRegistry") as AdRendererRegistry).getRendererForAd(ad)!!))
        settle()

        val offers = pointsDialog()
        // Once the native ad is bound, the image view is gone and the ad's title takes its place.
        assertEquals(View.GONE, offers.findViewById<View>(R.id.native_creative_image).visibility)
        assertEquals("Daily points", offers.findViewById<TextView>(R.id.ad_title).text)
        // The rewarded video button plays PlayedRewardedVideo, whose 5-point reward becomes the
        // point extra of the RewardDialogActivity started next.
        offers.findViewById<View>(R.id.rewarded_video_btn).performClick()
        settle()
        assertEquals(5, Phone.startedActivity(RewardDialogActivity::class.java.name)!!.getIntExtra("point", 0))
        // A fresh points dialog: its interstitial button shows the AdMob ad, and closing that ad
        // grants 2 points.
        pointsDialog().findViewById<View>(R.id.interstitial_btn).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.close_view).performClick()
        settle()
        assertEquals(2, Phone.startedActivity(RewardDialogActivity::class.java.name)!!.getIntExtra("point", 0))
        // Each entry under the user's points record has an event field, and both kinds of reward
        // must have been written.
        val events = (Phone.read(DatabaseRefs.getUserPoint().child("record")) as Map<*, *>).values.map { (it as Map<*, *>)["event"] }
        assertTrue(events.containsAll(listOf("REWARDED_VIDEO", "INTERSTITIAL_AD")))
        val prefs = PreferenceManager.getDefaultSharedPreferences(main)
        // Each kind of view was counted once in the default preferences under its Day1 key.
        assertEquals(listOf(1, 1), listOf(prefs.getInt("rewardedVideoViewCountDay1", 0), prefs.getInt("interstitialViewCountDay1", 0)))
    }

    @Test
    fun anInterstitialEventWithoutItsUnitFailsAnAdMobNoFillIsReportedAsNoFillAndALoadedAdCanShowAtOnce() {
        // A bare MoPubInterstitial on a plain Activity, so no app screen reacts to these loads.
        val interstitial = MoPubInterstitial(Robolectric.buildActivity(android.app.Activity::class.java).setup().get(), "unit")
        // Builds an adapter for the AdMob native-as-interstitial event with the given server
        // extras, records its loaded and failed callbacks in events, and loads at once; onLoaded
        // lets a caller act inside the loaded callback.
        fun named(serverExtras: Map<String, String>, onLoaded: (CustomEventInterstitialAdapter) -> Unit = {}) = CustomEventInterstitialAdapter(interstitial, GooglePlayServicesNativeAsInterstitial::class.java.name, serverExtras, 1L, null).also {
            it.setAdapterListener(object : CustomEventInterstitialAdapter.CustomEventInterstitialAdapterListener {
                override fun onCustomEventInterstitialLoaded() { events += "loaded"; onLoaded(it) }
                override fun onCustomEventInterstitialFailed(errorCode: MoPubErrorCode?) { events += "failed $errorCode" }
                override fun onCustomEventInterstitialShown() {}
                override fun onCustomEventInterstitialClicked() {}
                override fun onCustomEventInterstitialImpression() {}
                override fun onCustomEventInterstitialDismissed() {}
            })
            it.loadInterstitial()
        }
        // Without adunit the event fails at once, and that failure is the INTERNAL_ERROR checked
        // below.
        named(mapOf())
        // With a unit the event waits for AdMob; the native failure fed to its listener reaches
        // the adapter as NETWORK_NO_FILL.
        val event = field(named(mapOf("adunit" to "admob-unit")), "mCustomEventInterstitial")
        (field(event, "nativeListener") as CustomEventNative.CustomEventNativeListener).onNativeAdFailed(com.mopub.nativeads.NativeErrorCode.UNSPECIFIED)
        assertEquals(listOf("failed ${MoPubErrorCode.INTERNAL_ERROR}", "failed ${MoPubErrorCode.NETWORK_NO_FILL}"), events)

        // a host that shows the ad from its loaded callback
        val shown = field(named(mapOf("adunit" to "admob-unit")) { it.showInterstitial() }, "mCustomEventInterstitial")
        (field(shown, "nativeListener") as CustomEventNative.CustomEventNativeListener).onNativeAdLoaded((field(shown, "nativeAd") as StaticNativeAd).apply { title = "Cheers VIP" })
        // Calling showInterstitial from inside the loaded callback must already put up the dialog.
        assertEquals("Cheers VIP", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.native_title).text)
    }
}

/** The rewarded video MoPub's server names in these tests: it loads at once and, shown, plays to its end. */
class PlayedRewardedVideo : CustomEventRewardedAd() {
    override fun getLifecycleListener(): LifecycleListener? = null
    override fun checkAndInitializeSdk(launcherActivity: Activity, localExtras: Map<String, Any>, serverExtras: Map<String, String>) = false
    /**
     * Reports a load success for this class at once, with the same empty network id that
     * getAdNetworkId gives, so the loader's request finishes without any network.
     */
    override fun loadWithSdkInitialized(activity: Activity, localExtras: Map<String, Any>, serverExtras: Map<String, String>) =
        MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(javaClass, "")
    override fun getAdNetworkId() = ""
    override fun onInvalidate() {}
    override fun isReady() = true
    /**
     * Reports the completed 5-point reward and then the close, in that order; this is where the 5
     * in the RewardDialogActivity intent comes from.
     */
    override fun show() {
        MoPubRewardedVideoManager.onRewardedVideoCompleted(javaClass, "", MoPubReward.success("points", 5))
        MoPubRewardedVideoManager.onRewardedVideoClosed(javaClass, "")
    }
}
