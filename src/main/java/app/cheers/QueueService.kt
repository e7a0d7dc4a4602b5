/*
 * Keeps the user in a server-side matchmaking queue for voice calls or chatrooms as a foreground
 * service, and hands a found match to the bound screen or to a dialog activity. enqueue and
 * resumeQueue write a QueueModel to the voice or text queue reference. subscribeQueues, run from
 * onCreate, observes both entries and both info nodes, and the companion handlers turn each
 * snapshot into state, waiting-position and notification updates. updateQueueState merges
 * voiceState and chatroomState into queueState, starts the minute heartbeat and leaves the
 * foreground once both queues read NOT_IN_QUEUE. On a match, the handlers save resume data, start
 * the call and call dequeue(true).
 */
package app.cheers

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.model.Profile
import app.cheers.model.QueueModel
import app.cheers.init.InitActivity
import app.cheers.main.MainActivity
import app.cheers.utils.NotificationChannelHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.zenleren.rxfirebase.RxFirebaseDatabase
import org.json.JSONObject
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription
import java.util.concurrent.TimeUnit

/**
 * Runs as a started and bound service. It also acts as its own ServiceConnection so that onCreate
 * can bind FirebaseDatabaseService with itself as the connection.
 */
class QueueService : Service(), ServiceConnection {
    /**
     * UNKNOWN holds until the first snapshot arrives. IN_QUEUE means an entry exists with no call
     * yet. CONNECTING is set directly by the match handlers once a call appears. NOT_IN_QUEUE
     * means the entry is gone or was dequeued.
     */
    enum class QueueState {
        UNKNOWN,
        NOT_IN_QUEUE,
        IN_QUEUE,
        CONNECTING
    }

    /**
     * Chooses the database reference: VOICE maps to getCountryQueue and CHATROOM to getTextQueue,
     * both for writing the entry and for reading match results.
     */
    enum class CallType {
        VOICE,
        CHATROOM
    }

    /**
     * Implemented by whatever binds through LocalBinder. If startCall returns true, the receiver
     * has taken over the call. If it returns false, or no callback is set, the match handlers
     * start CheckIsReadyToCallDialogActivity themselves.
     */
    interface QueueCallback {
        fun onStateChanged(queueState: QueueState)
        fun onWaitingUpdated(waitingNumber: Long, waitingMinutes: Int)
        fun onVipTicketChanged(hasVipTicket: Boolean)
        /**
         * For a chatroom match, voiceService is passed as an empty string; for a voice match,
         * chatroomId is empty. age is 0 when the remote profile has no Long age.
         */
        fun startCall(
            type: String, voiceService: String, recordId: String,
            role: String, remoteUserId: String, chatroomId: String,
            VIPMatch: Boolean, VIPMatchForFirstTime: Boolean,
            nickname: String?, gender: String?, age: Int, location: String?
        ): Boolean
    }

    /**
     * Resolves to this same service; it is used as the Context for intents, PendingIntents and
     * colours.
     */
    private val serviceInstanceLazy = lazy { this }
    val serviceInstance: QueueService
        get() = serviceInstanceLazy.value
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, which is the main
     * thread for a Service, so heartbeatRunnable runs there.
     */
    val handler = Handler()
    /**
     * Set by enqueue and overwritten by whichever snapshot handler fired last. grantVipTicket uses
     * it as its default target queue.
     */
    var callType: CallType? = null
    /**
     * The merged state reported to callback; it is written by updateQueueState and, for
     * CONNECTING, directly by the match handlers.
     */
    var queueState = QueueState.UNKNOWN
    /**
     * Starts at -1 so the heartbeat's immediate first run raises it to 0. Each later run, one
     * minute apart, adds 1.
     */
    var waitingMinutes = -1
    /**
     * 0 means no queue position is known yet. The waiting handlers accept a new position only
     * while this is 0 or when the new one is lower.
     */
    var waitingNumber = 0L
    /**
     * Mirrors whether the latest queue entry snapshot had vipTicket > 0.
     */
    var hasVipTicket = false
    /**
     * true from enqueue until the first waiting-change event, so that only that event is logged as
     * the first waiting number.
     */
    var firstWaitingNumber = false
    /**
     * Both startForeground and notify use this id, so every update replaces the single ongoing
     * notification instead of adding a new one.
     */
    private val notificationId = 50000
    /**
     * Fixed request code for the notification's tap PendingIntent. Combined with
     * FLAG_CANCEL_CURRENT, each build replaces the previous PendingIntent.
     */
    private val pendingRequestCode = 50001
    /**
     * Setting a listener immediately pushes the current state, waiting values and VIP flag to it.
     * A screen that binds mid-wait therefore starts in sync without waiting for the next snapshot.
     */
    var callback: QueueCallback? = null
        set(callback) {
            field = callback

            // Bring the new listener up to date with the current queue status
            callback?.onStateChanged(queueState)
            field?.onWaitingUpdated(
                waitingNumber = waitingNumber,
                waitingMinutes = waitingMinutes
            )
            field?.onVipTicketChanged(hasVipTicket)
        }
    /**
     * Tracks whether startForeground has run. dequeue and the NOT_IN_QUEUE path in
     * updateQueueState clear it, so the next notification goes through startForeground again.
     */
    private var isForeground: Boolean = false

