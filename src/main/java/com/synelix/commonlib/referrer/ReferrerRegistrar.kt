/*
 * Registers the install with a server, sending either the install referrer or the reason it could
 * not be fetched. registerIfNeeded stops if a successful registration is already stored. It sends
 * at once if a referrer string is stored; otherwise it fetches the referrer, and
 * ReferrerRegistrarCallback stores the result and then registers. Each send increments a stored
 * retry counter and includes it in the request. The registering flag is shared between a send and
 * its response, so only one request runs at a time. A success value of true in the response marks
 * the install as registered.
 */
package com.synelix.commonlib.referrer

import android.content.Context
import android.util.Log
import com.synelix.commonlib.DeviceInfoProvider
import com.synelix.commonlib.R
import com.synelix.commonlib.network.RegisterTask
import org.json.JSONException
import org.json.JSONObject

internal object ReferrerRegistrar {
    /**
     * Set before a request is sent and cleared only in onRegisterResponse. Calls made between
     * those two points return without sending.
     */
    private var registering: Boolean = false
    fun saveReferrerFromCallback(context: Context, utmInfo: String, fetchedSuccess: Boolean) {
        saveReferrer(context, utmInfo, fetchedSuccess)
    }

    fun registerFromCallback(context: Context, entry: String) {
        registerWithSource(context, entry)
    }

    private fun fetchInstallReferrer(
        context: Context,
    ) = InstallReferrerFetcher.fetchReferrer(context, ReferrerRegistrarCallback(context))

    /**
     * Returns the count from before the increment. The first send reports retryTime 0 and stores
     * 1; the next send reports 1 and stores 2.
     */
    private fun incrementRetryTime(context: Context): Int {
        val prefs = context.getSharedPreferences(
            context.getString(R.string.lib_shared_pref_name),
            Context.MODE_PRIVATE
        )
        val reTryTime = prefs.getInt(context.getString(R.string.pref_key_retryTime), 0)
        prefs.edit()
            .putInt(context.getString(R.string.pref_key_retryTime), reTryTime + 1)
            .apply()
        return reTryTime
    }

    /**
     * Any stored string counts here, whether it is a referrer or an error reason saved by the
     * fetch callback.
     */
    private fun hasReferrerStored(context: Context): Boolean {
        val prefs = context.getSharedPreferences(
            context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE
        )
        return prefs.contains(context.getString(R.string.pref_key_UTM_String))
    }

    private fun isRegistered(context: Context): Boolean {
        val prefs = context.getSharedPreferences(
            context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE
        )
        return prefs.getBoolean(context.getString(R.string.pref_key_IsSuccessRegister), false)
    }

    private fun startRegistration(context: Context) {
        if (hasReferrerStored(context)) {
            // The entry becomes utmFrom in the request. It is app when the referrer was stored
            // earlier and service when it comes from a fresh fetch callback.
            registerWithSource(context, "app")
        } else {
            fetchInstallReferrer(context)
        }
    }

    private fun buildRequestBody(context: Context, reTryTime: Int, entry: String): JSONObject {
        val requestBody = JSONObject(DeviceInfoProvider.getConfig(context))

        val prefs = context.getSharedPreferences(
            context.getString(R.string.lib_shared_pref_name),
            Context.MODE_PRIVATE
        )
        // A value of -1 means no install time is stored, and the current time is sent instead.
        val installedTimeMillis = prefs.getLong(
            context.getString(R.string.pref_key_Installed_Time), -1
        ).takeIf { it != -1L } ?: System.currentTimeMillis()
        val utmInfo = prefs.getString(context.getString(R.string.pref_key_UTM_String), null)

        try {
            requestBody.put("utmFrom", entry)
            requestBody.put("retryTime", reTryTime)
            requestBody.put("installedTime", installedTimeMillis)
            // utmString is left out when no referrer or error reason has been stored.
            utmInfo?.let { requestBody.put("utmString", it) }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("CommonLib", "Register: requestBody = $requestBody")
        return requestBody
    }

    private fun saveReferrer(context: Context, utmInfo: String, fetchedSuccess: Boolean) {
        val prefs = context.getSharedPreferences(
            context.getString(R.string.lib_shared_pref_name),
            Context.MODE_PRIVATE
        )
        // The boolean records whether the stored string is a real referrer (true) or an error
        // reason (false).
        prefs.edit()
            .putString(context.getString(R.string.pref_key_UTM_String), utmInfo)
            .putBoolean(context.getString(R.string.pref_key_IsPrefReferrerFetchedSuccessfully), fetchedSuccess)
            .apply()
    }

    private fun registerWithSource(context: Context, entry: String) {
        if (registering) return // Already running, skip this call
        registering = true

        Log.d("CommonLib", "Register entry = $entry")
        val callback = object : RegisterTask.Callback {
            override fun onResult(result: JSONObject?) {
                onRegisterResponse(context, result)
            }
        }
        val reTryTime = incrementRetryTime(context)
        val requestBody = buildRequestBody(context, reTryTime, entry)
        RegisterTask(callback).register(context, requestBody)
    }


    private fun onRegisterResponse(context: Context, jsonObject: JSONObject?) {
        registering = false
        // A null response, or one without success set to true, leaves the install unregistered.
        // The next registerIfNeeded then sends again with a higher retryTime.
        if (jsonObject?.optBoolean("success") == true) {
            markRegistered(context)
        }
    }

    private fun markRegistered(context: Context) {
        context.getSharedPreferences(
            context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE
        ).edit().putBoolean(context.getString(R.string.pref_key_IsSuccessRegister), true).apply()
    }

    fun registerIfNeeded(context: Context) {
        if (isRegistered(context)) {
            return
        }
        startRegistration(context)
    }
}
