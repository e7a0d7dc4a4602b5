/*
 * Runs voice calls through the Sinch SDK as a bound service. Callers get a SinchVoiceBinder from
 * onBind and drive calls through it, while every outcome goes back through the inherited callback.
 * The Sinch client is built lazily by mSinchClient and cached in sinchClient; a client failure
 * discards it, so the next access builds a new one. currentCall holds the one tracked call and is
 * set by outgoing, incoming and established calls. hangUp clears it, and incoming calls are
 * answered automatically.
 */
package app.cheers.sinch

import android.content.Intent
import android.util.Log
import app.cheers.R
import app.cheers.VoiceBaseService
import app.cheers.data.UserSession
import com.sinch.android.rtc.ClientRegistration
import com.sinch.android.rtc.Sinch
import com.sinch.android.rtc.SinchClient
import com.sinch.android.rtc.SinchClientListener
import com.sinch.android.rtc.SinchError
import com.sinch.android.rtc.calling.Call
import com.sinch.android.rtc.calling.CallClient
import com.sinch.android.rtc.calling.CallClientListener
import com.sinch.android.rtc.calling.CallEndCause
import com.sinch.android.rtc.calling.CallListener

class SinchVoiceService : VoiceBaseService() {

    /**
     * Each new outgoing or incoming call overwrites this reference.
     */
    var currentCall: Call? = null

    /**
     * Backing cache for mSinchClient, which stays null until first access and again after a client
     * failure.
     */
    private var sinchClient: SinchClient? = null

    /**
     * Built on first access and again after a failure, so the current user's id is read then; if
     * there is no user, a null id goes to the builder.
     */
    private val mSinchClient: SinchClient get() = sinchClient ?: Sinch.getSinchClientBuilder()
                .context(applicationContext)
                .userId(UserSession.getCurrentUser()?.uid)
                .applicationKey(APP_KEY)
                .environmentHost(ENVIRONMENT_HOST)
                .build().apply {
                    setSupportManagedPush(true)
                    startListeningOnActiveConnection()
                    addSinchClientListener(ClientListener())
                    callClient.setRespectNativeCalls(true)
                    // Incoming calls reach the service only after a client has been built, that
                    // is, after the first access of mSinchClient.
                    callClient.addCallClientListener(IncomingCallListener())
                }.also { sinchClient = it }

    /**
     * Each bind gets a new binder, but as an inner class every binder works on this service's
     * shared call and client state.
     */
    override fun onBind(intent: Intent): SinchVoiceBinder {
        return SinchVoiceBinder()
    }

    inner class SinchVoiceBinder : VoiceBaseService.VoiceBinder() {
        /**
         * A fresh CallEventListener is attached so that this call's end and establishment events
         * reach the callback.
         */
        override fun callUser(uid: String) {

            currentCall = mSinchClient.callClient.callUser(uid)
            currentCall?.addCallListener(CallEventListener())

        }

        override fun answerCall() {
            // The first call only starts the client, and onClientStarted reports the service
            // ready; later calls report it directly.
            if (!mSinchClient.isStarted) {
                mSinchClient.start()
            } else {
                callback?.onCallEstablished()
            }
        }

        /**
         * All audio controls go through mSinchClient, so calling them with no client builds one
         * first.
         */
        override fun disableSpeaker() {
            mSinchClient.audioController.disableSpeaker()
        }

        override fun enableSpeaker() {
            mSinchClient.audioController.enableSpeaker()
        }

        /**
         * With no current call this only clears the reference; the end event still arrives through
         * the listener attached to the call.
         */
        override fun hangUp() {
            currentCall?.hangup()
            currentCall = null
        }

        override fun muteMicrophone() {
            mSinchClient.audioController.mute()
        }

        override fun unmuteMicrophone() {
            mSinchClient.audioController.unmute()
        }
    }


    /**
     * Any end cause other than HUNG_UP is reported as a failed match with a localized reason.
     * HUNG_UP is reported as a normal end with a rating prompt and the reason "HEHAUGUP".
     */
    private inner class CallEventListener : CallListener {
        override fun onCallEnded(call: Call) {
            if (call.details.endCause != CallEndCause.HUNG_UP) {
                callback?.onCallEnded(isMatchFailed = true, reason = getString(R.string.end_call_match_failed))
            } else {
                callback?.onCallEnded(showRating = true, reason = "HEHAUGUP")
            }
        }

        /**
         * The call from the event replaces currentCall.
         */
        override fun onCallEstablished(call: Call) {
            currentCall = call
            callback?.onCallConnected()
        }

        override fun onCallProgressing(call: Call) {}
    }


    private inner class ClientListener : SinchClientListener {

        override fun onClientFailed(client: SinchClient?, sinchError: SinchError?) {
            callback?.onError(Exception(sinchError?.message))
            // After a failure the client stops listening and is terminated; the next use builds a
            // new one.
            mSinchClient.stopListeningOnActiveConnection()
            mSinchClient.terminateGracefully()
            // The cache is cleared only after stop and terminate, because those lines read
            // mSinchClient, which would build a new client if sinchClient were already null.
            sinchClient = null
        }

        /**
         * This is the ready signal that the first answerCall waits for after it calls start().
         */
        override fun onClientStarted(client: SinchClient?) {
            callback?.onCallEstablished()
        }

        override fun onCredentialsRequired(clientRegistration: ClientRegistration?) {
            // The credentials are signed from the app key, the secret and the current user's id,
            // which may be null. clientRegistration is asserted non-null, so a null from the SDK
            // throws.
            val userCredentials = SinchSigner.sign(APP_KEY, APP_SECRET, UserSession.getCurrentUser()?.uid)
            clientRegistration!!.register(userCredentials)
        }

        override fun onLogMessage(level: Int, area: String?, message: String?) {
            // SDK log levels are forwarded to android.util.Log, and levels outside these five,
            // such as Log.ASSERT, are dropped.
            when (level) {
                Log.DEBUG -> Log.d(area, message)
                Log.ERROR -> Log.e(area, message)
                Log.WARN -> Log.w(area, message)
                Log.INFO -> Log.i(area, message)
                Log.VERBOSE -> Log.v(area, message)
            }
        }

        /**
         * Push and user registration results are ignored.
         */
        override fun onPushTokenRegistered() {}
        override fun onPushTokenRegistrationFailed(sinchError: SinchError?) {}
        override fun onUserRegistered() {}
        override fun onUserRegistrationFailed(sinchError: SinchError?) {}
    }


    private inner class IncomingCallListener : CallClientListener {

        /**
         * The incoming call is stored, reported as ringing and given its listener before it is
         * answered, so its establishment event is not missed; no user action is needed.
         */
        override fun onIncomingCall(callClient: CallClient, call: Call) {
            currentCall = call
            callback?.onCallRinging()
            currentCall?.addCallListener(CallEventListener())
            currentCall?.answer()
        }
    }

    override fun onDestroy() {
        // If no client exists, this access builds one first, and a client that was never started
        // skips the shutdown.
        if (mSinchClient.isStarted) {
            mSinchClient.stopListeningOnActiveConnection()
            mSinchClient.terminateGracefully()
        }
        super.onDestroy()
    }

    /**
     * The key and secret feed both the client builder and SinchSigner, and the host feeds the
     * builder.
     */
    companion object {

        private val APP_KEY = "YOUR_SINCH_APP_KEY"
        private val APP_SECRET = "YOUR_SINCH_APP_SECRET"
        private val ENVIRONMENT_HOST = "ocra.api.sinch.com"
    }
}