    /**
     * Re-creates the queue entry after a match from the values saved in preferences, keeping the
     * earlier createdAt and the stored comeback count. The string "chatroom" selects the text
     * queue; any other string selects the voice queue.
     */
    fun resumeQueue(callType: String) {
        if (UserSession.profile?.gender == null) {
            return
        }
        // These keys are shared with enqueue, grantVipTicket and the match handlers, which store
        // the values read here.
        val preferences = defaultPreferences(serviceContext)
        val male = preferences.getBoolean("enqueueMale", true)
        val female = preferences.getBoolean("enqueueFemale", true)
        val enqueueMinAge = preferences.getInt("enqueueMinAge", 16)
        val enqueueMaxAge = preferences.getInt("enqueueMaxAge", 60)
        val enqueueCreatedAt = preferences.getLong("enqueueCreatedAt", 0L)
        val enqueueComeback = preferences.getInt("enqueueComeback", 0)
        val vipTicket = preferences.getInt("vipTicket", 0)
        val vipMatchForFirstTime = preferences.getBoolean("vipTicketForFirstTime", false)
        // -1 means no distance is stored, because enqueue removes the key when no distance is
        // given. In that case the lookingFor "distance" entry is null.
        val enqueueDistance = preferences.getInt("enqueueDistance", -1)
        val distance = if (enqueueDistance != -1) {
            enqueueDistance
        } else {
            null
        }
        // enqueue stores 0 for both values, and only a match handler writes real ones. Resuming is
        // therefore impossible until at least one match has happened since the last enqueue.
        if (enqueueCreatedAt == 0L || enqueueComeback == 0) {
            return
        }

        val message = serviceContext.getString(R.string.enqueue_waiting_loading)
        // Shows the loading text right away. The heartbeat and waiting handlers replace it once a
        // queue position arrives.
        showForegroundNotification(message)

        val queueFilters = mapOf(
            "male" to male.toString(),
            "female" to female.toString(),
            "userGender" to UserSession.profile?.gender!!,
            "minAge" to enqueueMinAge.toString(),
            "maxAge" to enqueueMaxAge.toString(),
            "enqueueComeback" to enqueueComeback.toString(),
            "vipTicket" to vipTicket,
            "vipTicketForFirstTime" to vipMatchForFirstTime
        )
        AnalyticsLogger.logEvent(serviceContext, "back to queue")

        // Resets the position so the next orderInQueue is accepted even if it is higher than the
        // old one. Example: if the old position was 3 and the new one is 7, without this reset the
        // 7 would be ignored because handlers only take lower values.
        waitingNumber = 0

        callback?.onWaitingUpdated(
            waitingNumber = waitingNumber,
            waitingMinutes = waitingMinutes
        )

        // Unlike enqueue, this reuses the stored createdAt instead of ServerValue.TIMESTAMP. It
        // also carries comeback and the VIP flags, so a re-created entry keeps its earlier time
        // and any VIP ticket.
        val queueModel = QueueModel(
            createdAt = enqueueCreatedAt,
            comeback = enqueueComeback,
            lookingFor = mapOf(
                "gender" to mapOf("male" to male, "female" to female),
                "action" to mapOf("listen" to true, "speak" to true),
                "age" to mapOf("min" to enqueueMinAge, "max" to enqueueMaxAge),
                "distance" to if (distance != null) {
                    mapOf("min" to 0, "max" to distance)
                } else {
                    null
                }
            ),
            myProfile = UserSession.profile,
            vipTicket = vipTicket,
            vipTicketForFirstTime = vipMatchForFirstTime
        )
        if (callType == "chatroom") {
            DatabaseRefs.getTextQueue().setValue(queueModel)
        } else {
            DatabaseRefs.getCountryQueue().setValue(queueModel)
        }

    }

