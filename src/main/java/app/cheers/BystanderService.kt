/*
 * Bound service that watches two Firebase queue nodes, "voice" and "chatroom", and turns their
 * changes into app actions. Under each node, the "recommendation" child is read as a map keyed by
 * uid, and the first candidate (or all nulls when the map is empty) goes to the one MatchListener
 * a client sets through LocalBinder. The "call" child, when it names the signed-in user as caller
 * or callee, opens CheckIsReadyToCallDialogActivity with the call details and then deletes that
 * whole queue node. acceptMatch writes the chosen uid under "accept". The queues are cleared
 * before the four listeners attach in onCreate, and again after they are detached in onDestroy.
 */
package app.cheers

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class BystanderService : Service() {
    /**
     * Lets the anonymous listeners and LocalBinder reach the service, since `this` inside an
     * object expression is the listener itself.
     */
    val self: BystanderService by lazy { this }

    override fun onCreate() {
        super.onCreate()

        // The delete is issued before the listeners are attached, so earlier queue contents are
        // not what the new listeners are meant to act on.
        resetQueues()

        DatabaseRefs.getBystanderQueue("voice").child("recommendation").addValueEventListener(recommendationVoiceListener)
        DatabaseRefs.getBystanderQueue("chatroom").child("recommendation").addValueEventListener(recommendationChatroomListener)
        DatabaseRefs.getBystanderQueue("voice").child("call").addValueEventListener(callVoiceListener)
        DatabaseRefs.getBystanderQueue("chatroom").child("call").addValueEventListener(callChatroomListener)
    }

    override fun onDestroy() {
        // Detaching needs the same instances that were attached, which is why the listeners are
        // kept as fields.
        DatabaseRefs.getBystanderQueue("voice").child("recommendation").removeEventListener(recommendationVoiceListener)
        DatabaseRefs.getBystanderQueue("chatroom").child("recommendation").removeEventListener(recommendationChatroomListener)
        DatabaseRefs.getBystanderQueue("voice").child("call").removeEventListener(callVoiceListener)
        DatabaseRefs.getBystanderQueue("chatroom").child("call").removeEventListener(callChatroomListener)

        resetQueues()

        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder = LocalBinder()

    /**
     * Holds a single receiver: setListener replaces the previous one. While it is null,
     * recommendation changes are dropped.
     */
    private var listener: MatchListener? = null

    interface MatchListener {
        fun onMatch(
            callType: QueueService.CallType?,
            uid: String?,
            nickname: String?,
            age: Int?,
            gender: String?
        )
    }

    fun setListener(listener: MatchListener?) {
        this.listener = listener
    }

    fun getListener(): MatchListener? = listener

    /**
     * A non-empty node is a map of uid to profile. The chosen uid is the first key in HashMap
     * iteration order, so with several candidates the code does not fix which one wins. Age must
     * come back as a Long, otherwise it becomes 0. A missing nickname or gender becomes the text
     * "null". Example: {"u1": {"nickname": "A", "age": 25}} gives onMatch(VOICE, "u1", "A", 25,
     * "null"). An empty node reports all nulls.
     */
    private val recommendationVoiceListener: ValueEventListener = (object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.value != null) {
                val uid =
                    (dataSnapshot.value as HashMap<String, Any>).keys.first()
                val nickname =
                    dataSnapshot.child(uid)?.child("nickname")?.value.toString()
                val age = ((dataSnapshot.child(uid)?.child("age")?.value as? Long) ?: 0L).toInt()
                val gender =
                    dataSnapshot.child(uid)?.child("gender")?.value.toString()

                listener?.onMatch(QueueService.CallType.VOICE, uid, nickname, age, gender)
            } else {
                listener?.onMatch(QueueService.CallType.VOICE, null, null, null, null)
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    })

    /**
     * Same extraction as the voice listener, tagged CHATROOM.
     */
    private val recommendationChatroomListener: ValueEventListener = (object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.value != null) {
                val uid = (dataSnapshot.value as HashMap<String, Any>).keys.first()
                val nickname =
                    dataSnapshot.child(uid)?.child("nickname")?.value.toString()
                val age = ((dataSnapshot.child(uid)?.child("age")?.value as? Long) ?: 0L).toInt()
                val gender =
                    dataSnapshot.child(uid)?.child("gender")?.value.toString()

                listener?.onMatch(QueueService.CallType.CHATROOM, uid, nickname, age, gender)
            } else {
                listener?.onMatch(QueueService.CallType.CHATROOM, null, null, null, null)
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    })

    /**
     * The call node carries caller, callee, voiceService and recordId. Whichever side matches the
     * signed-in uid sets the role, and the other side becomes remoteUserId. NEW_TASK is required
     * to start an activity from a service context. If the uid matches neither side, no screen
     * opens but the queue is still deleted.
     */
    private val callVoiceListener: ValueEventListener = (object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.value != null) {
                val currentUid = UserSession.getCurrentUser()?.uid
                if (currentUid ==
                    dataSnapshot.child("caller").value as String
                ) {
                    val intent =
                        Intent(self, CheckIsReadyToCallDialogActivity::class.java)
                    intent.putExtra("type", "voice")
                    intent.putExtra(
                        "voiceService",
                        dataSnapshot.child("voiceService").value as String
                    )
                    intent.putExtra("recordId", dataSnapshot.child("recordId").value as String)
                    intent.putExtra("role", "caller")
                    intent.putExtra("remoteUserId", dataSnapshot.child("callee").value as String)
                    intent.putExtra("isRecommendation", true)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } else if (currentUid ==
                    dataSnapshot.child("callee").value as String
                ) {
                    val intent =
                        Intent(self, CheckIsReadyToCallDialogActivity::class.java)
                    intent.putExtra("type", "voice")
                    intent.putExtra(
                        "voiceService",
                        dataSnapshot.child("voiceService").value as String
                    )
                    intent.putExtra("recordId", dataSnapshot.child("recordId").value as String)
                    intent.putExtra("role", "callee")
                    intent.putExtra("remoteUserId", dataSnapshot.child("caller").value as String)
                    intent.putExtra("isRecommendation", true)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }

                // Deletes the whole voice node, not just "call". The recommendation listener then
                // fires again with no data and reports all nulls, while this listener ignores the
                // now-empty node.
                DatabaseRefs.getBystanderQueue("voice").removeValue()
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    })

    /**
     * Like the voice call listener, but it also passes chatroomId. Here voiceService is optional
     * and may be null.
     */
    private val callChatroomListener: ValueEventListener = (object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.value != null) {
                val currentUid = UserSession.getCurrentUser()?.uid
                if (currentUid ==
                    dataSnapshot.child("caller").value as String
                ) {
                    val intent =
                        Intent(self, CheckIsReadyToCallDialogActivity::class.java)
                    intent.putExtra("type", "chatroom")
                    intent.putExtra(
                        "voiceService",
                        dataSnapshot.child("voiceService").value as? String
                    )
                    intent.putExtra("recordId", dataSnapshot.child("recordId").value as String)
                    intent.putExtra("role", "caller")
                    intent.putExtra("remoteUserId", dataSnapshot.child("callee").value as String)
                    intent.putExtra("chatroomId", dataSnapshot.child("chatroomId").value as String)
                    intent.putExtra("isRecommendation", true)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } else if (currentUid ==
                    dataSnapshot.child("callee").value as String
                ) {
                    val intent =
                        Intent(self, CheckIsReadyToCallDialogActivity::class.java)
                    intent.putExtra("type", "chatroom")
                    intent.putExtra(
                        "voiceService",
                        dataSnapshot.child("voiceService").value as? String
                    )
                    intent.putExtra("recordId", dataSnapshot.child("recordId").value as String)
                    intent.putExtra("role", "callee")
                    intent.putExtra("remoteUserId", dataSnapshot.child("caller").value as String)
                    intent.putExtra("chatroomId", dataSnapshot.child("chatroomId").value as String)
                    intent.putExtra("isRecommendation", true)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }

                DatabaseRefs.getBystanderQueue("chatroom").removeValue()
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    })

    inner class LocalBinder : Binder() {
        fun getService(): BystanderService = self
    }

    /**
     * The target queue follows the "matchType" preference, defaulting to "voice". For example,
     * with "chatroom" stored, the uid is written to the chatroom node's "accept" child.
     */
    fun acceptMatch(uid: String) {
        val matchType = defaultPreferences(
            this
        ).getString("matchType", "voice")

        DatabaseRefs
            .getBystanderQueue(matchType).child("accept").setValue(uid)
    }

    fun idle() {}

    fun clearQueues() {
        DatabaseRefs.getBystanderQueue("voice").removeValue()
        DatabaseRefs.getBystanderQueue("chatroom").removeValue()
    }

    /**
     * Removes both queue nodes, the same writes as clearQueues. It runs on both create and
     * destroy.
     */
    fun resetQueues() {
        DatabaseRefs.getBystanderQueue("voice").removeValue()
        DatabaseRefs.getBystanderQueue("chatroom").removeValue()
    }
}
