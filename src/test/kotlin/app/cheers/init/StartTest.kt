package app.cheers.init

import android.content.Context
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import app.cheers.PlayServicesPresent
import app.cheers.R
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.main.MainActivity
import app.cheers.profile.InitProfileActivity
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    @Before
    fun freshUser() {
        FirebaseDatabase.reset()
        FirebaseAuth.getInstance().signOut()
        UserSession.profile = null
        val context: Context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun firstStartGoesThroughOnboardingToTheProfileWizard() {
        val init = Robolectric.buildActivity(InitActivity::class.java).setup().get()
        idle()
        val onboarding = shadowOf(init).nextStartedActivity
        assertEquals(onBoardingActivity::class.java.name, onboarding.component?.className)

        val pages = Robolectric.buildActivity(onBoardingActivity::class.java, onboarding).setup().get()
        pages.findViewById<TextView>(R.id.uiOk).performClick()
        assertEquals(InitProfileActivity::class.java.name, shadowOf(pages).nextStartedActivity.component?.className)
    }

    @Test
    fun wizardRefusesAnEmptyNicknameAndAnAgeOutOfRange() {
        val wizard = Robolectric.buildActivity(InitProfileActivity::class.java).setup().get()
        idle()
        val nickname = wizard.supportFragmentManager.fragments[0].requireView()
        assertFalse(nickname.findViewById<TextView>(R.id.uiContinue).isEnabled)
        nickname.findViewById<EditText>(R.id.uiNickname).setText("Amy")
        assertTrue(nickname.findViewById<TextView>(R.id.uiContinue).isEnabled)

        val age = wizard.supportFragmentManager.fragments[1].requireView()
        age.findViewById<EditText>(R.id.uiAge).setText("12")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(age.findViewById<TextView>(R.id.uiContinue).isEnabled)
        age.findViewById<EditText>(R.id.uiAge).setText("25")
        assertTrue(age.findViewById<TextView>(R.id.uiContinue).isEnabled)
    }

    @Test
    fun returningUserGoesStraightToTheMainScreen() {
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("token-of-amy"))
        DatabaseRefs.getUserPublicProfile().setValue(mapOf("nickname" to "Amy", "gender" to "female", "age" to 25))
        // what the sign-in on this phone stored
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("shouldShowOnboarding", false).commit()
        val init = Robolectric.buildActivity(InitActivity::class.java).setup().get()
        idle()
        var next = shadowOf(init).nextStartedActivity
        while (next != null && next.component?.className != MainActivity::class.java.name) next = shadowOf(init).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next?.component?.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle()
        assertFalse(main.isFinishing)
    }
}
