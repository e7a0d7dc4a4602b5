// Stand-in for the Sinch voice SDK, a calling service that is not rebuilt here. Clients of the same
// process reach each other by user id: callUser rings the callee's started client, answer
// establishes both calls, hangup ends both. Events arrive on the main looper, as Sinch's do.
package com.sinch.android.rtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.sinch.android.rtc.calling.CallClient

object Sinch {
    @JvmStatic
    fun getSinchClientBuilder() = SinchClientBuilder()

    /** The started clients, by user id. */
    internal val clients = mutableMapOf<String, SinchClient>()

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}

class SinchClientBuilder {
    private var userId: String? = null

    fun context(context: Context) = this
    fun userId(userId: String?) = apply { this.userId = userId }
    fun applicationKey(key: String) = this
    fun environmentHost(host: String) = this
    fun build() = SinchClient(userId ?: "")
}

class SinchClient internal constructor(val userId: String) {
    private val listeners = mutableListOf<SinchClientListener>()
    val callClient = CallClient(this)
    val audioController = AudioController()
    var isStarted = false
        private set

    fun setSupportManagedPush(enabled: Boolean) {}
    fun startListeningOnActiveConnection() {}
    fun stopListeningOnActiveConnection() {}

    fun addSinchClientListener(listener: SinchClientListener) {
        listeners += listener
    }

    /** Asks for credentials, then starts once they are registered. */
    fun start() = Sinch.post {
        listeners.toList().forEach {
            it.onCredentialsRequired(object : ClientRegistration {
                override fun register(signedUserRegistration: String) {
                    isStarted = true
                    Sinch.clients[userId] = this@SinchClient
                    Sinch.post { listeners.toList().forEach { l -> l.onClientStarted(this@SinchClient) } }
                }

                override fun registerFailed() {
                    Sinch.post { listeners.toList().forEach { l -> l.onClientFailed(this@SinchClient, SinchError("registration failed")) } }
                }
            })
        }
    }

    fun terminateGracefully() {
        isStarted = false
        Sinch.clients.remove(userId)
    }
}

class AudioController internal constructor() {
    var isSpeakerOn = false
        private set
    var isMuted = false
        private set

    fun enableSpeaker() { isSpeakerOn = true }
    fun disableSpeaker() { isSpeakerOn = false }
    fun mute() { isMuted = true }
    fun unmute() { isMuted = false }
}

interface SinchClientListener {
    fun onClientStarted(client: SinchClient?)
    fun onClientFailed(client: SinchClient?, sinchError: SinchError?)
    fun onCredentialsRequired(clientRegistration: ClientRegistration?)
    fun onLogMessage(level: Int, area: String?, message: String?)
    fun onPushTokenRegistered()
    fun onPushTokenRegistrationFailed(sinchError: SinchError?)
    fun onUserRegistered()
    fun onUserRegistrationFailed(sinchError: SinchError?)
}

interface ClientRegistration {
    fun register(signedUserRegistration: String)
    fun registerFailed()
}

class SinchError(val message: String)

class MissingPermissionException(val requiredPermission: String) : RuntimeException("missing $requiredPermission")
