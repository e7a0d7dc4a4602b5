/*
 * Decides where a launched session goes after login. onCreate counts the session, sends users who
 * are not logged in to onboarding, and asks Google Play services to become available. Success
 * calls loadUserData, which reads the user's public profile once. An existing profile goes
 * straight to continueAfterInit. Otherwise the answers held in ProfileStateHolder are written as a
 * new profile first, or the user is sent back to onboarding when there are none. continueAfterInit
 * stamps online and device fields, then opens the profile wizard on first onboarding or
 * openNextScreen (Facebook login or MainActivity).
 */
package app.cheers.init

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.cheers.AnalyticsLogger
import app.cheers.BaseActivity
import app.cheers.MyApplication
import app.cheers.R
import app.cheers.toCompressedStream
import app.cheers.ReferrerInvitedActivity
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.model.Profile
import app.cheers.main.MainActivity
import app.cheers.profile.InitProfileActivity
import app.cheers.profile.ProfileStateHolder
import app.cheers.defaultPreferences
import app.cheers.showAlert
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.mopub.mobileads.MoPubInterstitial
import rx.Observable
import rx.subjects.BehaviorSubject
import rx.subscriptions.CompositeSubscription
import java.util.Random

class InitActivity : BaseActivity() {

    /**
     * Readiness flags, each starting false; a BehaviorSubject replays its latest value to every
     * new subscriber.
     */
    private val readyState = BehaviorSubject.create(false)
    private val configReady = BehaviorSubject.create(false)
    private val profileReady = BehaviorSubject.create(false)
    private val delayElapsed = BehaviorSubject.create(false)
    /**
     * Public so code holding this activity can observe it; loginApiVersionListener is what sets it
     * to true.
     */
    val loginApiReady = BehaviorSubject.create(false)

    /**
     * Set to true once continueAfterInit has written the online and device fields.
     */
    private var onlineMarked = false

    /**
     * Created on the thread that builds the activity; onDestroy drops every callback and message
     * posted to it.
     */
    private val delayHandler = Handler()

