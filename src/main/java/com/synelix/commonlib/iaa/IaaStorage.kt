/*
 * Saves dialog data received as JSON into the IaaManager preferences and reports the outcome to an
 * optional listener. A null object clears the stored id, url and title, then notifies with nulls.
 * Otherwise IaaParser turns the object into an IaaConfig or an IaaParams. Its own fields are
 * written first, then a shared record of id, kind, url and title, and the listener is called last
 * with that url and title.
 */
package com.synelix.commonlib.iaa

import android.content.Context
import com.synelix.commonlib.R
import com.synelix.commonlib.CommonUtils
import org.json.JSONObject

object IaaStorage {
    /**
     * The IsImageIaa flag keeps its old value, so only an id of -1 and a null url and title mark
     * the settings as cleared.
     */
    private fun clearSettings(context: Context) {
        IaaManager.getPreferences(context).edit()
            .putInt(context.getString(R.string.pref_key_setting_iaa_id), -1)
            .putString(context.getString(R.string.pref_key_setting_iaa_url), null)
            .putString(context.getString(R.string.pref_key_setting_iaa_title), null)
            .apply()
    }

    private fun saveSettings(context: Context, isImageIaa: Boolean, id: Int, title: String, url: String?) {
        IaaManager.getPreferences(context).edit()
            .putInt(context.getString(R.string.pref_key_setting_iaa_id), id)
            .putBoolean(context.getString(R.string.pref_key_IsImageIaa), isImageIaa)
            .putString(context.getString(R.string.pref_key_setting_iaa_url), url)
            .putString(context.getString(R.string.pref_key_setting_iaa_title), title)
            .apply()
    }

    fun saveFromJson(
        context: Context,
        jsonObject: JSONObject?,
        listener: CommonUtils.UrlHandlingWebViewClient?
    ) {
        if (jsonObject == null) {
            clearSettings(context)
            listener?.onPageEvent(null, null)
            return
        }
        // A parse failure returns silently: nothing is cleared or written and the listener is not
        // called, so earlier stored data stays.
        val parsed = IaaParser().getIaaData(context, jsonObject) ?: return
        val preferences = IaaManager.getPreferences(context)
        // A missing id becomes -1, the same value clearSettings writes.
        val id = jsonObject.optInt(context.getString(R.string.iaa_id), -1)
        // optString gives an empty string, not null, when the title is absent.
        val title = jsonObject.optString(context.getString(R.string.iaa_title))

        // An image config carries no url, so for image dialogs the listener gets a null url. Any
        // other parsed type is dropped with no write and no callback.
        val isImageIaa: Boolean
        val url: String?
        when (parsed) {
            is IaaConfig -> { isImageIaa = true; url = null }
            is IaaParams -> { isImageIaa = false; url = parsed.url }
            else -> return
        }

        parsed.write(context, preferences)
        saveSettings(context, isImageIaa, id, title, url)
        listener?.onPageEvent(url, title)
    }
}
