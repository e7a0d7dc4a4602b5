/*
 * Runs a timed one-to-one text chat between the local user and a matched remote user, using
 * Realtime Database paths for the messages and for a call record that both sides share. onCreate
 * reads the chatroom, record and role from intent extras, attaches listeners for messages, the
 * remote profile, and the remote side's leave flag and typing length, and starts a half-second
 * countdown timer. The chat ends through endChat when time runs out or the remote side leaves, or
 * through confirmLeave when the user exits. Both paths lead to a rating dialog that must be
 * submitted before the screen finishes. onDestroy marks this side as left, detaches the listeners
 * and opens the history screen.
 */
package app.cheers.chatroom

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import app.cheers.BaseActivity
import app.cheers.MyApplication
import app.cheers.R
import app.cheers.WrapContentLinearLayoutManager
import app.cheers.AnalyticsLogger
import app.cheers.formatDuration
import app.cheers.defaultPreferences
import app.cheers.inflateLayout
import app.cheers.showAlert
import app.cheers.showCancelOkDialog
import app.cheers.showProfileDialog
import app.cheers.data.DatabaseRefs
import app.cheers.data.PointEvent
import app.cheers.data.RewardManager
import app.cheers.data.UserSession
import app.cheers.data.model.MessageModel
import app.cheers.model.Profile
import app.cheers.history.HistoryActivity
import app.cheers.utils.MyRatingBar

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import kotlinx.android.synthetic.main.activity_chatroom.*

import org.json.JSONObject

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

class MatchChatroomActivity : BaseActivity() {
    /**
     * Shared by every instance: onCreate sets active to true and onDestroy sets it to false, so
     * isActive reports whether an instance is between those two calls.
     */
    companion object {
        private var active = false

        fun isActive(): Boolean {
            return active
        }
    }

    /**
     * Lets the elapsed call time be written only once, by whichever of showRatingDialog or endChat
     * runs first.
     */
    private var callTimeRecorded = false
    private var ratingDialog: AlertDialog? = null
    private var messageAdapter: MessageAdapter? = null
    /**
     * Set in onCreate; every elapsed and remaining time in this class is measured from it by wall
     * clock.
     */
    private var startTime: Long = 0
    private var timerSubscription: rx.Subscription? = null
    private var warningShown: Boolean = false
    private val chatroomId by lazy { intent.getStringExtra("chatroomId") }
    private val remoteUserId: String by lazy { intent.getStringExtra("remoteUserId") }
    private val recordId: String by lazy { intent.getStringExtra("recordId") }
    /**
     * Chat length in milliseconds, computed from a remote-config value in minutes when the
     * activity is constructed; for example, 5 gives 5 * 60 * 1000 = 300000.
     */
    private val duration = FirebaseRemoteConfig.getInstance().getLong("MATCH_CHATROOM_DURATION").toInt() * 60 * 1000
    private val vibrator by lazy { application.getSystemService(VIBRATOR_SERVICE) as Vibrator }
    /**
     * Selects this side's data node, role + "Data", for writes; the opposite node is listened to,
     * so "caller" writes callerData and watches calleeData.
     */
    private val role: String by lazy { intent.getStringExtra("role") }
    private val vipMatch: Boolean by lazy { intent.getBooleanExtra("VIPMatch", false) }
    private val vipMatchFirstTime: Boolean by lazy { intent.getBooleanExtra("VIPMatchForFirstTime", false) }
    private val recommendation: Boolean by lazy { intent.getBooleanExtra("isRecommendation", false) }
    private var nickname: String = ""
    private var gender: String? = ""
    /**
     * Once true, ticks stop the timer, endChat returns early, onResume does not restart the timer,
     * and confirmLeave finishes without asking.
     */
    private var chatEnded: Boolean = false
    private var rating: Int = 0

    /**
     * Before the chat ends, leaving needs confirmation: on OK it records this role as the
     * terminator and opens the rating dialog, and only submitting that dialog finishes the
     * activity.
     */
    fun confirmLeave() {
        if (chatEnded) {
            finish()
            return
        }

        showCancelOkDialog(this, ctx!!.getString(R.string.dialog_try_to_leave), {
            AnalyticsLogger.logEvent(ctx, "match chatroom click leave")
            DatabaseRefs.getCallRecord(recordId).child("terminator").setValue(role)
            showRatingDialog("", true)
        })
    }

