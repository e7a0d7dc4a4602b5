/*
 * Posts an optional JSON body to the config endpoint and hands the parsed JSON reply to the
 * Callback given at construction. The request and the reply are both written to the debug log. On
 * a network or parse error only the log records it and the callback is not called, so callers
 * cannot rely on hearing back.
 */
package com.synelix.commonlib.network

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class GetConfigTask(
    private val delegate: Callback,
) {
    private val url: String =
        "https://api.example/prod/client/getconfig"

    private fun onResponse(response: JSONObject?) {
        Log.d("GetConfigTask", "Get Config: response = $response")
        delegate.onResult(response)
    }

    private fun onError(error: VolleyError) {
        Log.e("GetConfigTask", error.message, error)
    }

    /**
     * A null body sends the POST with no content. The reply arrives through Volley's delivery,
     * which uses the main thread by default.
     */
    fun fetch(
        context: Context,
        requestBody: JSONObject?,
    ) {
        Log.d("GetConfigTask", "Get Config: requestBody = $requestBody")
        val request =
            JsonObjectRequest(
                Request.Method.POST, url, requestBody,
                { response: JSONObject? -> this.onResponse(response) },
            ) { error: VolleyError -> this.onError(error) }
        RequestQueueHolder.getInstance(context).add(request)
    }

    fun interface Callback {
        fun onResult(result: JSONObject?)
    }
}
