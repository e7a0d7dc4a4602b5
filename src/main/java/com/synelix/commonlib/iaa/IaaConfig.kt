/*
 * Builds a validated set of image-dialog settings from a JSON object and persists it to
 * SharedPreferences. fromJson reads each field through keys held in string resources and returns
 * null for the whole object when any of seven required strings is blank. Because the constructor
 * is private, fromJson is the only way to get an instance. write then stores the fields under
 * separate preference-key resources and passes the same preferences to the nested IaaInfo.
 */
package com.synelix.commonlib.iaa

import android.content.Context
import android.content.SharedPreferences
import com.synelix.commonlib.R
import org.json.JSONObject

class IaaConfig private constructor(
    val imageUrl: String,
    val acceptBtnText: String,
    val acceptBtnTextColor: String,
    val acceptBtnBgColor: String,
    val cancelBtnTextColor: String,
    val cancelBtnBgColor: String,
    val marketUrl: String,
    val acceptBtnTextStyle: String?,
    val acceptBtnTextSize: Int,
    val minDisplayDuration: Int,
    val autoRedirect: Boolean,
    val options: IaaInfo
) : IaaDialog.PrefsWriter {

    /**
     * Changes go through apply, so they reach memory at once and disk in the background. A null
     * acceptBtnTextStyle makes putString remove that key instead of storing a value. Readers must
     * use these pref_key resources, which are separate from the JSON key resources read in
     * fromJson.
     */
    override fun write(context: Context, sharedPref: SharedPreferences) {
        sharedPref.edit()
            .putString(context.getString(R.string.pref_key_imageUrl), imageUrl)
            .putString(context.getString(R.string.pref_key_acceptBtnText), acceptBtnText)
            .putString(context.getString(R.string.pref_key_acceptBtnBgColor), acceptBtnBgColor)
            .putString(context.getString(R.string.pref_key_acceptBtnTextColor), acceptBtnTextColor)
            .putString(context.getString(R.string.pref_key_cancelBtnTextColor), cancelBtnTextColor)
            .putString(context.getString(R.string.pref_key_cancelBtnBgColor), cancelBtnBgColor)
            .putString(context.getString(R.string.pref_key_marketUrl), marketUrl)
            .putString(context.getString(R.string.pref_key_acceptBtnTextStyle), acceptBtnTextStyle)
            .putInt(context.getString(R.string.pref_key_acceptBtnTextSize), acceptBtnTextSize)
            .putInt(context.getString(R.string.pref_key_iaa_minDisplayDuration), minDisplayDuration)
            .putBoolean(context.getString(R.string.pref_key_iaa_autoRedirect), autoRedirect)
            .apply()
        // The nested options are saved after the editor above is applied, through their own method
        // on the same preferences.
        options.saveToPreferences(context, sharedPref)
    }

    companion object {
        fun fromJson(context: Context, jsonObject: JSONObject): IaaConfig? {
            // Required fields count as missing when empty after trimming spaces and control characters
            val imageUrl = jsonObject.optString(context.getString(R.string.iaa_image_url))
            // optString yields an empty string for an absent key, so a missing field fails here
            // too. The untrimmed value is what gets kept: " x " passes this check and is stored
            // with its spaces.
            if (imageUrl.trim { it <= ' ' }.isEmpty()) return null

            val acceptBtnText =
                jsonObject.optString(context.getString(R.string.iaa_acceptBtnText))
            if (acceptBtnText.trim { it <= ' ' }.isEmpty()) return null

            val acceptBtnTextColor =
                jsonObject.optString(context.getString(R.string.iaa_acceptBtnTextColor))
            if (acceptBtnTextColor.trim { it <= ' ' }.isEmpty()) return null

            val acceptBtnBgColor =
                jsonObject.optString(context.getString(R.string.iaa_acceptBtnBgColor))
            if (acceptBtnBgColor.trim { it <= ' ' }.isEmpty()) return null

            val cancelBtnTextColor =
                jsonObject.optString(context.getString(R.string.iaa_cancelBtnTextColor))
            if (cancelBtnTextColor.trim { it <= ' ' }.isEmpty()) return null

            val cancelBtnBgColor =
                jsonObject.optString(context.getString(R.string.iaa_cancelBtnBgColor))
            if (cancelBtnBgColor.trim { it <= ' ' }.isEmpty()) return null

            val marketUrl =
                jsonObject.optString(context.getString(R.string.iaa_marketUrl))
            if (marketUrl.trim { it <= ' ' }.isEmpty()) return null

            // This is the only string that may end up null; the required strings above never do.
            val acceptBtnTextStyle = IaaUtils.optStringOrNull(jsonObject, context.getString(R.string.iaa_acceptBtnTextStyle))

            // optInt falls back to 0 when the key is missing or its value can't be read as a
            // number. No range check follows, so negative sizes pass through.
            val acceptBtnTextSize =
                jsonObject.optInt(context.getString(R.string.iaa_acceptBtnTextSize), 0)

            // The fallback is -1 rather than 0, so a stored 0 and a missing field stay
            // distinguishable.
            val minDisplayDuration =
                jsonObject.optInt(context.getString(R.string.iaa_minDisplayDuration), -1)

            val autoRedirect =
                jsonObject.optBoolean(context.getString(R.string.iaa_autoRedirect), false)

            // IaaInfo reads its fields from the same object; only the seven checks above make
            // fromJson return null.
            val options = IaaInfo(context, jsonObject)

            return IaaConfig(
                imageUrl = imageUrl,
                acceptBtnText = acceptBtnText,
                acceptBtnTextColor = acceptBtnTextColor,
                acceptBtnBgColor = acceptBtnBgColor,
                cancelBtnTextColor = cancelBtnTextColor,
                cancelBtnBgColor = cancelBtnBgColor,
                marketUrl = marketUrl,
                acceptBtnTextStyle = acceptBtnTextStyle,
                acceptBtnTextSize = acceptBtnTextSize,
                minDisplayDuration = minDisplayDuration,
                autoRedirect = autoRedirect,
                options = options
            )
        }
    }
}
