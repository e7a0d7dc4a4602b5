/*
 * Runs one voice call screen on top of a bound VoiceBaseService. The launch extras name the remote
 * user, the call record and this side's role, and if any of the three is missing the activity
 * finishes straight away. The service reports progress through the VoiceServiceCallback methods,
 * which move the call from established to connected and start the timers. Hang-up, the timeouts, a
 * point shortage and service end events all lead into endCall, and flags there keep its
 * bookkeeping and dialogs from running twice. Shared state such as callStartTime, nickname, rate
 * and the proximity wake lock is read across the lifecycle methods, endCall and the rating dialog.
 */
package app.cheers

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.os.Vibrator
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView

import app.cheers.data.UserSession
import app.cheers.data.DatabaseRefs
import app.cheers.data.PointEvent
import app.cheers.data.RewardManager
import app.cheers.model.Profile
import app.cheers.history.HistoryActivity
import app.cheers.utils.MyRatingBar

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.sinch.android.rtc.MissingPermissionException

import com.zenleren.rxfirebase.RxFirebaseDatabase

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

abstract class VoiceBaseActivity : BaseActivity(), ServiceConnection, VoiceBaseService.VoiceServiceCallback {

    companion object {
        /**
         * True from onCreate until onDestroy, so other code can ask whether a call screen is
         * alive. Only this class can change it.
         */
        var isActive = false
            private set
    }

    /**
     * Set once the 30-second warning vibration of the countdown has fired, so that warning fires
     * only once per call.
     */
    var warningShown = false
    /**
     * Number of ten-minute boundaries already announced by vibration in the chatroom timer. It is
     * compared with the count derived from elapsed time.
     */
    var minutesWarned = 0
    /**
     * Number of point charges already made by the chatroom timer. The first charge uses
     * CALL_FRIEND and each later one uses CALL_FRIEND_REFRESH.
     */
    var extensionCount = 0
    /**
     * Guards the CALL_ESTABLISHED charge so that a repeated onCallConnected does not charge again.
     */
    private var diamondCharged = false
    /**
     * Makes endCall record call time at most once, even though several paths can reach endCall.
     */
    private var callTimeRecorded = false
    /**
     * Set only by startTimers. Until then endCall records no call time, because no start time
     * exists.
     */
    private var callStarted = false
    /**
     * Splits endCall in two: the steps before the check run on every call, the steps after it only
     * on the first.
     */
    private var endCallHandled = false

    /**
     * Half-second ticker that drives the call-time label and the limits of the current mode.
     * endCall and onDestroy cancel it.
     */
    private var countdownSubscription: Subscription? = null
    /**
     * One-minute ticker started with the call. endCall and onDestroy cancel it.
     */
    private var minuteSubscription: Subscription? = null
    /**
     * The 30-second match timeout started in onCreate. It is cancelled once the call connects or
     * when the activity is destroyed.
     */
    private var matchTimeoutSubscription: Subscription? = null

    /**
     * Kept so that a second showRatingDialog does nothing while one is showing, and so the star
     * listener can enable its submit button.
     */
    var ratingDialog: AlertDialog? = null

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, which is why every use
     * goes through a safe call.
     */
    var voiceService: VoiceBaseService.VoiceBinder? = null
    /**
     * Whole stars from the last submitted rating, or 0 if none was submitted. onDestroy passes it
     * to HistoryActivity.
     */
    var rate = 0

    private var mPowerManager: PowerManager? = null
    /**
     * Created in onCreate only when the protectTouch preference is on, otherwise created lazily by
     * the release paths. It is acquired in onResume and released in onPause, endCall and
     * onDestroy.
     */
    private var mProximityWakeLock: PowerManager.WakeLock? = null
    private val mAudioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    /**
     * Audio mode captured when the call enters communication mode and put back when it leaves. It
     * stays MODE_INVALID until a call has connected.
     */
    private var originalAudioMode = AudioManager.MODE_INVALID
    val mVibrator by lazy { application.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }

    /**
     * Launch extras, read on first use. fromActivity picks the mode of the call: main gives a
     * countdown, a rating dialog and refunds, while chatroom gives an elapsed-time display with
     * point charges.
     */
    val voiceServiceName by lazy { intent.getStringExtra("voiceService") }
    val fromActivity by lazy { intent.getStringExtra("fromActivity") }
    val isConsumer by lazy { intent.getBooleanExtra("isConsumer", false) }
    val recordId by lazy { intent.getStringExtra("recordId") }
    /**
     * Compared with caller to choose who dials, and used as a prefix for call record keys such as
     * callerData and callerCallTime.
     */
    val role by lazy { intent.getStringExtra("role") }
    val remoteUserId by lazy { intent.getStringExtra("remoteUserId") }
    private val isClickNotification by lazy { intent.getBooleanExtra("isClickNotification", false) }
    val isVipMatch by lazy { intent.getBooleanExtra("VIPMatch", false) }
    val isVipMatchFirstTime by lazy { intent.getBooleanExtra("VIPMatchForFirstTime", false) }
    val isRecommendation by lazy { intent.getBooleanExtra("isRecommendation", false) }

