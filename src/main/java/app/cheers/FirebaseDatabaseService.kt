/*
 * Started service that takes the Firebase Realtime Database online and watches the
 * connection-state reference. Each time that reference reports true, it writes this device's
 * platform and a fixed version number under a profile keyed by ANDROID_ID. It also stores that ID
 * in the user's private profile and, when someone is signed in, marks their uid as logged in on
 * the device. onBind returns null, so the service cannot be bound. The listener is attached in
 * onCreate and removed in onDestroy.
 */
package app.cheers

import android.app.Service
import android.content.Intent
import android.provider.Settings
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class FirebaseDatabaseService : Service() {
    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()

        FirebaseDatabase.getInstance().goOnline()

        // Removing first means a repeated onCreate never leaves this listener registered twice on
        // the connection reference.
        DatabaseRefs.getConnectedRef().removeEventListener(statusListener)
        DatabaseRefs.getConnectedRef().addValueEventListener(statusListener)
    }

    override fun onDestroy() {
        super.onDestroy()

        DatabaseRefs.getConnectedRef().removeEventListener(statusListener)

        BaseActivity.isActive
    }

    private val statusListener = (object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // A false value (disconnected) is ignored. The writes repeat on every reconnection.
            if (dataSnapshot.value == true) {
                // An exception from any of these writes is caught here, so writes issued before it
                // stay and the listener keeps running.
                try {
                    DatabaseRefs.getDeviceProfile(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)).child("platform").setValue("Android")
                    DatabaseRefs.getDeviceProfile(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)).child("version").setValue(1359)
                    DatabaseRefs.getUserPrivateProfile().child("uuid")
                        .setValue(
                            Settings.Secure.getString(
                                contentResolver,
                                Settings.Secure.ANDROID_ID
                            )
                        )

                    // The device-login entry is only written when a uid exists; it is keyed by
                    // that uid with value true.
                    if (UserSession.getCurrentUser()?.uid != null) {
                        DatabaseRefs.getDeviceLoginUser(
                            Settings.Secure.getString(
                                contentResolver,
                                Settings.Secure.ANDROID_ID
                            )
                        ).child(UserSession.getCurrentUser()?.uid!!).setValue(true)
                    }

                } catch (e: Exception) {
                    if (e.message == "CurrentUser is null") {
                    }
                }
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    })
}
