/*
 * Robolectric tests for the points dialog from RewardManager, the purchase handling in
 * IabActivity, and install-referrer invites. Each test runs after Phone.signInAmy and is followed
 * by Phone.registrationAnswered. They check dialog texts, started intents, toasts, shared
 * preferences and database nodes read after settle().
 */
package app.cheers.iab

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import app.cheers.Phone
import app.cheers.Phone.read
import app.cheers.Phone.settle
import app.cheers.Phone.startedActivity
import app.cheers.PlayServicesPresent
import app.cheers.R
import app.cheers.ReferrerInvitedActivity
import app.cheers.ReferrerReceiver
import app.cheers.data.DatabaseRefs
import app.cheers.data.PointEvent
import app.cheers.data.RewardManager
import app.cheers.data.UserSession
import app.cheers.main.MainActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common"])
class PointsShopReferralTest {
    private lateinit var uid: String

    @After
    fun answered() = Phone.registrationAnswered()

    @Before
    fun signedIn() {
        uid = Phone.signInAmy()
    }

    /**
     * Opens the main screen as it is on launch from "init", then settles.
     */
    private fun mainScreen(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("from", "init")).setup().get().also { settle() }

    @Test
    fun thePointsDialogOffersAdsWithinTheirDailyLimitAndTheExchange() {
        val main = mainScreen()
        RewardManager.showRewardDialog(main, null)
        val dialog = ShadowDialog.getLatestDialog()
        // no ad is filled here, so the offers wait
        assertEquals(Phone.app.getString(R.string.watch_rewarded_video_text, RewardManager.getPointValue(PointEvent.REWARDED_VIDEO)),
            dialog.findViewById<TextView>(R.id.rewarded_video_btn).text.toString())
        assertFalse(dialog.findViewById<View>(R.id.rewarded_video_btn).isEnabled)
        dialog.dismiss()

        // today's rewarded videos used up
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("rewardedVideoViewCountDay1", 12).putInt("interstitialViewCountDay1", 22).commit()
        RewardManager.showRewardDialog(main, null)
        val spent = ShadowDialog.getLatestDialog()
        assertEquals(Phone.app.getString(R.string.out_of_stock), spent.findViewById<TextView>(R.id.rewarded_video_btn).text.toString())
        assertEquals(Phone.app.getString(R.string.out_of_stock), spent.findViewById<TextView>(R.id.interstitial_btn).text.toString())

        // no diamonds: the exchange sends to the shop
        UserSession.diamond = 0
        spent.findViewById<View>(R.id.exchange_btn).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uiOk).performClick()
        assertEquals("Exchange", startedActivity(IabActivity::class.java.name)!!.getStringExtra("activityType"))

        RewardManager.recordPointEvent(PointEvent.EVERYDAY)
        settle()
        val record = ((read(DatabaseRefs.getUserPoint().child("record")) as Map<*, *>).values.last() as Map<*, *>)
        // Earlier points are not fixed here, so the record is checked relative to itself: an
        // increment of 10, with after equal to before + 10.
        assertEquals(listOf("EVERYDAY", 10L, record["pointBeforeRequest"] as Long + 10), listOf(record["event"], record["increment"], record["pointAfterRequest"]))
    }

    @Test
    fun withNoStoreAPurchaseFailsAndGrantsNothingAndAnOrderCountsOnlyOnceTheServerMarksIt() {
        val shop = Robolectric.buildActivity(IabActivity::class.java, Intent().putExtra("activityType", "Shop")).setup().get()
        settle()
        // A billing failure with no purchases shows send_failed and queues no add-diamond task.
        shop.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE).build(), null)
        settle()
        assertEquals(Phone.app.getString(R.string.send_failed), ShadowToast.getTextOfLatestToast())
        assertNull(read(DatabaseRefs.getAddDiamondTasks()))

        // a paid purchase, as the test hands it in, is sent to the server and consumed only when its order is marked
        val purchase = Purchase("""{"orderId":"GPA.1234.5678","packageName":"app.cheers","productId":"diamond_50","purchaseTime":1765900000000,"purchaseState":0,"purchaseToken":"token-1"}""", "signature")
        shop.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), mutableListOf(purchase))
        settle()
        assertEquals("diamond_50", ((read(DatabaseRefs.getAddDiamondTasks()) as Map<*, *>).values.single() as Map<*, *>)["sku"])
        // Clearing the toasts makes the check below see only a toast raised by marking the order.
        ShadowToast.reset()
        // Marks the order under the orderId with its dots removed, as the app watches for it.
        DatabaseRefs.getDiamondOrder("GPA12345678").setValue(true)
        settle()
        assertEquals(Phone.app.getString(R.string.vip_match_done), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anInviteInTheInstallReferrerIsKeptAndShownOnce() {
        // An appInvite campaign with the inviter's uid in utm_content sets
        // canGetReferrerDiamondStatus to 1 and keeps that uid in the preferences.
        ReferrerReceiver().onReceive(Phone.app, Intent("com.android.vending.INSTALL_REFERRER")
            .putExtra("referrer", "utm_source=app&utm_campaign=appInvite&utm_content=uid-of-bob"))
        settle()
        val prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app)
        assertEquals(listOf(1, "uid-of-bob"), listOf(prefs.getInt("canGetReferrerDiamondStatus", 0), prefs.getString("referrerInviteUid", null)))

        Robolectric.buildActivity(ReferrerInvitedActivity::class.java).setup()
        // The invited screen records the inviter and Amy's uid under the device profile, keyed by
        // the device id string.
        assertEquals(mapOf("referrerInviteUid" to "uid-of-bob", "myUid" to uid), read(DatabaseRefs.getDeviceProfile("a1b2c3d4e5f60718").child("referrerInvited")))

        // a second invite on this phone changes nothing
        ReferrerReceiver().onReceive(Phone.app, Intent("com.android.vending.INSTALL_REFERRER")
            .putExtra("referrer", "utm_campaign=appInvite&utm_content=uid-of-carl"))
        settle()
        assertEquals("uid-of-bob", prefs.getString("referrerInviteUid", null))
    }
}
