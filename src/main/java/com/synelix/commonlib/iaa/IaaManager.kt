/*
 * Runs a whole IAA cycle. loadIaa raises the run count, seeds the package watch list once, builds
 * the request JSON and hands it to GetIaaInfoTask. The fetched response comes back through showIaa
 * into handleResponse. There the IAA object is stored and parsed into a dialog for IaaHolder and a
 * result for the listener, the settings object goes to IaaStorage, and the watch list may be
 * replaced. All persisted state lives in the one preferences file returned by getPreferences,
 * which IaaPreferences reads when it builds the next request.
 */
package com.synelix.commonlib.iaa

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.synelix.commonlib.CommonUtils
import com.synelix.commonlib.R
import com.synelix.commonlib.network.GetIaaInfoTask
import org.json.JSONObject

object IaaManager {

    /**
     * A null response changes nothing. The install list is saved last, so only the next
     * buildAnalyticsJson call checks packages against the new list.
     */
    private fun handleResponse(
        context: Context,
        jsonObject: JSONObject?,
        listener: CommonUtils.UrlHandlingWebViewClient?
    ) {
        if (jsonObject == null) return

        // IAA data
        val iaaJson = jsonObject.optJSONObject(context.getString(R.string.iaa_json_name))
        handleIaaJson(context, iaaJson, listener)

        // Setting IAA data
        val settingIaaJson =
            jsonObject.optJSONObject(context.getString(R.string.setting_iaa_json_name))
        IaaStorage.saveFromJson(context, settingIaaJson, listener)

        IaaPreferences.saveInstallAppIds(context, jsonObject)
    }

    private fun handleIaaParams(
        context: Context,
        jsonObject: JSONObject?,
        listener: CommonUtils.UrlHandlingWebViewClient?
    ) {
        if (jsonObject == null) return

        // The id and run state are saved before parsing, so they are recorded even when the parser
        // finds no usable IAA data.
        IaaPreferences.saveIaaId(context, jsonObject)
        IaaPreferences.saveIaaRunState(context, jsonObject)

        // When parse returns null, both parts become null: IaaHolder is given a null dialog and
        // the listener receives null data.
        val (dialog, data) = IaaParser().parse(context, jsonObject) ?: Pair(null, null)
        IaaHolder.setIaa(dialog)

        listener?.setListener(data)

        if (dialog == null) {
            Log.e("IaaManager", "handleIaa without valid iaa parameters, jsonObject = $jsonObject")
        }
    }

    private fun handleIaaJson(
        context: Context,
        iaaJson: JSONObject?,
        listener: CommonUtils.UrlHandlingWebViewClient?
    ) {
        if (iaaJson == null) return

        // The history field is saved before the params are handled, and a later buildAnalyticsJson
        // call sends it back.
        IaaPreferences.saveIaaHistory(context, iaaJson)
        handleIaaParams(context, iaaJson, listener)
    }

    /**
     * Dismisses dialogs held by both IaaHolder and IaaManager2.
     */
    fun release() {
        IaaHolder.dismiss()
        IaaManager2.dismissCurrent()
    }

    /**
     * Every IAA key is read from and written to this one private file, whose name comes from a
     * string resource.
     */
    fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(
            context.getString(R.string.lib_shared_pref_name),
            Context.MODE_PRIVATE
        )
    }

    fun loadIaa(
        activity: Activity,
        fewIaa: Boolean,
        extraJson: JSONObject?,
        listener: CommonUtils.UrlHandlingWebViewClient?
    ) {
        // The count rises before the request is built, so the request includes the current run: on
        // a first launch it goes from 0 to 1 and runCount 1 is sent.
        IaaPreferences.incrementRunCount(activity)
        IaaPreferences.initInstalledApps(activity)
        // Any exception while building the request ends the load quietly, and no fetch is made.
        val analyticsJson = try {
            IaaPreferences.buildAnalyticsJson(activity, fewIaa, extraJson)
        } catch (e: Exception) {
            return
        }

        GetIaaInfoTask {
            showIaa(activity, listener, it)
        }.fetch(activity, analyticsJson)
    }

    private fun showIaa(
        activity: Activity,
        listener: CommonUtils.UrlHandlingWebViewClient?,
        iaa: JSONObject?
    ) {
        handleResponse(activity, iaa, listener)
    }

    fun requestIaa(
        context: Context,
        listener: CommonUtils.UrlHandlingWebViewClient?,
        fewIaa: Boolean
    ) {
        // Existing dialogs are dismissed first, so the new show does not overlap a previous one.
        release()
        IaaHolder.show(context, listener, fewIaa)
    }
}
