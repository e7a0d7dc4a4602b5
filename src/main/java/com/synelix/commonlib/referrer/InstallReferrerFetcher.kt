/*
 * Fetches the install referrer asynchronously and reports the outcome through FetchCallback.
 * Google Play services availability is checked first. If Play services is not available, the
 * callback is told at once and no connection is opened. Otherwise an InstallReferrerClient is
 * connected, and InstallReferrerListener later delivers the result to the same callback.
 */
package com.synelix.commonlib.referrer

import android.content.Context
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

internal object InstallReferrerFetcher {
    interface FetchCallback {
        fun onSuccess(referrer: String)
        fun onUnavailable()
        fun onError(reason: String)
    }

    fun fetchReferrer(
        context: Context,
        fetchCallback: FetchCallback
    ) {
        val api = GoogleApiAvailability.getInstance()
        val available = api.isGooglePlayServicesAvailable(context)

        if (available != ConnectionResult.SUCCESS) {
            // Turns the status into a label for the log and the error reason. A status outside
            // these cases gives an empty label and the reason no_play_services_.
            val playExResultCode: String = when (available) {
                ConnectionResult.SUCCESS -> "SUCCESS"
                ConnectionResult.SERVICE_MISSING -> "SERVICE_MISSING"
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "SERVICE_VERSION_UPDATE_REQUIRED"
                ConnectionResult.SERVICE_DISABLED -> "SERVICE_DISABLED"
                ConnectionResult.SERVICE_INVALID -> "SERVICE_INVALID"
                ConnectionResult.SERVICE_UPDATING -> "SERVICE_UPDATING"
                else -> ""
            }
            Log.w("InstallReferrerUtil", "Google Play Service $playExResultCode")

            // Only an updating Play services is treated as temporary. Any other status is an
            // error; for example, SERVICE_DISABLED becomes no_play_services_SERVICE_DISABLED.
            when (available) {
                ConnectionResult.SERVICE_UPDATING -> {
                    // Play services is updating, report as unavailable
                    fetchCallback.onUnavailable()
                }
                else -> {
                    fetchCallback.onError("no_play_services_$playExResultCode")
                }
            }
            return
        }

        try {
            val referrerClient = InstallReferrerClient.newBuilder(context).build()
            // startConnection returns at once. The listener holds the client so that it can read
            // the referrer and end the connection when setup finishes.
            referrerClient.startConnection(InstallReferrerListener(referrerClient, fetchCallback))
        } catch (e: SecurityException) {
            Log.e("InstallReferrerUtil", e.message.toString())
            fetchCallback.onError("install_referrer_SecurityException")
        } catch (e: Exception) {
            Log.e("InstallReferrerUtil", e.message.toString())
            fetchCallback.onError("install_referrer_${e::class.java.simpleName}")
        }
    }
}