    /**
     * Sets loginApiReady once the stored login API version is at least the config's
     * loginApiVersion. A stored value that is not a Long counts as 0. For example, required 2 and
     * stored 3 sets it; required 3 and stored 2 leaves it false. With no config it stays
     * unchanged.
     */
    private val loginApiVersionListener = object : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
        }

        override fun onDataChange(data: DataSnapshot) {
            if (DatabaseRefs.appConfig != null) {
                val minRequiredVersion = DatabaseRefs.appConfig!!.loginApiVersion
                val currentVersion = data.value as? Long ?: 0L
                if (minRequiredVersion <= currentVersion) {
                    loginApiReady.onNext(true)
                }
            }
        }
    }

    /**
     * Unsubscribed both when continueAfterInit runs and in onDestroy; the isUnsubscribed checks
     * guard each call.
     */
    private val connectionHelper = CompositeSubscription()

    /**
     * Built on first access with this activity as its context.
     */
    val interstitialAd: MoPubInterstitial by lazy {
        MoPubInterstitial(this, "YOUR_MOPUB_AD_UNIT_ID")
    }

    /**
     * Each combination emits true only while both of its sources' latest values are true; for
     * example, configReady true with profileReady false gives false.
     */
    init {
        Observable.combineLatest(configReady, profileReady) { a, b -> a && b }
        Observable.combineLatest(loginApiReady, delayElapsed) { a, b -> a && b }
    }

    /**
     * Any failure to make Play services available shows the init error; dismissing the alert
     * finishes the activity.
     */
    private fun onPlayServicesFailure(e: Exception) {
        showAlert(ctx, ctx.getString(R.string.dialog_init_error)) { finish()}
    }

    /**
     * The Void result carries nothing, so success only moves on to loading the profile.
     */
    private fun onPlayServicesSuccess(res: Void?) {
        loadUserData()
    }

    /**
     * Only a RESULT_OK carrying this code in onActivityResult retries loadUserData.
     */
    private val playServicesRequestCode = 2404

    /**
     * A stored needGoFacebookLogin flag routes to Facebook login as onboarding; otherwise launch
     * extras are forwarded to MainActivity. Both paths finish this activity.
     */
    fun openNextScreen() {
        if (this.defaultPreferences(ctx).getBoolean("needGoFacebookLogin", false)) {
            val intent = Intent(this, FacebookLoginActivity::class.java)
            intent.putExtra("isOnboarding", true)
            startActivity(intent)
        }
        else
        {
            // Read before the local intent below shadows the activity's own intent; cid is
            // therefore read through this.intent.
            val displayNickname = intent.getStringExtra("displayNickname")
            val from = intent.getStringExtra("from")
            val pushType = intent.getStringExtra("pushType")

            val intent = Intent(ctx, MainActivity::class.java)
            intent.putExtra("from", "init")
            intent.putExtra("cid", this.intent.getStringExtra("cid"))
            intent.putExtra("displayNickname", displayNickname)
            // Overwrites the "from" put just above, so an incoming value wins; for example, a
            // launch with from = "push" passes "push", and no extra passes "init".
            intent.putExtra("from", from ?: "init")
            intent.putExtra("pushType", pushType)
            Log.e("ananan", "pushType = $pushType")
            startActivity(intent)
        }
        finish()
    }

    fun continueAfterInit()
    {
        // Repeats the login check because this also runs later from the profile listener, not only
        // from onCreate.
        if (!UserSession.isLoggedIn()) {
            startActivity(Intent(this, onBoardingActivity::class.java))
            finish()
            return
        }

        // Assigned only when missing: nextInt(4) gives 0 to 3, kept on the session profile and
        // written to the database, so later launches keep the same value.
        if (UserSession.profile?.randomUserType == null) {
            val randomNum = Random()
            val myNum = randomNum.nextInt(4)
            UserSession.profile?.randomUserType = myNum
            DatabaseRefs.getUserPublicProfile().child("randomUserType").setValue(myNum)
        }

        // update user info every time after login
        DatabaseRefs.getUserPublicProfile().child("lastOnlineTime").setValue(ServerValue.TIMESTAMP)
        DatabaseRefs.getUserPublicProfile().child("hiSarah").setValue(true)
        DatabaseRefs.getUserPublicProfile().child("platform").setValue("Android")
        // Device entries are keyed by the ANDROID_ID, read afresh for each write.
        DatabaseRefs.getDeviceProfile(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)).child("platform").setValue("Android")
        DatabaseRefs.getUserPublicProfile().child("version").setValue(1359)
        DatabaseRefs.getDeviceProfile(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)).child("uuid").setValue(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
        // Links this device to the signed-in uid, only when a current user exists.
        if (UserSession.getCurrentUser() != null) {
            DatabaseRefs.getDeviceLoginUser(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)).child(UserSession.getCurrentUser()!!.uid).setValue(true)
        }

        // A local copy in device-clock milliseconds, while the database field above uses the
        // server timestamp.
        ctx.defaultPreferences(ctx).edit().putLong("lastOnlineTime", System.currentTimeMillis()).apply()

        onlineMarked = true

        if (!connectionHelper.isUnsubscribed) {
            connectionHelper.unsubscribe()
        }

        // A missing key counts as true, so a first run goes through the profile wizard.
        if (this.defaultPreferences(ctx).getBoolean("shouldShowOnboarding", true)) {
            analytics.logEvent("tutorial_begin", Bundle())

            this.defaultPreferences(ctx).edit().putBoolean("shouldLogRewardedAdBehaviour", true).apply()
            // Closes this activity and those below it in the task before the wizard starts, so
            // back does not return here.
            ActivityCompat.finishAffinity(ctx)
            startActivity(Intent(ctx, InitProfileActivity::class.java).also { it.putExtra("isOnboarding", true) })
            MyApplication.onboardingShown = true
            // Status 1 is moved to 2 before ReferrerInvitedActivity opens, so the screen appears
            // once; 0 or 2 skip it.
            if (this.defaultPreferences(this).getInt("canGetReferrerDiamondStatus", 0) == 1) {
                this.defaultPreferences(this).edit().putInt("canGetReferrerDiamondStatus", 2).apply()
                startActivity(Intent(this, ReferrerInvitedActivity::class.java))
            }
        } else {
            openNextScreen()
        }
    }

    fun loadUserData() {
        val uiText = findViewById<TextView>(R.id.uiWaitText)
        uiText.visibility = View.VISIBLE

        DatabaseRefs.getUserPublicProfile().addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                UserSession.profile = dataSnapshot.getValue(Profile::class.java)
                // A profile whose nickname is not the empty string counts as existing and skips
                // creation.
                if (UserSession.profile != null && UserSession.profile?.nickname != "") {
                    uiText.visibility = View.INVISIBLE
                    continueAfterInit()
                    return
                }
                // No stored profile and no wizard answers, so the user must go through onboarding
                // first.
                if (!ProfileStateHolder.isLoaded) {
                    startActivity(Intent(this@InitActivity, onBoardingActivity::class.java))
                    finish()
                    return
                }
                Log.d("initProfile1", ProfileStateHolder.state.nickname)
                UserSession.profile = ProfileStateHolder.state
                UserSession.profile?.createdVersion = 1359

                // Any gender other than "male", including empty, logs newUserFemale.
                analytics.logEvent(
                    if (ProfileStateHolder.state.gender == "male") "newUserMale" else "newUserFemale",
                    Bundle()
                )

                // setValue replaces the whole profile node with this map, so fields not listed are
                // removed.
                DatabaseRefs.getUserPublicProfile().setValue(
                    mapOf(
                        "nickname" to ProfileStateHolder.state.nickname,
                        "gender" to ProfileStateHolder.state.gender,
                        "age" to ProfileStateHolder.state.age,
                        "isOnline" to true,
                        "version" to 1359,
                        "platform" to "Android",
                        "location" to ProfileStateHolder.state.location,
                        "job" to ProfileStateHolder.state.job,
                        "hobbies" to ProfileStateHolder.state.hobbies,
                        "dream" to ProfileStateHolder.state.dream,
                        "safeMode" to ProfileStateHolder.state.safeMode,
                        "question1" to ProfileStateHolder.state.question1,
                        "question2" to ProfileStateHolder.state.question2,
                        "introduction" to ProfileStateHolder.state.introduction,
                        "lastOnlineTime" to ServerValue.TIMESTAMP,
                        "showLastOnlineTime" to ProfileStateHolder.state.showLastOnlineTime,
                        "loginApiVersion" to if (ProfileStateHolder.state.loginApiVersion > 2) ProfileStateHolder.state.loginApiVersion else 2,
                        "createdVersion" to 1359
                    )
                )

                // The upload runs in the background; continueAfterInit does not wait for it, so
                // the photo URL can arrive after the next screen opens.
                uploadProfilePhoto(ProfileStateHolder.state.profilePhoto)
                uiText.visibility = View.INVISIBLE
                continueAfterInit()
            }

            // The wait text is hidden and the init error is shown; its OK closes the screen.
            override fun onCancelled(databaseError: DatabaseError) {
                uiText.visibility = View.INVISIBLE
                showAlert(ctx, ctx.getString(R.string.dialog_init_error)) { finish() }
            }
        })
    }

    /** Uploads the photo picked in the profile wizard and stores its download URL on the profile. */
    private fun uploadProfilePhoto(localUri: String) {
        val stream = localUri.takeIf { it.isNotEmpty() }?.let { Uri.parse(it).toCompressedStream(ctx) } ?: return
        val photoRef = DatabaseRefs.getProfilePhotoRef()
        photoRef.putStream(stream).addOnSuccessListener {
            photoRef.downloadUrl.addOnSuccessListener { url ->
                DatabaseRefs.getUserPublicProfile().child("profilePhoto").setValue(url.toString())
                UserSession.profile?.profilePhoto = url.toString()
            }
        }
    }

    /**
     * Other request codes, and a cancelled Play services result, are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == playServicesRequestCode && resultCode == Activity.RESULT_OK) {
            loadUserData()
        }
    }

    /**
     * Any permission result, granted or denied, retries the profile load.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        loadUserData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // commit writes synchronously, and the count is raised before the login check, so
        // redirected launches are counted too.
        this.defaultPreferences(ctx).edit().putInt("sessionCount", (this.defaultPreferences(ctx).getInt("sessionCount", 0) + 1)).commit()
        if (!UserSession.isLoggedIn()) {
            startActivity(Intent(this, onBoardingActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_init)
        AnalyticsLogger.logScreen(ctx, "init activity")
        // Tints the indeterminate spinner with the accent colour.
        findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.setColorFilter(
            ContextCompat.getColor(this, R.color.colorAccent),
            PorterDuff.Mode.SRC_IN
        )

        // The default "both" keeps the layout's title; only "female" swaps it.
        if (this.defaultPreferences(this).getString("callToGender", "both") == "female") {
            findViewById<TextView>(R.id.uiInitTitle).text = ctx.getString(R.string.female_call_to_action)
        }

        GoogleApiAvailability.getInstance()
            .makeGooglePlayServicesAvailable(activity)
            .addOnFailureListener { e -> onPlayServicesFailure(e)}
            .addOnSuccessListener { res -> onPlayServicesSuccess(res) }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Releases the ad, subscriptions, profile listener and handler callbacks before the activity
     * goes away.
     */
    override fun onDestroy() {
        interstitialAd.destroy()
        if (!connectionHelper.isUnsubscribed) {
            connectionHelper.unsubscribe()
        }
        // Any exception from building the reference or removing the listener is swallowed so
        // teardown still reaches super.onDestroy.
        try {
            DatabaseRefs.getUserPublicProfile().child("loginApiVersion").removeEventListener(loginApiVersionListener)
        }
        catch (e: Exception) {
        }
        // A null token removes every pending callback and message at once.
        delayHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
