/*
 * Confirms an app-invite referral to the user and records it against this device. onCreate writes
 * two values under the device profile keyed by ANDROID_ID: the stored referrerInviteUid (or the
 * noReferrerInviteUid fallback) and the signed-in user's uid, which is null when no one is signed
 * in. Once that node exists, ReferrerReceiver's lookup finds it non-null and does nothing. OK
 * closes the screen.
 */
package app.cheers

import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.core.content.ContextCompat
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession

class ReferrerInvitedActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Transparent status bar
        if (Build.VERSION.SDK_INT >= 21) {
            window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        }

        setContentView(R.layout.activity_invited)

        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        DatabaseRefs.getDeviceProfile(androidId).child("referrerInvited").setValue(mapOf("referrerInviteUid" to this.defaultPreferences(this).getString("referrerInviteUid", "noReferrerInviteUid"), "myUid" to UserSession.getCurrentUser()?.uid))

        try {
            // Lets content draw under the transparent status bar, and any failure is ignored.
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        } catch (e: Exception) {
        }

        findViewById<View>(R.id.uiOk).setOnClickListener { onOkClicked() }
    }

    private fun onOkClicked() {
        finish()
    }
}
