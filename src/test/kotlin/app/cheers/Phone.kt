package app.cheers

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.KeyCharacterMap
import android.widget.EditText
import app.cheers.data.UserSession
import app.cheers.model.Profile
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone the tests run as: its signed-in user, its main looper and the services it binds. */
object Phone {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A fresh database and Amy signed in with her stored profile; returns her uid. */
    fun signInAmy(): String {
        FirebaseDatabase.reset()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("token-of-amy"))
        UserSession.profile = Profile().also { it.nickname = "Amy"; it.gender = "female"; it.age = 25; it.createdVersion = 1300 }
        BaseActivity.popUpShown = true
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().putBoolean("isOnboarding", false).commit()
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** Lets background threads answer and the main looper run what they posted. */
    fun settle() = repeat(3) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }

    /** Lets the install registration that the main screen starts have its answer handled, so that none is left under way for the next test. */
    fun registrationAnswered() {
        val registering = Class.forName("com.synelix.commonlib.referrer.ReferrerRegistrar").getDeclaredField("registering").apply { isAccessible = true }
        repeat(200) { if (!registering.getBoolean(null)) return; Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }
        throw AssertionError("the registration's answer never came")
    }

    fun read(query: Query): Any? {
        var value: Any? = null
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        shadowOf(Looper.getMainLooper()).idle()
        return value
    }

    /** Binds [type] as a phone would, which Robolectric leaves to the test. */
    fun <T : Service> serve(type: Class<T>): T {
        val service = Robolectric.buildService(type).create().get()
        // a phone calls back with no binder at all when a service gives none; Robolectric would call back with null
        val binder = service.onBind(Intent(app, type)) ?: Binder()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, type), ComponentName(app, type), binder)
        return service
    }

    /** Types [text] into [field] key by key, as a keyboard would, through the field's key listener. */
    fun type(field: EditText, text: String) = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()).forEach { field.dispatchKeyEvent(it) }

    /** Makes [fragment]'s view again, as paging away and back does. */
    fun remakeView(fragment: androidx.fragment.app.Fragment) {
        fragment.requireFragmentManager().beginTransaction().detach(fragment).commitNow()
        fragment.requireFragmentManager().beginTransaction().attach(fragment).commitNow()
    }

    /** How many receivers the app's local broadcasts have. */
    fun localReceivers() = (androidx.localbroadcastmanager.content.LocalBroadcastManager::class.java.getDeclaredField("mReceivers")
        .apply { isAccessible = true }.get(androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)) as Map<*, *>).size

    fun startedActivity(className: String): Intent? {
        var next = shadowOf(app).nextStartedActivity
        while (next != null && next.component?.className != className) next = shadowOf(app).nextStartedActivity
        return next
    }
}
