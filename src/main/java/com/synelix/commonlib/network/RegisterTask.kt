/*
 * Posts the registration body to its endpoint and reports back through the Callback in both
 * outcomes: the parsed reply on success, and null after an error. Unlike the config and IAA tasks,
 * nothing is logged on success, and a null result is the caller's only failure signal.
 */
package com.synelix.commonlib.network

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/**
 * This class is responsible for GetRegister
 *
 */
class RegisterTask(
    private val delegate: Callback,
) {
    private val url: String =
        "https://api.example/prod/client/register"

    private fun onResponse(response: JSONObject?) {
        delegate.onResult(response)
    }

    private fun onError(error: VolleyError) {
        // On failure the delegate gets a null result.
        Log.e("RegisterTask", error.message, error)
        delegate.onResult(null)
    }

    /**
     * The request runs asynchronously: register returns at once and the callback comes later.
     */
    fun register(
        context: Context,
        requestBody: JSONObject?,
    ) {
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