    /**
     * The first call after the service left the foreground also calls startService. That makes it
     * a started service, which stays alive after clients unbind until stopSelf, and then promotes
     * it with startForeground. Later calls only re-post the notification under the same id with
     * new text.
     */
    fun showForegroundNotification(message: String) {
        val notification = buildNotification(message)
        if (!isForeground) {
            startService(Intent(this, QueueService::class.java))
            isForeground = true
            startForeground(notificationId, notification)
        } else {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, notification)
        }
    }

    /**
     * Opens four long-lived streams and stores them in fields so disposeSubscriptions can close
     * them in onDestroy. chatroomWaitSubscription holds the getCountryInfo stream, which is
     * handled as voice waiting, and waitSubscription holds the getTextQueueInfo stream, which is
     * handled as chatroom waiting.
     */
    fun subscribeQueues() {
        voiceMatchSubscription = RxFirebaseDatabase.observeValueEvent(
            DatabaseRefs.getCountryQueue(),
            QueueModel::class.java
        ).subscribe({ QueueService.onVoiceMatchResult(this, it) }, { onVoiceMatchError(it) })
        chatroomWaitSubscription = RxFirebaseDatabase.observeValueEvent(DatabaseRefs.getCountryInfo()).subscribe(
            { QueueService.onVoiceWaitingChanged(this, it) },
            { onVoiceWaitError(it) })
        chatroomMatchSubscription = RxFirebaseDatabase.observeValueEvent(
            DatabaseRefs.getTextQueue(),
            QueueModel::class.java
        ).subscribe({ QueueService.onChatroomMatchResult(this, it) }, { onChatroomMatchError(it) })
        waitSubscription = RxFirebaseDatabase.observeValueEvent(DatabaseRefs.getTextQueueInfo()).subscribe(
            { QueueService.onChatroomWaitingChanged(this, it) },
            { onChatroomWaitError(it) })
    }

    /**
     * Holds the timers from scheduleTimeouts. The 60-unit timeout handlers, dequeue and onDestroy
     * unsubscribe it, which cancels any timer still pending.
     */
    val disposables = CompositeSubscription()

    private var voiceMatchSubscription: Subscription? = null
    private var chatroomWaitSubscription: Subscription? = null
    private var chatroomMatchSubscription: Subscription? = null
    private var waitSubscription: Subscription? = null
    /**
     * Per-queue states that updateQueueState merges into queueState; both begin UNKNOWN.
     */
    private var voiceState = QueueState.UNKNOWN
    private var chatroomState = QueueState.UNKNOWN

    /**
     * Prevents heartbeatRunnable from being posted twice when IN_QUEUE arrives repeatedly or from
     * both queues. It is cleared when the merged state becomes NOT_IN_QUEUE.
     */
    private var heartbeatStarted = false

    /**
     * The profile gender picks the time unit. "male" schedules one-shot timers at 20, 30, 40, 50
     * and 60 minutes; "female" schedules them at the same counts in seconds. Any other value, or a
     * null gender, schedules nothing. Each timer is delivered on the main thread, and the 60-unit
     * one unsubscribes disposables.
     */
    fun scheduleTimeouts(enqueueMaxAge: Int, enqueueMinAge: Int, insideAgeRange: Boolean) {
        if (UserSession.profile?.gender == "male") {
            disposables.add(
                Observable.just(true).delay(20, TimeUnit.MINUTES)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::onTick20Minutes)
            )
            disposables.add(
                Observable.just(true).delay(30, TimeUnit.MINUTES)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::onTick30Minutes)
            )
            disposables.add(
                Observable.just(true).delay(40, TimeUnit.MINUTES)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::onTick40Minutes)
            )
            disposables.add(
                Observable.just(true).delay(50, TimeUnit.MINUTES)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::onTick50Minutes)
            )
            disposables.add(
                Observable.just(true).delay(60, TimeUnit.MINUTES)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { QueueService.onMinuteTimeout(this, it) }
            )
        } else if (UserSession.profile?.gender == "female") {
            disposables.add(
                Observable.just(true).delay(20, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::onTick20Seconds)
            )
            disposables.add(
                Observable.just(true).delay(30, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::onTick30Seconds)
            )
            disposables.add(
                Observable.just(true).delay(40, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::onTick40Seconds)
            )
            disposables.add(
                Observable.just(true).delay(50, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::onTick50Seconds)
            )
            disposables.add(
                Observable.just(true).delay(60, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { QueueService.onSecondTimeout(this, it) }
            )
        }
    }

    /**
     * One minute in milliseconds, the delay between heartbeat runs.
     */
    val handlerInterval = 60000L

    // Runs once a minute while queued: refreshes the waiting notification and counts minutes
    private val heartbeatRunnable = object : Runnable {
        // Re-posts itself on every run, so the loop continues until updateQueueState calls
        // removeCallbacksAndMessages(null). While waitingNumber is 0, the notification keeps its
        // loading text and only the minute count advances.
        override fun run() {
            Log.e("ananan", "heart beat")
            if (waitingNumber != 0L) {
                callback?.onWaitingUpdated(
                    waitingNumber = waitingNumber,
                    waitingMinutes = waitingMinutes
                )
                val message = serviceContext.getString(
                    R.string.enqueue_waiting,
                    waitingNumber,
                    waitingMinutes
                )
                showForegroundNotification(message)
            }

            // Counts after displaying. Example: after enqueue sets -1, the immediate first run
            // raises it to 0, the run 60 s later to 1, and so on.
            waitingMinutes += 1
            handler.postDelayed(this, handlerInterval)
        }
    }

    /**
     * Schedules InitActivity 100 ms ahead through AlarmManager and then ends the process with
     * System.exit(0). The alarm is what brings the app back up. FLAG_CANCEL_CURRENT replaces any
     * earlier restart intent with request code 123456.
     */
    fun restartApp() {
        val intent = Intent(this, InitActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT)

        val mgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
        System.exit(0)
    }

    /**
     * Starts a fresh wait. Without a profile or gender, the app is restarted instead. Otherwise it
     * starts the timers, resets the stored resume data, shows the loading notification, logs
     * analytics, resets the position and writes a new entry with a server timestamp.
     */
    fun enqueue(
        male: Boolean,
        female: Boolean,
        enqueueMinAge: Int,
        enqueueMaxAge: Int,
        enqueueDistance: Int?,
        callType: CallType
    ) {

        if (UserSession.profile == null) {
            restartApp()
            return
        }

        if (UserSession.profile?.gender == null) {
            restartApp()
            return
        }

        // Set before the heartbeat can start, so its first run reports minute 0.
        waitingMinutes = -1
        scheduleTimeouts(
            enqueueMaxAge = enqueueMaxAge,
            enqueueMinAge = enqueueMinAge,
            insideAgeRange = UserSession.profile?.age in enqueueMinAge..enqueueMaxAge
        )
        // Storing a fresh enqueue sets the VIP flags, createdAt and comeback count back to zero,
        // so resumeQueue is a no-op until a match records new values. The distance is written when
        // one is given and cleared otherwise.
        defaultPreferences(serviceContext).edit()
            .putBoolean("enqueueMale", male)
            .putBoolean("enqueueFemale", female)
            .putInt("enqueueMinAge", enqueueMinAge)
            .putInt("enqueueMaxAge", enqueueMaxAge)
            .putInt("vipTicket", 0)
            .putBoolean("vipTicketForFirstTime", false)
            .putLong("enqueueCreatedAt", 0L)
            .putInt("enqueueComeback", 0)
            .apply()
        // Removing the key, rather than storing a sentinel, is what lets resumeQueue read its -1
        // default and send a null distance.
        if (enqueueDistance != null) {
            defaultPreferences(serviceContext).edit()
                .putInt("enqueueDistance", enqueueDistance).apply()
        } else {
            defaultPreferences(serviceContext).edit().remove("enqueueDistance").apply()
        }

        val message = serviceContext.getString(R.string.enqueue_waiting_loading)
        showForegroundNotification(message)

        val queueFilters = mapOf(
            "male" to male.toString(),
            "female" to female.toString(),
            "userGender" to UserSession.profile?.gender!!,
            "minAge" to enqueueMinAge.toString(),
            "maxAge" to enqueueMaxAge.toString(),
            "distance" to enqueueDistance.toString()
        )
        // type is logged as the enum name, for example "VOICE" or "CHATROOM".
        val params = JSONObject()
        params.put("type", callType.name)
        AnalyticsLogger.logEvent(serviceContext, "enqueue", params)

        // A missing key counts as a first enqueue because the default is true; afterwards it is
        // stored as false.
        if (defaultPreferences(serviceContext).getBoolean(
                "firstTimeEnqueue",
                true
            )
        ) {
            defaultPreferences(serviceContext).edit()
                .putBoolean("firstTimeEnqueue", false)
                .apply()
        }

        // Reset to 0 so the first orderInQueue for the new entry is taken whatever its value.
        waitingNumber = 0
        callback?.onWaitingUpdated(
            waitingNumber = waitingNumber,
            waitingMinutes = waitingMinutes
        )

        // ServerValue.TIMESTAMP is a placeholder that the Firebase server replaces with its own
        // epoch milliseconds. The match handlers later read createdAt back as a Long.
        val queueModel = QueueModel(
            createdAt = ServerValue.TIMESTAMP,
            lookingFor = mapOf(
                "gender" to mapOf("male" to male, "female" to female),
                "action" to mapOf("listen" to true, "speak" to true),
                "age" to mapOf("min" to enqueueMinAge, "max" to enqueueMaxAge),
                "distance" to if (enqueueDistance != null) {
                    mapOf("min" to 0, "max" to enqueueDistance)
                } else {
                    null
                }
            ),
            myProfile = UserSession.profile
        )
        // The next waiting-change event is logged with isFirstWaitingNumber true.
        firstWaitingNumber = true
        this.callType = callType

        // Writes to the same references that subscribeQueues observes, so the write comes back
        // through onVoiceMatchResult or onChatroomMatchResult and moves that queue to IN_QUEUE.
        if (callType == CallType.VOICE) {
            DatabaseRefs.getCountryQueue().setValue(queueModel)
        } else if (callType == CallType.CHATROOM) {
            DatabaseRefs.getTextQueue().setValue(queueModel)
        }
    }

    /**
     * Sets vipTicket to 1 on the live entry, so the match handler's next snapshot reports the
     * ticket through onVipTicketChanged(true). It also stores the ticket in preferences so
     * resumeQueue carries it into a re-created entry. A null callType writes to the voice queue.
     * forFirstTime false leaves any existing first-time flag unchanged.
     */
    fun grantVipTicket(callType: CallType? = this.callType, forFirstTime: Boolean = false) {
        if (callType == CallType.CHATROOM) {
            DatabaseRefs.getTextQueue().child("vipTicket").setValue(1)
            if (forFirstTime) {
                DatabaseRefs.getTextQueue().child("vipTicketForFirstTime").setValue(true)
            }
        } else {
            DatabaseRefs.getCountryQueue().child("vipTicket").setValue(1)
            if (forFirstTime) {
                DatabaseRefs.getCountryQueue().child("vipTicketForFirstTime").setValue(true)
            }
        }
        defaultPreferences(serviceContext).edit().putInt("vipTicket", 1).apply()
        if (forFirstTime) {
            defaultPreferences(serviceContext).edit()
                .putBoolean("vipTicketForFirstTime", true).apply()
        }
    }

    /**
     * Removes both queue entries whichever one was used, and marks both queues NOT_IN_QUEUE. The
     * second updateQueueState call makes the two per-queue states agree, so the merged state
     * becomes NOT_IN_QUEUE and the heartbeat stops. matched is true only when called from the
     * match handlers.
     */
    fun dequeue(matched: Boolean = false) {
        val params = JSONObject()
        params.put("matched", matched)
        AnalyticsLogger.logEvent(serviceContext, "dequeue", params)
        DatabaseRefs.getCountryQueue().removeValue()
        DatabaseRefs.getTextQueue().removeValue()
        updateQueueState(QueueState.NOT_IN_QUEUE, CallType.VOICE)
        updateQueueState(QueueState.NOT_IN_QUEUE, CallType.CHATROOM)
        waitingNumber = 0
        callback?.onWaitingUpdated(
            waitingNumber = waitingNumber,
            waitingMinutes = waitingMinutes
        )
        if (!disposables.isUnsubscribed) {
            disposables.unsubscribe()
        }
        isForeground = false
        stopForeground(true)
        stopSelf()
    }

    /**
     * The connection callbacks do nothing. Binding with BIND_AUTO_CREATE in onCreate creates
     * FirebaseDatabaseService and keeps it running while this service holds the binding.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
    }

    override fun onServiceDisconnected(name: ComponentName) {
    }

    /**
     * Tapping the notification opens MainActivity with "from" set to "queueService". CLEAR_TOP
     * with SINGLE_TOP brings an existing instance forward instead of stacking a new one.
     * setOngoing keeps the user from swiping the notification away while queued.
     */
    fun buildNotification(message: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("from", "queueService")
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent = PendingIntent.getActivity(
            serviceInstance,
            pendingRequestCode,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )
        val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        val builder = createNotificationBuilder(this)
        builder.setLargeIcon(bitmap).setSmallIcon(R.drawable.ic_stat_onesignal_default)
            .setColor(ContextCompat.getColor(serviceInstance, R.color.colorAccent))
            .setContentTitle(getString(R.string.app_name))
            .setContentText(message)
            .setContentIntent(pendingIntent)

        builder.setOngoing(true)

        return builder.build()
    }

    /**
     * Used once from onCreate to fill UserSession.profile. A missing node sets the profile to
     * null, and cancellation is ignored.
     */
    private class UserProfileListener : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {

        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            UserSession.profile = dataSnapshot.getValue(Profile::class.java)
        }
    }

    /**
     * Every bind gets a new LocalBinder. All of them expose the same service through
     * serviceInstance.
     */
    override fun onBind(intent: Intent): IBinder? {
        return LocalBinder()
    }

    inner class LocalBinder : Binder() {
        val service: QueueService
            get() = serviceInstance
    }

    /**
     * Loads the profile only if it is absent, then subscribes to both queues, binds the database
     * service and starts listening to the server timestamp. An exception in any step skips the
     * steps after it without failing creation.
     */
    override fun onCreate() {
        super.onCreate()
        try {
            if (UserSession.profile == null) {
                DatabaseRefs.getUserPublicProfile().addListenerForSingleValueEvent(
                    UserProfileListener()
                )
            }
            subscribeQueues()
            bindService(
                Intent(this, FirebaseDatabaseService::class.java), this,
                Context.BIND_AUTO_CREATE
            )
            DatabaseRefs.getConfig().child("serverTimestamp").addValueEventListener(
                serverTimeListener
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Unbinds, closes the four queue streams, removes the timestamp listener and cancels pending
     * timers. An exception in one step skips the later ones, but super.onDestroy always runs
     * because it sits outside the try.
     */
    override fun onDestroy() {
        try {
            unbindService(this)
            disposeSubscriptions()
            DatabaseRefs.getConfig().child("serverTimestamp").removeEventListener(
                serverTimeListener
            )
            if (!disposables.isUnsubscribed) {
                disposables.unsubscribe()
            }

        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    /**
     * Also resolves to this service; it serves as the Context for preferences, strings and
     * analytics.
     */
    private val serviceContextLazy = lazy { this }

    val serviceContext: QueueService
        get() = serviceContextLazy.value

    /**
     * Each field stays null until subscribeQueues has run, so the safe calls make this usable even
     * when onCreate failed early.
     */
    fun disposeSubscriptions() {
        voiceMatchSubscription?.unsubscribe()
        chatroomWaitSubscription?.unsubscribe()
        chatroomMatchSubscription?.unsubscribe()
        waitSubscription?.unsubscribe()
    }

    /**
     * On each update of config/serverTimestamp, it stores the value in MyApplication.currentTime,
     * using 0 when the value is missing or not a Long. If UserSession.isVip() answers differently
     * after that change, it broadcasts subscriptionTimeExpired. It broadcasts
     * serverTimestampUpdated on every update.
     */
    private val serverTimeListener = object : ValueEventListener {
        override fun onCancelled(p0: DatabaseError) {
        }

        override fun onDataChange(p0: DataSnapshot) {
            val prevVip = UserSession.isVip()
            MyApplication.currentTime = p0.value as? Long ?: 0
            if (UserSession.isVip() != prevVip) {
                val intent = Intent(EventNames.subscriptionTimeExpired)
                LocalBroadcastManager.getInstance(this@QueueService).sendBroadcast(intent)
            }
            val intent = Intent(EventNames.serverTimestampUpdated)
            LocalBroadcastManager.getInstance(this@QueueService).sendBroadcast(intent)
        }
    }

    /**
     * Updates one queue's state and recomputes the merged one. IN_QUEUE or CONNECTING from either
     * queue wins at once. Any other state is taken only when both queues report it. Example: with
     * voice NOT_IN_QUEUE and chatroom IN_QUEUE, queueState stays IN_QUEUE; once chatroom is also
     * NOT_IN_QUEUE, it becomes NOT_IN_QUEUE.
     */
    fun updateQueueState(queueState: QueueState, callType: CallType) {
        if (queueState == QueueState.IN_QUEUE && !heartbeatStarted) {
            // post runs the heartbeat almost immediately, so the minute count starts at entry time
            // and not one minute later.
            handler.post(heartbeatRunnable)
            heartbeatStarted = true
        }
        if (callType == CallType.VOICE) {
            voiceState = queueState
        } else if (callType == CallType.CHATROOM) {
            chatroomState = queueState
        }
        // Leaving the queue only counts once both voice and chatroom queues agree
        if (queueState == QueueState.CONNECTING || queueState == QueueState.IN_QUEUE) {
            this.queueState = queueState
        } else if (queueState == voiceState && queueState == chatroomState) {
            this.queueState = queueState
        }
        // Leaving the queue drops the foreground, stops the service and clears every pending
        // Handler message, including the heartbeat. Clearing heartbeatStarted lets the next
        // IN_QUEUE start the heartbeat again.
        if (this.queueState == QueueState.NOT_IN_QUEUE) {
            isForeground = false
            stopForeground(true)
            stopSelf()
            handler.removeCallbacksAndMessages(null)
            heartbeatStarted = false
        }
        // The callback is notified on every call, even when the merged state did not change.
        callback?.onStateChanged(this.queueState)
    }

    companion object {
        /**
         * Fires with the 60-second timer and unsubscribes the whole timer group, cancelling
         * whatever is still pending in it.
         */
        fun onSecondTimeout(
            waitingService: QueueService,
            any: Boolean
        ) {
            if (!waitingService.disposables.isUnsubscribed) {
                waitingService.disposables.unsubscribe()
            }
        }

        fun onTick50Seconds(any: Boolean) {
        }

        fun onTick40Seconds(any: Boolean) {
        }

        fun onTick30Seconds(any: Boolean) {
        }

        fun onTick20Seconds(any: Boolean) {
        }

        /**
         * The minute-scale counterpart of onSecondTimeout, run by the 60-minute timer.
         */
        fun onMinuteTimeout(
            waitingService: QueueService,
            any: Boolean
        ) {
            if (!waitingService.disposables.isUnsubscribed) {
                waitingService.disposables.unsubscribe()
            }
        }

        fun onTick50Minutes(any: Boolean) {
        }

        fun onTick40Minutes(any: Boolean) {
        }

        fun onTick30Minutes(any: Boolean) {
        }

        fun onTick20Minutes(any: Boolean) {
        }

        /**
         * Handles each snapshot of the voice queue entry. A null entry marks voice NOT_IN_QUEUE.
         * An entry without a call means the user is still waiting, so it refreshes the VIP flag
         * and marks IN_QUEUE. An entry with a call is a match: it saves resume data, switches to
         * CONNECTING, starts the call for whichever side this user is on and then calls
         * dequeue(true).
         */
        fun onVoiceMatchResult(
            waitingService: QueueService,
            matchQueue: QueueModel?
        ) {
            if (matchQueue == null) {
                waitingService.updateQueueState(QueueState.NOT_IN_QUEUE, CallType.VOICE)
            } else {
                waitingService.callType = CallType.VOICE
                val call = matchQueue.call
                if (call == null) {
                    if (matchQueue.vipTicket > 0) {
                        waitingService.hasVipTicket = true
                        waitingService.callback?.onVipTicketChanged(true)
                    } else {
                        waitingService.hasVipTicket = false
                        waitingService.callback?.onVipTicketChanged(false)
                    }
                    waitingService.updateQueueState(QueueState.IN_QUEUE, CallType.VOICE)
                } else {
                    // Saves createdAt, now a Long written by the server, and increments the
                    // comeback count. Example: after enqueue stored 0, the first match stores 1,
                    // which lets resumeQueue pass its check.
                    waitingService.defaultPreferences(
                        waitingService.serviceContext
                    ).edit()
                        .putLong("enqueueCreatedAt", matchQueue.createdAt as Long)
                        .putInt(
                            "enqueueComeback",
                            waitingService.defaultPreferences(
                                waitingService.serviceContext
                            )
                                .getInt("enqueueComeback", 0) + 1
                        )
                        .apply()

                    // Set directly instead of through updateQueueState, so the heartbeat and the
                    // stop logic are not triggered by this step.
                    waitingService.queueState = QueueState.CONNECTING
                    waitingService.callback?.onStateChanged(waitingService.queueState)

                    MyApplication.sessionId = call["recordId"] as String
                    
                    // The user's uid decides the role: matching "caller" makes this side the
                    // caller with the callee as remote user; matching "callee" reverses it. If the
                    // uid matches neither, no call is started, but the entry is still dequeued
                    // below.
                    if (UserSession.getCurrentUser()?.uid == call["caller"]) {

                        waitingService.updateQueueState(QueueState.NOT_IN_QUEUE, CallType.VOICE)

                        val intent = Intent(
                            waitingService.serviceInstance,
                            CheckIsReadyToCallDialogActivity::class.java
                        )
                        intent.putExtra("type", "voice")
                        intent.putExtra("voiceService", call["voiceService"] as String)
                        intent.putExtra("recordId", call["recordId"] as String)
                        intent.putExtra("role", "caller")
                        intent.putExtra("remoteUserId", call["callee"] as String)
                        // A missing or non-map entry leaves nickname, gender and location null,
                        // and age 0.
                        val calleeProfile = call["calleeProfile"] as? HashMap<Any, Any>
                        intent.putExtra("nickname", calleeProfile?.get("nickname") as? String)
                        intent.putExtra("age", (calleeProfile?.get("age") as? Long ?: 0L).toInt())
                        intent.putExtra("gender", calleeProfile?.get("gender") as? String)
                        intent.putExtra("location", calleeProfile?.get("location") as? String)

                        // Needed because the activity is started from a service Context, not from
                        // an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // The VIP extras are added only when true, so a receiver reading them with
                        // a false default sees false otherwise. The first-time flag counts only
                        // when a ticket is present.
                        val VIPMatch = matchQueue.vipTicket > 0
                        val VIPMatchForFirstTime =
                            VIPMatch && matchQueue.vipTicketForFirstTime == true
                        if (VIPMatch) {
                            intent.putExtra("VIPMatch", true)
                        }
                        if (VIPMatchForFirstTime) {
                            intent.putExtra("VIPMatchForFirstTime", true)
                        }

                        // Gives the bound screen the first chance to take the call. A missing
                        // callback counts as false, and in that case the prepared dialog intent is
                        // started instead.
                        val started = waitingService.callback?.startCall(
                            "voice",
                            call["voiceService"] as String,
                            call["recordId"] as String,
                            "caller",
                            call["callee"] as String,
                            "",
                            VIPMatch, VIPMatchForFirstTime,
                            calleeProfile?.get("nickname") as? String,
                            calleeProfile?.get("gender") as? String,
                            (calleeProfile?.get("age") as? Long ?: 0L).toInt(),
                            calleeProfile?.get("location") as? String
                        ) ?: false
                        if (started != true) {
                            waitingService.startActivity(intent)
                        }
                    } else if (UserSession.getCurrentUser()?.uid == call["callee"]) {
                        waitingService.updateQueueState(QueueState.NOT_IN_QUEUE, CallType.VOICE)

                        val intent = Intent(
                            waitingService.serviceInstance,
                            CheckIsReadyToCallDialogActivity::class.java
                        )
                        intent.putExtra("type", "voice")
                        intent.putExtra("voiceService", call["voiceService"] as String)
                        intent.putExtra("recordId", call["recordId"] as String)
                        intent.putExtra("role", "callee")
                        intent.putExtra("remoteUserId", call["caller"] as String)
                        val callerProfile = call["callerProfile"] as? HashMap<Any, Any>
                        intent.putExtra("nickname", callerProfile?.get("nickname") as? String)
                        intent.putExtra("age", (callerProfile?.get("age") as? Long ?: 0L).toInt())
                        intent.putExtra("gender", callerProfile?.get("gender") as? String)
                        intent.putExtra("location", callerProfile?.get("location") as? String)

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        val VIPMatch = matchQueue.vipTicket > 0
                        val VIPMatchForFirstTime =
                            VIPMatch && matchQueue.vipTicketForFirstTime == true
                        if (VIPMatch) {
                            intent.putExtra("VIPMatch", true)
                        }
                        if (VIPMatchForFirstTime) {
                            intent.putExtra("VIPMatchForFirstTime", true)
                        }

                        val started = waitingService.callback?.startCall(
                            "voice",
                            call["voiceService"] as String,
                            call["recordId"] as String,
                            "callee",
                            call["caller"] as String,
                            "",
                            VIPMatch, VIPMatchForFirstTime,
                            callerProfile?.get("nickname") as? String,
                            callerProfile?.get("gender") as? String,
                            (callerProfile?.get("age") as? Long ?: 0L).toInt(),
                            callerProfile?.get("location") as? String
                        ) ?: false
                        if (started != true) {
                            waitingService.startActivity(intent)
                        }
                    }
                    // Runs for every entry that has a call, whichever branch ran before it. It
                    // removes both entries and ends the foreground service.
                    waitingService.dequeue(true)
                }
            }
        }

        fun onVoiceMatchError(throwable: Throwable) {
        }

        fun onVoiceWaitError(throwable: Throwable) {
        }

        /**
         * Handles each snapshot of the voice info node. A null value marks voice NOT_IN_QUEUE. A
         * missing orderInQueue ends the handler, and otherwise the best position seen so far is
         * kept. Example: with a current position of 5, a new 3 replaces it while a new 8 is
         * ignored. It then pushes the position to the callback, the notification and analytics.
         */
        fun onVoiceWaitingChanged(
            waitingService: QueueService,
            v: DataSnapshot
        ) {
            if (v.value == null) {
                waitingService.updateQueueState(QueueState.NOT_IN_QUEUE, CallType.VOICE)
            }
            val orderInQueue = v.child("orderInQueue").getValue() ?: return
            waitingService.callType = CallType.VOICE

            // orderInQueue must arrive as a Long; any other type makes this cast throw.
            val newWaitingNumber = orderInQueue as Long
            if (waitingService.waitingNumber == 0L || waitingService.waitingNumber > newWaitingNumber) {
                waitingService.waitingNumber = newWaitingNumber
            }

            waitingService.callback?.onWaitingUpdated(
                waitingNumber = waitingService.waitingNumber,
                waitingMinutes = waitingService.waitingMinutes
            )
            val message = waitingService.serviceContext.getString(
                R.string.enqueue_waiting,
                waitingService.waitingNumber, waitingService.waitingMinutes
            )
            waitingService.showForegroundNotification(message)

            val params = JSONObject()
            params.put("isFirstWaitingNumber", waitingService.firstWaitingNumber)
            params.put("waitingNumber", waitingService.waitingNumber)
            // Cleared right after logging, so only the first event after enqueue carries true.
            waitingService.firstWaitingNumber = false
            AnalyticsLogger.logEvent(waitingService.serviceContext, "queue waiting change", params)
        }

        fun onChatroomMatchError(throwable: Throwable) {
        }

        /**
         * Chatroom counterpart of onVoiceMatchResult. It reads the text queue entry, passes
         * chatroomId instead of a voice service, and on a match also increments the user's
         * matchChatroomCount through onQueueMatched.
         */
        fun onChatroomMatchResult(
            waitingService: QueueService,
            matchQueue: QueueModel?
        ) {
            if (matchQueue == null) {
                waitingService.updateQueueState(QueueState.NOT_IN_QUEUE, CallType.CHATROOM)
            } else {
                waitingService.callType = CallType.CHATROOM
                val call = matchQueue.call
                if (call == null) {
                    if (matchQueue.vipTicket > 0) {
                        waitingService.hasVipTicket = true
                        waitingService.callback?.onVipTicketChanged(true)
                    } else {
                        waitingService.hasVipTicket = false
                        waitingService.callback?.onVipTicketChanged(false)
                    }
                    waitingService.updateQueueState(QueueState.IN_QUEUE, CallType.CHATROOM)
                } else {
                    waitingService.defaultPreferences(
                        waitingService.serviceContext
                    ).edit()
                        .putLong("enqueueCreatedAt", matchQueue.createdAt as Long)
                        .putInt(
                            "enqueueComeback",
                            waitingService.defaultPreferences(
                                waitingService.serviceContext
                            )
                                .getInt("enqueueComeback", 0) + 1
                        )
                        .apply()

                    waitingService.queueState = QueueState.CONNECTING
                    waitingService.callback?.onStateChanged(waitingService.queueState)
                    // Reads the counter once; onQueueMatched then writes the incremented value
                    // back to the same reference.
                    RxFirebaseDatabase.observeSingleValueEvent(
                        DatabaseRefs.getUserPoint().child("matchChatroomCount")
                    ).subscribe(
                        { onQueueMatched(it) }, { onMatchCountError(it) }
                    )
                    val recordId = call["recordId"] as String
                    if (UserSession.getCurrentUser()?.uid == call["caller"]) {

                        waitingService.updateQueueState(QueueState.NOT_IN_QUEUE, CallType.CHATROOM)

                        val intent = Intent(
                            waitingService.serviceInstance,
                            CheckIsReadyToCallDialogActivity::class.java
                        )
                        // Chatroom extras carry chatroomId and no voiceService, which mirrors the
                        // arguments given to startCall below.
                        intent.putExtra("type", "chatroom")
                        intent.putExtra("recordId", call["recordId"] as String)
                        intent.putExtra("role", "caller")
                        intent.putExtra("remoteUserId", call["callee"] as String)
                        intent.putExtra("chatroomId", call["chatroomId"] as String)
                        val calleeProfile = call["calleeProfile"] as? HashMap<Any, Any>
                        intent.putExtra("nickname", calleeProfile?.get("nickname") as? String)
                        intent.putExtra("age", (calleeProfile?.get("age") as? Long ?: 0L).toInt())
                        intent.putExtra("gender", calleeProfile?.get("gender") as? String)
                        intent.putExtra("location", calleeProfile?.get("location") as? String)

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        val VIPMatch = matchQueue.vipTicket > 0
                        val VIPMatchForFirstTime =
                            VIPMatch && matchQueue.vipTicketForFirstTime == true
                        if (VIPMatch) {
                            intent.putExtra("VIPMatch", true)
                        }
                        if (VIPMatchForFirstTime) {
                            intent.putExtra("VIPMatchForFirstTime", true)
                        }

                        val started = waitingService.callback?.startCall(
                            "chatroom",
                            "",
                            call["recordId"] as String,
                            "caller",
                            call["callee"] as String,
                            call["chatroomId"] as String,
                            VIPMatch, VIPMatchForFirstTime,
                            calleeProfile?.get("nickname") as? String,
                            calleeProfile?.get("gender") as? String,
                            (calleeProfile?.get("age") as? Long ?: 0L).toInt(),
                            calleeProfile?.get("location") as? String
                        ) ?: false
                        if (started != true) {
                            waitingService.startActivity(intent)
                        }
                    } else if (UserSession.getCurrentUser()?.uid == call["callee"]) {

                        waitingService.updateQueueState(QueueState.NOT_IN_QUEUE, CallType.CHATROOM)

                        val intent = Intent(
                            waitingService.serviceInstance,
                            CheckIsReadyToCallDialogActivity::class.java
                        )
                        intent.putExtra("type", "chatroom")
                        intent.putExtra("recordId", call["recordId"] as String)
                        intent.putExtra("role", "callee")
                        intent.putExtra("remoteUserId", call["caller"] as String)
                        intent.putExtra("chatroomId", call["chatroomId"] as String)
                        val callerProfile = call["callerProfile"] as? HashMap<Any, Any>
                        intent.putExtra("nickname", callerProfile?.get("nickname") as? String)
                        intent.putExtra("age", (callerProfile?.get("age") as? Long ?: 0L).toInt())
                        intent.putExtra("gender", callerProfile?.get("gender") as? String)
                        intent.putExtra("location", callerProfile?.get("location") as? String)

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        val VIPMatch = matchQueue.vipTicket > 0
                        val VIPMatchForFirstTime =
                            VIPMatch && matchQueue.vipTicketForFirstTime == true
                        if (VIPMatch) {
                            intent.putExtra("VIPMatch", true)
                        }
                        if (VIPMatchForFirstTime) {
                            intent.putExtra("VIPMatchForFirstTime", true)
                        }

                        val started = waitingService.callback?.startCall(
                            "chatroom",
                            "",
                            call["recordId"] as String,
                            "callee",
                            call["caller"] as String,
                            call["chatroomId"] as String,
                            VIPMatch, VIPMatchForFirstTime,
                            callerProfile?.get("nickname") as? String,
                            callerProfile?.get("gender") as? String,
                            (callerProfile?.get("age") as? Long ?: 0L).toInt(),
                            callerProfile?.get("location") as? String
                        ) ?: false
                        if (started != true) {
                            waitingService.startActivity(intent)
                        }
                    }
                    // As in the voice path, this runs for every entry with a call and clears both
                    // queues.
                    waitingService.dequeue(true)
                }
            }
        }

        // Increments the chatroom match counter by one
        fun onQueueMatched(v: DataSnapshot) {
            val matchRef = v.ref
            // A missing or non-Long value counts as 0, so the first match writes 1.
            val matchValue = v.value as? Long ?: 0L

            val counter = matchValue + 1

            matchRef.setValue(counter)
        }


        fun onMatchCountError(throwable: Throwable) {
        }

        /**
         * Chatroom counterpart of onVoiceWaitingChanged, fed by the text queue info node. It
         * shares waitingNumber and firstWaitingNumber with the voice path.
         */
        fun onChatroomWaitingChanged(
            waitingService: QueueService,
            v: DataSnapshot
        ) {
            if (v.value == null) {
                waitingService.updateQueueState(QueueState.NOT_IN_QUEUE, CallType.CHATROOM)
            }
            val orderInQueue = v.child("orderInQueue").getValue() ?: return
            waitingService.callType = CallType.CHATROOM

            val newWaitingNumber = orderInQueue as Long
            if (waitingService.waitingNumber == 0L || waitingService.waitingNumber > newWaitingNumber) {
                waitingService.waitingNumber = newWaitingNumber
            }

            waitingService.callback?.onWaitingUpdated(
                waitingNumber = waitingService.waitingNumber,
                waitingMinutes = waitingService.waitingMinutes
            )
            val message = waitingService.serviceContext.getString(
                R.string.enqueue_waiting,
                waitingService.waitingNumber, waitingService.waitingMinutes
            )
            waitingService.showForegroundNotification(message)

            val params = JSONObject()
            params.put("isFirstWaitingNumber", waitingService.firstWaitingNumber)
            params.put("waitingNumber", waitingService.waitingNumber)
            waitingService.firstWaitingNumber = false
            AnalyticsLogger.logEvent(waitingService.serviceContext, "queue waiting change", params)
        }

        fun onChatroomWaitError(throwable: Throwable) {
        }
    }

    /**
     * Android O and later require a channel id, supplied by NotificationChannelHelper. Older
     * versions use the constructor without a channel.
     */
    fun createNotificationBuilder(context: Context): NotificationCompat.Builder {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(
                context, NotificationChannelHelper(context).channelId
            )
        } else {
            NotificationCompat.Builder(context)
        }
    }

}