    // Call length limit in milliseconds
    private val maxCallDuration by lazy { 300000 }
    /**
     * Length in minutes of one chatroom warning and charging period. With 10, one period is 600000
     * ms.
     */
    private val callMinutes = 10
    /**
     * Long.MAX_VALUE until startTimers stamps it. Any elapsed-time difference taken before the
     * call connects is therefore negative.
     */
    var callStartTime = Long.MAX_VALUE
    /**
     * Wake lock type for the proximity lock. The reflective lookups below may overwrite it; if a
     * lookup throws, the current value stays.
     */
    private var wakeLockFlags = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK

    /**
     * Remote user's nickname, empty until the profile arrives. It is used in the notification, the
     * hints and the refund dialogs.
     */
    var nickname = ""
    /**
     * Remote user's gender, male until the profile arrives. The rating dialog uses it to pick its
     * tag lists.
     */
    var gender = "male"

    /**
     * Live listener on the remote user's public profile, added in onCreate and removed in
     * onDestroy. Every change refreshes the nickname, the notification text, the main-path hint,
     * the gender and the introduction block. A snapshot that does not map to Profile is ignored.
     */
    private val profileListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val profile = dataSnapshot.getValue(Profile::class.java)
            if (profile != null) {
                nickname = profile.nickname
                voiceService?.startForegroundNotification(
                    ctx!!.getString(R.string.notification_calling, nickname),
                    voiceServiceName
                )
                if (fromActivity == "main") {
                    findViewById<TextView>(R.id.uiHint).text =
                        ctx!!.getString(R.string.text_remote_user_nickname, nickname)
                    findViewById<TextView>(R.id.uiHint).visibility = View.VISIBLE
                }
                gender = profile.gender

                // Only male and female map to a label. Any other value leaves the label empty, so
                // the first line just holds extra spaces.
                var genderString = ""
                if (profile.gender == "male") {
                    genderString = ctx!!.getString(R.string.male)
                } else if (profile.gender == "female") {
                    genderString = ctx!!.getString(R.string.female)
                }
                // For a female profile aged 25 with a constellation, the first line holds
                // nickname, label and age. The second holds location and constellation. Each later
                // line is added only when its field is not empty, and every line ends with a
                // newline.
                var introduction = "${profile.nickname}  $genderString  ${profile.age}\n${profile.location}"
                if (profile.constellation.isNotEmpty())
                    introduction = "$introduction  ${profile.constellation}\n"
                else introduction = "$introduction\n"
                if (profile.relation.isNotEmpty())
                    introduction = "$introduction${ctx!!.getString(R.string.text_relationship)}: ${profile.relation}\n"
                if (profile.job.isNotEmpty())
                    introduction = "$introduction${ctx!!.getString(R.string.text_job)}: ${profile.job}\n"
                if (profile.personality.isNotEmpty())
                    introduction = "$introduction${ctx!!.getString(R.string.text_personality)}: ${profile.personality}\n"
                if (profile.looks.isNotEmpty())
                    introduction = "$introduction${ctx!!.getString(R.string.text_looks)}: ${profile.looks}\n"
                if (profile.hobbies.isNotEmpty())
                    introduction = "$introduction${ctx!!.getString(R.string.text_hobbies)}: ${profile.hobbies}\n"
                if (profile.dream.isNotEmpty())
                    introduction = "$introduction${ctx!!.getString(R.string.text_dream)}: ${profile.dream}\n"
                if (profile.introduction.isNotEmpty())
                    introduction = "$introduction${ctx!!.getString(R.string.text_what_i_want_to_say)}: ${profile.introduction}\n"

                // Outside the us region a safe mode line is appended. A safeMode that is null or
                // false counts as off; on adds the face_show text after it.
                if (MyApplication.region != "us") {
                    if (profile.safeMode == true) {
                        introduction = "$introduction${ctx!!.getString(R.string.safe_mode)}: ${
                            ctx!!.getString(R.string.on)
                        } ${ctx!!.getString(R.string.face_show)}\n"
                    } else {
                        introduction = "$introduction${ctx!!.getString(R.string.safe_mode)}: ${
                            ctx!!.getString(R.string.off)
                        }\n"
                    }
                }

                findViewById<TextView>(R.id.uiIntroduction).text = introduction
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
        }
    }

    /**
     * Added only on the caller side, in onCallEstablished, on the callee's isServiceReady flag.
     * When the callee reports true the caller dials; a missing or non-Boolean value counts as
     * false.
     */
    private val callStateListener = object : ValueEventListener {

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val isReady = dataSnapshot.value as? Boolean
            if (isReady ?: false) {
                findViewById<TextView>(R.id.uiCallState).text = ctx!!.getString(R.string.text_calling)
                try {
                    voiceService?.callUser(remoteUserId)
                } catch (e: MissingPermissionException) {
                    // If dialing needs a permission that has not been granted, it is requested
                    // with request code 0 and this dial attempt ends there.
                    ActivityCompat.requestPermissions(ctx, arrayOf(e.requiredPermission), 0)
                }
            }
        }

        override fun onCancelled(p0: DatabaseError) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voice_base)
        // Set before the extras check, so isActive is true even for a screen that finishes at
        // once. onDestroy resets it.
        isActive = true

        mVibrator.vibrate(300)

        // Marks that the call screen has been opened at least once on this device.
        if (this.defaultPreferences(ctx).getBoolean("firstTimeCallScreenActivity", true)) {
            this.defaultPreferences(ctx)
                .edit().putBoolean("firstTimeCallScreenActivity", false).apply()
        }

        isRecommendation
        this.defaultPreferences(ctx).getBoolean("completedTutorial", false)

        // All three extras are needed to address the call record. Without any one of them, nothing
        // is set up and the activity finishes.
        if (remoteUserId != null && recordId != null && role != null) {
            FirebaseAnalytics.getInstance(ctx).setUserProperty("voice_chat", "yes")

            if (fromActivity == "main") {
                // Only the main path records this side's role under the user's call entry, keyed
                // by recordId.
                DatabaseRefs.getUserCall().child(recordId).setValue(role)
            }
            // Local count of call screens opened with valid extras. It goes up even when the call
            // never connects.
            this.defaultPreferences(ctx).edit()
                .putInt("callCount", this.defaultPreferences(ctx).getInt("callCount", 0) + 1)
                .apply()

            // Mute starts unchecked with a white icon, and checked means muted with the
            // colorToggleOn tint. The icon changes only after the service call, so an exception
            // there leaves the old icon in place.
            findViewById<ToggleButton>(R.id.uiMuteToggleButton).isChecked = false
            findViewById<ImageView>(R.id.uiMuteImage).setImageDrawable(
                IconicsDrawable(this).apply {
                    icon(GoogleMaterial.Icon.gmd_mic_off)
                    color(resources.getColor(R.color.colorWhite))
                }
            )
            findViewById<ToggleButton>(R.id.uiMuteToggleButton).setOnCheckedChangeListener { _, checked ->
                try {
                    if (checked) {
                        voiceService?.muteMicrophone()
                        findViewById<ImageView>(R.id.uiMuteImage).setImageDrawable(
                            IconicsDrawable(this).apply {
                                icon(GoogleMaterial.Icon.gmd_mic_off)
                                color(resources.getColor(R.color.colorToggleOn))
                            }
                        )
                    } else {
                        voiceService?.unmuteMicrophone()
                        findViewById<ImageView>(R.id.uiMuteImage).setImageDrawable(
                            IconicsDrawable(this).apply {
                                icon(GoogleMaterial.Icon.gmd_mic_off)
                                color(resources.getColor(R.color.colorWhite))
                            }
                        )
                    }
                } catch (ignore: Exception) {
                }
            }

            // Speaker starts off, matching the disableSpeaker call in onCallConnected. Checked
            // turns the speaker on and tints the icon, and an exception keeps the old icon.
            findViewById<ToggleButton>(R.id.uiSpeakerToggleButton).isChecked = false
            findViewById<ImageView>(R.id.uiSpeakerImage).setImageDrawable(
                IconicsDrawable(this).apply {
                    icon(GoogleMaterial.Icon.gmd_volume_up)
                    color(resources.getColor(R.color.colorWhite))
                }
            )
            findViewById<ToggleButton>(R.id.uiSpeakerToggleButton).setOnCheckedChangeListener { _, checked ->
                try {
                    if (checked) {
                        voiceService?.enableSpeaker()
                        findViewById<ImageView>(R.id.uiSpeakerImage).setImageDrawable(
                            IconicsDrawable(this).apply {
                                icon(GoogleMaterial.Icon.gmd_volume_up)
                                color(resources.getColor(R.color.colorToggleOn))
                            }
                        )
                    } else {
                        voiceService?.disableSpeaker()
                        findViewById<ImageView>(R.id.uiSpeakerImage).setImageDrawable(
                            IconicsDrawable(this).apply {
                                icon(GoogleMaterial.Icon.gmd_volume_up)
                                color(resources.getColor(R.color.colorWhite))
                            }
                        )
                    }
                } catch (ignore: Exception) {
                }
            }

            // Hang-up asks for confirmation first. On OK only main-path calls get the rating
            // dialog, and the terminator field of the call record is set to this side's role after
            // endCall has run.
            findViewById<Button>(R.id.uiHangup).setOnClickListener {
                showCancelOkDialog(ctx, ctx!!.getString(R.string.dialog_hang_up), {
                    onHangUp(true)
                    if (fromActivity == "main") {
                        endCall(showRating = true, reason = getString(R.string.end_call_you_hang_up_text))
                    } else {
                        endCall(reason = getString(R.string.end_call_you_hang_up_text))
                    }
                    DatabaseRefs.getCallRecord(recordId).child("terminator").setValue(role)
                })
            }

            // The proximity lock is only created here when protectTouch is on (default true).
            // onResume acquires it.
            if (this.defaultPreferences(ctx).getBoolean("protectTouch", true)) {
                try {
                    wakeLockFlags = PowerManager::class.java.javaClass
                        .getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null)
                } catch (ignore: Throwable) {
                }
                mPowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                mProximityWakeLock = mPowerManager?.newWakeLock(wakeLockFlags, localClassName)
            }

            // Fills nickname, gender and the introduction as soon as the profile loads, and again
            // on every later change.
            DatabaseRefs.getUserPublicProfile(remoteUserId)
                .addValueEventListener(profileListener)

            findViewById<TextView>(R.id.uiCallState).text = ctx!!.getString(R.string.text_calling)

            // Give up when the call is not established within 30 seconds
            matchTimeoutSubscription = Observable.just(true)
                .delay(30, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    endCall(true, reason = ctx!!.getString(R.string.end_call_match_failed))
                }, { })
            return
        }
        finish()
    }

    /**
     * Entering saves the current mode, takes transient voice-call focus, switches to communication
     * mode and sets voice-call volume to its maximum with no volume UI. Leaving restores the saved
     * mode and gives up focus. endCall always takes the leaving branch, even for a call that never
     * connected.
     */
    private fun setAudioCallMode(isInCall: Boolean) {
        if (isInCall) {
            originalAudioMode = mAudioManager.mode
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            mAudioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0)
        } else {
            mAudioManager.mode = originalAudioMode
            mAudioManager.abandonAudioFocus(null)
        }
    }

    /**
     * Tears the call down and chooses how the screen ends. A failed match or the not-enough-coins
     * case shows its alert and returns. Otherwise the rating dialog or a reason alert is shown,
     * and then a refund check can add a second dialog.
     */
    fun endCall(isMatchFailed: Boolean = false, isRemoteUserDisconnected: Boolean = false, showRating: Boolean = false, reason: String) {

        setAudioCallMode(false)

        // Only a call that reached startTimers has time to record, and only on the first pass.
        if (!callTimeRecorded && callStarted) {
            callTimeRecorded = true

            // Reads the user's running total, adds this call and writes it back; a missing value
            // counts as 0. Example: a stored 120000 plus a 45000 ms call gives 165000.
            DatabaseRefs.getUserPoint().child("totalCallTime").addListenerForSingleValueEvent(
                object : ValueEventListener {
                    override fun onDataChange(p0: DataSnapshot) {
                        var callTime = if (p0.value == null) 0L
                        else p0.value as Long

                        callTime += System.currentTimeMillis() - callStartTime

                        p0.ref?.setValue(callTime)
                    }

                    override fun onCancelled(p0: DatabaseError) {
                    }
                }
            )

            // Also stores this call's length on the call record under the role-prefixed key, such
            // as callerCallTime.
            if (recordId != null && role != null) {
                DatabaseRefs.getCallRecord(recordId)
                    .child(role + "CallTime")
                    .setValue(System.currentTimeMillis() - callStartTime)
            }

            // Whoever started this activity for a result gets the call length in milliseconds in
            // the callTime extra.
            setResult(RESULT_OK, Intent().apply {
                putExtra("callTime", System.currentTimeMillis() - callStartTime)
            })
        }

        voiceService?.stopForegroundNotification()

        if (endCallHandled) return
        endCallHandled = true
        AnalyticsLogger.logEvent(this, "endCall")

        // The release below needs a lock object, so one is created here if onCreate skipped it
        // because protectTouch was off.
        if (mProximityWakeLock == null) {
            try {
                wakeLockFlags = PowerManager::class.java.javaClass
                    .getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null)
            } catch (ignore: Throwable) {
            }
            mPowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            mProximityWakeLock = mPowerManager?.newWakeLock(wakeLockFlags, localClassName)
        }
        if (mProximityWakeLock!!.isHeld) {
            mProximityWakeLock!!.release()
        }

        // Stopping the tickers keeps the countdown from calling endCall again and from updating
        // the label after the call.
        countdownSubscription?.unsubscribe()
        minuteSubscription?.unsubscribe()

        val callDuration = findViewById<TextView>(R.id.uiCallState)?.text.toString()
        try {
            val timeArray = callDuration.split(":")
            String.format("%s:%02d", timeArray[0], timeArray[1].toInt() / 5 * 5)
        } catch (ignore: Exception) {
        }
        voiceService?.hangUp()

        // Ending vibration only while the screen is not already finishing.
        if (!isFinishing) {
            mVibrator.vibrate(300)
        }

        // A failed match finishes the screen when its alert is dismissed. It sets isMatchFailed
        // under this side's data node, for example callerData.
        if (isMatchFailed) {
            showAlert(ctx, getString(R.string.end_call_match_failed)) { finish() }

            DatabaseRefs.getCallRecord(recordId)
                .child(role + "Data")
                .child("isMatchFailed")
                .setValue(true)

            return
        }

        // The chatroom timer passes this flag when points run out, so the alert shows the
        // not-enough-coins text and finishes.
        if (isRemoteUserDisconnected) {
            showAlert(ctx, ctx!!.getString(R.string.coin_not_enough)) { finish() }
            return
        }

        // The rating dialog finishes the screen on submit. Without it, the reason alert finishes
        // the screen when dismissed.
        if (showRating) {
            showRatingDialog(reason, true)
        }

        if (!showRating) {
            showAlert(ctx, reason) { finish() }
        }

        // Refund check for main-path calls that ended within 40 seconds of startTimers for any
        // reason except this user's own hang-up. VIP matches record a VIP refund with the
        // first-time flag; other calls are credited CALL_REFUND. Before startTimers, callStartTime
        // is Long.MAX_VALUE, so the difference is negative and the test also passes.
        if (reason != getString(R.string.end_call_you_hang_up_text) &&
            System.currentTimeMillis() - callStartTime < 40000L &&
            isVipMatch && fromActivity == "main") {
            showCancelOkDialog(ctx, ctx!!.getString(R.string.dialog_diamond_refund, nickname), {})
            if (recordId != null) {
                RewardManager.recordVipMatchRefund(recordId, isVipMatchFirstTime)
            }
        } else if (reason != getString(R.string.end_call_you_hang_up_text) &&
            System.currentTimeMillis() - callStartTime < 40000L && fromActivity == "main") {
            showCancelOkDialog(ctx, ctx!!.getString(R.string.dialog_coin_refund, nickname), {})
            RewardManager.updatePoint(PointEvent.CALL_REFUND)
        }
    }

    fun onHangUp(byUser: Boolean) {
    }

    /**
     * The callback is registered before answerCall, so callbacks from then on reach this activity.
     */
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        voiceService = binder as VoiceBaseService.VoiceBinder

        findViewById<TextView>(R.id.uiCallState).text = ctx!!.getString(R.string.text_calling)
        voiceService?.startForegroundNotification(
            ctx!!.getString(R.string.notification_calling, nickname),
            voiceServiceName
        )

        voiceService?.setCallback(this)

        voiceService?.answerCall()
    }

    /**
     * With the binder cleared, the safe calls on voiceService become no-ops.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        voiceService = null
    }

    /**
     * Flags this side's service as ready in the call record, for example
     * callerData/isServiceReady. Only the caller then watches the callee's flag and dials once it
     * turns true; the callee side only updates the label.
     */
    override fun onCallEstablished() {
        DatabaseRefs.getCallRecord(recordId)
            .child(role + "Data")
            .child("isServiceReady")
            .setValue(true)

        if (role == "caller") {
            findViewById<TextView>(R.id.uiCallState).text = ctx!!.getString(R.string.text_calling)
            DatabaseRefs.getCallRecord(recordId)
                .child("calleeData")
                .child("isServiceReady")
                .addValueEventListener(callStateListener)
        } else {
            findViewById<TextView>(R.id.uiCallState).text = ctx!!.getString(R.string.text_calling)
        }
    }

    override fun onCallRinging() {
        findViewById<TextView>(R.id.uiCallState).text = ctx!!.getString(R.string.text_calling)
    }

    /**
     * Runs once audio is connected. It enters communication audio mode, shows the mute and speaker
     * controls, and forces microphone on and speaker off to match the unchecked toggles.
     */
    override fun onCallConnected() {
        setAudioCallMode(true)

        findViewById<RelativeLayout>(R.id.uiMuteRl).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.uiSpeakerRl).visibility = View.VISIBLE

        voiceService?.unmuteMicrophone()
        voiceService?.disableSpeaker()

        // Both counters are read once and written back plus one, and a missing or non-Long value
        // counts as 0. The second counter is keyed by the device's ANDROID_ID.
        RxFirebaseDatabase.observeSingleValueEvent(DatabaseRefs.getUserPoint().child("callCount")).subscribe({ snapshot ->
            val count = snapshot.value as? Long ?: 0L
            snapshot.ref.setValue(count + 1)
        }, { })
        RxFirebaseDatabase.observeSingleValueEvent(
            DatabaseRefs.getDeviceProfile(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
                .child("callCount")
        ).subscribe({ snapshot ->
            val count = snapshot.value as? Long ?: 0L
            snapshot.ref.setValue(count + 1)
        }, { })

        // Marks this side as connected in the call record, under its role-prefixed data node.
        DatabaseRefs.getCallRecord(recordId)
            .child(role + "Data")
            .child("isCallEstablished")
            .setValue(true)
        // Connecting cancels the 30-second match timeout and enables the hang-up button.
        matchTimeoutSubscription?.unsubscribe()
        findViewById<Button>(R.id.uiHangup).isEnabled = true
        // Only main-path calls that are not recommendations are charged CALL_ESTABLISHED, and
        // diamondCharged limits that to once per activity.
        if (fromActivity == "main") {
            if (!diamondCharged) {
                if (!isRecommendation) {
                    diamondCharged = true
                    RewardManager.updatePoint(PointEvent.CALL_ESTABLISHED)
                }
            }
        }
        // A VIP match is recorded on connect, passing along whether it is the first one.
        if (isVipMatch && recordId != null) {
            RewardManager.recordVipMatch(recordId, isVipMatchFirstTime)
        }
        // Runs after the charges. From here callStartTime is real and endCall records call time.
        startTimers()
        AnalyticsLogger.logEvent(this, "startCall")
    }

    /**
     * The rating dialog is kept only for main-path calls. The service's hang-up marker reason is
     * replaced by a localized text naming the remote user.
     */
    override fun onCallEnded(isMatchFailed: Boolean, isRemoteUserDisconnected: Boolean, showRating: Boolean, reason: String) {
        var showRatingDialog = showRating
        if (fromActivity != "main")
            showRatingDialog = false

        if (reason == "HEHAUGUP") {
            endCall(
                isMatchFailed, isRemoteUserDisconnected, showRatingDialog,
                ctx.getString(R.string.end_call_he_hang_up_text, nickname)
            )
        } else {
            endCall(isMatchFailed, isRemoteUserDisconnected, showRatingDialog, reason)
        }
    }

    override fun onError(error: Exception) {
    }

    /**
     * Marks the call started, stamps the start time and starts the tickers. The
     * null-or-unsubscribed checks stop a second call from stacking another interval.
     */
    fun startTimers() {
        callStarted = true
        callStartTime = System.currentTimeMillis()

        if (minuteSubscription == null || minuteSubscription?.isUnsubscribed!!) {
            minuteSubscription = Observable.interval(1, TimeUnit.MINUTES)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ }, { })
        }

        if (fromActivity == "main") {
            if (countdownSubscription == null || countdownSubscription?.isUnsubscribed!!) {
                // Counts down the remaining call time
                countdownSubscription = Observable.interval(500, TimeUnit.MILLISECONDS)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Example: at 100 s, remaining is 300000 - 100000 = 200000 ms. The hint
                        // shows only while remaining is above 270000, the first 30 s. One
                        // vibration fires once remaining drops below 30000, and at zero endCall
                        // ends the call with the rating dialog.
                        val remaining = maxCallDuration - (System.currentTimeMillis() - callStartTime)
                        if (remaining > 0L) {
                            findViewById<TextView>(R.id.uiCallState).text = formatDuration(ctx, remaining)
                            if (remaining > 270000.0) {
                                findViewById<TextView>(R.id.uiHint).text =
                                    ctx!!.getString(R.string.text_call_time_remaining, nickname)
                                findViewById<TextView>(R.id.uiHint).visibility = View.VISIBLE
                            } else {
                                findViewById<TextView>(R.id.uiHint).visibility = View.INVISIBLE
                            }
                            if (!isFinishing && remaining < 30000L && !warningShown) {
                                mVibrator.vibrate(longArrayOf(100, 200, 100, 200), -1)
                                warningShown = true
                            }
                        } else {
                            findViewById<TextView>(R.id.uiCallState).text = formatDuration(ctx, 0L)
                            endCall(showRating = true, reason = ctx!!.getString(R.string.end_call_time_is_up))
                        }
                    }, { })
            }
        } else if (fromActivity == "chatroom") {
            // Every half second this refreshes the point label (hidden outside tw) and shows
            // elapsed time. It vibrates ahead of each period boundary and, for consumers in tw,
            // charges points each period.
            if (countdownSubscription == null || countdownSubscription?.isUnsubscribed!!) {
                // Counts the elapsed call time and charges points per period
                countdownSubscription = Observable.interval(500, TimeUnit.MILLISECONDS)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (MyApplication.region != "tw") {
                            findViewById<TextView>(R.id.uiUserPoint).visibility = View.GONE
                        }
                        findViewById<TextView>(R.id.uiUserPoint).text =
                            ctx!!.getString(R.string.text_user_point, UserSession.points)
                        val elapsed = System.currentTimeMillis() - callStartTime
                        findViewById<TextView>(R.id.uiCallState).text = formatDuration(ctx, elapsed)
                        if (!isFinishing) {
                            // Adding 30000 makes the vibration come 30 s before each ten-minute
                            // mark. At elapsed 570000, (30000 + 570000) / 600000 = 1, which
                            // exceeds minutesWarned 0.
                            if ((30000 + elapsed) / (callMinutes * 60 * 1000) > minutesWarned) {
                                mVibrator.vibrate(longArrayOf(100, 200, 100, 200), -1)
                                minutesWarned = minutesWarned + 1
                            }
                            if (isConsumer) {
                                // Adding 590000 ms puts each charge 10 s into its period. At
                                // elapsed 10000, 600000 / 600000 = 1 > 0, so CALL_FRIEND is
                                // charged; at 610000, 1200000 / 600000 = 2 > 1, so
                                // CALL_FRIEND_REFRESH is charged. A balance below the absolute
                                // cost ends the call with the not-enough-coins alert instead.
                                if ((elapsed + ((callMinutes - 1) * 60 + 50) * 1000) / (callMinutes * 60 * 1000) > extensionCount
                                    && MyApplication.region == "tw") {
                                    if (extensionCount == 0) {
                                        if (UserSession.points < Math.abs(RewardManager.getPointValue(PointEvent.CALL_FRIEND))) {
                                            endCall(
                                                isRemoteUserDisconnected = true,
                                                reason = ctx!!.getString(R.string.coin_not_enough)
                                            )
                                        } else {
                                            RewardManager.updatePoint(PointEvent.CALL_FRIEND)
                                        }
                                    } else if (UserSession.points < Math.abs(RewardManager.getPointValue(PointEvent.CALL_FRIEND_REFRESH))) {
                                        endCall(
                                            isRemoteUserDisconnected = true,
                                            reason = ctx!!.getString(R.string.coin_not_enough)
                                        )
                                    } else {
                                        RewardManager.updatePoint(PointEvent.CALL_FRIEND_REFRESH)
                                        showToast(
                                            ctx!!.getString(
                                                R.string.toast_use_coin,
                                                Math.abs(RewardManager.getPointValue(PointEvent.CALL_FRIEND_REFRESH))
                                            )
                                        )
                                    }
                                    // Counted even when the balance was short and endCall ran, so
                                    // the same period is not tested again.
                                    extensionCount = extensionCount + 1
                                }
                            }
                        }
                    }, { })
            }
        }
    }

    // Back is disabled during a call
    override fun onBackPressed() {
    }

    /**
     * The lock exists only if onCreate or a release path created it. Acquiring it lets the
     * proximity sensor turn the screen off while the phone is at the ear.
     */
    override fun onResume() {
        super.onResume()
        if (this.defaultPreferences(ctx).getBoolean("protectTouch", true)) {
            if (mProximityWakeLock != null && !mProximityWakeLock!!.isHeld) {
                mProximityWakeLock!!.acquire()
            }
        }
    }

    /**
     * Released when the screen leaves the foreground. A lock is created first if none exists, so
     * the held check always has an object.
     */
    override fun onPause() {
        if (mProximityWakeLock == null) {
            try {
                wakeLockFlags = PowerManager::class.java.javaClass
                    .getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null)
            } catch (ignore: Throwable) {
            }
            mPowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            mProximityWakeLock = mPowerManager?.newWakeLock(wakeLockFlags, localClassName)
        }
        if (mProximityWakeLock!!.isHeld) {
            mProximityWakeLock!!.release()
        }
        super.onPause()
    }

    /**
     * Clears isActive and releases the lock. For main-path calls it opens history with the
     * submitted rate and nickname. It then stops all timers, detaches the service callback and
     * both database listeners so nothing touches this activity's views afterwards, and stops the
     * notification.
     */
    override fun onDestroy() {
        isActive = false

        if (mProximityWakeLock == null) {
            try {
                wakeLockFlags = PowerManager::class.java.javaClass
                    .getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null)
            } catch (ignore: Throwable) {
            }
            mPowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            mProximityWakeLock = mPowerManager?.newWakeLock(wakeLockFlags, localClassName)
        }
        if (mProximityWakeLock!!.isHeld) {
            mProximityWakeLock!!.release()
        }

        if (fromActivity == "main") {
            val intent = Intent(ctx, HistoryActivity::class.java).apply {
                putExtra("rate", rate)
                putExtra("nickname", nickname)
            }
            startActivity(intent)
        }

        countdownSubscription?.unsubscribe()
        minuteSubscription?.unsubscribe()
        matchTimeoutSubscription?.unsubscribe()
        voiceService?.setCallback(null)

        DatabaseRefs.getCallRecord(recordId)
            .child("calleeData")
            .child("isServiceReady")
            .removeEventListener(callStateListener)

        DatabaseRefs.getUserPublicProfile(remoteUserId)
            .removeEventListener(profileListener)

        voiceService?.stopForegroundNotification()

        super.onDestroy()
    }

    /**
     * Does nothing if the screen is finishing or a rating dialog is already showing. Submit stays
     * disabled until the star bar is changed.
     */
    private fun showRatingDialog(title: String, finishAfterRating: Boolean) {
        if (isFinishing) return
        if (ratingDialog != null && ratingDialog!!.isShowing) return

        val view = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.dialog_rating, null)
        val ratingBar = view.findViewById<MyRatingBar>(R.id.uiRatingBar)
        val tagList = view.findViewById<RecyclerView>(R.id.uiTags)
        val tagsAdapter = TagsAdapter(ctx, gender)

        // Every star change loads the tag list for that count and clears the selection. A value
        // below 1 is pushed back to 1 and maps to the one-star tags. Fractions are truncated, so
        // 4.5 gives the four-star tags.
        ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
            // At least one star has to be given
            if (rating < 1f) {
                ratingBar.rating = 1f
            }
            tagsAdapter.updateTags(rating.toInt())
            tagsAdapter.notifyDataSetChanged()
            ratingDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
        }
        tagList.layoutManager = WrapContentLinearLayoutManager(ctx)
        tagList.adapter = tagsAdapter

        // Submit writes the same map to both review nodes, including the tag only when one was
        // chosen, with the server timestamp. It then stores whole stars in rate and finishes the
        // screen.
        ratingDialog = AlertDialog.Builder(ctx)
            .setTitle(title + "\n" + ctx!!.getString(R.string.dialog_rate_title))
            .setView(view)
            .setPositiveButton(ctx!!.getString(R.string.submit)) { _, _ ->
                if (tagsAdapter.selectedTag.isNotEmpty()) {
                    DatabaseRefs.getUserReview(friendUid = remoteUserId).setValue(
                        mapOf(
                            "rate" to ratingBar.rating,
                            "tag" to tagsAdapter.selectedTag,
                            "createdAt" to ServerValue.TIMESTAMP
                        )
                    )
                    DatabaseRefs.getUserReviewedBy(friendUid = remoteUserId).setValue(
                        mapOf(
                            "rate" to ratingBar.rating,
                            "tag" to tagsAdapter.selectedTag,
                            "createdAt" to ServerValue.TIMESTAMP
                        )
                    )
                } else {
                    DatabaseRefs.getUserReview(friendUid = remoteUserId).setValue(
                        mapOf("rate" to ratingBar.rating, "createdAt" to ServerValue.TIMESTAMP)
                    )
                    DatabaseRefs.getUserReviewedBy(friendUid = remoteUserId).setValue(
                        mapOf("rate" to ratingBar.rating, "createdAt" to ServerValue.TIMESTAMP)
                    )
                }
                rate = ratingBar.rating.toInt()
                if (finishAfterRating) {
                    finish()
                }
            }
            .setCancelable(false)
            .create()
        ratingDialog?.setCanceledOnTouchOutside(false)
        ratingDialog?.show()
        // Buttons exist only once the dialog is shown
        ratingDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ctx.resources.getColor(R.color.colorAccent))
        ratingDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ctx.resources.getColor(R.color.colorAccent))
        // Starts disabled, so the user has to touch the stars before submitting.
        ratingDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
    }

    /**
     * Shows the tags for the current star count as single-choice radio buttons. selectedTag holds
     * the choice that the submit button reads.
     */
    inner class TagsAdapter(private val context: Context, private val gender: String) :
        RecyclerView.Adapter<TagsAdapter.TagViewHolder>() {

        /**
         * Four and five stars share the good list, and one and two share the bad list. Any gender
         * other than male uses the female lists.
         */
        private val star5Male = context.resources.getStringArray(R.array.rating_tags_male_good)
        private val star4Male = context.resources.getStringArray(R.array.rating_tags_male_good)
        private val star3Male = context.resources.getStringArray(R.array.rating_tags_male_normal)
        private val star2Male = context.resources.getStringArray(R.array.rating_tags_male_bad)
        private val star1Male = context.resources.getStringArray(R.array.rating_tags_male_bad)
        private val star5Female = context.resources.getStringArray(R.array.rating_tags_female_good)
        private val star4Female = context.resources.getStringArray(R.array.rating_tags_female_good)
        private val star3Female = context.resources.getStringArray(R.array.rating_tags_female_normal)
        private val star2Female = context.resources.getStringArray(R.array.rating_tags_female_bad)
        private val star1Female = context.resources.getStringArray(R.array.rating_tags_female_bad)

        var selectedTag = ""
        /**
         * Empty until the first updateTags, so the list shows no rows before a rating is given.
         */
        private var tags: Array<String> = emptyArray()

        override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
            holder.bind(tags[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
            return TagViewHolder(parent)
        }

        // Picks the tag list for the given number of stars
        fun updateTags(rating: Int) {
            if (gender == "male") {
                // Any value outside 2 to 5, including 0, picks the one-star list.
                tags = when (rating) {
                    2 -> star2Male
                    3 -> star3Male
                    4 -> star4Male
                    5 -> star5Male
                    else -> star1Male
                }
            } else {
                tags = when (rating) {
                    2 -> star2Female
                    3 -> star3Female
                    4 -> star4Female
                    5 -> star5Female
                    else -> star1Female
                }
            }
            // Cleared because the old tag may not be in the new list. The submit button then
            // writes no tag.
            selectedTag = ""
        }

        override fun getItemCount(): Int {
            return tags.size
        }

        inner class TagViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(parent.inflateLayout(R.layout.item_rating_tag)) {

            /**
             * A row is checked only when its text equals selectedTag. A click stores that text and
             * rebinds every row, which unchecks all the others.
             */
            fun bind(tag: String) {
                itemView.findViewById<RadioButton>(R.id.uiTag).text = tag
                itemView.findViewById<RadioButton>(R.id.uiTag).isChecked = selectedTag == tag
                itemView.findViewById<RadioButton>(R.id.uiTag).setOnClickListener {
                    selectedTag = tag
                    notifyDataSetChanged()
                }
            }
        }
    }
}
