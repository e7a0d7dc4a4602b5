/*
 * Builds a flat JSON record of one user action and passes it to ActionLogTask for sending. The
 * record combines device values from CommonUtils with the action name and the fields of an
 * IaaInfo, and is also written to the debug log.
 */
package com.synelix.commonlib.iaa

import android.content.Context
import android.util.Log

import com.synelix.commonlib.CommonUtils
import com.synelix.commonlib.network.ActionLogTask

import org.json.JSONObject

object ActionLogger {
    fun logAction(context: Context, action: String, actionLogParameters: IaaInfo) {
        val jsonObject = buildLogJson(context, action, actionLogParameters)
        ActionLogTask().send(context, jsonObject)
    }

    private fun buildLogJson(context: Context, action: String, actionLogParameters: IaaInfo): JSONObject {
        val params = HashMap<String, Any?>().apply {
            put("uuid", CommonUtils.getAndroidId(context))
            put("country", CommonUtils.getCountryCode(context))
            put("action", action)
            put("iaaName", actionLogParameters.iaaName)
            put("appFrom", actionLogParameters.appFrom)
            put("appTo", actionLogParameters.appTo)
            // variantName is added only when it is non-null and non-empty; otherwise the key is
            // left out rather than sent blank.
            actionLogParameters.variantName?.takeIf { it.isNotEmpty() }?.let {
                put("variantName", it)
            }
        }
        Log.d("ImageIaaActionLogUtil", params.toString())
        return JSONObject(params)
    }
}
