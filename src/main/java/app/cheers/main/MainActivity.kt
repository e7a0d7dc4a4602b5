/*
 * Runs the main tabbed screen: a ViewPager whose tabs get custom icon views, plus the popups, ads
 * and analytics around it. While the activity is resumed, an Rx interval re-reads the config node
 * every minute through dataListener. That listener updates the announcement, closed-service and
 * event banners, awards the daily point, and passes the server timestamp to the fragments and to
 * the two punishment-queue listeners. A persistent subscription listener registered in onCreate
 * mirrors the subscription node into UserSession.subscription. It then shows a VIP bonus dialog or
 * moves on to showPopupIfNeeded, which picks between the discount dialog and IabActivity. Much of
 * this is shared state: the online flag (set by onResume, consumed by dataListener), the
 * iabShowingCount counter kept in preferences, and MyApplication.currentTime, which dataListener
 * must fill before the popup logic will run.
 */
package app.cheers.main

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.provider.Settings
import android.text.format.DateUtils
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import app.cheers.AnalyticsLogger
import app.cheers.BaseActivity
import app.cheers.RecommendationBaseActivity
import app.cheers.EventNames
import app.cheers.MyApplication
import app.cheers.QueueService
import app.cheers.R
import app.cheers.ads.InterstitialAdManager
import app.cheers.chatroom.ChatroomActivity
import app.cheers.formatDuration
import app.cheers.defaultPreferences
import app.cheers.iab.IabActivity
import app.cheers.data.DatabaseRefs
import app.cheers.data.PointEvent
import app.cheers.data.RewardManager
import app.cheers.data.UserSession
import app.cheers.data.model.ConfigModel
import app.cheers.showCustomOkDialog
import com.flurry.android.Constants
import com.flurry.android.FlurryAgent
import com.google.android.gms.tasks.Task
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.synelix.commonlib.CommonUtils
import com.synelix.commonlib.IaaResult
import com.onesignal.OneSignal
import kotlinx.android.synthetic.main.activity_main.*
import org.json.JSONObject
import java.util.ArrayList
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * Ban, warning, server-time and event fields are kept behind the getter/setter pairs at the bottom
 * of the class; the punishment-queue listeners built in dataListener are handed this activity,
 * which gives them access to those accessors.
 */
class MainActivity : RecommendationBaseActivity() {
    /**
     * Created once per open IAP event window by dataListener and cancelled when the window closes
     * or in onDestroy; setCountDownTimer swaps it without cancelling the old one.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Number of times showPopupIfNeeded got past its guards; loaded from "decideIabShowingCount"
     * in onCreate and written back after every increment, so the count survives restarts and
     * defaultTab can read it.
     */
    private var iabShowingCount = 0
    /**
     * Counts onResume calls on this instance; interstitials are only considered from the sixth
     * resume on.
     */
    private var resumeCount = 0
    private var userBanEndTime = 0L
    private var deviceBanEndTime = 0L
    private var serverTime = 0L
    /**
     * Written by setEventEndTime and returned by getLastSyncTime; nothing else in the class
     * touches it.
     */
    private var instantMatchStartTime = 0L

    private var deviceBanned = false
    private var deviceWarned = false
    private var userBanned = false
    /**
     * Created in onResume and unsubscribed in onPause, so config polling only runs while the
     * activity is in the foreground.
     */
    private var timerSubscription: rx.Subscription? = null

    /**
     * Set true on every resume; the next config snapshot that carries a serverTimestamp hands it
     * to the offline and question fragments and resets it, so only the first refresh after a
     * resume reports true.
     */
    private var online = false
    /**
     * Guards against building a second event timer while the same window stays open across
     * refreshes; dataListener only ever sets it to true, and setIapEventRunning is the only way to
     * clear it.
     */
    private var eventActive = false
    /**
     * Custom tab views indexed by tab position; filled by the per-tab blocks in onCreate and
     * assigned to uiTabs by index.
     */
    private var tabIcons = ArrayList<View>()
    /**
     * Gate for the interstitial in onResume: cleared right after an ad is shown and set back to
     * true by showInterstitial once the remote-config interval has passed.
     */
    private var firstLaunch: Boolean = true
    /**
     * Used only for the delayed showInterstitial post; its pending callbacks are dropped before
     * each repost and in onDestroy.
     */
    private var handler: Handler = Handler()

    /**
     * Built on first access, which is the adapter assignment in onCreate, with the tutorial flag;
     * its fragment references are nullable, so every caller goes through ?.
     */
    val pagerAdapter: MainPagerAdapter by lazy { MainPagerAdapter(supportFragmentManager, isTutorial()) }
    /**
     * Reads the "isTutorial" launch extra, which is false when the extra is absent.
     */
    private val tutorialFlag by lazy { intent.getBooleanExtra("isTutorial", false) }

    // 1 enables interstitial ads
    val adMode: Int by lazy { 1 }

    /**
     * Evaluated once, when onCreate sets the pager's current item. Push types pick a tab directly.
     * Without a push type, region "tw" opens the question tab only for profiles whose
     * createdVersion is above 1337 and whose stored popup counter is still 0: createdVersion 1340
     * with count 0 gives question, while a count of 1 gives chat. Every other region opens the
     * offline tab.
     */
    val defaultTab: Int by lazy {
        when (intent.getStringExtra("pushType")) {
            "goOfflineMatch" -> MainPagerAdapter.TabId.offline
            "goQuestionMatch" -> MainPagerAdapter.TabId.question
            "goAbout" -> MainPagerAdapter.TabId.about
            else -> if (MyApplication.region == "tw") {
                // A missing profile counts as version 0, so it always falls through to the chat
                // tab.
                val createdVersion = UserSession.profile?.createdVersion ?: 0
                if (createdVersion > 1337 && this.defaultPreferences(this).getInt("decideIabShowingCount", 0) < 1)
                    MainPagerAdapter.TabId.question
                else
                    MainPagerAdapter.TabId.chat
            } else {
                MainPagerAdapter.TabId.offline
            }
        }
    }
    private var userWarned = false

