/*
 * Startup entry point: it stores the install time, asks for referrer registration, then starts the
 * asynchronous config fetch and returns before the reply arrives.
 */
package com.synelix.commonlib.startup

import android.app.Activity
import com.synelix.commonlib.CommonUtils
import com.synelix.commonlib.referrer.ReferrerRegistrar

object SessionStarter {
    fun launchWithOptions(
        activity: Activity,
        checkUpdate: Boolean,
        rateAppEnabled: Boolean,
        callback: CommonUtils.Callback?,
    ) {
        InstallTimeStore.recordInstallTime(activity)
        ReferrerRegistrar.registerIfNeeded(activity)

        // By position, checkUpdate becomes updateEnabled and rateAppEnabled becomes logEnabled.
        val options = ConfigDispatcher.DispatchOptions(checkUpdate, rateAppEnabled, callback)
        ConfigDispatcher.submitInfo(activity, options)
    }
}
