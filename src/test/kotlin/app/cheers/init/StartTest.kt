/*
 * Robolectric tests that drive the app's first start: InitActivity is launched, each activity it
 * starts is built from the intent it left behind, and the results are checked in FirebaseDatabase,
 * FirebaseAuth and the default shared preferences. freshUser resets the database, signs out,
 * clears the cached profile and preferences, and fixes the device id before every test, so each
 * test seeds only the state it needs. idle drains the main looper so that posted work and database
 * callbacks have run before an assertion. startedAfter skips started intents that a test does not
 * care about.
 */
package app.cheers.init

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.ImageView
import android.widget.TextView
import app.cheers.MyApplication
import app.cheers.Phone
import app.cheers.Phone.read
import app.cheers.PlayServicesPresent
import app.cheers.R
import app.cheers.ReferrerInvitedActivity
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.main.MainActivity
import app.cheers.profile.InitProfileActivity
import com.facebook.internal.FacebookInitProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common"])
class StartTest {
    @After
    fun answered() = Phone.registrationAnswered()

    @Before
    fun freshUser() {
        FirebaseDatabase.reset()
        FirebaseAuth.getInstance().signOut()
        // UserSession holds the profile in shared state. Clearing it stops a profile set by an
        // earlier test in the same process from reaching InitActivity.
        UserSession.profile = null
        val context: Context = RuntimeEnvironment.getApplication()
        // This fixed ANDROID_ID is the device key that the tests read back later, for example in
        // getDeviceLoginUser("a1b2c3d4e5f60718") after the Google sign-in.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // commit() returns only after the write is done, so every test starts with empty
        // preferences, for example with no shouldShowOnboarding flag.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit()
    }

    /**
     * Runs every task queued on the main looper up to now. Without it, work that an activity posts
     * during setup, such as starting the next activity, has not happened yet when the test checks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pops started intents off the activity's queue until one targets className and returns it, or
     * returns null when the queue runs out. Intents skipped on the way are consumed, so a later
     * call on the same activity will not see them.
     */
    private fun startedAfter(activity: Activity, className: String): Intent? {
        var next = shadowOf(activity).nextStartedActivity
        while (next != null && next.component?.className != className) next = shadowOf(activity).nextStartedActivity
        return next
    }

    @Test
    fun firstStartGoesThroughOnboardingToTheProfileWizard() {
        val app = RuntimeEnvironment.getApplication()
        // The application object must be MyApplication, and it must have created the "cheers"
        // notification channel at startup, before any activity runs.
        assertTrue(app is MyApplication)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("cheers"))
        val init = Robolectric.buildActivity(InitActivity::class.java).setup().get()
        idle()
        // With preferences cleared, the first intent InitActivity starts is expected to be
        // onBoardingActivity, so it is taken directly rather than searched for.
        val onboarding = shadowOf(init).nextStartedActivity
        assertEquals(onBoardingActivity::class.java.name, onboarding.component?.className)

