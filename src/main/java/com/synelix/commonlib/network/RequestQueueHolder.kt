/*
 * Keeps one Volley queue for the whole process, created on the first add, and each task class adds
 * its requests to it. The HurlStack rewriter passes each request URL through AppConfig.serverUrl
 * before it is sent.
 */
package com.synelix.commonlib.network

import android.content.Context
import com.android.volley.Request
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.synelix.commonlib.AppConfig

class RequestQueueHolder(context: Context) {
    private val requestQueue by lazy {
        Volley.newRequestQueue(context.applicationContext, HurlStack { AppConfig.serverUrl(it) })
    }

    fun <T> add(req: Request<T>) {
        requestQueue.add(req)
    }

    companion object {
        @Volatile
        private var instance: RequestQueueHolder? = null

        /**
         * Double-checked locking: the second null check inside synchronized stops two threads from
         * both building a holder. Only the first caller's context is ever used.
         */
        fun getInstance(context: Context): RequestQueueHolder =
            instance ?: synchronized(this) {
                instance ?: RequestQueueHolder(context).also { instance = it }
            }
    }
}
