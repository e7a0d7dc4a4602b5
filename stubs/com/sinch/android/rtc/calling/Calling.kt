// Part of the Sinch stand-in: calls between clients of the same process.
package com.sinch.android.rtc.calling

import com.sinch.android.rtc.Sinch
import com.sinch.android.rtc.SinchClient

class CallClient internal constructor(private val client: SinchClient) {
    private val listeners = mutableListOf<CallClientListener>()

    /**
     * Ignored here; in Sinch it decides whether incoming calls are turned away while a phone call
     * is in progress.
     */
    fun setRespectNativeCalls(respect: Boolean) {}

    fun addCallClientListener(listener: CallClientListener) {
        listeners += listener
    }

    /** Rings [userId]'s started client; with none, the call ends as failed. */
    fun callUser(userId: String): Call {
        val outgoing = Call(userId)
        val callee = Sinch.clients[userId]
        if (callee == null) {
            Sinch.post { outgoing.end(CallEndCause.FAILURE) }
            return outgoing
        }
        val incoming = Call(client.userId)
        outgoing.peer = incoming
        incoming.peer = outgoing
        Sinch.post {
            outgoing.listeners.toList().forEach { it.onCallProgressing(outgoing) }
            callee.callClient.listeners.toList().forEach { it.onIncomingCall(callee.callClient, incoming) }
        }
        return outgoing
    }
}

class Call internal constructor(val remoteUserId: String) {
    internal val listeners = mutableListOf<CallListener>()
    internal var peer: Call? = null
    val details = CallDetails()

    fun addCallListener(listener: CallListener) {
        listeners += listener
    }

    fun answer() {
        val other = peer ?: return
        Sinch.post {
            listOf(this, other).forEach { call -> call.listeners.toList().forEach { it.onCallEstablished(call) } }
        }
    }

    /** Ends this call and its other side. */
    fun hangup() {
        val other = peer
        peer = null
        other?.peer = null
        Sinch.post {
            end(CallEndCause.HUNG_UP)
            other?.end(CallEndCause.HUNG_UP)
        }
    }

    internal fun end(cause: CallEndCause) {
        if (details.endCause != CallEndCause.NONE) return
        details.endCause = cause
        listeners.toList().forEach { it.onCallEnded(this) }
    }
}

class CallDetails internal constructor() {
    var endCause = CallEndCause.NONE
        internal set
}

enum class CallEndCause { NONE, HUNG_UP, FAILURE, TIMEOUT, DENIED, CANCELED, NO_ANSWER }

interface CallListener {
    fun onCallProgressing(call: Call)
    fun onCallEstablished(call: Call)
    fun onCallEnded(call: Call)
}

interface CallClientListener {
    fun onIncomingCall(callClient: CallClient, call: Call)
}
