/*
 * Keeps IAA state in the shared preferences file and builds each request from it. Writers run
 * after a response: promotion run state, history, id and the package watch list. initInstalledApps
 * and incrementRunCount run before a request. buildAnalyticsJson then reads these values back,
 * checks which watched packages have a launcher activity, and merges everything over the device
 * config map.
 */
package com.synelix.commonlib.iaa

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import com.synelix.commonlib.DeviceInfoProvider
import com.synelix.commonlib.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object IaaPreferences {

    fun buildAnalyticsJson(
        context: Context,
        fewIaa: Boolean,
        extraJson: JSONObject?
    ): JSONObject {
        val preferences = IaaManager.getPreferences(context)

        val iaaHistoryJsonStr = preferences.getString(
            context.getString(R.string.iaa_history_json_name),
            ""
        )

        val lastIAATime =
            preferences.getLong(context.getString(R.string.pref_key_Last_IAA_Time), 0L)

        // -1 means no stored setting id, and the field is sent only when the value is 0 or more.
        val settingIaaId =
            preferences.getInt(context.getString(R.string.pref_key_setting_iaa_id), -1)

        val filteredApps = JSONArray()
        // With no stored list, "[]" parses to an empty array, so no packages are checked.
        val needCheckInstallApps =
            preferences.getString(context.getString(R.string.iaa_app_ids), "[]")
        val installedTime = preferences.getLong(
            context.getString(R.string.pref_key_Installed_Time),
            -1L
        )

        // Only packages that show a launcher activity can match a watched id.
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)

        var allInstalledApps: JSONArray? = null
        // Each watched id, in stored order, is compared with the launcher activities and added
        // once at its first match. For example, watched ["a","b"] with only b installed gives
        // ["b"]. A duplicate watched id is added twice.
        try {
            allInstalledApps = JSONArray(needCheckInstallApps)
            val resInfoList: List<ResolveInfo> =
                context.packageManager.queryIntentActivities(intent, 0)
            val len = allInstalledApps.length()
            if (len > 0) {
                for (i in 0 until len) {
                    for (info in resInfoList) {
                        val packageName = info.activityInfo.packageName
                        if (allInstalledApps.getString(i) == packageName) {
                            filteredApps.put(packageName)
                            break
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            // If the stored list is not a valid JSON array, allInstalledApps stays null,
            // filteredApps stays empty and needCheckInstallAppsSize is left out.
            e.printStackTrace()
        }

        val runCount =
            preferences.getInt(context.getString(R.string.pref_key_Run_Count), 0)
        val lastIAARunCount =
            preferences.getInt(context.getString(R.string.pref_key_Last_IAA_Run_Count), 0)

        val configMap = DeviceInfoProvider.getConfig(context)
        // A mutable copy takes the added keys. Any config key with the same name is overwritten by
        // the values set below.
        val analyticsMap = configMap.toMutableMap()
        analyticsMap["lastIAATime"] = lastIAATime
        analyticsMap["fewIAA"] = fewIaa
        analyticsMap["installedApps"] = filteredApps
        analyticsMap["installedTime"] = installedTime
        if (allInstalledApps != null) {
            analyticsMap["needCheckInstallAppsSize"] = allInstalledApps.length()
        }
        analyticsMap[context.getString(R.string.iaa_history_json_name)] = iaaHistoryJsonStr
        analyticsMap["runCount"] = runCount
        analyticsMap["lastIAARunCount"] = lastIAARunCount

        // Extra data is sent as a JSON string, not as a nested object.
        extraJson?.let {
            analyticsMap["extra"] = it.toString()
        }

        if (settingIaaId >= 0) {
            analyticsMap["settingIaaId"] = settingIaaId
        }

        return JSONObject(analyticsMap)
    }

    /**
     * A read-then-write counter that starts at 0 and grows by one per call.
     */
    fun incrementRunCount(context: Context) {
        val preferences = IaaManager.getPreferences(context)
        val count = preferences.getInt(
            context.resources.getString(R.string.pref_key_Run_Count),
            0
        )
        preferences.edit().putInt(
            context.resources.getString(R.string.pref_key_Run_Count),
            count + 1
        ).apply()
    }

    fun initInstalledApps(activity: Activity) {
        val preferences = IaaManager.getPreferences(activity)
        // Runs only once: the flag and the seeded list are written in the same edit. After that
        // the resource array is never read again, and only saveInstallAppIds replaces the list.
        if (!preferences.getBoolean(
                activity.resources.getString(R.string.pref_key_IsProcessInstallApps),
                false
            )
        ) {
            val packageArray = activity.resources.getStringArray(R.array.need_check_app_ids)
            val packageJsonArray = JSONArray(packageArray.toList())

            val editor = preferences.edit()
            editor.putBoolean(
                activity.resources.getString(R.string.pref_key_IsProcessInstallApps),
                true
            )

            editor.putString(
                activity.resources.getString(R.string.iaa_app_ids),
                packageJsonArray.toString()
            )
            editor.apply()
        }
    }

    fun saveIaaRunState(
        context: Context,
        jsonObject: JSONObject
    ) {
        val preferences = IaaManager.getPreferences(context)
        val editor = preferences.edit()
        val type = jsonObject.optString(context.getString(R.string.iaa_type))
        // Only promotion responses take a snapshot. If the run count is 5, lastIAARunCount becomes
        // 5 and lastIAATime becomes now, and both are sent in later requests.
        if (context.getString(R.string.iaa_type_promotion) == type) {
            val now = System.currentTimeMillis()
            editor.putInt(
                context.getString(R.string.pref_key_Last_IAA_Run_Count),
                preferences.getInt(context.getString(R.string.pref_key_Run_Count), 0)
            )
            editor.putLong(context.getString(R.string.pref_key_Last_IAA_Time), now)
        }
        editor.apply()
    }

    fun saveIaaHistory(context: Context, jsonObject: JSONObject) {
        val preferences = IaaManager.getPreferences(context)
        val editor = preferences.edit()
        // The history is overwritten by every IAA response and sent back unchanged by
        // buildAnalyticsJson.
        val iaaHistoryJson = jsonObject.optString(context.getString(R.string.iaa_history_json_name))
        editor.putString(context.getString(R.string.iaa_history_json_name), iaaHistoryJson)
        editor.apply()
    }

    fun saveIaaId(context: Context, jsonObject: JSONObject) {
        val preferences = IaaManager.getPreferences(context)
        val editor = preferences.edit()
        // A missing id is stored as -1. Note that the JSON key and the preference key are
        // different resources.
        val id = jsonObject.optInt(context.getString(R.string.iaa_id), -1)
        editor.putInt(context.getString(R.string.pref_key_IAA_id), id)
        editor.apply()
    }

    fun saveInstallAppIds(context: Context, jsonObject: JSONObject) {
        // A response without this key leaves the current watch list in place.
        if (!jsonObject.has(context.getString(R.string.need_check_install_apps))) {
            return
        }

        // The value is stored as text and parsed as a JSONArray in buildAnalyticsJson. A value
        // that is not an array is dropped there by the JSONException handler.
        val needCheckInstallApps =
            jsonObject.optString(context.getString(R.string.need_check_install_apps))

        val preferences = IaaManager.getPreferences(context)
        val editor = preferences.edit()
        editor.putString(
            context.resources.getString(R.string.iaa_app_ids),
            needCheckInstallApps
        )
        editor.apply()
    }

}
