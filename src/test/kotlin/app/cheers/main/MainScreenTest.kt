/*
 * Robolectric tests of MainActivity for a signed-in user. Each test seeds database nodes (config,
 * subscription, punishments, points) or preferences, starts the activity with an intent, lets the
 * looper settle, and then checks tabs, banners, dialogs, started activities and what was written
 * back. signedInUser resets the database, fixes the ANDROID_ID, signs in, and sets UserSession's
 * profile and diamonds plus BaseActivity.popUpShown. These values are static or persistent and
 * would otherwise carry over between tests. texts, shownDialogs and startedActivities turn the
 * screen's state into plain values that the assertions can compare.
 */
package app.cheers.main

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.style.ClickableSpan
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import app.cheers.BaseActivity
import app.cheers.EventNames
import app.cheers.FirebaseDatabaseService
import app.cheers.Phone
import app.cheers.Phone.read
import app.cheers.QueueService
import app.cheers.PlayServicesPresent
import app.cheers.R
import app.cheers.about.AboutFragment
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.iab.IabActivity
import app.cheers.model.Profile
import app.cheers.profile.ProfileActivity
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date

/** The main screen as InitActivity opens it for a signed-in user, with the config the stand-in database holds. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common"])
class MainScreenTest {
    /**
     * These are getters, so each use looks up the current test's application and its default
     * preferences, not ones captured when the class was built.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @After
    fun answered() = Phone.registrationAnswered()

    @Before
    fun signedInUser() {
        FirebaseDatabase.reset()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("token-of-bob"))
        // createdVersion 1359 is the same value StartTest expects as the written "version". The
        // question-tab expectation depends on the profile counting as created by this version.
        UserSession.profile = Profile().also { it.nickname = "Bob"; it.gender = "male"; it.age = 30; it.createdVersion = 1359 }
        UserSession.diamond = 0
        // popUpShown is shared across activities and tests. Resetting it lets a start pop-up show
        // again.
        BaseActivity.popUpShown = false
        // isOnboarding false and lastTimeOfEverydayPoint 1 keep the onboarding and daily-points
        // dialogs from showing unless a test changes these values.
        prefs.edit().clear().putBoolean("isOnboarding", false).putInt("lastTimeOfEverydayPoint", 1).commit()
    }

    /** Lets the config timer's first tick and the database's answers arrive. */
    private fun settle() = repeat(3) { Thread.sleep(150); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The default intent carries from=init. Each call builds a new MainActivity, so one test can
     * start several.
     */
    private fun start(intent: Intent = Intent().putExtra("from", "init")): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle() }

    /**
     * Walks the view tree depth-first. A view that is not VISIBLE is skipped along with everything
     * beneath it. Any TextView, including Buttons and EditTexts, contributes its text when it is
     * not blank. Other leaf views contribute nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * ShadowDialog records every dialog ever shown. Filtering on isShowing drops the ones already
     * dismissed.
     */
    private fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /**
     * generateSequence stops at the first null. The list therefore holds every intent started so
     * far, in order, and the queue is left empty, so a second call returns only intents started
     * after the first.
     */
    private fun startedActivities(activity: MainActivity) = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    @Test
    fun tabsFollowTheRegionThePushAndNewIntents() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("from", "init")).setup()
        settle()
        val main = controller.get()
        val tabs = main.findViewById<TabLayout>(R.id.uiTabs)
        // Each tab's title is read from the R.id.title view inside the tab's custom view.
        assertEquals(listOf("Voice match", "Offline match", "Question match", "Chats", "About"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.title).text.toString() })
        val pager = main.findViewById<ViewPager>(R.id.uiViewPager)
        // region tw: a profile created by this version that has not seen the shop pop-up starts on the question tab
        assertEquals(MainPagerAdapter.TabId.question, pager.currentItem)
        assertNotNull(main.pagerAdapter.matchFragment)
        assertNotNull(main.pagerAdapter.offlineFragment)
        assertNotNull(main.pagerAdapter.aboutFragment)

        // newIntent delivers a push intent to the running activity. pushType goOfflineMatch must
        // switch the pager to the offline tab.
        controller.newIntent(Intent().putExtra("pushType", "goOfflineMatch"))
        assertEquals(MainPagerAdapter.TabId.offline, pager.currentItem)
        main.setTabBadgeVisibility(MainPagerAdapter.TabId.chatroomList, View.VISIBLE)
        // The badge is set through the activity and read back from the chats tab's own custom
        // view.
        assertEquals(View.VISIBLE, tabs.getTabAt(MainPagerAdapter.TabId.chatroomList)!!.customView!!.findViewById<View>(R.id.badge).visibility)

        // A fresh start with pushType goAbout must open on the about tab instead of the question
        // tab.
        val fromPush = start(Intent().putExtra("pushType", "goAbout"))
        assertEquals(MainPagerAdapter.TabId.about, fromPush.findViewById<ViewPager>(R.id.uiViewPager).currentItem)
    }

    @Test
    fun configClosesTheServiceForcesAnUpdateAndShowsTheAnnouncement() {
        // a config without a day
        DatabaseRefs.getConfig().updateChildren(mapOf("isServiceAvailable" to false, "countDownTimer" to 2 * 3600_000L, "forceUpdateTo" to 1400, "announcement" to "Party tonight", "days" to null))
        val main = start()
        // updateChildren with a null value removes "days". isServiceAvailable false must show the
        // closed panel, and the countdown of 2 * 3600_000 ms (two hours) must contain a 2.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.uiClosed).visibility)
        assertTrue(main.findViewById<TextView>(R.id.uiClosedCountDown).text.toString().contains("2"))
        assertEquals("Party tonight", main.findViewById<TextView>(R.id.uiAnnouncement).text.toString())
        // forceUpdateTo 1400 must raise a dialog whose visible text contains both 1359 and 1400.
        assertTrue(shownDialogs().any { d -> texts(d.window!!.decorView).any { it.contains("1359") && it.contains("1400") } })
    }

    @Test
    fun startDialogsOnboardingDailyPointsVipBonusAndShopPopUp() {
        prefs.edit().putBoolean("isOnboarding", true).commit()
        start()
        // With isOnboarding true, the onboarding chat dialog must be the only dialog showing.
        assertNotNull(shownDialogs().singleOrNull()?.findViewById<View>(R.id.uiOnboardingChat))
        // Clearing the recorded dialogs and popUpShown lets the second start's dialogs be checked
        // on their own.
        ShadowDialog.reset()
        BaseActivity.popUpShown = false

        // next day (config days 1 over a stored 0), a VIP with two bonus times, and the shop pop-up's first count
        prefs.edit().putInt("lastTimeOfEverydayPoint", 0).putInt("decideIabShowingCount", 1).commit()
        // With diamondTimes at 2, the bonus dialog is expected to show 200 through
        // d2_v2_dialog_p1body, and the node must be set back to 0 afterwards.
        DatabaseRefs.getSubscription().setValue(mapOf("diamondTimes" to 2))
        val main = start()
        val dialogTexts = shownDialogs().map { texts(it.window!!.decorView) }
        // The daily points are expected to be 10 in the bonus dialog.
        assertTrue(dialogTexts.toString(), dialogTexts.any { it.contains(app.getString(R.string.d2_dialog_bonusAddPoints, 10L)) })
        assertTrue(dialogTexts.toString(), dialogTexts.any { it.contains(app.getString(R.string.d2_v2_dialog_p1body, 200L)) })
        assertEquals(0L, read(DatabaseRefs.getSubscription().child("diamondTimes")))
        // The stored day moves from 0 to the config's day 1.
        assertEquals(1, prefs.getInt("lastTimeOfEverydayPoint", 0))
        // Exactly one IabActivity must be started. It opens as a "PopUp", and
        // decideIabShowingCount goes from 1 to 2.
        val shop = startedActivities(main).single { it.component?.className == IabActivity::class.java.name }
        assertEquals("PopUp", shop.getStringExtra("activityType"))
        assertEquals(2, prefs.getInt("decideIabShowingCount", 0))
    }

    @Test
    fun aVipInsideTheConsolesDiscountWindowGetsTheDiscountShop() {
        // two hours into the day's three-hour window, inside the dates the console gives
        val serverTime = 1_765_886_400_000L
        // The discount window written here runs from one hour before serverTime to one hour after.
        // Its file path is handed to Remote Config through the firebase.remoteconfig system
        // property.
        val console = java.io.File.createTempFile("remote-config", ".json")
        console.writeText("""{"DISCOUNT_START_TIMESTAMP": ${serverTime - 3600_000L}, "DISCOUNT_END_TIMESTAMP": ${serverTime + 3600_000L}}""")
        System.setProperty("firebase.remoteconfig", console.path)
        try {
            DatabaseRefs.getConfig().child("serverTimestamp").setValue(serverTime)
            // The subscription expires 86,400,000 ms (one day) after serverTime and is not a free
            // trial.
            DatabaseRefs.getSubscription().setValue(mapOf("expiryTimeMillis" to serverTime + 86_400_000L, "isFreeTrial" to false))
            // Both services are started before the activity is built.
            Phone.serve(FirebaseDatabaseService::class.java)
            Phone.serve(QueueService::class.java)
            val shop = startedActivities(start()).single { it.component?.className == IabActivity::class.java.name }
            assertEquals("Discount", shop.getStringExtra("activityType"))
        } finally {
            // The property is cleared in finally, so the discount config is gone for later tests
            // even when an assertion fails.
            System.clearProperty("firebase.remoteconfig")
        }
    }

    @Test
    fun bansOnTheDeviceAndUserBlockMatchingUntilTheLaterEndAndLinkTheFanPage() {
        // The device ban ends at 1_865_900_900_000 and the user ban 100 seconds earlier, at
        // 1_865_900_800_000. The match tab must show the later end, which is the device's.
        DatabaseRefs.getDevicePunishmentQueue("a1b2c3d4e5f60718").setValue(mapOf("action" to "ban", "endTime" to 1_865_900_900_000L, "message" to "Rude words"))
        DatabaseRefs.getUserPunishmentQueue().setValue(mapOf("action" to "ban", "endTime" to 1_865_900_800_000L))
        Phone.serve(FirebaseDatabaseService::class.java)
        Phone.serve(QueueService::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("from", "init")).setup().also { settle() }
        val main = controller.get()
        val banText = main.findViewById<TextView>(R.id.uiBanText)
        assertEquals(View.VISIBLE, banText.visibility)
        // The device ban's message comes first in the ban text, followed by a newline.
        assertTrue(banText.text.startsWith("Rude words\n"))
        val match = main.pagerAdapter.matchFragment!!.requireView()
        // The expected end is formatted with SimpleDateFormat, which uses the JVM's default time
        // zone and locale.
        assertEquals(app.getString(R.string.ban_until, SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(1_865_900_900_000L))), match.findViewById<TextView>(R.id.uiWaitingNumber).text.toString())
        val queueButton = match.findViewById<Button>(R.id.uiQueue)
        assertEquals(listOf(app.getString(R.string.banned), View.VISIBLE, false), listOf(queueButton.text.toString(), queueButton.visibility, queueButton.isEnabled))
        // Pressing start while banned must not enqueue anything, so the country queue stays empty.
        match.findViewById<View>(R.id.uiStartFindNormal).performClick()
        settle()
        assertNull(read(DatabaseRefs.getCountryQueue()))
        // The ban text must carry exactly two clickable spans. Clicking the first must start an
        // activity that has a data URI.
        val links = (banText.text as Spanned).getSpans(0, banText.text.length, ClickableSpan::class.java)
        assertEquals(2, links.size)
        links[0].onClick(banText)
        assertNotNull(shadowOf(main).nextStartedActivity?.data)

        // back in the app once the server's time has passed both ends
        DatabaseRefs.getConfig().child("serverTimestamp").setValue(1_865_901_000_000L)
        // Pausing and resuming makes the screen check again against the new server time, which is
        // 100 seconds past the device ban's end. Matching and the queue button must then be back
        // to normal.
        controller.pause().resume()
        settle()
        assertTrue(match.findViewById<View>(R.id.uiStartFindNormal).isEnabled)
        assertEquals(listOf(app.getString(R.string.cancel), View.GONE, true), listOf(queueButton.text.toString(), queueButton.visibility, queueButton.isEnabled))
    }

    @Test
    fun anEndedBanOrOneOnAnotherDeviceBlocksNothing() {
        // ended before the server's time
        DatabaseRefs.getUserPunishmentQueue().setValue(mapOf("action" to "ban", "endTime" to 1_700_000_000_000L))
        // A ban keyed by a different ANDROID_ID must not apply to this device.
        DatabaseRefs.getDevicePunishmentQueue("another-device").setValue(mapOf("action" to "ban", "endTime" to 1_865_900_800_000L))
        val main = start()
        assertEquals(View.GONE, main.findViewById<View>(R.id.uiBanText).visibility)
        assertTrue(main.findViewById<View>(R.id.uiQueue).isEnabled)

        // The same ban stored under this device's id must block a fresh start.
        DatabaseRefs.getDevicePunishmentQueue("a1b2c3d4e5f60718").setValue(mapOf("action" to "ban", "endTime" to 1_865_900_800_000L))
        val banned = start()
        assertEquals(View.VISIBLE, banned.findViewById<View>(R.id.uiBanText).visibility)
    }

    @Test
    fun presenceIsWrittenAndASubscriptionChangeIsBroadcast() {
        // a fresh install: no last-online time stored yet
        var broadcasts = 0
        // Counts local broadcasts of subscriptionDataChanged on the application's
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { broadcasts++ }
        }, IntentFilter(EventNames.subscriptionDataChanged))
        start()
        assertNotNull(read(DatabaseRefs.getUserPublicProfile().child("updateTime")))
        assertNotNull(read(DatabaseRefs.getUserPublicProfile().child("lastOnlineTime")))
        // Broadcasts sent during startup are set aside. Only the one caused by the subscription
        // write below is counted.
        val before = broadcasts
        DatabaseRefs.getSubscription().setValue(mapOf("expiryTimeMillis" to 1_900_000_000_000L, "sku" to "vip_month", "isFreeTrial" to false))
        settle()
        assertEquals(before + 1, broadcasts)
        // The broadcast must come after UserSession.subscription has taken the new sku.
        assertEquals("vip_month", UserSession.subscription.subSkuId)
    }

    @Test
    fun aboutTabShowsTheBalanceOpensSettingsAndExchangesOnlyWhatIsThere() {
        DatabaseRefs.getUserPoint().setValue(mapOf("point" to 70L, "diamond" to 5L))
        val main = start(Intent().putExtra("pushType", "goAbout"))
        val about = main.pagerAdapter.aboutFragment!!.requireView()
        // idleFor runs one second of delayed main-looper work before the coin text is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals("70", about.findViewById<TextView>(R.id.uiCoinTextView).text.toString())
        assertEquals(5L, UserSession.diamond)

        val settings = about.findViewById<ListView>(R.id.uiSettingListView)
        fun click(text: Int) {
            // Setting items are found by their text, not their position, so the order of the list
            // does not matter.
            val position = (0 until settings.adapter.count).first { (settings.adapter.getItem(it) as AboutFragment.SettingItem).text == app.getString(text) }
            settings.performItemClick(null, position, 0)
        }
        click(R.string.about_setting_profile)
        assertEquals(ProfileActivity::class.java.name, startedActivities(main).last().component?.className)
        click(R.string.about_setting_setting)
        // Unchecking the switch must write showLastOnlineTime false straight to the public
        // profile.
        ShadowDialog.getLatestDialog().findViewById<Switch>(R.id.show_last_online_time).isChecked = false
        assertEquals(false, read(DatabaseRefs.getUserPublicProfile().child("showLastOnlineTime")))
        ShadowDialog.getLatestDialog().dismiss()
        click(R.string.about_setting_faq)
        shadowOf(Looper.getMainLooper()).idle()
        // The FAQ is expected as a fragment tagged "dialog" in the platform FragmentManager.
        @Suppress("DEPRECATION")
        assertNotNull(main.fragmentManager.findFragmentByTag("dialog"))
        click(R.string.about_setting_facebook)
        assertEquals(Intent.ACTION_VIEW, startedActivities(main).last().action)

        about.findViewById<View>(R.id.uiCoin).performClick()
        val exchange = ShadowDialog.getLatestDialog()
        val amount = exchange.findViewById<EditText>(R.id.amount)
        val ok = exchange.findViewById<View>(R.id.uiOk)
        // An amount of 9 must be refused, leaving the field empty, and a non-number must keep OK
        // disabled.
        amount.setText("9")
        assertEquals("", amount.text.toString())
        amount.setText("x")
        assertFalse(ok.isEnabled)
        amount.setText("3")
        // a typed digit replaces the selected one
        android.text.Selection.selectAll(amount.text)
        Phone.type(amount, "4")
        assertEquals("4", amount.text.toString())
        amount.setText("3")
        assertTrue(ok.isEnabled)
        // OK opens a confirmation dialog, and that dialog's own OK queues the exchange.
        ok.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uiOk).performClick()
        @Suppress("UNCHECKED_CAST")
        val task = (read(DatabaseRefs.getAddDiamondTasks()) as Map<String, Map<String, Any?>>).values.single()
        assertEquals(listOf("COIN_EXCHANGE", -3L), listOf(task["event"], task["diamond"]))

        // the tab's view made again keeps one receiver of server time and subscription changes
        val receivers = Phone.localReceivers()
        // The receiver list is compared before and after the view is made again, so the count must
        // not grow.
        Phone.remakeView(main.pagerAdapter.aboutFragment!!)
        assertEquals(receivers, Phone.localReceivers())
    }
}
