/*
 * Returns the INTERSTITIAL_TYPE remote-config value as an Int, read on every call.
 */
package app.cheers.main

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object InterstitialTypeSource : () -> Int {
    override fun invoke(): Int {
        return FirebaseRemoteConfig
            .getInstance()
            .getLong("INTERSTITIAL_TYPE")
            .toInt()
    }
}
