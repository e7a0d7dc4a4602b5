/*
 * Sets up process-wide libraries once when the app process starts and keeps shared global state in
 * a companion object that activities, receivers and services read and write directly. onCreate
 * runs Firebase first, then the notification channel, Flurry, AdMob, OneSignal and the lifecycle
 * callbacks. Firebase comes first so that later Firebase reads, such as the remote-config lookups
 * in isDiscountWindow, have an app to use.
 */
package app.cheers

import android.content.Context
import android.os.Build
import androidx.multidex.MultiDexApplication
import app.cheers.utils.AppLifecycleHandler
import app.cheers.utils.NotificationChannelHelper
import com.facebook.FacebookSdk
import com.flurry.android.FlurryAgent
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.onesignal.OneSignal

class MyApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()

        // Initialize Firebase
        FirebaseApp.initializeApp(this)
        // Notification channels exist only from Android O. VoiceBaseService builds its
        // notifications against this helper's channelId on the same versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper(this).createChannel()
        }

        // Set regional experience
        if (region == "us") {
            FlurryAgent.Builder()
                    .withLogEnabled(false)
                    .build(this, "YOUR_FLURRY_API_KEY_US")
        } else {
            FlurryAgent.Builder()
                    .withLogEnabled(false)
                    .build(this, "YOUR_FLURRY_API_KEY")
        }

        // Initialize Admob.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID")

        // OneSignal Initialization
        OneSignal.initWithContext(this)
        // OneSignal needs initWithContext before the app id and the opened-notification handler
        // are set.
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")
        OneSignal.setNotificationOpenedHandler(NotificationOpenedHandler())

        registerActivityLifecycleCallbacks(AppLifecycleHandler())
    }

    companion object {

        // The value is not stored
        fun setLegacyValue(value: Int) {
        }

        fun getContext(): Context {
            return FacebookSdk.getApplicationContext()
        }

        var currentTime: Long = 0
        var discountActive = false
        /**
         * Resolves to us when the literal contains the longer us name, to jp when it ends in jp,
         * and to tw otherwise. onCreate picks the Flurry key from it.
         */
        val region: String = if ("app.cheers".contains("app.cheers.free.dating.chat.meet.us")) {
                "us"
            } else if ("app.cheers".endsWith("jp")) {
                "jp"
            } else {
                "tw"
            }
        var discountEndTimestamp: Long? = null
        var discountStartTimestamp: Long? = null

        var badgeCount: Int = 0
        var pollInterval: Long = 15000
        var recentNicknames: List<String>? = null
        var sessionId: String? = null

        // Set from the config that MainActivity reads
        var reloadAdsTime: Long? = null
        var instantMatchGenderStartTime: Long? = null
        var instantMatchGenderEndTime: Long? = null
        var currentTab: Int = 0
        var onboardingShown = false

        val isDiscountWindow: Boolean
            get() {
                val endTimestamp = FirebaseRemoteConfig.getInstance().getLong("DISCOUNT_END_TIMESTAMP")
                val startTimestamp = FirebaseRemoteConfig.getInstance().getLong("DISCOUNT_START_TIMESTAMP")
                val day = 86400000
                // diff is currentTime's offset from a fixed constant, taken modulo one day, so the
                // window repeats daily. For example, a currentTime equal to that constant plus two
                // days and one hour gives a diff of 3600000, which is under threeHours.
                val diff = (currentTime - 1562061600000) % day

                val threeHours = 10800000
                // True only when currentTime lies strictly between the two remote-config bounds
                // and falls in the first three hours of the daily cycle. Both bounds are read
                // fresh on every access, not taken from the timestamp fields.
                return (currentTime < endTimestamp && currentTime > startTimestamp) && diff < threeHours
            }
    }

}