    private val completedTutorialFlag by lazy { intent.getBooleanExtra("isCompletedTutorial", false) }

    /**
     * Interval errors are swallowed; by the Rx contract the subscription ends after an error, so
     * polling stays stopped until the next onResume creates a new interval.
     */
    private fun onTimerError(e: Throwable) {}

    /**
     * Opens IabActivity in "Discount" mode from the discount dialog's image and then closes the
     * dialog.
     */
    private fun openDiscountIab(activity: MainActivity, dialog: Dialog, v: View) {
        activity.startActivity(Intent(activity.ctx, IabActivity::class.java).putExtra("activityType", "Discount"))
        dialog.dismiss()
    }

    /**
     * Opens the app's own store listing through a market-scheme VIEW intent; it is used as the OK
     * action of the force-update dialog.
     */
    private fun openStore() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    }

    private fun onSpecialEventClick(v: View) {}

    /**
     * When the chat tab is already showing, matching starts at once. Otherwise the start is posted
     * 150 ms ahead, which lets the tab switch on the following line run on the main thread before
     * startMatching is called.
     */
    private fun onOnboardingChatClick(activity: MainActivity, dialog: Dialog, v: View) {
        if (activity.uiViewPager.currentItem == MainPagerAdapter.TabId.chat) {
            activity.pagerAdapter.matchFragment?.startMatching(refresh = true)
        } else {
            Handler().postDelayed({ activity.pagerAdapter.matchFragment?.startMatching(refresh = true) }, 150)
        }
        activity.uiViewPager.currentItem = MainPagerAdapter.TabId.chat
        dialog.dismiss()
        AnalyticsLogger.logEvent(activity.ctx!!, "click onboarding dialog main")
    }

    /**
     * Same pattern as the chat handler: the offline match dialog opens at once if the offline tab
     * is current, or 150 ms after switching to it.
     */
    private fun onOnboardingOfflineClick(activity: MainActivity, dialog: Dialog, v: View) {
        if (activity.uiViewPager.currentItem == MainPagerAdapter.TabId.offline) {
            activity.pagerAdapter.offlineFragment?.showOfflineMatchDialog()
        } else {
            Handler().postDelayed({ activity.pagerAdapter.offlineFragment?.showOfflineMatchDialog() }, 150)
        }
        activity.uiViewPager.currentItem = MainPagerAdapter.TabId.offline
        dialog.dismiss()
        AnalyticsLogger.logEvent(activity.ctx!!, "click onboarding dialog offline")
    }

    /**
     * Only switches to the question tab; nothing is started there.
     */
    private fun onOnboardingQuestionClick(activity: MainActivity, dialog: Dialog, v: View) {
        activity.uiViewPager.currentItem = MainPagerAdapter.TabId.question
        dialog.dismiss()
        AnalyticsLogger.logEvent(activity.ctx!!, "click onboarding dialog question")
    }

    /**
     * Runs once per timer tick as a single-value read of the config node. A snapshot that maps to
     * a ConfigModel replaces the cached DatabaseRefs.appConfig; an empty one falls back to the
     * cached copy, so the UI keeps its last known config.
     */
    val dataListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            var announcementConfig = snapshot.getValue(ConfigModel::class.java)
            if (announcementConfig == null) {
                announcementConfig = DatabaseRefs.appConfig
            } else {
                DatabaseRefs.appConfig = announcementConfig
            }

            val currentVersionCode = 1359

            // A missing or zero forceUpdateTo turns the check off. For example, remote 1360
            // against 1359 shows the dialog, and it shows again on every tick while that holds;
            // remote 1359 shows nothing. The message includes both version numbers.
            val remoteVersion = DatabaseRefs.appConfig?.forceUpdateTo?.toInt() ?: 0
            if (remoteVersion != 0 && currentVersionCode < remoteVersion) {
                showCustomOkDialog(
                        this@MainActivity,
                        "哎呀，App版本($currentVersionCode)太舊了，請至 Google Play 更新到最新版(${remoteVersion}以上)吧～",
                        { openStore() },
                        false
                )
            }

            // Female profiles read femaleAnnouncement and everyone else reads announcement; an
            // empty text hides the banner and shows uiBeers in its place.
            if (UserSession.profile?.gender == "female") {
                if (announcementConfig?.femaleAnnouncement.isNullOrEmpty()) {
                    uiAnnouncement?.visibility = View.GONE
                    uiBeers?.visibility = View.VISIBLE
                } else {
                    uiAnnouncement?.text = announcementConfig?.femaleAnnouncement
                    if (uiAnnouncement != null) {
                        // Linkify works on the text already set, so it has to run after the
                        // assignment above; it makes the web URLs in the announcement clickable.
                        Linkify.addLinks(uiAnnouncement, Linkify.WEB_URLS)
                    }
                    uiBeers?.visibility = View.GONE
                    uiAnnouncement?.visibility = View.VISIBLE
                }
            } else {
                if (announcementConfig?.announcement.isNullOrEmpty()) {
                    uiAnnouncement?.visibility = View.GONE
                    uiBeers?.visibility = View.VISIBLE
                } else {
                    uiAnnouncement?.text = announcementConfig?.announcement
                    if (uiAnnouncement != null) {
                        Linkify.addLinks(uiAnnouncement, Linkify.WEB_URLS)
                    }
                    uiBeers?.visibility = View.GONE
                    uiAnnouncement?.visibility = View.VISIBLE
                }
            }

            announcementConfig?.reloadAdsTime?.let { MyApplication.reloadAdsTime = it }

            // A null isServiceAvailable counts as closed. The closed countdown uses the server
            // value or falls back to one day minus one second, and it is formatted without
            // seconds.
            if (announcementConfig?.isServiceAvailable != true) {
                val countDownTimer: Long = announcementConfig?.countDownTimer ?: DateUtils.DAY_IN_MILLIS - 1000
                uiClosedCountDown?.text = formatDuration(ctx, countDownTimer, true, includeSeconds = false)
                uiClosedText?.visibility = View.VISIBLE
                uiClosedCountDown?.visibility = View.VISIBLE
                uiClosed?.visibility = View.VISIBLE
                uiBeers?.visibility = View.GONE
                uiServiceAvailableContainer?.visibility = View.GONE
            } else {
                // The flag is only ever cleared here, on the first refresh that finds the service
                // open.
                if (this.defaultPreferences(ctx).getBoolean("firstTimeOpenAppAtOpen", true)) {
                    this.defaultPreferences(ctx).edit().putBoolean("firstTimeOpenAppAtOpen", false).apply()
                }

                uiServiceAvailableContainer?.visibility = View.VISIBLE
                uiClosedText?.visibility = View.GONE
                uiClosedCountDown?.visibility = View.GONE
                uiClosed?.visibility = View.GONE
                uiBeers?.visibility = View.VISIBLE
            }

            // Onboarding is shown at most once per install. The flag is committed synchronously
            // before the dialog is built, so later ticks skip this block. showingOnboarding is set
            // even when the activity is finishing, which keeps the daily-point dialog from opening
            // on the same pass.
            var showingOnboarding = false
            if (this.defaultPreferences(ctx).getBoolean("isOnboarding", true)) {
                this.defaultPreferences(ctx).edit().putBoolean("isOnboarding", false).commit()
                if (!ctx.isFinishing) {
                    val dialog = Dialog(ctx)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT)
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    dialog.setCancelable(true)
                    dialog.setContentView(R.layout.dialog_deiai_onboarding)

                    dialog.findViewById<View>(R.id.uiOnboardingChat).setOnClickListener { v ->
                        onOnboardingChatClick(this@MainActivity, dialog, v)
                    }
                    dialog.findViewById<View>(R.id.uiOnboardingOffline).setOnClickListener { v ->
                        onOnboardingOfflineClick(this@MainActivity, dialog, v)
                    }

                    // In region "us" the question option is hidden; in other regions it is wired
                    // to its handler.
                    if (MyApplication.region == "us") {
                        dialog.findViewById<View>(R.id.uiOnboardingLayout).visibility = View.GONE
                    } else {
                        dialog.findViewById<View>(R.id.uiOnboardingQuestion).setOnClickListener { v ->
                            onOnboardingQuestionClick(this@MainActivity, dialog, v)
                        }
                    }
                    dialog.show()
                }
                showingOnboarding = true
            }

            Log.v("MAIN", RewardManager.getPointValue(PointEvent.EVERYDAY).toString())
            // The daily point is awarded only in region "tw" and only when days is greater than
            // the stored value. For example, with 5 stored and days 6, the point is recorded, 6 is
            // stored and the dialog is built; when 6 arrives again, the else branch just stores 6.
            // A smaller value is also stored, so the next increase awards again.
            announcementConfig?.days?.let { day ->
                if (day > this.defaultPreferences(ctx).getInt("lastTimeOfEverydayPoint", -1) && MyApplication.region == "tw") {
                    this.defaultPreferences(ctx).edit().putInt("lastTimeOfEverydayPoint", announcementConfig?.days as Int).apply()
                    RewardManager.recordPointEvent(PointEvent.EVERYDAY)
                    println("EVERYDAY FROM MAIN")
                    val dialog = Dialog(ctx)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT)
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    dialog.setCancelable(true)
                    dialog.setContentView(R.layout.dialog_dec4_everyday)

                    dialog.findViewById<TextView>(R.id.uiGotIt).text = ctx.getString(R.string.d2_dialog_bonusAddPoints, (RewardManager.getPointValue(PointEvent.EVERYDAY)))

                    dialog.findViewById<TextView>(R.id.uiCheck).setOnClickListener {
                        dismissDialogN(dialog, it)
                    }

                    // The point is recorded and the new day is stored whether or not the dialog
                    // ends up shown.
                    if (!ctx.isFinishing && !showingOnboarding) {
                        dialog.show()
                    }

                } else {
                    this.defaultPreferences(ctx).edit().putInt("lastTimeOfEverydayPoint", day).apply()
                }

            }
            announcementConfig?.days?.let { MyApplication.setLegacyValue(it) }

            // Overwritten on every refresh, including with null when the config lacks these
            // fields.
            MyApplication.instantMatchGenderStartTime = announcementConfig?.instantMatchGenderStartTime
            MyApplication.instantMatchGenderEndTime = announcementConfig?.instantMatchGenderEndTime
            // The rest runs only when the snapshot carries serverTimestamp. Storing it in
            // MyApplication.currentTime is what lets showPopupIfNeeded and showDiscountDialog
            // proceed.
            announcementConfig?.serverTimestamp?.let { timestamp ->

                MyApplication.currentTime = timestamp
                val iapEventStartTime = announcementConfig?.iapEventV2StartTime
                val iapEventEndTime = announcementConfig?.iapEventV2EndTime
                if (iapEventStartTime != null && iapEventEndTime != null) {
                    // The window is strict on both ends. With start 1000 and end 2000, timestamp
                    // 1500 shows the event banner, while 1000 or 2000 hides it and cancels the
                    // timer.
                    if (timestamp > iapEventStartTime && iapEventEndTime > timestamp) {
                        (uiSpecialEventImageView?.background as AnimationDrawable).start()
                        uiSpecialEventLl?.visibility = View.VISIBLE
                        uiBeers?.visibility = View.INVISIBLE
                        uiSpecialEventLl?.setOnClickListener { v -> onSpecialEventClick(v) }
                        if (!eventActive) {
                            eventActive = true
                            // The timer runs for the time left in the window with one-second
                            // ticks; its callbacks do nothing.
                            val timeLeft = announcementConfig?.iapEventV2EndTime!! - timestamp
                            countDownTimer = object : CountDownTimer(timeLeft, 1000) {
                                override fun onTick(millisUntilFinished: Long) {
                                }

                                override fun onFinish() {
                                }
                            }
                            countDownTimer?.start()
                        }
                    } else {
                        uiSpecialEventLl?.visibility = View.GONE
                        uiBeers?.visibility = View.VISIBLE
                        countDownTimer?.cancel()
                    }
                }

                // Passes the online flag to both fragments and then clears it, so later ticks in
                // the same resume pass false.
                pagerAdapter.offlineFragment?.onShown(online)
                pagerAdapter.questionFragment?.startListening(online)
                online = false

                // ANDROID_ID keys the device punishment queue. Both queues are read once per
                // refresh, and their listeners get the same server timestamp.
                val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
                DatabaseRefs.getDevicePunishmentQueue(androidId).addListenerForSingleValueEvent(DeviceBanEventListener(timestamp, this@MainActivity))
                DatabaseRefs.getUserPunishmentQueue().addListenerForSingleValueEvent(BanEventListener(timestamp, this@MainActivity))
            }
        }

        // A failed read is ignored; the next tick issues a new one.
        override fun onCancelled(databaseError: DatabaseError) {

        }
    }
    /**
     * Persistent listener on the subscription node, added in onCreate and removed in onDestroy; it
     * fires once on attach and again on every change.
     */
    private val diamondListener = object : ValueEventListener {
        override fun onDataChange(p0: DataSnapshot) {
            // Missing numeric fields become 0 or null, and a missing isFreeTrial defaults to true,
            // so an empty node counts as a free trial.
            val diamondTimes = (p0.child("diamondTimes").value as? Long ?: 0L).toInt()
            val newExpiryTime = (p0.child("expiryTimeMillis").value as? Long)
            val lastGetTime = (p0.child("lastGetTime").value as? Long)
            val newIsFreeTrial: Boolean = (p0.child("isFreeTrial").value as? Boolean) ?: true
            val newHasCanceled: Boolean? = (p0.child("hasCanceled").value as? Boolean)
            val newSkuId: String? = (p0.child("sku").value as? String)

            // LocalBroadcastManager.sendBroadcast queues delivery on the main looper. Receivers
            // therefore run after this callback returns and already see the fields assigned just
            // below.
            if (UserSession.subscription.subExpiryTime != newExpiryTime ||
                    UserSession.subscription.lastGetTime != lastGetTime ||
                    UserSession.subscription.isFreeTrial != newIsFreeTrial ||
                    UserSession.subscription.nextSubHasCanceled != newHasCanceled ||
                    UserSession.subscription.subSkuId != newSkuId) {

                LocalBroadcastManager.getInstance(this@MainActivity)
                        .sendBroadcast(Intent(EventNames.subscriptionDataChanged))

                UserSession.subscription.subExpiryTime = newExpiryTime
                UserSession.subscription.lastGetTime = lastGetTime
                UserSession.subscription.isFreeTrial = newIsFreeTrial
                UserSession.subscription.nextSubHasCanceled = newHasCanceled
                UserSession.subscription.subSkuId = newSkuId
            }

            // A pending diamondTimes is paid out as bonus × count, with the apple bonus used when
            // the sku contains "apple"; a bonus of 100 and diamondTimes 3 shows 300. Resetting the
            // server value to 0 fires this listener again, and that pass takes the else branch
            // into showPopupIfNeeded.
            if (diamondTimes != 0) {
                val diamonds = if ((UserSession.subscription?.subSkuId ?: "").contains("apple")) {
                    RewardManager.getAppleVipBonus() * diamondTimes
                } else {
                    RewardManager.getVipBonus() * diamondTimes
                }
                val dialog = Dialog(ctx)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT)
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.setCancelable(true)
                dialog.setContentView(R.layout.dialog_dec4_everyday)

                dialog.findViewById<TextView>(R.id.uiGotIt).text = ctx.getString(R.string.d2_v2_dialog_p1body, diamonds)
                // Reuses the daily-point layout, swapping both side icons for the VIP drawable.
                dialog.findViewById<ImageView>(R.id.uiDiamondL1).apply {
                    setImageResource(R.drawable.vi_vip)
                    rotation = 0f
                    setPadding(6, 3, 0, 3)
                }
                dialog.findViewById<ImageView>(R.id.uiDiamondRight).apply {
                    setImageResource(R.drawable.vi_vip)
                    rotation = 0f
                    setPadding(0, 3, 6, 3)
                }

                dialog.findViewById<TextView>(R.id.uiCheck).setOnClickListener { v -> hideDialogD(dialog, this@MainActivity, v) }
                dialog.show()
                // Clears the pending count so the bonus is not paid twice; this write triggers the
                // follow-up pass described above.
                DatabaseRefs.getSubscription().child("diamondTimes").setValue(0)
            } else {
                showPopupIfNeeded()
            }
        }

        override fun onCancelled(p0: DatabaseError) {
        }

    }

    /**
     * Reloads the ad and sets firstLaunch back to true, so the next qualifying onResume can show
     * another interstitial.
     */
    private fun showInterstitial(activity: MainActivity) {
        InterstitialAdManager.reload()
        activity.setFirstLaunch(true)
    }

    /**
     * Fetched values are activated only on success; otherwise the XML defaults or the values
     * activated earlier stay in effect.
     */
    private fun onFetchComplete(remoteConfig: FirebaseRemoteConfig, task: Task<Void>) {
        if (task.isSuccessful) {
            remoteConfig.activate()
        }
    }

    /**
     * Each tick issues one single-value config read handled by dataListener; the tick number is
     * not used.
     */
    private fun onTimerTick(activity: MainActivity, l: Long) {
        DatabaseRefs.getConfig().addListenerForSingleValueEvent(activity.dataListener)
    }

    private fun showChatTab(activity: MainActivity) {
        activity.pagerAdapter.matchFragment?.startMatching()
    }

    private fun dismissDialogN(dialog: Dialog, v: View) {
        dialog.dismiss()
    }

    /**
     * Registered by showPopupIfNeeded while server time is still 0. On serverTimestampUpdated it
     * retries the popup and unregisters itself.
     */
    private val loginReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showPopupIfNeeded()
            LocalBroadcastManager.getInstance(this@MainActivity)
                    .unregisterReceiver(this)
        }
    }

    /**
     * Does nothing outside MyApplication.isDiscountWindow. Its 21-hour cooldown is measured on
     * server time with truncating division: a last popup at T blocks until T+21h, since 20h59m
     * counts as 20. A stored 0 means it has never been shown, so the first call passes. After the
     * fixed timestamp, IabActivity opens instead of the dialog.
     */
    fun showDiscountDialog() {
        if (!MyApplication.isDiscountWindow) return
        val oldTime = this.defaultPreferences(ctx).getLong("discountLastPopUpTime", 0)
        val hours = (MyApplication.currentTime - oldTime) / DateUtils.HOUR_IN_MILLIS
        if (hours < 21) return
        if (MyApplication.currentTime > 1562590800000) {
            startActivity(Intent(ctx, IabActivity::class.java).putExtra("activityType", "Discount"))
            this.defaultPreferences(ctx).edit().putLong("discountLastPopUpTime", MyApplication.currentTime).apply()
            return
        }

        val dialog = Dialog(ctx)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.activity_discount_pop)
        dialog.window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(true)
        val showIap = dialog.findViewById<ImageView>(R.id.uiShowIap)
        val showItem = dialog.findViewById<RelativeLayout>(R.id.uiShowItem)
        val imgClose = dialog.findViewById<View>(R.id.uiImgClose)
        showIap.setOnClickListener { v ->
            openDiscountIab(this@MainActivity, dialog, v)
        }
        showItem.setOnClickListener { v ->
            dismissDialogM(dialog, v)
        }
        imgClose.setOnClickListener { v ->
            dismissDialogN(dialog, v)
        }
        if (!isFinishing) {
            dialog.show()
        }
        // The time is stored even when the dialog was skipped because the activity is finishing.
        this.defaultPreferences(ctx).edit().putLong("discountLastPopUpTime", MyApplication.currentTime).apply()
    }

    /**
     * Counter values at which a free-trial user gets IabActivity. Above 60, every multiple of 12
     * qualifies: 5 and 72 open it, while 6 and 66 show the discount dialog.
     */
    private val popUpThresholds = arrayListOf(1,5,10,15,21,27,35,43,51,60)

    /**
     * Guarded by the inherited popUpShown flag, so it runs at most once while that flag stays set.
     * When server time is still unknown, it waits for loginReceiver without setting the flag.
     */
    fun showPopupIfNeeded() {

        if (popUpShown) return
        if (MyApplication.currentTime == 0L) {
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(loginReceiver, IntentFilter(EventNames.serverTimestampUpdated))
            return
        }

        popUpShown = true

        println("UserManager.hasSubscribed() ${UserSession.isVip()}")
        println("UserManager.isFreeTrial ${UserSession.subscription.isFreeTrial}")


        if (UserSession.isVip()) {
            showDiscountDialog()
        } else {
            // VIP users and users whose isFreeTrial is explicitly false only ever get the discount
            // dialog.
            if (UserSession.subscription.isFreeTrial == false) {
                showDiscountDialog()
            } else {
                if (iabShowingCount in popUpThresholds || (iabShowingCount > popUpThresholds.last() && iabShowingCount % 12 == 0)) {
                    startActivity(Intent(ctx, IabActivity::class.java).putExtra("activityType", "PopUp"))
                } else {
                    showDiscountDialog()
                }
            }
        }



        // Incremented once per call that got past the guards, whichever branch ran, and saved for
        // the next launch and for defaultTab.
        iabShowingCount++
        this.defaultPreferences(ctx).edit().putInt("decideIabShowingCount", iabShowingCount).apply()

    }

    /**
     * Closing the VIP bonus dialog continues into the popup chain, and the popUpShown guard stops
     * it from running twice.
     */
    private fun hideDialogD(dialog: Dialog, activity: MainActivity, v: View) {
        dialog.dismiss()
        activity.showPopupIfNeeded()

    }

    private fun dismissDialogM(dialog: Dialog, v: View) {
        dialog.dismiss()
    }


    /**
     * showAfterScore runs for every result except a ChatroomActivity result that arrives while the
     * popup has already been shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != ChatroomActivity.resultId || !BaseActivity.isPopUpShown()) {
            IabActivity.showAfterScore()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }


    /**
     * Order of setup: remote config fetch, first-run analytics, ad and analytics setup outside the
     * tutorial, OneSignal, pager and tabs, the push deep link, loading the counter, and finally
     * the subscription listener or a restart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)



        val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
        configSettings.setDeveloperModeEnabled(false)

        remoteConfig.setConfigSettings(configSettings.build())
        remoteConfig.setDefaults(R.xml.remote_config_defaults)

        // The argument is the cache expiration in seconds; values fetched within the last 10
        // minutes are reused instead of refetched.
        remoteConfig.fetch(600)
                .addOnCompleteListener(activity) { task -> onFetchComplete(remoteConfig, task) }

        // tutorial_complete is logged only on the first MainActivity launch after install.
        if (this.defaultPreferences(ctx).getBoolean("firstTimeMainActivity", true)) {
            analytics.logEvent("tutorial_complete", Bundle())
            this.defaultPreferences(ctx).edit().putBoolean("firstTimeMainActivity", false).apply()
        }
        this.defaultPreferences(ctx).getBoolean("completedTutorial", false)

        AnalyticsLogger.logEvent(ctx!!, "main activity")
        DatabaseRefs.getConfig().child("potentialText").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
            }

            override fun onDataChange(p0: DataSnapshot) {
            }

        })
        if (!isTutorial()) {
            CommonUtils.Launcher().open(this)
            CommonUtils.showAd(activity, false, null, object : CommonUtils.UrlHandlingWebViewClient() {
                override fun setListener(iaaResult: IaaResult?) {
                    if (iaaResult != null) {
                        CommonUtils.showAdWithClient(activity, null, false)
                    }
                }
            })

            // User properties are set only when both gender and age exist. onDay is whole days
            // since the stored last foreground time, so 50 hours gives 2. Flurry gets MALE for any
            // gender other than "female".
            if (UserSession.profile?.gender != null && UserSession.profile?.age != null) {
                AnalyticsLogger.logEvent(this, "mainActivity")
                FirebaseAnalytics.getInstance(this).setUserProperty("gender", UserSession.profile?.gender)
                FirebaseAnalytics.getInstance(this).setUserProperty("age", UserSession.profile?.age?.toString())

                val preferences = getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE)
                val lastForegroundTime = preferences.getLong(getString(R.string.pref_key_last_foreground_time), -1L)
                if (lastForegroundTime > 0) {
                    FirebaseAnalytics.getInstance(this).setUserProperty("onDay", ((System.currentTimeMillis() - lastForegroundTime) / DateUtils.DAY_IN_MILLIS).toInt().toString())
                }

                if (UserSession.profile?.gender == "female")
                    FlurryAgent.setGender(Constants.FEMALE)
                else
                    FlurryAgent.setGender(Constants.MALE)

                FlurryAgent.setAge(UserSession.profile?.age!!)
            }

            if (adMode == 1) {
                InterstitialAdManager.load(this)
            } else {
                adMode
            }
            RewardManager.loadAds(this)

        }

        // Clears shown notifications and links the device to the uid, or to an empty id when
        // signed out. On success it logs each channel's status and sends profile tags, with uid
        // and nickname sent as empty strings.
        OneSignal.clearOneSignalNotifications()
        OneSignal.setExternalUserId(UserSession.getCurrentUser()?.uid ?: "", object : OneSignal.OSExternalUserIdUpdateCompletionHandler {
            override fun onFailure(error: OneSignal.ExternalIdError?) {
            }

            override fun onSuccess(results: JSONObject) {
                OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "Set external user id done with results: $results")

                if (results.has("push")) {
                    val pushResults = results.getJSONObject("push")
                    if (pushResults.has("success")) {
                        val isSuccess = pushResults.getBoolean("success")
                        OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "Set external user id for push status: $isSuccess")
                    }
                }
                if (results.has("email")) {
                    val emailResults = results.getJSONObject("email")
                    if (emailResults.has("success")) {
                        val isSuccess = emailResults.getBoolean("success")
                        OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "Sets external user id for email status: $isSuccess")
                    }
                }
                val userTags = JSONObject()
                userTags.put("uid", "")
                userTags.put("nickname", "")
                userTags.put("gender", UserSession.profile?.gender)
                userTags.put("age", UserSession.profile?.age)
                userTags.put("callCount", this.defaultPreferences(ctx).getInt("callCount", 0))
                OneSignal.sendTags(userTags)
            }

        })

        // Raising the limit to the tab count keeps every page's fragment alive off screen, so the
        // cross-tab calls and the view lookups in showOnboardingTab reach live views.
        uiViewPager.offscreenPageLimit = MainPagerAdapter.TabId.size
        uiViewPager.adapter = pagerAdapter
        uiViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Records the selected tab in MyApplication.currentTab and runs the tab-specific
            // refresh for the about and offline tabs.
            override fun onPageSelected(position: Int) {
                AnalyticsLogger.logEvent(ctx!!, "go tab $position")
                MyApplication.currentTab = position
                if (position == MainPagerAdapter.TabId.about) {
                    pagerAdapter.aboutFragment?.startDiamondIconAnimation()
                }
                if (position == MainPagerAdapter.TabId.offline) {
                    pagerAdapter.offlineFragment?.refreshIfStale()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // Each tab block builds a view and inserts it at its TabId, or appends it when the list is
        // still too short; a TabId of -1 skips that tab. For example, with chat=1 and offline=0,
        // chat is appended at 0 and offline is then inserted at 0, which pushes chat to 1.
        if (MainPagerAdapter.TabId.chat!= -1) {
            val vi = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val v = vi.inflate(R.layout.d2_v2_tab_item, null)

            // finding the image view
            val tabIcon = v.findViewById(R.id.icon) as ImageView

            tabIcon.setImageResource(R.drawable.vi_chat)
            v.findViewById<TextView>(R.id.title).text = ctx.getText(R.string.app_name_cc)
            (v.findViewById<TextView>(R.id.title)).setTextColor(ctx.resources.getColor(R.color.colorWhite5))

            tabIcons.run {
                if (size > MainPagerAdapter.TabId.chat) {
                    add(MainPagerAdapter.TabId.chat, v)
                } else {
                    add(v)
                }
            }
        }
        if (MainPagerAdapter.TabId.offline != -1) {
            val vi = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val v = vi.inflate(R.layout.d2_v2_tab_item, null)

            // finding the image view
            val tabIcon = v.findViewById(R.id.icon) as ImageView

            tabIcon.setImageResource(R.drawable.vi_offline_match)
            v.findViewById<TextView>(R.id.title).text = ctx.getText(R.string.app_name_offline_matching)
            (v.findViewById<TextView>(R.id.title)).setTextColor(ctx.resources.getColor(R.color.colorWhite5))

            if (tabIcons.size > MainPagerAdapter.TabId.offline) {
                tabIcons.add(MainPagerAdapter.TabId.offline, v)
            } else {
                tabIcons.add(v)
            }
        }
        if (MainPagerAdapter.TabId.question != -1) {
            val vi = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val v = vi.inflate(R.layout.d2_v2_tab_item, null)

            // finding the image view
            val tabIcon = v.findViewById(R.id.icon) as ImageView

            tabIcon.setImageResource(R.drawable.vi_question)
            v.findViewById<TextView>(R.id.title).text = ctx.getText(R.string.app_name_question_match)
            (v.findViewById<TextView>(R.id.title)).setTextColor(ctx.resources.getColor(R.color.colorWhite5))

            if (tabIcons.size > MainPagerAdapter.TabId.question) {
                tabIcons.add(MainPagerAdapter.TabId.question, v)
            } else {
                tabIcons.add(v)
            }
        }
        if (MainPagerAdapter.TabId.chatroomList != -1) {
            val vi = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val v = vi.inflate(R.layout.d2_v2_tab_item, null)

            // finding the image view
            val tabIcon = v.findViewById(R.id.icon) as ImageView

            tabIcon.setImageResource(R.drawable.vi_channel)
            v.findViewById<TextView>(R.id.title).text = ctx.getText(R.string.app_name_channel)
            (v.findViewById<TextView>(R.id.title)).setTextColor(ctx.resources.getColor(R.color.colorWhite5))

            if (tabIcons.size > MainPagerAdapter.TabId.chatroomList) {
                tabIcons.add(MainPagerAdapter.TabId.chatroomList, v)
            } else {
                tabIcons.add(v)
            }
        }
        if (MainPagerAdapter.TabId.about != -1) {
            val vi = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val v = vi.inflate(R.layout.d2_v2_tab_item, null)

            // finding the image view
            val tabIcon = v.findViewById(R.id.icon) as ImageView

            tabIcon.setImageResource(R.drawable.vi_info)
            v.findViewById<TextView>(R.id.title).text = ctx.getText(R.string.app_name_info)
            (v.findViewById<TextView>(R.id.title)).setTextColor(ctx.resources.getColor(R.color.colorWhite5))

            if (tabIcons.size > MainPagerAdapter.TabId.about) {
                tabIcons.add(MainPagerAdapter.TabId.about, v)
            } else {
                tabIcons.add(v)
            }
        }


        // Set before setupWithViewPager so the TabLayout starts on the same tab that the loop
        // below highlights.
        uiViewPager.currentItem = defaultTab

        uiTabs.setupWithViewPager(uiViewPager)

        // Attaches tabIcons[i] to every tab, so the list must hold at least TabId.size views; only
        // the current tab gets the accent icon tint and the white title.
        var i = 0
        val len = MainPagerAdapter.TabId.size
        while (i < len) {
            if (i == uiViewPager.currentItem) {

                uiTabs.getTabAt(i)?.customView = tabIcons[i]
                uiTabs.getTabAt(i)?.customView?.findViewById<ImageView>(R.id.icon)?.setColorFilter(ctx.resources.getColor(R.color.colorAccent2))
                uiTabs.getTabAt(i)?.customView?.findViewById<TextView>(R.id.title)?.setTextColor(ctx.resources.getColor(R.color.colorWhite))
            } else {
                uiTabs.getTabAt(i)?.customView = tabIcons[i]
            }
            i++
        }

        // Re-tints the icon and title when the selection moves: accent for the selected tab,
        // dimmed for the one left behind.
        uiTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<ImageView>(R.id.icon)?.setColorFilter(ctx.resources.getColor(R.color.colorWhite5))
                tab?.customView?.findViewById<TextView>(R.id.title)?.setTextColor(ctx.resources.getColor(R.color.colorWhite5))
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<ImageView>(R.id.icon)?.setColorFilter(ctx.resources.getColor(R.color.colorAccent2))
                tab?.customView?.findViewById<TextView>(R.id.title)?.setTextColor(ctx.resources.getColor(R.color.colorWhite))
            }

        })



        // The local val shadows the activity's intent, so the extras are copied from getIntent().
        if (intent.getStringExtra("pushType") == "goChatroom" && intent.getStringExtra("cid") != null ) {
            val intent = Intent(ctx, ChatroomActivity::class.java)
            intent.putExtra("cid", getIntent().getStringExtra("cid"))
            intent.putExtra("displayNickname", getIntent().getStringExtra("displayNickname"))
            intent.putExtra("from", getIntent().getStringExtra("from"))
            ctx.startActivity(intent)
        }

        // Loaded before the subscription listener is registered, because that listener can call
        // showPopupIfNeeded, which compares this counter against the thresholds.
        iabShowingCount = this.defaultPreferences(ctx).getInt("decideIabShowingCount", 0)

        Log.d("decideIabShowingCount", iabShowingCount.toString())
        // Without a signed-in uid there is no subscription node to listen to, so the app is
        // restarted instead.
        if (UserSession.getCurrentUser()?.uid != null) {
            registerDiamondListener()
        } else {
            intent.getStringExtra("from")
            restartApp()
        }

    }

    private fun registerDiamondListener() {
        DatabaseRefs.getSubscription().addValueEventListener(diamondListener)
    }

    /**
     * Detaches the subscription listener, frees the ads, drops the pending interstitial post,
     * stops the event timer and unregisters loginReceiver before the base teardown.
     */
    override fun onDestroy() {

        DatabaseRefs.getSubscription().removeEventListener(diamondListener)
        InterstitialAdManager.destroy()
        RewardManager.interstitial?.destroy()
        handler.removeCallbacksAndMessages(null);
        countDownTimer?.cancel()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver)
        super.onDestroy()
    }

    /**
     * Reuses the running activity for tab pushes; "goChatroom" is not handled here, and
     * getIntent() still returns the launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        if (intent?.getStringExtra("pushType") == "goQuestionMatch") {
            val pager = uiViewPager as ViewPager?
            pager?.currentItem = MainPagerAdapter.TabId.question
        } else if (intent?.getStringExtra("pushType") == "goOfflineMatch") {
            val pager = uiViewPager as ViewPager?
            pager?.currentItem = MainPagerAdapter.TabId.offline
        }
        else if (intent?.getStringExtra("pushType") == "goAbout") {
            val pager = uiViewPager as ViewPager?
            pager?.currentItem = MainPagerAdapter.TabId.about
        }
    }

    /**
     * Shows or hides the badge inside a tab's custom view; a position without a tab or badge is
     * ignored.
     */
    fun setTabBadgeVisibility(tabPosition: Int, visibility: Int) {
        uiTabs.getTabAt(tabPosition)?.customView?.findViewById<TextView>(R.id.badge)?.visibility = visibility
    }

    /**
     * Stops the minute-by-minute config polling while the activity is paused.
     */
    override fun onPause() {
        timerSubscription?.unsubscribe()
        super.onPause()
    }

    /**
     * Writes updateTime as server time plus 200 to 59199 ms, since nextInt(59000) returns 0 to
     * 58999. The interval has no initial delay, so every resume reads the config at once, and
     * ticks are delivered on the main thread.
     */
    override fun onResume() {
        super.onResume()

        val randomInt = (Random().nextInt(59000) + 200)
        DatabaseRefs.getUserPublicProfile().child("updateTime").setValue(MyApplication.currentTime + randomInt)
        online = true
        timerSubscription = rx.Observable.interval(0L, 60L, TimeUnit.SECONDS)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe({ l -> onTimerTick(this,l) }, { e -> onTimerError(e) })

        // The server write happens at most once per 10 minutes of device time, and on the first
        // resume when lastOnlineTime was never stored.
        if (System.currentTimeMillis() - ctx.defaultPreferences(ctx).getLong("lastOnlineTime", 0L) > 10 * DateUtils.MINUTE_IN_MILLIS) {
            try {
                DatabaseRefs.getUserPublicProfile().child("lastOnlineTime").setValue(ServerValue.TIMESTAMP)
                ctx.defaultPreferences(ctx).edit().putLong("lastOnlineTime", System.currentTimeMillis()).apply()
            } catch (e: Exception) {
            }
        }
        // From the sixth resume on, a loaded interstitial is shown once. Another is allowed only
        // after SHOW_INTERSTITIAL_INTERVAL milliseconds have re-armed firstLaunch and a later
        // resume follows; with 300000 that is five minutes.
        resumeCount++
        if (resumeCount > 5) {
            if (adMode == 1) {
                if (firstLaunch && InterstitialAdManager.isLoaded() == true) {
                    InterstitialAdManager.show()
                    firstLaunch = false
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed({ showInterstitial(this) }, FirebaseRemoteConfig.getInstance().getLong("SHOW_INTERSTITIAL_INTERVAL"))
                }
            } else {
                adMode
            }
        }
    }

    private fun showQueueTab(activity: MainActivity) {
        activity.pagerAdapter.offlineFragment?.showOfflineMatchDialog()
    }

    /**
     * Prefers the offline tab when its start button is enabled, otherwise the chat tab when normal
     * matching is possible and not already queued. In both cases the action is posted 150 ms after
     * the tab switch; if neither is possible, it only switches to chat.
     */
    fun showOnboardingTab() {
        if (pagerAdapter.offlineFragment?.view?.findViewById<Button>(R.id.uiStartFindOnline)?.isEnabled == true) {
            uiViewPager.currentItem = MainPagerAdapter.TabId.offline
            Handler().postDelayed({ showQueueTab(this) }, 150)
        } else if (pagerAdapter.matchFragment?.view?.findViewById<Button>(R.id.uiStartFindNormal)?.isEnabled == true && pagerAdapter.matchFragment?.queueState == QueueService.QueueState.NOT_IN_QUEUE) {
            uiViewPager.currentItem = MainPagerAdapter.TabId.chat
            Handler().postDelayed({ showChatTab(this) }, 150)
        } else {
            uiViewPager.currentItem = MainPagerAdapter.TabId.chat
        }
    }

    /**
     * Always switches to the chat tab, and starts matching 150 ms later only when the normal start
     * button is enabled and the fragment is not queued.
     */
    fun showQuestionTab() {
        if (pagerAdapter.matchFragment?.view?.findViewById<Button>(R.id.uiStartFindNormal)?.isEnabled == true && pagerAdapter.matchFragment?.queueState == QueueService.QueueState.NOT_IN_QUEUE) {
            uiViewPager.currentItem = MainPagerAdapter.TabId.chat
            Handler().postDelayed({ showChatTabLate(this) }, 150)
        } else {
            uiViewPager.currentItem = MainPagerAdapter.TabId.chat
        }
    }

    private fun showChatTabLate(activity: MainActivity) {
        activity.pagerAdapter.matchFragment?.startMatching()
    }


    /**
     * Replaces the reference without cancelling the timer it held before.
     */
    fun setCountDownTimer(countDownTimer: CountDownTimer?) {
        this.countDownTimer = countDownTimer
    }

    fun setFirstLaunch(firstLaunch: Boolean) {
        this.firstLaunch = firstLaunch
    }

    fun setUserBanEndTime(userBanEndTime: Long) {
        this.userBanEndTime = userBanEndTime
    }

    fun setUserBanned(userBanned: Boolean) {
        this.userBanned = userBanned
    }

    fun setDeviceBanEndTime(deviceBanEndTime: Long) {
        this.deviceBanEndTime = deviceBanEndTime
    }

    fun setEventEndTime(instantMatchStartTime: Long) {
        this.instantMatchStartTime = instantMatchStartTime
    }

    fun setIapEventRunning(eventActive: Boolean) {
        this.eventActive = eventActive
    }

    fun setDeviceBanned(deviceBanned: Boolean) {
        this.deviceBanned = deviceBanned
    }

    fun setDeviceWarned(deviceWarned: Boolean) {
        this.deviceWarned = deviceWarned
    }

    /**
     * The value set here is passed to the fragments on the next config refresh that carries a
     * timestamp.
     */
    fun setOnline(online: Boolean) {
        this.online = online
    }

    fun isUserBanned(): Boolean {
        return userBanned
    }

    fun getUserBanEndTime(): Long {
        return userBanEndTime
    }

    fun getDeviceBanEndTime(): Long {
        return deviceBanEndTime
    }

    fun isUserWarned(): Boolean {
        return userWarned
    }

    fun setUserWarned(userWarned: Boolean) {
        this.userWarned = userWarned
    }

    /**
     * Returns the value stored by setEventEndTime.
     */
    fun getLastSyncTime(): Long {
        return instantMatchStartTime
    }

    fun isDeviceBanned(): Boolean {
        return deviceBanned
    }

    fun isDeviceWarned(): Boolean {
        return deviceWarned
    }

    fun isOnline(): Boolean {
        return online
    }

    fun isIapEventRunning(): Boolean {
        return eventActive
    }

    fun isTutorial(): Boolean {
        return tutorialFlag
    }

    fun getServerTime(): Long {
        return serverTime
    }

    fun setServerTime(serverTime: Long) {
        this.serverTime = serverTime
    }

    fun getCountDownTimer(): CountDownTimer? {
        return countDownTimer
    }
}
