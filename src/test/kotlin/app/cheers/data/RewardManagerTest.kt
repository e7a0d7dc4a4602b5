/*
 * Checks RewardManager.recordPointEvent against a freshly reset Firebase database after a
 * Facebook-credential sign-in. A listener on the user's point value collects every value it sees.
 * The event is recorded and the main looper drained, then the record list is read once to check
 * its single entry's event and its point values before and after the request.
 */
package app.cheers.data

import android.os.Looper
import app.cheers.R
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RewardManagerTest {
    @Test
    fun pointEventIsWrittenUnderTheSignedInUserWithItsRecord() {
        // Resets the database instance so no data or listeners carry over from other tests.
        FirebaseDatabase.reset()
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults)
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("token-of-bob"))
        val seen = ArrayList<Any?>()
        // Attached before the event, so its first callback reports the absent value as null, and
        // the second reports the written total.
        DatabaseRefs.getUserPoint().child("point").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { seen += snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })

        RewardManager.recordPointEvent(PointEvent.EVERYDAY)
        shadowOf(Looper.getMainLooper()).idle()

        // no stored points yet: the user starts from 10, and EVERYDAY gives 10 more
        assertEquals(listOf(null, 20L), seen)
        assertEquals(20L, UserSession.points)
        val uid = UserSession.getCurrentUser()!!.uid
        // The path is spelled out instead of taken from DatabaseRefs, which pins the record's
        // location under user/point/<uid>/record.
        val record = FirebaseDatabase.getInstance().reference.child("user/point/$uid/record")
        var entry: DataSnapshot? = null
        record.addListenerForSingleValueEvent(object : ValueEventListener {
            // single() fails if the event wrote more than one record entry.
            override fun onDataChange(snapshot: DataSnapshot) { entry = snapshot.children.single() }
            override fun onCancelled(error: DatabaseError) {}
        })
        // The single-value callback is delivered only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("EVERYDAY", entry!!.child("event").value)
        assertEquals(10L, entry!!.child("pointBeforeRequest").value)
        assertEquals(20L, entry!!.child("pointAfterRequest").value)
    }
}
