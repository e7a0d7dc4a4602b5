/*
 * Posts a JSON action record to the log endpoint through the shared request queue and only logs
 * the outcome, so the caller gets no result. A reply counts as success only when its body is
 * exactly the quoted JSON string "send"; anything else is logged as a failure. Network errors are
 * logged together with their cause.
 */
package com.synelix.commonlib.network

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject

class ActionLogTask {
    private val url: String =
        "https://api.example/prod/iaastatistics/actionlog"

    private fun logResponse(result: String?) {
        if (result != "\"send\"") {
            Log.e("ActionLogTask", "ActionLog fail, response = $result")
        }
    }

    private fun logError(error: VolleyError) {
        Log.e("ActionLogTask", error.message, error)
    }

    fun send(
        context: Context,
        requestBody: JSONObject,
    ) {
        val listener =
            Response.Listener { response: String? ->
                this.logResponse(response)
            }
        val errorListener = Response.ErrorListener { error: VolleyError -> this.logError(error) }
        val request = ActionLogRequest(requestBody, url, listener, errorListener)
        RequestQueueHolder.getInstance(context).add(request)
    }

    /**
     * StringRequest would otherwise build its body from form params. Here the JSON text is sent as
     * UTF-8 bytes with a matching JSON content type.
     */
    internal class ActionLogRequest(
        private val body: JSONObject,
        url: String,
        listener: Response.Listener<String?>,
        errorListener: Response.ErrorListener,
    ) : StringRequest(
            Request.Method.POST, url, listener, errorListener,
        ) {
        override fun getBody(): ByteArray = body.toString().toByteArray()

        override fun getBodyContentType(): String = "application/json"
    }
}
