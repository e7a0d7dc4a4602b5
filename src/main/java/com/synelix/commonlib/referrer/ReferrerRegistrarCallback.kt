package com.synelix.commonlib.referrer

import android.content.Context

/**
 * Links a referrer fetch to registration. Success and error both save a value and register with
 * entry "service"; unavailable does neither.
 */
internal class ReferrerRegistrarCallback(
    private val context: Context
) : InstallReferrerFetcher.FetchCallback {
    override fun onSuccess(referrer: String) {
        // Save referrer and proceed to register
        ReferrerRegistrar.saveReferrerFromCallback(context, referrer, true)
        ReferrerRegistrar.registerFromCallback(context, "service")
    }

    override fun onUnavailable() {
        // No action
    }

    override fun onError(reason: String) {
        // Save the error reason in place of the referrer and proceed to register
        ReferrerRegistrar.saveReferrerFromCallback(context, reason, false)
        ReferrerRegistrar.registerFromCallback(context, "service")
    }
}
