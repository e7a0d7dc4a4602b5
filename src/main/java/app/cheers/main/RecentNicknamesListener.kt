/*
 * Keeps MyApplication.recentNicknames in step with a comma-separated database string.
 */
package app.cheers.main

import app.cheers.MyApplication
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class RecentNicknamesListener : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // A missing or non-string value leaves the previous list; split keeps empty pieces, so
        // "a,,b" gives a, an empty string and b.
        val nicknames = dataSnapshot.value as? String
        if (nicknames != null) {
            MyApplication.recentNicknames = nicknames.split(",")
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {}
}
