/*
 * Fetches IAA info by posting an optional JSON body to its endpoint through the shared queue,
 * logging both the request and the reply at debug level. A successful JSON reply is passed to the
 * Callback. An error is only logged and never reaches the callback.
 */
package com.synelix.commonlib.network

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/**
 * This class is responsible for GetIaa
 *
 */
class GetIaaInfoTask(
    private val delegate: Callback,
) {
    private val url: String =
        "https://api.example/prod/client/getiaa"

    private fun onResponse(response: JSONObject?) {
        Log.d("GetIaaInfoTask", "Get IAA, response = $response")
        delegate.onResult(response)
    }

    private fun onError(error: VolleyError) {
        Log.e("GetIaaInfoTask", error.message, error)
    }

    /**
     * Each call queues a new request, so two calls give two callbacks if both succeed.
     */
    fun fetch(
        context: Context,
        requestBody: JSONObject?,
    ) {
        Log.d("GetIaaInfoTask", "Get IAA: requestBody = $requestBody")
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
