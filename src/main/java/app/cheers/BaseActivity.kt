/*
 * Base screen for the app's activities. It wraps each activity's context in a locale picked from
 * MyApplication.region before anything inflates. On every resume it hooks keyboard-hiding touch
 * listeners onto the whole view tree and logs a per-screen analytics event. For the main, chatroom
 * and IAB screens it also sends the user back through InitActivity when the session has no profile
 * or uid. It implements ServiceConnection with empty callbacks, so subclasses can bind services
 * and override only what they need. The companion holds flags shared by all screens.
 */
package app.cheers

import android.annotation.TargetApi
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.cheers.chatroom.ChatroomActivity
import app.cheers.data.UserSession
import app.cheers.iab.IabActivity
import app.cheers.init.InitActivity
import app.cheers.main.MainActivity
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

open class BaseActivity : AppCompatActivity(), ServiceConnection {
    val ctx: BaseActivity by lazy { this }
    val activity: BaseActivity = this
    val analytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base.applyLocale())
    }

    /**
     * On the main screen, Back moves the whole task to the background instead of finishing, so
     * that screen is never popped off by the back key.
     */
    override fun onBackPressed() {
        if (this is MainActivity) {
            moveTaskToBack(true)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Sets the process-wide default locale and returns a context whose resources use it. For
     * example, region "us" gives Locale("en"), and any other region takes the other branch of the
     * inner function.
     */
    private fun Context.applyLocale(): Context {
        val applyLocale =
            fun(lang: String) = Locale(if (lang == "us") Locale.ENGLISH.language else "")
        val newLocale = applyLocale(MyApplication.region)
        Locale.setDefault(newLocale)
        // API 24 and later get a new configuration context. Older versions change the existing
        // Resources in place and return the same context.
        return if (Build.VERSION.SDK_INT >= 24)
            this.createLocaleContext(newLocale)
        else
            this.updateLocaleResources(newLocale)
    }

    @TargetApi(24)
    private fun Context.createLocaleContext(newLocale: Locale): Context {
        val configuration = this.resources.configuration
        configuration.setLocale(newLocale)
        return this.createConfigurationContext(configuration)
    }

    private fun Context.updateLocaleResources(newLocale: Locale): Context {
        val resources = this.resources
        val configuration = resources.configuration
        configuration.locale = newLocale
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("ananan", "${javaClass.simpleName} onCreate")
        if (Build.VERSION.SDK_INT >= 21)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
    }

    override fun onDestroy() {
        Log.e("ananan", "${javaClass.simpleName} onDestroy")
        super.onDestroy()
    }

    /**
     * Only the toolbar home button finishes the screen, but every item is reported as handled, so
     * items that subclasses do not intercept go no further.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }

    override fun onPause() {
        Log.e("ananan", "${javaClass.simpleName} onPause")
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        Log.e("ananan", "${javaClass.simpleName} onResume")

        // Runs on every resume, not only in onCreate, so views added since the last resume also
        // get the touch listener.
        val rootView = findViewById<View>(android.R.id.content)
        setupUI(rootView)

        // The event name comes from the concrete subclass, e.g. "screen_MainActivity".
        analytics.logEvent("screen_${javaClass.simpleName}", Bundle())

        // Only these three screens need a live session. If either the profile or the signed-in uid
        // is missing, the app is restarted from its init screen.
        if (this is MainActivity || this is ChatroomActivity || this is IabActivity) {
            if (UserSession.profile == null || UserSession.getCurrentUser()?.uid == null) {
                UserSession.profile
                UserSession.getCurrentUser()?.uid
                restartApp()
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {}

    override fun onServiceDisconnected(name: ComponentName?) {}

    /**
     * Walks the tree depth-first. Every view except EditTexts and btnSearch, containers included,
     * gets a listener that hides the keyboard. The listener returns false, so the touch still
     * reaches the view's normal handling. It replaces any touch listener the view already had.
     */
    fun setupUI(view: View) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view is EditText) && view.id != R.id.btnSearch) {
            view.setOnTouchListener { v, event ->
                activity.hideKeyboard()
                false
            }
        }
        //If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupUI(innerView)
            }
        }
    }

    /**
     * CLEAR_TASK together with NEW_TASK removes every activity in the task, this one included, so
     * InitActivity becomes the only screen.
     */
    fun restartApp() {
        analytics.logEvent("restart_app", Bundle())
        val mStartActivity = Intent(this, InitActivity::class.java)
        mStartActivity.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
        startActivity(mStartActivity)
    }

    companion object {
        var isActive = true

        /** Whether the main screen has already shown its start-up pop-up. */
        var popUpShown = false

        fun isPopUpShown() = popUpShown

        /** A friend call can start only while no voice call is on. */
        fun canStartCall() = !VoiceBaseActivity.isActive
    }
}
