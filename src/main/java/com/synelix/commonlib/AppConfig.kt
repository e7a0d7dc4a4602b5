package com.synelix.commonlib

import android.content.Context
import org.json.JSONObject

/**
 * Overrides the library's callers set, and the base request body sent to getconfig.
 */
object AppConfig {
    /** Store package sent in place of this app's own; null sends the app's. */
    var packageOverride: String? = null

    /** Country code used in place of the device's; null uses the device's. */
    var countryOverride: String? = null

    /** Country of a time zone, for devices without a network or SIM country. */
    val countryCodes = mapOf(
        "Asia/Taipei" to "TW", "Asia/Hong_Kong" to "HK", "Asia/Macau" to "MO", "Asia/Shanghai" to "CN",
        "Asia/Tokyo" to "JP", "Asia/Seoul" to "KR", "Asia/Singapore" to "SG", "Asia/Kuala_Lumpur" to "MY",
        "Asia/Bangkok" to "TH", "Asia/Manila" to "PH", "Asia/Jakarta" to "ID", "Asia/Ho_Chi_Minh" to "VN",
        "America/New_York" to "US", "America/Chicago" to "US", "America/Denver" to "US",
        "America/Los_Angeles" to "US", "Europe/London" to "GB",
    )

    /**
     * The library's server, "https://api.example/prod/" unless the system property
     * commonlib.server names another base (a run points it at the stand-in server).
     */
    fun serverUrl(url: String): String {
        val base = System.getProperty("commonlib.server") ?: return url
        return url.replaceFirst("https://api.example/prod/", base.trimEnd('/') + "/")
    }

    fun getConfig(context: Context): String = JSONObject(DeviceInfoProvider.getConfig(context)).toString()
}
