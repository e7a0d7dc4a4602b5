/*
 * Handles an install-referrer broadcast and, for app-invite campaigns, decides whether this device
 * earns the referral reward. onReceive parses the referrer extra as a query string and keeps only
 * campaigns containing appInvite that carry a utm_content value. For those it reads the device's
 * referrerInvited node once. InviteReferrerListener acts only when that node is absent: it stores
 * the inviter uid, plus status 2 or 1 depending on discountActive, in the default preferences. Any
 * nonzero status stops later broadcasts from looking again.
 */
package app.cheers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import app.cheers.data.DatabaseRefs
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.net.URLDecoder

class ReferrerReceiver : BroadcastReceiver() {
    /**
     * Splits on &, skips pieces without =, and URL-decodes both sides as UTF-8, so a repeated key
     * keeps its last value. For example, utm_campaign=appInvite&utm_content=ab%20c maps
     * utm_campaign to appInvite and utm_content to "ab c".
     */
    fun parseQuery(query: String): Map<String, String> {
        val res = LinkedHashMap<String, String>()

        // Trailing empty pieces from a final & are dropped, and empty pieces in the middle have no
        // = and are skipped below.
        val pairs = query.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (pair in pairs) {
            val idx = pair.indexOf("=")
            // Skip parameters without a key/value separator
            if (idx < 0) continue
            // and parameters with a malformed percent escape
            try {
                res[URLDecoder.decode(pair.substring(0, idx), "UTF-8")] =
                        URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
            } catch (e: IllegalArgumentException) {
            }
        }

        return res
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.v("ReferrerReceiver", "onReceive")
        val extras = intent.extras
        if (extras != null) {
            val referrer = extras.getString("referrer")
            if (referrer != null) {
                Log.v("ReferrerReceiver", referrer)
                val params = parseQuery(extras.getString("referrer"))

                val utmCampaign = params[utm_campaign]
                val utmContent = params[utm_content] // inviteUid

                if (utmCampaign?.contains("appInvite") != true)
                    return

                // Status 0, which is also the default when unset, means no earlier lookup has
                // settled the reward.
                if (this.defaultPreferences(context).getInt("canGetReferrerDiamondStatus", 0) == 0 && utmContent != null) {
                    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    DatabaseRefs.getDeviceProfile(androidId).child("referrerInvited").addListenerForSingleValueEvent(InviteReferrerListener(context, utmContent))
                }
            }
        }
    }

    class InviteReferrerListener(private val context: Context, private val inviteUid: String) : ValueEventListener {

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.value == null) {// Never got invited
                // With discountActive set, the device gets status 2 and the invited screen;
                // otherwise it gets status 1. The inviter uid is stored either way.
                if (MyApplication.discountActive) {
                    this.defaultPreferences(context).edit().putInt("canGetReferrerDiamondStatus", 2).putString("referrerInviteUid", inviteUid).apply()

                    val intent = Intent(context, ReferrerInvitedActivity::class.java)
                    // The receiver's context is not an activity, so starting one needs a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } else {
                    this.defaultPreferences(context).edit().putInt("canGetReferrerDiamondStatus", 1).putString("referrerInviteUid", inviteUid).apply()
                }
            }
        }

        /**
         * Errors are ignored and the status stays 0, so a later broadcast can retry the lookup.
         */
        override fun onCancelled(error: DatabaseError) {

        }
    }

    companion object {
        private val utm_campaign = "utm_campaign"
        private val utm_content = "utm_content"
    }
}
