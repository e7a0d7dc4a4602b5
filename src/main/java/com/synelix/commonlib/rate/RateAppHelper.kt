package com.synelix.commonlib.rate

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.synelix.commonlib.R
import org.json.JSONObject

/**
 * Keeps the three rate-app counters in the library's preferences in step with the values sent in
 * sys info.
 */
internal object RateAppHelper {
    /**
     * When useCounter is true, the counters from sysInfoObj overwrite the stored ones. Otherwise
     * all three keys are removed.
     */
    fun updateRateAppCounters(activity: Activity, sysInfoObj: JSONObject, useCounter: Boolean) {
        activity.let {
            if (useCounter) saveRateAppCounters(activity, sysInfoObj)
            else clearRateAppCounters(activity)
        }
    }

    private fun saveRateAppCounters(activity: Activity, sysInfoObj: JSONObject) {
        val prefs = activity.getPrefs()
        // A counter missing from sysInfoObj, or not numeric, is saved as -1. After this call all
        // three keys are present.
        val rateAppCounters = sysInfoObj.parseRateAppCounters(activity)
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        rateAppCounters.saveTo(activity, prefs)
    }

    /**
     * Rate app counters read from the sys info.
     */
    private class RateAppCounters(
        private val firstCount: Int,
        private val clickNoCount: Int,
        private val clickYesCount: Int
    ) {
        /**
         * Save counters to shared preferences.
         * @param activity The activity to access string resources.
         * @param sharedPref The shared preference to save the rate app related data.
         */
        fun saveTo(activity: Activity, sharedPref: SharedPreferences) = sharedPref.edit()
            .putInt(activity.getString(R.string.pref_key_FirstRateAppCounter), firstCount)
            .putInt(activity.getString(R.string.pref_key_RetryRateAppCounterClickNo), clickNoCount)
            .putInt(activity.getString(R.string.pref_key_RetryRateAppCounterClickYes), clickYesCount)
            .apply()

        /**
         * Holds the parse and clear operations. It is reached through RateAppCounters.factory.
         */
        object RateAppCountersFactory {
            /**
             * Clear current counters.
             * @param activity The activity to access string resources.
             * @param sharedPref The shared preference to clear the counters.
             */
            fun clearCounters(activity: Activity, sharedPref: SharedPreferences) =
                sharedPref.edit()
                    .remove(activity.getString(R.string.pref_key_FirstRateAppCounter))
                    .remove(activity.getString(R.string.pref_key_RetryRateAppCounterClickNo))
                    .remove(activity.getString(R.string.pref_key_RetryRateAppCounterClickYes))
                    .apply()

            /**
             * Parse counters from JSONObject.
             * @param activity The activity to access string resources.
             * @param sysInfoObj The JSONObject that contains the counters.
             * @return A new instance with the counters loaded.
             */
            fun parseCounters(
                activity: Activity,
                sysInfoObj: JSONObject,
            ): RateAppCounters {
                // -1 marks a counter absent from sysInfoObj. It is stored like any other value.
                val firstCount = sysInfoObj.optInt(
                    activity.getString(R.string.sys_info_firstRateAppCount),
                    -1
                )
                val clickNoCount = sysInfoObj.optInt(
                    activity.getString(R.string.sys_info_clickNoRateAppCount),
                    -1
                )
                val clickYesCount = sysInfoObj.optInt(
                    activity.getString(R.string.sys_info_clickYesRateAppCount),
                    -1
                )
                return RateAppCounters(firstCount, clickNoCount, clickYesCount)
            }
        }

        companion object {
            val factory = RateAppCountersFactory
        }
    }

    /**
     * All rate-app keys share the library's private preferences file, named by a string resource.
     */
    private fun Activity.getPrefs() = getSharedPreferences(
        getString(R.string.lib_shared_pref_name),
        Context.MODE_PRIVATE
    )

    // Removes all the rate app counters from shared preferences.
    private fun clearRateAppCounters(activity: Activity) {
        val prefs = activity.getPrefs()
        // The keys are removed rather than set to -1, so after clearing they are absent instead of
        // holding a value.
        RateAppCounters.factory.clearCounters(activity, prefs)
    }

    // Receives sysInfoObj and parses the rate app counters.
    private fun JSONObject.parseRateAppCounters(activity: Activity) =
        RateAppCounters.factory.parseCounters(activity, this)
}