        // turned: the restored pages keep their images
        val pages = Robolectric.buildActivity(onBoardingActivity::class.java, onboarding).setup().recreate().get()
        assertTrue(pages.supportFragmentManager.fragments.all { it.requireView().findViewById<ImageView>(R.id.uiIcon).drawable != null })
        // uiOk ends onboarding and must open InitProfileActivity next.
        pages.findViewById<TextView>(R.id.uiOk).performClick()
        assertEquals(InitProfileActivity::class.java.name, shadowOf(pages).nextStartedActivity.component?.className)
    }

    @Test
    fun wizardRefusesAnEmptyNicknameAndAnAgeOutOfRange() {
        val wizard = Robolectric.buildActivity(InitProfileActivity::class.java).setup().get()
        idle()
        // The wizard's fragments are indexed in page order: 0 is the nickname page and 1 is the
        // age page. Continue starts disabled with an empty nickname and must enable once text is
        // set.
        val nickname = wizard.supportFragmentManager.fragments[0].requireView()
        assertFalse(nickname.findViewById<TextView>(R.id.uiContinue).isEnabled)
        nickname.findViewById<EditText>(R.id.uiNickname).setText("Amy")
        assertTrue(nickname.findViewById<TextView>(R.id.uiContinue).isEnabled)

        val age = wizard.supportFragmentManager.fragments[1].requireView()
        age.findViewById<EditText>(R.id.uiAge).setText("12")
        // idleFor moves the looper clock on by two seconds, so any delayed check of the typed age
        // runs before the button is read. An age of 12 must leave the button disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(age.findViewById<TextView>(R.id.uiContinue).isEnabled)
        age.findViewById<EditText>(R.id.uiAge).setText("")
        // The age is entered through Phone.type instead of setText. After typing "2O5", continue
        // must be enabled.
        Phone.type(age.findViewById(R.id.uiAge), "2O5")
        assertTrue(age.findViewById<TextView>(R.id.uiContinue).isEnabled)
    }

    @Test
    fun wizardDoneSignsInWithGoogleAndWritesTheEnteredProfile() {
        // setupContentProvider creates FacebookInitProvider and attaches it under this authority
        // before the wizard starts.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "app.cheers.FacebookInitProvider")
        val wizard = Robolectric.buildActivity(InitProfileActivity::class.java).setup().get()
        idle()
        val pages = wizard.supportFragmentManager.fragments.map { it.requireView() }
        // Clicks a page's continue button and then drains the looper, so the pager has moved on
        // before the next page is filled in.
        fun next(page: Int) { pages[page].findViewById<TextView>(R.id.uiContinue).performClick(); idle() }
        pages[0].findViewById<EditText>(R.id.uiNickname).setText("Amy"); next(0)
        pages[1].findViewById<EditText>(R.id.uiAge).setText("25"); next(1)
        pages[2].findViewById<RadioButton>(R.id.uiFemale).performClick(); next(2)
        // The spinner's selection is followed by idle before continuing. Index 2 is checked later
        // against config_profile_locations[2].
        pages[3].findViewById<Spinner>(R.id.uiLocation).setSelection(2); idle(); next(3)
        pages[4].findViewById<RadioButton>(R.id.uiSafetyFullBody).performClick(); next(4)
        // the photo page's crop
        val picked = java.io.File(wizard.cacheDir, "me.png").apply { outputStream().use { android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) } }
        // setPhotoUri gets a file URI pointing at a 40x30 PNG written to the cache dir. The
        // profilePhoto URL stored later must download as non-empty bytes.
        wizard.setPhotoUri(android.net.Uri.fromFile(picked))
        pages[5].findViewById<EditText>(R.id.uiJob).setText("baker"); next(5)

        // Finishing the wizard starts FacebookLoginActivity, and that activity is built from the
        // intent the wizard sent.
        val login = Robolectric.buildActivity(FacebookLoginActivity::class.java, startedAfter(wizard, FacebookLoginActivity::class.java.name)).setup().get()
        login.findViewById<View>(R.id.uiGoogleButton).performClick()
        // Google's answer: the signed-in account in the sign-in activity's result
        val account = GoogleSignInAccount.zaa("{\"id\":\"1001\",\"tokenId\":\"google-token-of-amy\",\"expirationTime\":\"9999999999\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"amy\"}")
        // The Google button starts the sign-in activity for a result. Answering that same intent
        // with RESULT_OK and the account under "googleSignInAccount" must leave FirebaseAuth with
        // a current user.
        shadowOf(login).receiveResult(shadowOf(login).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        idle()
        assertNotNull(FirebaseAuth.getInstance().currentUser)

        // After sign-in, InitActivity is started again. This time it must go on to MainActivity.
        val restart = Robolectric.buildActivity(InitActivity::class.java, startedAfter(login, InitActivity::class.java.name)).setup().get()
        idle()
        assertNotNull(startedAfter(restart, MainActivity::class.java.name))
        @Suppress("UNCHECKED_CAST")
        val profile = read(DatabaseRefs.getUserPublicProfile()) as Map<String, Any?>
        // The expected values line up with the keys read below. Age and version are Longs because
        // the database returns whole numbers as Long. Location is entry 2 of
        // config_profile_locations, matching the spinner index. safeMode is true after the
        // full-body safety choice.
        assertEquals(listOf("Amy", 25L, "female", app.cheers.R.array.config_profile_locations.let { restart.resources.getStringArray(it)[2] }, true, "baker", "Android", 1359L),
            listOf(profile["nickname"], profile["age"], profile["gender"], profile["location"], profile["safeMode"], profile["job"], profile["platform"], profile["version"]))
        assertTrue(java.net.URL(read(DatabaseRefs.getUserPublicProfile().child("profilePhoto")) as String).readBytes().isNotEmpty())
        // Sign-in also marks this uid as true under the device's login users, keyed by the
        // ANDROID_ID set in freshUser.
        assertEquals(true, read(DatabaseRefs.getDeviceLoginUser("a1b2c3d4e5f60718").child(FirebaseAuth.getInstance().currentUser!!.uid)))
    }

    @Test
    fun aPendingInviteShowsTheInvitedScreenOnce() {
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("token-of-amy"))
        DatabaseRefs.getUserPublicProfile().setValue(mapOf("nickname" to "Amy", "gender" to "female", "age" to 25))
        // The setup is a signed-in user with a profile, a stored referrer uid, and
        // canGetReferrerDiamondStatus set to 1.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putInt("canGetReferrerDiamondStatus", 1).putString("referrerInviteUid", "uid-of-bob").commit()
        val init = Robolectric.buildActivity(InitActivity::class.java).setup().get()
        idle()
        val invited = Robolectric.buildActivity(ReferrerInvitedActivity::class.java, startedAfter(init, ReferrerInvitedActivity::class.java.name)).setup().get()
        idle()
        // The invited screen records the referrer uid under referrerInvited in the device profile,
        // keyed by this device's ANDROID_ID.
        assertEquals("uid-of-bob", (read(DatabaseRefs.getDeviceProfile("a1b2c3d4e5f60718").child("referrerInvited")) as Map<*, *>)["referrerInviteUid"])
        invited.findViewById<View>(R.id.uiOk).performClick()
        assertTrue(invited.isFinishing)
        // After uiOk, the status must have moved from 1 to 2. The activity's context reads the
        // same default preferences file as the application.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(init).getInt("canGetReferrerDiamondStatus", 0))
    }

    @Test
    fun returningUserGoesStraightToTheMainScreen() {
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("token-of-amy"))
        DatabaseRefs.getUserPublicProfile().setValue(mapOf("nickname" to "Amy", "gender" to "female", "age" to 25))
        // what the sign-in on this phone stored
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("shouldShowOnboarding", false).commit()
        val init = Robolectric.buildActivity(InitActivity::class.java).setup().get()
        idle()
        // Other activities may be started before MainActivity, so the intent is searched for
        // instead of taking the first one.
        val next = startedAfter(init, MainActivity::class.java.name)
        assertEquals(MainActivity::class.java.name, next?.component?.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle()
        // Once set up and idled with this profile, MainActivity must not finish itself.
        assertFalse(main.isFinishing)
    }
}