    fun startTimer() {
        // Only one timer runs: onCreate and onResume both start it.
        timerSubscription?.unsubscribe()
        // The tick value is ignored, because remaining time is recomputed from startTime, so ticks
        // dropped under backpressure do not skew the countdown; ticks are delivered on the main
        // thread because they update views.
        timerSubscription = rx.Observable.interval(500L, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ tick -> onTimerTick(tick) }, { e -> onTimerError(e) })
    }

    override fun onBackPressed() {
        confirmLeave()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        active = true
        setContentView(R.layout.activity_chatroom)
        AnalyticsLogger.logEvent(ctx, "match chatroom")
        // Local per-device counter of chats opened, kept in default preferences.
        this.defaultPreferences(ctx).edit().putInt("callCount", this.defaultPreferences(ctx).getInt("callCount", 0) + 1).apply()
        recommendation
        FirebaseAnalytics.getInstance(ctx).setUserProperty("text_chat", "yes");

        uiMessageButton.setOnClickListener { view -> onSendClicked(this, view) }
        uiMessageEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each edit publishes the current text length to this side's typeLength, which the
                // remote's typeLengthListener reads; clearing the field after sending writes 0,
                // which hides the indicator on the other side.
                DatabaseRefs.getCallRecord(recordId).child(role + "Data").child("typeLength").setValue(s?.length)
            }

        });

        DatabaseRefs.getUserPublicProfile(remoteUserId).addListenerForSingleValueEvent(userListener)
        // Existing messages arrive through onChildAdded first, then new ones; onDestroy removes
        // the listener from a query built the same way.
        DatabaseRefs.getChatroomMessage(chatroomId).limitToLast(1000).addChildEventListener(messageListener)
        // stackFromEnd keeps the list anchored to the newest message at the bottom.
        uiMessages.layoutManager = WrapContentLinearLayoutManager(ctx).apply {
            stackFromEnd = true
        }

        startTime = System.currentTimeMillis()

        startTimer()

        DatabaseRefs.getUserCall().child(recordId).setValue(role);

        // Watches the opposite side's leave flag and typing length, never this side's own.
        if (role == "caller") {
            DatabaseRefs.getCallRecord(recordId).child("calleeData").child("isLeave").addValueEventListener(leaveListener)
            DatabaseRefs.getCallRecord(recordId).child("calleeData").child("typeLength").addValueEventListener(typeLengthListener)
        } else {
            DatabaseRefs.getCallRecord(recordId).child("callerData").child("isLeave").addValueEventListener(leaveListener)
            DatabaseRefs.getCallRecord(recordId).child("callerData").child("typeLength").addValueEventListener(typeLengthListener)
        }

        DatabaseRefs.getCallRecord(recordId).child("chatroomId").setValue(chatroomId);
        if (vipMatch && recordId != null) {
            RewardManager.recordVipMatch(recordId, vipMatchFirstTime)
        }

        // The match point event is recorded only for non-recommended matches in the "tw" region.
        if (!recommendation) {
            if (MyApplication.region == "tw") {
                RewardManager.recordPointEvent(PointEvent.MATCH_CHATROOM)
            }
        }

        uiExit.setOnClickListener { view -> onExitClicked(this, view) }

        // read the counter once and write it back incremented
        com.zenleren.rxfirebase.RxFirebaseDatabase.observeSingleValueEvent(DatabaseRefs.getUserPoint().child("callCount")).subscribe({ snapshot ->
            snapshot.ref.setValue((snapshot.value as? Long ?: 0L) + 1L)
        }, { })

        val deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // Same read-then-increment as the user counter, but keyed by the device's ANDROID_ID; a
        // missing value counts as 0, so the first write is 1, and errors are ignored.
        com.zenleren.rxfirebase.RxFirebaseDatabase.observeSingleValueEvent(DatabaseRefs.getDeviceProfile(deviceId).child("callCount")).subscribe({ snapshot ->
            snapshot.ref.setValue((snapshot.value as? Long ?: 0L) + 1L)
        }, { })

        DatabaseRefs.getCallRecord(recordId).child(role + "Data").child("isCallEstablished").setValue(true)
    }

    /**
     * Setting isLeave first triggers the remote side's leaveListener, which ends the chat there.
     * Listeners are removed from the same refs and query they were added to. History then opens
     * with the rating, which is 0 if none was submitted, and the nickname, which is empty if the
     * profile never loaded.
     */
    override fun onDestroy() {
        active = false
        timerSubscription?.unsubscribe()
        // Drops any pending typing-indicator hide so it cannot run after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        DatabaseRefs.getCallRecord(recordId).child(role + "Data").child("isLeave").setValue(true)
        DatabaseRefs.getChatroomMessage(chatroomId).limitToLast(1000).removeEventListener(messageListener)
        if (role == "caller") {
            DatabaseRefs.getCallRecord(recordId).child("calleeData").child("isLeave").removeEventListener(leaveListener)
            DatabaseRefs.getCallRecord(recordId).child("calleeData").child("typeLength").removeEventListener(typeLengthListener)
        } else {
            DatabaseRefs.getCallRecord(recordId).child("callerData").child("isLeave").removeEventListener(leaveListener)
            DatabaseRefs.getCallRecord(recordId).child("callerData").child("typeLength").removeEventListener(typeLengthListener)
        }


        var intent = Intent(ctx, HistoryActivity::class.java).also {
            it.putExtra("rate", this.rating)
            it.putExtra("nickname", this.nickname)
            startActivity(it)
        }
        super.onDestroy()
    }

    /**
     * Paused time still counts, because remaining time is derived from startTime when onResume
     * restarts the timer.
     */
    override fun onPause() {
        timerSubscription?.unsubscribe()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!chatEnded){
            startTimer()
        }
    }

    /**
     * With duration 300000 and 299000 ms elapsed, residualTime is 1000 and the label shows it; at
     * 300000 ms or more the chat ends with the time-up message.
     */
    private fun onTimerTick(it: Long?) {
        if (chatEnded) {
            timerSubscription?.unsubscribe()
            return
        }

        val residualTime = duration - (System.currentTimeMillis() - startTime)
        if (residualTime > 0) {
            uiMatchChatroomStatus.text = formatDuration(ctx, residualTime)

            // vibrate once when less than 30s remain
            if (!this.isFinishing) {
                // warningShown limits the vibration to once per chat, the first tick below 30000
                // ms.
                if (residualTime < 30000 && !warningShown) {
                    vibrator.vibrate(longArrayOf(100, 200, 100, 200), -1)
                    warningShown = true
                }
            }
        } else {
            endChat(ctx!!.getString(R.string.end_chat_time_is_up))
        }
    }

    private fun onTimerError(e: Throwable) {

    }

    /**
     * The guards stop endChat and confirmLeave from stacking two dialogs. The title puts endStatus
     * on its own line above the prompt; confirmLeave passes "" and gets the prompt alone. The
     * dialog cannot be cancelled, and submit stays disabled until the rating changes.
     */
    private fun showRatingDialog(endStatus:String , shouldExitAfterRating: Boolean) {
        if (isFinishing) {
            return
        }
        if (ratingDialog != null && ratingDialog!!.isShowing) {
            return
        }

        val layout = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.rating, null)
        val uiRating = layout.findViewById<MyRatingBar>(R.id.uiRating)
        val uiTags = layout.findViewById<RecyclerView>(R.id.uiTags)
        val adapter = TagsAdapter(ctx, gender)

        // A rating below 1 is pushed back to 1. The tag list is rebuilt for the new star count,
        // and submit is enabled.
        uiRating.setOnRatingBarChangeListener() { ratingBar, rating, fromUser ->
            if (rating < 1) {
                uiRating.rating = 1f
            }
            adapter.updateTagsForRating(rating.toInt())
            adapter.notifyDataSetChanged()
            // ratingDialog is set by then, because the bar can only change after the dialog below
            // is created and shown.
            ratingDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
        }

        uiTags.layoutManager = WrapContentLinearLayoutManager(ctx)
        uiTags.adapter = adapter

        ratingDialog = AlertDialog.Builder(ctx)
                .setTitle(endStatus + (if (endStatus.isNullOrEmpty()) "" else "\n") + ctx!!.getString(R.string.rate_match))
                .setView(layout)
                .setPositiveButton(ctx!!.getString(R.string.submit)) { dialog, which ->

                    if (adapter.getTag() != null) {
                        // The same rating map goes to both the report node and the review node of
                        // the remote user, with a server-side timestamp.
                        DatabaseRefs.getUserReport(friendUid = remoteUserId).setValue(mapOf("rate" to uiRating.rating, "tag" to adapter.getTag(), "createdAt" to ServerValue.TIMESTAMP))
                        DatabaseRefs.getUserReview(friendUid = remoteUserId).setValue(mapOf("rate" to uiRating.rating, "tag" to adapter.getTag(), "createdAt" to ServerValue.TIMESTAMP))
                    } else {
                        DatabaseRefs.getUserReport(friendUid = remoteUserId).setValue(mapOf("rate" to uiRating.rating, "createdAt" to ServerValue.TIMESTAMP))
                        DatabaseRefs.getUserReview(friendUid = remoteUserId).setValue(mapOf("rate" to uiRating.rating, "createdAt" to ServerValue.TIMESTAMP))
                    }

                    val properties = JSONObject()
                    properties.put("rate", uiRating.rating)
                    properties.put("tag", adapter.getTag())
                    AnalyticsLogger.logEvent(ctx, "match chatroom rate", properties)
                    // Kept for onDestroy, which passes it to the history screen.
                    rating = uiRating.rating.toInt()
                    // Marking the chat ended also stops any further tick work, since the timer may
                    // still be running after a leave during the chat.
                    if (shouldExitAfterRating) {
                        finish()
                        chatEnded = true
                        timerSubscription?.unsubscribe()
                    }
                }
                .setCancelable(false)
                .create()

        // set button text color
        ratingDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ctx.resources.getColor(R.color.colorPrimaryDarkFont))
        ratingDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ctx.resources.getColor(R.color.colorPrimaryDarkFont))

        ratingDialog?.setCanceledOnTouchOutside(false)
        ratingDialog?.show()

        // Elapsed time for this role, in milliseconds, written once.
        if (!callTimeRecorded) {
            DatabaseRefs.getCallRecord(recordId).child(role + "CallTime").setValue(System.currentTimeMillis() - startTime)
            callTimeRecorded = true
        }

        // force user to rate before exiting
        ratingDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
    }

    /**
     * Returns true when no message in the adapter comes from remoteUserId, including when no
     * adapter exists yet because the profile has not loaded; endChat uses this to decide on a
     * refund.
     */
    fun hasNoRemoteMessage(): Boolean {
        for (message in messageAdapter?.messages ?: ArrayList()) {
            if (message.from == remoteUserId) {
                return false
            }
        }
        return true
    }

    /**
     * Runs once per chat because of the chatEnded guard. It hides the send button, stops the timer
     * and records the call time. If the chat was too short or the remote side never wrote, it
     * shows an alert, records a refund and opens the rating after the alert closes; otherwise it
     * opens the rating directly.
     */
    fun endChat(endStatus: String) {
        if (this.chatEnded) {
            return
        }
        AnalyticsLogger.logEvent(this, "endChat")
        var currentStatus = uiMatchChatroomStatus?.text.toString()
        this.chatEnded = true

        uiMatchChatroomStatus.text = endStatus
        uiMessageButton.visibility = View.GONE

        timerSubscription?.unsubscribe();

        if (!callTimeRecorded) {
            DatabaseRefs.getCallRecord(recordId).child(role + "CallTime").setValue(System.currentTimeMillis() - startTime)
            callTimeRecorded = true
        }

        if (vipMatch) {
            // VIP matches count as too short below 40000 ms in any region.
            val insufficientTime = (System.currentTimeMillis() - startTime) < 40000 // less than 40s
            val message = ctx!!.getString(
                    if (insufficientTime) R.string.vip_match_insufficient_time
                    else R.string.vip_match_done,
                    nickname)
            if (insufficientTime || hasNoRemoteMessage()) {
                showAlert(ctx, message, {
                    showRatingDialog(endStatus, true)
                })
                if (recordId != null) {
                    RewardManager.recordVipMatchRefund(recordId, vipMatchFirstTime)
                }
            } else {
                showRatingDialog(endStatus, true)
            }
        } else {
            // Non-VIP matches count as too short only in "tw". For example, outside "tw", a 20 s
            // chat in which the remote side sent a message goes straight to rating with no refund.
            val insufficientTime = (System.currentTimeMillis() - startTime) < 40000 && MyApplication.region == "tw" // less than 40s
            val message = ctx!!.getString(
                    if (insufficientTime) R.string.match_chatroom_insufficient_time
                    else R.string.match_chatroom_done,
                    nickname)

            if (insufficientTime || hasNoRemoteMessage()) {
                showAlert(ctx, message, {
                    showRatingDialog(endStatus, true)
                })
                RewardManager.recordPointEvent(PointEvent.CALL_REFUND)
            } else {
                showRatingDialog(endStatus, true)
            }
        }
    }

    /**
     * The push key orders messages by time. The sender's own message reaches the screen through
     * messageListener like any other. lastMessage mirrors the latest text onto the chatroom node.
     * A signed-in user is required.
     */
    fun sendMessage(message: String) {
        val value: MutableMap<String, Any?> = HashMap()
        value.put("createdAt", ServerValue.TIMESTAMP)
        value["from"] = UserSession.getCurrentUser()!!.uid
        value["message"] = message
        DatabaseRefs.getChatroomMessage(chatroomId).push().setValue(value)
        trackMessageSent()
        DatabaseRefs.getChatroomData(chatroomId).child("lastMessage").setValue(message);
    }

    /**
     * Lifetime count of sent messages, stored in preferences; the analytics events fire only when
     * the count reaches exactly 30 or 80. Any gender other than "male" logs the female event, and
     * the profile gender must be non-null.
     */
    fun trackMessageSent() {
        val sendMsgsNum: Long = this.defaultPreferences(this).getLong("sendMsgsNum", 0) + 1
        this.defaultPreferences(this).edit().putLong("sendMsgsNum", sendMsgsNum).apply()

        when (sendMsgsNum) {
            30L -> analytics.logEvent(if (UserSession.profile?.gender!! == "male") "sendMsgs30Male" else "sendMsgs30Female", Bundle())
            80L -> analytics.logEvent(if (UserSession.profile?.gender!! == "male") "sendMsgs80Male" else "sendMsgs80Female", Bundle())
        }
    }

    /**
     * Empty input is ignored. Clearing the field afterwards also sends a typing length of 0
     * through the TextWatcher.
     */
    private fun onSendClicked(activity: MatchChatroomActivity, view: View) {
        if (activity.uiMessageEditText.text.isNullOrEmpty()) {
            return
        }
        AnalyticsLogger.logEvent(activity.ctx, "match chatroom send message")
        activity.sendMessage(activity.uiMessageEditText.text.toString())
        activity.uiMessageEditText.setText("")
        activity.uiMessageEditText.hint = ""
    }

    private fun onExitClicked(activity: MatchChatroomActivity, view: View) {
        activity.confirmLeave()
    }

    /**
     * Supplies the tag choices for the current star count and holds at most one selected tag. A
     * gender of "male" uses the male arrays; anything else, including null, uses the female
     * arrays.
     */
    inner class TagsAdapter(private val context: Context, private val gender: String?) : RecyclerView.Adapter<TagsAdapter.TagViewHolder>() {


        /**
         * Empty means no tag is selected.
         */
        private var tag: String = ""

        private var tags: Array<String> = emptyArray()

        private val star5Male: Array<String>

        private val star4Male: Array<String>
        private val star3Male: Array<String>
        private val star2Male: Array<String>
        private val star1Male: Array<String>

        private val star5Female: Array<String>
        private val star4Female: Array<String>

        private val star3Female: Array<String>

        private val star2Female: Array<String>
        private val star1Female: Array<String>

        fun getTag(): String {
            return tag
        }

        override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
            holder.bindTag(this.tags[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, position: Int): TagViewHolder {
            return TagViewHolder(parent)
        }

        fun setTag(tag: String) {
            this.tag = tag
        }

        /**
         * Ratings 5 down to 2 pick their own array, and any other value, such as 1, uses the star1
         * array. The selection is cleared because the old tag may not be in the new list.
         */
        fun updateTagsForRating(rating: Int) {
            tags = if (gender == "male") {
                when {
                    rating == 5 -> star5Male
                    rating == 4 -> star4Male
                    rating == 3 -> star3Male
                    rating == 2 -> star2Male
                    else -> star1Male
                }
            } else {
                when {
                    rating == 5 -> star5Female
                    rating == 4 -> star4Female
                    rating == 3 -> star3Female
                    rating == 2 -> star2Female
                    else -> star1Female
                }
            }
            tag = ""
        }

        override fun getItemCount(): Int {
            return tags.size
        }

        /**
         * All arrays are read from resources once, when the adapter is built for a dialog.
         */
        init {
            star5Male = context.resources.getStringArray(R.array.tag5Male)
            star4Male = context.resources.getStringArray(R.array.tag5Male)
            star3Male = context.resources.getStringArray(R.array.tag3Male)
            star2Male = context.resources.getStringArray(R.array.tag2Male)
            star1Male = context.resources.getStringArray(R.array.tag2Male)
            star5Female = context.resources.getStringArray(R.array.tag5Female)
            star4Female = context.resources.getStringArray(R.array.tag5Female)
            star3Female = context.resources.getStringArray(R.array.tag3Female)
            star2Female = context.resources.getStringArray(R.array.tag2Female)
            star1Female = context.resources.getStringArray(R.array.tag2Female)
        }

        /**
         * A row's radio button is checked only when its text equals the selected tag. A click
         * selects that tag and rebinds every row, so recycled rows behave as one single-choice
         * group.
         */
        inner class TagViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateLayout(R.layout.tag)) {
            fun bindTag(tag: String) {
                this.itemView.findViewById<RadioButton>(R.id.uiTag).also {
                    it.text = tag
                    it.isChecked = getTag() == tag
                    it.setOnClickListener {
                        setTag(tag)
                        this@TagsAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Read once from the remote public profile; a null profile changes nothing. It sets the
     * nickname, hint and gender, creates the message adapter on the first load with "male" as the
     * fallback gender, fills the header with age and localized gender, shows the profile dialog
     * right away, and lets the icon reopen it.
     */
    private val userListener: ValueEventListener = (object : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {

        }

        private fun openProfile(activity: MatchChatroomActivity, profile: Profile, view: View) {
            showProfileDialog(ctx, profile, true, false)
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            var profile = dataSnapshot.getValue(Profile::class.java) ?: return
            nickname = profile.nickname
            if (profile.gender == "male") {
                getString(R.string.male)
            } else if (profile.gender == "female") {
                getString(R.string.female)
            }
            uiMessageEditText.hint = ctx!!.getString(R.string.message_hint, nickname)

            gender = profile.gender

            if (messageAdapter == null) {
                messageAdapter = MessageAdapter(ctx, gender?.let { gender } ?: "male", true)
                uiMessages.adapter = messageAdapter
            }


            uiMatchChatroomNickname.text = nickname

            val gender = when (profile.gender) {
                "male" -> getString(R.string.male)
                "female" -> getString(R.string.female)
                else -> {
                    ""
                }
            }
            uiMatchChatroomProfile.text = "${profile.age} ${gender}"


            showProfileDialog(ctx, profile, true, false)
            uiIntroductionIcon.setOnClickListener { v -> openProfile(this@MatchChatroomActivity, profile, v) }
            uiIntroductionIcon.visibility = View.VISIBLE
        }
    })

    /**
     * Each child is read as a map of from, message and createdAt, where createdAt is the server
     * timestamp already resolved to a Long; after adding it, the list scrolls to the last item.
     */
    private val messageListener: ChildEventListener = object : ChildEventListener {
        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            var from = (dataSnapshot.value as HashMap<*, *>)["from"] as String
            var message = (dataSnapshot.value as HashMap<*, *>)["message"] as String
            var createdAt = (dataSnapshot.value as HashMap<*, *>)["createdAt"] as Long
            messageAdapter?.addMessage(MessageModel(dataSnapshot.key, from, message, createdAt))
            if (messageAdapter != null) {
                uiMessages.scrollToPosition(messageAdapter!!.itemCount - 1)
            }
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

        }

        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

    /**
     * A missing or non-Boolean value counts as false. endChat ignores calls after the first, so
     * repeated true events are harmless.
     */
    private val leaveListener: ValueEventListener = (object : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {

        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val isRemoteLeft = dataSnapshot.value as? Boolean ?: false

            if (isRemoteLeft) {
                endChat(ctx!!.getString(R.string.end_chat_friend_leave, nickname))
            }
        }
    })
    /**
     * Created while the activity is constructed, so it posts to the main looper; it times out the
     * typing indicator.
     */
    private val handler = Handler()
    /**
     * A non-zero length shows the typing indicator and restarts a 5000 ms hide timer, so typing at
     * 0 s and again at 3 s hides it at 8 s if nothing else changes; a length of 0 or a missing
     * value hides it at once.
     */
    private val typeLengthListener: (ValueEventListener) = (object : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {

        }


        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val remoteTypeLength = dataSnapshot.value as? Long ?: 0
            if (remoteTypeLength != 0L){
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    messageAdapter?.typing = false;
                    messageAdapter?.notifyDataSetChanged()
                },5000)
                messageAdapter?.typing = true;
                messageAdapter?.notifyDataSetChanged()
                if (messageAdapter != null) {
                    uiMessages.scrollToPosition(messageAdapter!!.itemCount - 1)
                }
            }else{
                messageAdapter?.typing = false;
                messageAdapter?.notifyDataSetChanged()
            }
        }
    })

}
