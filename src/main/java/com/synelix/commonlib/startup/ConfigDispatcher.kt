/*
 * Sends the app's config to the config endpoint and, when a reply arrives, acts on it for the
 * Activity that started the call. A non-null reply may first open the update dialog and then feeds
 * the rate-app counters. A null reply or a request error leaves both untouched. DispatchOptions
 * carries the flags and callback from the starter unchanged.
 */
package com.synelix.commonlib.startup

import android.app.Activity
import com.synelix.commonlib.AppConfig
import com.synelix.commonlib.CommonUtils
import com.synelix.commonlib.network.GetConfigTask
import com.synelix.commonlib.rate.RateAppHelper
import com.synelix.commonlib.update.AppUpdateDialog
import org.json.JSONObject

internal object ConfigDispatcher {
    class DispatchOptions(
        val updateEnabled: Boolean,
        val logEnabled: Boolean,
        val callback: CommonUtils.Callback?,
    )

    private fun Activity.onConfigReceived(
        options: DispatchOptions,
        result: JSONObject?,
    ) {
        applyResult(result, options)
    }

    private fun Activity.applyResult(
        result: JSONObject?,
        options: DispatchOptions,
    ) {
        if (result == null) {
            return
        }

        if (options.updateEnabled) {
            AppUpdateDialog.showUpdateDialog(
                activity = this,
                jsonObject = result,
                callback = options.callback,
            )
        }

        // logEnabled is passed as useCounter, and the starter fills it from rateAppEnabled.
        RateAppHelper.updateRateAppCounters(
            activity = this,
            sysInfoObj = result,
            useCounter = options.logEnabled,
        )
    }

    fun submitInfo(
        activity: Activity,
        options: DispatchOptions,
    ) {
        // AppConfig.getConfig must return JSON object text. Otherwise the JSONObject constructor
        // throws here, before any request is queued.
        val config = JSONObject(AppConfig.getConfig(activity))
        GetConfigTask { result ->
            activity.onConfigReceived(options, result)
        }.fetch(context = activity, requestBody = config)
    }
}
