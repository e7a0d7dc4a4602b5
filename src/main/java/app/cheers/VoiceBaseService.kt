/*
 * Base for voice-call services. Subclasses implement the call controls on VoiceBinder, while this
 * class keeps the foreground notification and the client callback. A bound client gets the binder,
 * registers a VoiceServiceCallback through setCallback to receive call events, and starts or stops
 * the notification through it. foregroundActive records whether startForeground has run, so the
 * first showNotification promotes the service and later calls only replace the notification under
 * the same id.
 */
package app.cheers

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import androidx.core.app.NotificationCompat
import app.cheers.sinch.SinchVoiceActivity
import app.cheers.utils.NotificationChannelHelper

abstract class VoiceBaseService : Service() {
    private var foregroundActive = false
    private val notificationId = 66666
    
    var callback: VoiceServiceCallback? = null

    abstract inner class VoiceBinder : Binder() {
        abstract fun hangUp()
        abstract fun muteMicrophone()
        abstract fun callUser(uid: String)
        abstract fun unmuteMicrophone()
        abstract fun enableSpeaker()
        abstract fun answerCall()
        abstract fun disableSpeaker()
        fun startForegroundNotification(text: String, voiceService: String) { showNotification(text, voiceService) }
        /**
         * Removes the notification and resets the flag, so the next show calls startForeground
         * again.
         */
        fun stopForegroundNotification() { stopForeground(true); foregroundActive = false }

        fun setCallback(cb: VoiceServiceCallback?) { callback = cb }
    }

    interface VoiceServiceCallback {
        fun onCallRinging()
        fun onCallEstablished()
        fun onCallConnected()
        /**
         * Only reason lacks a default, so every caller must pass it.
         */
        fun onCallEnded(isMatchFailed: Boolean = false, isRemoteUserDisconnected: Boolean = false, showRating: Boolean = false, reason: String)

        fun onError(error: Exception)
    }

    private fun buildNotification(caller: String, channelName: String): Notification {
        val intent = Intent(this, SinchVoiceActivity::class.java)
        intent.putExtra("isClickNotification", true)
        // A tap reuses an existing SinchVoiceActivity on top of the stack instead of stacking a
        // new one, and isClickNotification marks the launch as coming from here.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pendingIntent = PendingIntent.getActivity(this,
                1, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val builder = createNotificationBuilder(this)
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.logo))
        builder.setSmallIcon(R.drawable.ic_notification)
        builder.setColor(resources.getColor(R.color.colorPrimary))
        builder.setContentTitle(getString(R.string.app_name))
        // The text given to showNotification becomes the content text.
        builder.setContentText(caller)
        builder.setContentIntent(pendingIntent)
        return builder.build()
    }

    fun createNotificationBuilder(context: Context): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O a channel id is required. It comes from the same helper MyApplication uses to
            // create its channel.
            return NotificationCompat.Builder(context, NotificationChannelHelper(context).channelId)
        } else {
            return NotificationCompat.Builder(context)
        }
    }

    fun showNotification(text: String, voiceService: String) {
        val notification = buildNotification(text, voiceService)
        if (!foregroundActive) {
            foregroundActive = true
            startForeground(notificationId, notification)
        } else {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, notification)
        }
    }

    override fun onDestroy() {
        // Drops the client's callback so the service holds no reference to it after it ends.
        callback = null
        super.onDestroy()
    }
}
