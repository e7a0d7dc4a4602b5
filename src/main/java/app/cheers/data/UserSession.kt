/*
 * Holds the signed-in user's cached state in one process-wide object: profile, points, diamonds,
 * VIP level and subscription. Other code such as RewardManager reads and writes these directly.
 * The Firebase auth instance is fetched lazily on first use.
 */
package app.cheers.data

import app.cheers.MyApplication
import app.cheers.model.Profile
import app.cheers.model.SubscriptionData
import com.google.firebase.auth.FirebaseAuth

object UserSession {
    @JvmStatic
    fun getCurrentUser() = getAuth().currentUser

    @JvmStatic
    var profile: Profile? = null
    var lastSyncTime: Long = 0
    var points = -1L
    var diamond = 0L
    var vipLevel: Int = 0
    @JvmStatic
    var subscription: SubscriptionData = SubscriptionData()
        private set

    private val authLazy = lazy { FirebaseAuth.getInstance() }
    private fun getAuth() = authLazy.value

    /**
     * VIP when the subscription expiry is later than MyApplication.currentTime or vipLevel is 13
     * or more; a null expiry falls through to the level check.
     */
    fun isVip(): Boolean {
        subscription?.subExpiryTime?.let {
            if (MyApplication.currentTime < it) {
                return true
            }
        }
        if (vipLevel >= 13) {
            return true
        }
        return false
    }

    fun isFemale(): Boolean {
        return profile?.gender == "female"
    }

    fun isBananaSubscription(): Boolean {
        return subscription?.subSkuId?.contains("banana") ?: false
    }

    fun isLoggedIn() = getAuth().currentUser != null && (getAuth().currentUser?.uid ?: "") != ""

    fun isNextSubActive(): Boolean {
        return subscription?.nextSubHasCanceled ?: true
    }


}
