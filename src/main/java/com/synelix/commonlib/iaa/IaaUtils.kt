/*
 * Two stateless helpers: a JSON string lookup that can return null, and an Activity liveness
 * check.
 */
package com.synelix.commonlib.iaa

import android.app.Activity
import android.os.Build
import org.json.JSONObject

object IaaUtils {

    fun optStringOrNull(jsonObject: JSONObject, name: String): String? {
        // Returns null only for a missing key.
        return if (jsonObject.has(name)) jsonObject.optString(name) else null
    }

    fun isActivityAlive(activity: Activity): Boolean {
        return when {
            activity.isFinishing -> false
            // isDestroyed exists from API 17, so below that any activity that is not finishing
            // counts as alive.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 -> !activity.isDestroyed
            else -> true
        }
    }

}
