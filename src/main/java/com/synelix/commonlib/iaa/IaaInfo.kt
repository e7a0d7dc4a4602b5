/*
 * Reads four string fields from a JSON object, using keys held in string resources. It can save
 * them to SharedPreferences under a separate set of resource-defined keys.
 */
package com.synelix.commonlib.iaa

import android.content.Context
import android.content.SharedPreferences

import com.synelix.commonlib.R

import org.json.JSONObject

class IaaInfo(context: Context, jsonObject: JSONObject) {
    /**
     * A missing key gives optString's default instead of throwing.
     */
    val iaaName = jsonObject.optString(context.getString(R.string.iaa_name))
    val appFrom = jsonObject.optString(context.getString(R.string.iaa_appFrom))
    val appTo = jsonObject.optString(context.getString(R.string.iaa_appTo))
    val variantName: String? = jsonObject.optString(context.getString(R.string.iaa_variantName))

    fun saveToPreferences(context: Context, sharedPref: SharedPreferences) {
        val editor = sharedPref.edit()
        editor.putString(context.getString(R.string.pref_key_iaaName), iaaName)
        editor.putString(context.getString(R.string.pref_key_appFrom), appFrom)
        editor.putString(context.getString(R.string.pref_key_appTo), appTo)
        editor.putString(context.getString(R.string.pref_key_variantName), variantName)
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // with no result to check.
        editor.apply()
    }
}
