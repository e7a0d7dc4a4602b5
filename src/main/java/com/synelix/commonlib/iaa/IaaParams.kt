/*
 * Parses the IAA settings from JSON into an immutable object and writes its header colours to
 * SharedPreferences. parse returns null when the title or URL is blank. Otherwise the colours are
 * optional and may be null.
 */
package com.synelix.commonlib.iaa

import android.content.Context
import android.content.SharedPreferences
import com.synelix.commonlib.R
import org.json.JSONObject

class IaaParams private constructor(val url: String, val title: String,
                                    val textColor: String?, val bgColor: String?, val closeBtnColor: String?) : IaaDialog.PrefsWriter {

    /**
     * apply commits asynchronously. Keys come from string resources, so they must match those used
     * when reading the colours.
     */
    override fun write(context: Context, sharedPref: SharedPreferences) {
        sharedPref.edit()
            .putString(context.getString(R.string.pref_key_headerTextColor), textColor)
            .putString(context.getString(R.string.pref_key_headerBgColor), bgColor)
            .putString(context.getString(R.string.pref_key_headerCloseBtnColor), closeBtnColor)
            .apply()
    }

    companion object IaaParamsParser {
        fun parse(context: Context, jsonObject: JSONObject): IaaParams? {
            // Title and URL are required: a blank one means there is nothing to show.
            // The title itself is kept untrimmed; only the URL is trimmed.
            val settingIaaTitle = jsonObject.optString(context.getString(R.string.iaa_title))
            // trim with it <= ' ' strips spaces and ASCII control characters, so a title of "  \n"
            // returns null.
            if (settingIaaTitle.trim { it <= ' ' }.isEmpty()) return null
            val url = jsonObject.optString(context.getString(R.string.iaa_url)).trim { it <= ' ' }
            if (url.isEmpty()) return null
            val textColor = IaaUtils.optStringOrNull(jsonObject, context.getString(R.string.iaa_headerTextColor))
            val bgColor = IaaUtils.optStringOrNull(jsonObject, context.getString(R.string.iaa_headerBgColor))
            val closeBtnColor =
                IaaUtils.optStringOrNull(jsonObject, context.getString(R.string.iaa_headerCloseBtnColor))
            return IaaParams(url, settingIaaTitle, textColor, bgColor, closeBtnColor)
        }
    }
}
