/*
 * Turns the outcome of an install referrer connection into a call on FetchCallback. On OK it reads
 * the referrer details, logs the referrer with both timestamps and passes the referrer string to
 * onSuccess. Any failure while reading becomes an onError reason. Each failing response code maps
 * to a fixed onError reason, except SERVICE_DISCONNECTED, which maps to onUnavailable.
 */
package com.synelix.commonlib.referrer

import android.os.RemoteException
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

/**
 * The client must be the one whose startConnection received this listener, because it is read from
 * and ended here.
 */
internal class InstallReferrerListener(
    private val client: InstallReferrerClient,
    private val callback: InstallReferrerFetcher.FetchCallback,
) : InstallReferrerStateListener {

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        // A response code that matches no branch calls no callback method, but the connection is
        // still ended below.
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                // Reading the referrer is a remote call to the Play Store service. The catches
                // turn a failed call into an error reason so that the exception does not escape
                // this callback.
                try {
                    val response = client.installReferrer
                    val referrer = response.installReferrer
                    val clickTimestamp = response.referrerClickTimestampSeconds
                    val installTimestamp = response.installBeginTimestampSeconds

                    Log.d("InstallReferrerUtil", "Install Referrer = $referrer")
                    Log.d("InstallReferrerUtil", "Click Timestamp = $clickTimestamp")
                    Log.d("InstallReferrerUtil", "Install Timestamp = $installTimestamp")
                    callback.onSuccess(referrer)
                } catch (e: RemoteException) {
                    Log.e("InstallReferrerUtil", e.message.toString())
                    callback.onError("install_referrer_RemoteException")
                } catch (e: IllegalStateException) {
                    Log.e("InstallReferrerUtil", e.message.toString())
                    callback.onError("install_referrer_IllegalStateException")
                } catch (e: Exception) {
                    Log.e("InstallReferrerUtil", e.message.toString())
                    callback.onError("install_referrer_${e::class.java.simpleName}")
                }
            }

            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                //API not available on the current Play Store app.
                callback.onError("install_referrer_FEATURE_NOT_SUPPORTED")
            }
            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                // Connection couldn't be established.
                callback.onError("install_referrer_SERVICE_UNAVAILABLE")
            }
            InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                // Invalid arguments provided to the API. This is a fatal error.
                callback.onError("install_referrer_DEVELOPER_ERROR")
            }
            InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> {
                // Service disconnected, report as unavailable
                callback.onUnavailable()
            }
        }
        // The connection is ended whatever the response.
        client.endConnection()
    }

    /**
     * Disconnects are not reported. Only onInstallReferrerSetupFinished reaches the callback.
     */
    override fun onInstallReferrerServiceDisconnected() {
    }
}
