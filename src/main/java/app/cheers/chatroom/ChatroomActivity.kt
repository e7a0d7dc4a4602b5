/*
 * Runs a two-person chat screen on top of Firebase Realtime Database. It reads the whole message
 * node once, then listens for each new message, and pages older messages from a cache node when
 * the user scrolls to the top. It sends text and photo messages. A shared "call" child of the
 * chatroom data carries a friend-call handshake: the inviter writes WAITING with its own uid as
 * caller, the callee answers with CONNECTING and a new call record, and each side then opens the
 * voice screen in its own role. The listeners and loaders share oldestMessageTime,
 * shownMessageIds, messageCount and the loading flags, so a message id reaches the adapter only
 * once. onCreate attaches the listeners and onDestroy removes the call and new-message ones.
 */
package app.cheers.chatroom

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.recyclerview.widget.RecyclerView

import app.cheers.BaseActivity
import app.cheers.AnalyticsLogger
import app.cheers.MyApplication
import app.cheers.R
import app.cheers.WrapContentLinearLayoutManager
import app.cheers.formatDuration
import app.cheers.toCompressedStream
import app.cheers.defaultPreferences
import app.cheers.showAlert
import app.cheers.showCancelOkDialog
import app.cheers.showProfileDialog
import app.cheers.showToast
import app.cheers.data.DatabaseRefs
import app.cheers.data.PointEvent
import app.cheers.data.RewardManager
import app.cheers.data.UserSession
import app.cheers.data.model.MessageModel
import app.cheers.model.Profile
import app.cheers.sinch.SinchVoiceActivity

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.view.IconicsImageView
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.MemoryPolicy

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import com.mikepenz.iconics.IconicsDrawable

import org.json.JSONObject

import java.io.File
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

/**
 * Screen for one chatroom, named by the "cid" extra. The extras are read lazily, so each value is
 * bound to the intent that created this instance.
 */
class ChatroomActivity : BaseActivity() {

    /**
     * Built on first use. The adapter gets the friend's gender.
     */
    val messageAdapter: MessageAdapter by lazy {
        MessageAdapter(ctx, friendGenderProvider)
    }

    val cid by lazy {
        intent.getStringExtra("cid")
    }

    /**
     * Without the extra, this falls back to the opposite of the user's gender. A "female" profile
     * gives "male"; any other value, including no profile, gives "female".
     */
    val friendGenderProvider: String by lazy {
        intent.getStringExtra("friendGender") ?: (if (UserSession.profile?.gender == "female") "male" else "female")
    }

    val from by lazy {
        intent.getStringExtra("from")
    }

    val displayNicknameProvider by lazy {
        intent.getStringExtra("displayNickname")
    }

    /**
     * 0 means the chatroom has no end time, and onCreate then shows no countdown.
     */
    val chatroomEndTime: Long by lazy {
        intent.getLongExtra("chatroomEndTime", 0L)
    }

    /**
     * Read by both call-menu visibility checks; a true value hides the call item.
     */
    var inFriendCall: Boolean = false
        private set
    /**
     * True while an initial or older-history query is pending. The scroll listener asks for no
     * further page while it is set.
     */
    var loadingMessages = false
    /**
     * Counts the history messages inserted since the current load began. It is also the adapter
     * index for the next inserted one. Each loader resets it to 0.
     */
    var messageCount = 0
    /**
     * Stays false until the initial load has finished, so scrolling cannot request older pages
     * before the first batch is in.
     */
    var canLoadMore = false

    /**
     * Filled on the first chatroomListener callback. Call acceptance, the caller's voice screen
     * and showFriendInfo all do nothing while it is null.
     */
    var remoteUserId: String? = null

    var callMenuItem: MenuItem? = null
        private set
    var interstitialMenuItem: MenuItem? = null
        private set

    private var interstitialAd: MoPubInterstitial? = null
    private var pollSubscription: Subscription? = null
    private var timerSubscription: Subscription? = null

    /**
     * Name of the last CallState seen on the "call" node. The invite paths check it so a second
     * WAITING is not written over a pending one.
     */
    var callStatus: String = CallState.NONE.name
    /**
     * Nullable because the "mute" value is read with as?. A non-Boolean value becomes null, which
     * shows as not muted.
     */
    var muteStatus: Boolean? = false
    /**
     * Matched in onActivityResult to post the length of a finished friend call.
     */
    val friendCallRequestCode = 1823
    var shouldShowInterstitial = true
    /**
     * Matched in onActivityResult to open the photo preview.
     */
    val photoRequestCode = 8369
    /**
     * Page size for older history. A returned page of any other size ends paging.
     */
    val messagePageSize = 60
    /**
     * The camera intent is told to write to this fixed file in the public DCIM directory.
     * onActivityResult falls back to it when the result has no data URI. Each capture reuses the
     * same file.
     */
    val cameraPhotoUri: Uri = Uri.fromFile(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "cheers.png"))!!

    val deletedByMe: Boolean by lazy {
        intent.getBooleanExtra("isDeletedByMe", false)
    }
    val canChat: Boolean by lazy {
        intent.getBooleanExtra("canChat", true)
    }
    /** Set once the other participant's "leave" arrives; calling stays off from then on. */
    private var friendLeft = false
    /**
     * Ids already given to the adapter. The live listener and the history loader both check and
     * fill it, so a message returned by both queries appears once.
     */
    var shownMessageIds: MutableMap<String, Boolean> = LinkedHashMap()
        private set
    /**
     * Becomes false when an older-history page comes back short. From then on loadMoreMessages
     * returns at once.
     */
    var canLoadHistory: Boolean = true

    /**
     * Gets every change of the chatroom's "call" node. It shows the in-screen call dialog while
     * the status is WAITING and opens the voice screen for the caller once the status is
     * CONNECTING.
     */
    private val callListener =
        object : ValueEventListener {
            // Callee side of the handshake. On API 23 and up without microphone permission, it
            // only asks (request code 13) and returns, so the user must tap accept again.
            // Otherwise it pushes a call record with both profiles and a server timestamp, and
            // opens the voice screen as callee with that record id. It then writes CONNECTING, the
            // record id and the original caller to the call node.
            private fun acceptFriendCall(callerId: String) {
                if (Build.VERSION.SDK_INT >= 23 && PermissionChecker.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != 0) {
                    ActivityCompat.requestPermissions(activity, arrayOf("android.permission.RECORD_AUDIO"), 13)
                    return
                }
                JSONObject().apply {
                    put("cid", cid)
                    put("from", from)
                }.also {
                    AnalyticsLogger.logEvent(ctx, "accept friend call", it)
                }
                // Returns before any record is written while the other participant is unknown. The
                // analytics event above has already been logged by then.
                if (remoteUserId == null) return
                // push() makes a new unique key on the client. That key ties together the call
                // record, the callee's voice screen and the chatroom's call node.
                val ref = DatabaseRefs.getCallRoot().push()
                val recordId = ref.key
                val calleeProfile = mapOf(
                    "age" to UserSession.profile?.age,
                    "gender" to UserSession.profile?.gender,
                    "nickname" to UserSession.profile?.nickname
                )
                val callerProfile = mapOf(
                    "gender" to friendGenderProvider,
                    "nickname" to displayNicknameProvider
                )
                val data = mapOf(
                    "callee" to UserSession.getCurrentUser()?.uid,
                    "calleeProfile" to calleeProfile,
                    "caller" to remoteUserId,
                    "callerProfile" to callerProfile,
                    "createdAt" to ServerValue.TIMESTAMP,
                    "isFriendCall" to true
                )
                // The record is written only when a key exists. The voice screen gets the same
                // possibly-null id.
                if (recordId != null) {
                    DatabaseRefs.getCallRecord(recordId).setValue(data)
                }
                val intent = Intent(ctx, SinchVoiceActivity::class.java).apply {
                    putExtra("voiceService", "sinch")
                    putExtra("remoteUserId", remoteUserId)
                    putExtra("role", "callee")
                    putExtra("fromActivity", "chatroom")
                    putExtra("recordId", recordId)
                }
                startActivity(intent)
                // Written after the callee's voice screen is started. The caller's listener then
                // sees CONNECTING with its own uid and starts its side.
                DatabaseRefs.getChatroomData(cid).child("call").setValue(mapOf("callStatus" to CallState.CONNECTING.name, "callRecordId" to recordId, "caller" to callerId))
            }

            // Used both when the inviter cancels and when the invitee declines. It sets the status
            // to NONE, hides the dialog and posts a chat message naming the current user.
            private fun endFriendCall() {
                resetCallState()
                val message = ctx!!.getString(R.string.message_end_friend_call, UserSession.profile?.nickname)
                sendMessage(message)
            }

            // The status is turned into text with toString(), so a missing value becomes the
            // string "null" and goes to the non-WAITING branch.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val status = (dataSnapshot.child("callStatus")?.value).toString()
                (dataSnapshot.child("lastCallTime")?.value as? Long)?.toLong()
                // The caller uid as text; it is compared with the current uid to tell an outgoing
                // invite from an incoming one.
                val callerId = dataSnapshot.child("caller")?.value.toString()
                callStatus = status
                if (status == CallState.WAITING.name) {
                    // If this client disconnects while the invite is pending, the server sets the
                    // status back to NONE. The other side then sees NONE and its dialog closes.
                    DatabaseRefs.getChatroomData(cid).child("call").child("callStatus").onDisconnect().setValue(CallState.NONE.name)
                    if (callerId != null) {
                        findViewById<RelativeLayout>(R.id.call_dialog).visibility = View.VISIBLE
                        callMenuItem?.isVisible = false
                        // For an outgoing invite the dialog has no accept button, only cancel.
                        if (callerId == UserSession.getCurrentUser()?.uid) {
                            findViewById<TextView>(R.id.uiOk).visibility = View.GONE
                            findViewById<TextView>(R.id.call_dialog_title).text = ctx!!.getString(R.string.message_outgoing_call, displayNicknameProvider)
                        } else {
                            findViewById<TextView>(R.id.uiOk).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.call_dialog_title).text = ctx!!.getString(R.string.message_incoming_call, displayNicknameProvider)
                            // Set again on every WAITING update, replacing the earlier click
                            // listener with one bound to the current caller.
                            findViewById<TextView>(R.id.uiOk).setOnClickListener { acceptFriendCall(callerId) }
                        }
                        findViewById<RelativeLayout>(R.id.uiCancel).setOnClickListener {
                            endFriendCall()
                        }
                    }
                } else {
                    // Caller side: the callee has written CONNECTING and named this user as
                    // caller. The caller opens the voice screen with the record id from the node,
                    // and the result comes back under friendCallRequestCode. resetCallState then
                    // writes NONE, so this branch does not run twice for one call.
                    if (status == CallState.CONNECTING.name && callerId == UserSession.getCurrentUser()?.uid) {
                        Log.e("ananan", "hihi")
                        if (remoteUserId == null) return
                        val intent = Intent(ctx, SinchVoiceActivity::class.java).apply {
                            putExtra("voiceService", "sinch")
                            putExtra("remoteUserId", remoteUserId)
                            putExtra("role", "caller")
                            putExtra("fromActivity", "chatroom")
                            putExtra("recordId", dataSnapshot.child("callRecordId")?.value.toString())
                            putExtra("isConsumer", true)
                        }
                        startActivityForResult(intent, friendCallRequestCode)
                        resetCallState()
                        return
                    }
                    // Any other status, such as NONE or CONNECTING as seen by the callee, closes
                    // the dialog and recomputes whether the call item shows.
                    findViewById<RelativeLayout>(R.id.call_dialog).visibility = View.GONE
                    // Same rule as in onCreateOptionsMenu: calling is offered only when chat is
                    // allowed, the room was not deleted by this user, the friend has not left and
                    // no friend call is running.
                    callMenuItem?.isVisible = !(!canChat || deletedByMe || friendLeft || inFriendCall)
                }
            }

            override fun onCancelled(p0: DatabaseError) {}
        }

    /**
     * Used for a single read in onCreate. It finds remoteUserId, shows the friend's profile once
     * per chatroom where required, blocks input if the friend has left, and sets the mute icon.
     */
    private val chatroomListener =
        object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (remoteUserId == null) {
                    // the other participant is the first one that is not the current user
                    remoteUserId = dataSnapshot.child("participant")?.children
                        ?.firstOrNull { it.key != UserSession.getCurrentUser()?.uid }?.key
                    // Offline-match rooms, and other rooms in the "us" region, each have their own
                    // preference key per cid, so the profile dialog pops up once per room.
                    if (from == "offlineMatch") {
                        if (cid != null) {
                            if (!defaultPreferences(ctx!!).getBoolean("SHOW_INFO_$cid", false)) {
                                showFriendInfo(false)
                                defaultPreferences(ctx!!).edit().putBoolean("SHOW_INFO_$cid", true).apply()
                            }
                        }
                    } else if (MyApplication.region == "us" && cid != null) {
                        if (!defaultPreferences(ctx!!).getBoolean("SHOW_FRIEND_INFO_$cid", false)) {
                            showFriendInfo(false)
                            defaultPreferences(ctx!!).edit().putBoolean("SHOW_FRIEND_INFO_$cid", true).apply()
                        }
                    }
                    // Only the presence of a "leave" entry counts, not its value. Input and photo
                    // sending are then turned off for the rest of the screen's life.
                    if (remoteUserId != null) {
                        val leave = dataSnapshot.child("participant")?.child(remoteUserId!!)?.child("leave")?.value
                        if (leave != null) {
                            findViewById<EditText>(R.id.uiMessageEditText).hint = ctx!!.getString(R.string.friend_left_hint)
                            findViewById<EditText>(R.id.uiMessageEditText).isEnabled = false
                            findViewById<IconicsImageView>(R.id.uiAddPhoto).visibility = View.GONE
                            friendLeft = true
                            callMenuItem?.isVisible = false
                        }
                    }
                }
                // The mute value is read only for a signed-in user; otherwise muteStatus keeps its
                // earlier value.
                if (UserSession.getCurrentUser() != null) {
                    val mute = dataSnapshot.child("participant")?.child(UserSession.getCurrentUser()!!.uid)?.child("mute")
                    if (mute != null) {
                        muteStatus = dataSnapshot.child("participant")?.child(UserSession.getCurrentUser()!!.uid)
                            ?.child("mute")?.value as? Boolean
                    }
                }
                // Only an explicit true shows the mute icon; false or null hides it.
                if (muteStatus == true) {
                    findViewById<IconicsImageView>(R.id.uiMute).visibility = View.VISIBLE
                } else {
                    findViewById<IconicsImageView>(R.id.uiMute).visibility = View.GONE
                }
            }

            override fun onCancelled(p0: DatabaseError) {}
        }

    /**
     * Attached to the last message by createdAt. It gets the newest existing message once when
     * attached, then each message added later. Each message can lower oldestMessageTime, and is
     * appended at the bottom and scrolled into view unless its id is already shown.
     */
    private val newMessageListener =
        object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // "type" is stored as a Long and narrowed to Int. "imageUri" becomes a Uri only
                // when it is present as a string, and is null otherwise.
                val message = MessageModel(
                    dataSnapshot.key,
                    (dataSnapshot.value as HashMap<String, Any>)["from"] as String,
                    (dataSnapshot.value as HashMap<String, Any>)["message"] as String,
                    (dataSnapshot.value as HashMap<String, Any>)["createdAt"] as Long,
                    ((dataSnapshot.value as HashMap<String, Any>)["type"] as? Long)?.toInt(),
                    if (((dataSnapshot.value as HashMap<String, Any>)["imageUri"] as? String) == null) null
                    else Uri.parse((dataSnapshot.value as HashMap<String, Any>)["imageUri"] as? String)
                )
                // A message with no createdAt counts as MAX_VALUE and never lowers the bound for
                // older pages.
                if ((message.createdAt?.toDouble() ?: Double.MAX_VALUE) < oldestMessageTime) {
                    oldestMessageTime = message.createdAt?.toDouble() ?: Double.MAX_VALUE
                }
                // An id already inserted by a history load is not added again at the bottom.
                if (message.message_id != null && shownMessageIds[message.message_id] != true) {
                    messageAdapter.addMessage(message)
                    findViewById<RecyclerView>(R.id.uiMessages).scrollToPosition(messageAdapter.itemCount - 1)
                    shownMessageIds[message.message_id] = true
                }
            }

            override fun onCancelled(p0: DatabaseError) {}

            override fun onChildChanged(p0: DataSnapshot, previousChildName: String?) {}

            override fun onChildMoved(p0: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(p0: DataSnapshot) {}
        }

    /**
     * Gets the whole message node in one read and inserts it as history. It then turns on paging
     * and clears the loading flag.
     */
    private val initialMessagesListener =
        object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                addHistoryMessages(p0)
                // messageCount here is the number of messages newly inserted by this load. At 50
                // or more, the chatroom's updateTime is stamped with the server time.
                if (messageCount >= 50) {
                    DatabaseRefs.getChatroomData(cid).child("updateTime").setValue(ServerValue.TIMESTAMP)
                }
                canLoadMore = true
                loadingMessages = false
                val count = p0.children?.count()
                // An empty message node goes straight to the older cache, because the scroll
                // listener never fires when the list has nothing to scroll.
                if (count != null && count == 0) {
                    loadMoreMessages()
                }
            }

            override fun onCancelled(p0: DatabaseError) {}
        }

    /**
     * Handles one page of older messages from the cache node.
     */
    private val moreMessagesListener =
        object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                val count = p0.children?.count()
                // a page shorter than the page size means there is no older history
                if (count == null || count != messagePageSize) {
                    canLoadHistory = false
                }
                // Inserted after the paging flag is set, then loadingMessages is cleared last so
                // scrolling may ask for the next page. For example, with messagePageSize 60, a
                // page of 60 keeps paging on, while a page of 42 is shown and stops it.
                addHistoryMessages(p0)
                loadingMessages = false
            }

            override fun onCancelled(p0: DatabaseError) {}
        }

    /**
     * Smallest createdAt seen from any source, as a Double. It starts at MAX_VALUE so the first
     * message always lowers it. For example, if the shown messages have createdAt 1000 and 1500,
     * it holds 1000 and the next page ends at 999.
     */
    var oldestMessageTime: Double = Double.MAX_VALUE

    /**
     * Writes NONE to the shared call status and hides the dialog; both clients' call listeners
     * then see NONE. It runs when a call ends, after the caller opens the voice screen, and in
     * onDestroy, so leaving the screen cancels a pending invite.
     */
    fun resetCallState() {
        if (cid != null) {
            DatabaseRefs.getChatroomData(cid).child("call").child("callStatus").setValue(CallState.NONE.name)
        }
        findViewById<RelativeLayout>(R.id.call_dialog).visibility = View.GONE
    }

    /**
     * Loads only when an ad exists and is not ready yet. A null ad yields null, which is not
     * false, so nothing happens. It is polled from onResume and called again after each dismissal.
     */
    fun loadInterstitial() {
        if (interstitialAd?.isReady == false) {
            interstitialAd?.load()
        }
    }

    /**
     * Pushes a text message under a new key with the server timestamp. The message is not added to
     * the adapter here; it reaches the screen through newMessageListener. The method then counts
     * the send and sets this user's "send" flag. A signed-in user is needed, because the uid is
     * read with !!.
     */
    fun sendMessage(messageText: String) {
        val map = HashMap<String, Any?>()
        map["createdAt"] = ServerValue.TIMESTAMP
        map["from"] = UserSession.getCurrentUser()!!.uid
        map["type"] = MessageAdapter.getTextType()
        map["message"] = messageText
        DatabaseRefs.getChatroomMessage(cid).push().setValue(map)
        trackSentMessage()
        if (UserSession.getCurrentUser() != null) {
            DatabaseRefs.getChatroomData(cid).child("participant").child(UserSession.getCurrentUser()?.uid!!).child("send").setValue(true)
        }
    }

    /**
     * Logs the event, then shows a dialog previewing the picked or captured image. Send uploads it
     * and writes an image message; cancel just closes the dialog.
     */
    fun showPhotoPreview(uri: Uri) {
        JSONObject().apply {
            put("cid", cid)
            put("from", from)
        }.also {
            AnalyticsLogger.logEvent(ctx, "send photo", it)
        }
        // Returns before building the dialog if the activity is finishing. The analytics event has
        // already been logged.
        if (ctx!!.isFinishing) return
        val dialog = Dialog(ctx)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_photo_preview)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(true)
        val imageView = dialog.findViewById<ImageView>(R.id.uiImage)
        val sendButton = dialog.findViewById<TextView>(R.id.uiOk)
        val cancelButton = dialog.findViewById<TextView>(R.id.uiCancel)
        val progressBar = dialog.findViewById<ProgressBar>(R.id.uiProgressBar)
        // The memory cache is skipped, so a new camera capture at the same file URI shows its new
        // contents. The spinner hides only when loading succeeds.
        Picasso.get().load(uri)
            .memoryPolicy(MemoryPolicy.NO_CACHE)
            .transform(RoundedCornersTransformation(48, 0))
            .into(imageView, object : Callback {
                override fun onSuccess() {
                    progressBar.visibility = View.GONE
                }

                override fun onError(e: Exception?) {}
            })
        sendButton.setOnClickListener {
            // The message key is reserved first, so the stored photo and its chat message share
            // one id.
            val photoPath = DatabaseRefs.getChatroomMessage(cid).push().key
            val stream = uri.toCompressedStream(ctx)
            // If compression yields no stream or there is no key, nothing is sent and the dialog
            // just closes.
            if (stream != null && photoPath != null) {
                val filePath = DatabaseRefs.getChatroomPhotoRef(cid, UserSession.getCurrentUser()!!.uid).child(photoPath)
                val uploadTask = filePath.putStream(stream)
                // The message is written only after the upload succeeds and its download URL is
                // fetched. The "send" flag is set as soon as the upload succeeds, before the URL
                // callback.
                uploadTask.addOnSuccessListener {
                    filePath.downloadUrl.addOnCompleteListener { task ->
                        val message = ctx!!.getString(R.string.photo_message, UserSession.profile?.nickname)
                        val map = HashMap<String, Any?>()
                        map["createdAt"] = ServerValue.TIMESTAMP
                        map["from"] = UserSession.getCurrentUser()!!.uid
                        map["type"] = MessageAdapter.getImageType()
                        map["message"] = message
                        map["imageUri"] = task.result!!.toString()
                        DatabaseRefs.getChatroomMessage(cid).child(photoPath).setValue(map)
                        trackSentMessage()
                    }
                    DatabaseRefs.getChatroomData(cid).child("participant").child(UserSession.getCurrentUser()!!.uid).child("send").setValue(true)
                    from
                }
                // A failed upload shows a toast and writes no message.
                uploadTask.addOnFailureListener { e ->
                    Log.e("ananan", "send photo failed $e")
                    ctx.showToast(ctx!!.getString(R.string.send_failed))
                }
            }
            // The dialog closes right away; the upload and its callbacks go on without it.
            dialog.dismiss()
        }
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Does nothing until remoteUserId is known; then it reads that user's public profile once and
     * shows the profile dialog. The third argument is true unless the screen was opened from
     * "chatroomList" or "friend".
     */
    fun showFriendInfo(showProgress: Boolean = true) {
        if (remoteUserId != null) {
            // The spinner hides after 5 seconds or when a profile arrives, whichever comes first.
            // A missing profile leaves it up for the full 5 seconds.
            if (showProgress) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                Handler().postDelayed({
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }, 5000L)
            }
            DatabaseRefs.getUserPublicProfile(remoteUserId!!).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(p0: DataSnapshot) {
                    val profile = p0.getValue(Profile::class.java)
                    if (profile != null) {
                        showProfileDialog(ctx, profile, from != "chatroomList" && from != "friend", true)
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    }
                }

                override fun onCancelled(p0: DatabaseError) {}
            })
        }
    }

    /**
     * Inserts each child at index messageCount and increments it, so one load keeps its ascending
     * createdAt order above what was shown before. Example: A and B are shown and a page brings X
     * and Y. X goes to 0 and Y to 1, giving X, Y, A, B. Ids already shown are skipped and do not
     * move the index.
     */
    fun addHistoryMessages(snapshot: DataSnapshot?) {
        if (snapshot != null) {
            val children = snapshot.children
            if (children != null) {
                for (child in children) {
                    val message = MessageModel(
                        child?.key,
                        (child?.value as HashMap<String, Any>)["from"] as String,
                        (child?.value as HashMap<String, Any>)["message"] as String,
                        (child?.value as HashMap<String, Any>)["createdAt"] as Long,
                        ((child?.value as HashMap<String, Any>)["type"] as? Long)?.toInt(),
                        if (((child?.value as HashMap<String, Any>)["imageUri"] as? String) == null) null
                        else Uri.parse((child?.value as HashMap<String, Any>)["imageUri"] as? String)
                    )
                    // Same bound update as the live listener, so the next page starts just below
                    // the oldest message from either source.
                    if ((message.createdAt?.toDouble() ?: Double.MAX_VALUE) < oldestMessageTime) {
                        oldestMessageTime = message.createdAt?.toDouble() ?: Double.MAX_VALUE
                    }
                    if (message.message_id != null && shownMessageIds[message.message_id] != true) {
                        // older messages are inserted above the ones already shown
                        messageAdapter.insertMessage(message, messageCount)
                        messageCount = messageCount + 1
                        shownMessageIds[message.message_id] = true
                    }
                }
            }
        }
    }

    /**
     * Creates the interstitial and sets its listener; loading starts from the polling in onResume.
     * Keywords are "m_gender:f" for a female profile and "m_gender:m" otherwise, plus ",m_age:"
     * and the age when known. For example, a male aged 25 gives "m_gender:m,m_age:25".
     */
    fun setupInterstitial() {
        interstitialAd = MoPubInterstitial(this, "YOUR_MOPUB_AD_UNIT_ID")
        var keywords = if (UserSession.profile?.gender == "female") "m_gender:f" else "m_gender:m"
        if (UserSession.profile?.age != null) {
            keywords = keywords + ",m_age:" + UserSession.profile!!.age
        }
        interstitialAd?.setKeywords(keywords)
        interstitialAd?.setInterstitialAdListener(object : MoPubInterstitial.InterstitialAdListener {
            override fun onInterstitialDismissed(interstitial: MoPubInterstitial?) {
                loadInterstitial()
            }

            override fun onInterstitialLoaded(interstitial: MoPubInterstitial?) {
                // reveal the ad menu item after a random delay, the first time sooner
                if (shouldShowInterstitial) {
                    // The first load shows the ad menu item after 0 to 30 seconds; later loads
                    // wait 60 to 90 seconds.
                    Handler().postDelayed({
                        interstitialMenuItem?.isVisible = true
                    }, (30000 * Math.random() / 1).toLong())
                    shouldShowInterstitial = false
                } else {
                    Handler().postDelayed({
                        interstitialMenuItem?.isVisible = true
                    }, 60000L + (30000 * Math.random() / 1).toLong())
                }
            }

            override fun onInterstitialClicked(interstitial: MoPubInterstitial?) {}

            override fun onInterstitialFailed(interstitial: MoPubInterstitial?, errorCode: MoPubErrorCode?) {}

            override fun onInterstitialShown(interstitial: MoPubInterstitial?) {}
        })
    }

    /**
     * A finished friend call posts its length as a chat message. A picked photo opens the preview
     * with the returned URI. When the camera was used and no data URI comes back, the preview uses
     * the fixed camera file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == friendCallRequestCode && resultCode == Activity.RESULT_OK) {
            // A call time of 0 posts nothing.
            if (data?.getLongExtra("callTime", 0L) != 0L) {
                val message = ctx!!.getString(R.string.friend_call_time, formatDuration(ctx, data?.getLongExtra("callTime", 0L)!!))
                sendMessage(message)
            }
        } else if (requestCode == photoRequestCode && resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            if (uri != null) {
                showPhotoPreview(uri)
            } else {
                showPhotoPreview(cameraPhotoUri)
            }
        }
    }

    /**
     * Finishes at once without a cid. Otherwise it clears the room's "bold" flag for the source
     * list and wires up the input, header, list and toolbar. It attaches the three chatroom
     * listeners and starts the ad and the countdown. The full history load comes last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chatroom)
        JSONObject().apply {
            put("cid", cid)
            put("from", from)
        }.also {
            AnalyticsLogger.logEvent(ctx, "chatroom", it)
        }
        Log.v("ananan", "cid = $cid")
        if (cid == null) {
            finish()
            return
        }
        // Only the "chatroomList" and "friend" sources, and "offlineMatch", have an entry whose
        // flag is cleared; onPause does the same.
        if (from == "chatroomList" || from == "friend") {
            DatabaseRefs.getUserChatroom().child(cid).child("bold").setValue(false)
        } else if (from == "offlineMatch") {
            DatabaseRefs.getOfflineMatchFriend().child(cid).child("bold").setValue(false)
        }
        // Empty text is ignored. After sending, the field is cleared and its hint emptied.
        findViewById<ImageView>(R.id.uiMessageButton).setOnClickListener {
            val text = findViewById<EditText>(R.id.uiMessageEditText).text
            if (!text.isNullOrEmpty()) {
                JSONObject().apply {
                    put("cid", cid)
                    put("from", from)
                }.also {
                    AnalyticsLogger.logEvent(ctx, "send message", it)
                }
                from
                sendMessage(findViewById<EditText>(R.id.uiMessageEditText).text.toString())
                findViewById<EditText>(R.id.uiMessageEditText).setText("")
                findViewById<EditText>(R.id.uiMessageEditText).hint = ""
            }
        }
        // A closed chat disables input and photo sending.
        if (!canChat) {
            findViewById<EditText>(R.id.uiMessageEditText).hint = ctx!!.getString(R.string.chat_closed_hint)
            findViewById<EditText>(R.id.uiMessageEditText).isEnabled = false
            findViewById<IconicsImageView>(R.id.uiAddPhoto).visibility = View.GONE
        }
        // Runs after the closed-chat check, so when both apply the deleted hint is the one shown.
        if (deletedByMe) {
            findViewById<EditText>(R.id.uiMessageEditText).hint = ctx!!.getString(R.string.chat_deleted_hint)
            findViewById<EditText>(R.id.uiMessageEditText).isEnabled = false
            findViewById<IconicsImageView>(R.id.uiAddPhoto).visibility = View.GONE
        }
        DatabaseRefs.getChatroomData(cid).addListenerForSingleValueEvent(chatroomListener)
        DatabaseRefs.getChatroomData(cid).child("call").addValueEventListener(callListener)
        // limitToLast(1) makes the child listener fire for the newest existing message and then
        // for each later message.
        DatabaseRefs.getChatroomMessage(cid).orderByChild("createdAt").limitToLast(1).addChildEventListener(newMessageListener)
        findViewById<IconicsImageView>(R.id.uiFriendInfo).visibility = View.GONE
        findViewById<LinearLayout>(R.id.uiHeaderLl).setOnClickListener {
            showFriendInfo()
        }
        // stackFromEnd keeps the newest messages at the bottom, where new ones are added.
        val manager = WrapContentLinearLayoutManager(ctx)
        manager.stackFromEnd = true
        findViewById<RecyclerView>(R.id.uiMessages).layoutManager = manager
        findViewById<RecyclerView>(R.id.uiMessages).adapter = messageAdapter
        findViewById<TextView>(R.id.uiToolbarTitle).text = displayNicknameProvider
        findViewById<RecyclerView>(R.id.uiMessages).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                manager.childCount
                manager.itemCount
                // Another page is requested only when no load is pending, the top item is visible,
                // history is not used up and the initial load is done.
                val firstVisible = manager.findFirstVisibleItemPosition()
                // load older messages once the top of the list is reached
                if (!loadingMessages && firstVisible == 0 && canLoadHistory && canLoadMore) {
                    loadMoreMessages()
                }
            }
        })
        setSupportActionBar(findViewById<Toolbar>(R.id.uiToolbar))
        supportActionBar?.setTitle("")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setupInterstitial()
        // On API 23 and up without storage permission, this asks with request code 15 and stops.
        // Otherwise it opens a chooser: the gallery picker, with camera capture into
        // cameraPhotoUri offered as an extra option. The result comes back under photoRequestCode.
        findViewById<IconicsImageView>(R.id.uiAddPhoto).setOnClickListener {
            if (Build.VERSION.SDK_INT >= 23 && PermissionChecker.checkSelfPermission(ctx, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                ActivityCompat.requestPermissions(ctx, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), 15)
                return@setOnClickListener
            }
            val pickIntent = Intent("android.intent.action.PICK")
            pickIntent.type = "image/*"
            val captureIntent = Intent("android.media.action.IMAGE_CAPTURE")
            captureIntent.putExtra("output", cameraPhotoUri)
            val chooser = Intent.createChooser(pickIntent, ctx!!.getString(R.string.pick_a_photo))
            chooser.putExtra("android.intent.extra.INITIAL_INTENTS", arrayOf(captureIntent))
            startActivityForResult(chooser, photoRequestCode)
        }
        // Sets a hint inviting the user to greet the friend, but only if this user has never sent
        // in this room and the chat is open and not deleted.
        if (UserSession.getCurrentUser() != null) {
            DatabaseRefs.getChatroomData(cid).child("participant").child(UserSession.getCurrentUser()!!.uid).child("send")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(p0: DataSnapshot) {
                        if (true != (p0.value as? Boolean) && canChat && !deletedByMe) {
                            findViewById<EditText>(R.id.uiMessageEditText).hint = ctx!!.getString(R.string.message_hint, displayNicknameProvider)
                        }
                    }

                    override fun onCancelled(p0: DatabaseError) {}
                })
        }
        if (chatroomEndTime != 0L) {
            // Milliseconds left, from the app's current time. A past end time shows as zero. For
            // example, 5,400,000 ms left shows about 90 minutes, and the next tick brings it to
            // 5,340,000.
            var remain = chatroomEndTime - MyApplication.currentTime
            findViewById<TextView>(R.id.uiChatroomStatus)?.visibility = View.VISIBLE
            if (remain > 0L) {
                findViewById<TextView>(R.id.uiChatroomStatus).text = ctx!!.getString(R.string.chat_ends_in) + " " +
                    formatDuration(ctx, remain, true, includeSeconds = false, format = true)
            } else {
                findViewById<TextView>(R.id.uiChatroomStatus).text = ctx!!.getString(R.string.chat_ends_in) + " " +
                    formatDuration(ctx, 0L, true, includeSeconds = false, format = true)
            }
            // count the remaining chatroom time down once a minute
            timerSubscription = Observable.interval(1L, TimeUnit.MINUTES).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread()).subscribe({
                findViewById<TextView>(R.id.uiChatroomStatus)?.visibility = View.VISIBLE
                remain -= 60000L
                if (remain > 0L) {
                    findViewById<TextView>(R.id.uiChatroomStatus)?.text = ctx!!.getString(R.string.chat_ends_in) + " " +
                        formatDuration(ctx, remain, true, includeSeconds = false, format = true)
                } else {
                    findViewById<TextView>(R.id.uiChatroomStatus)?.text = ctx!!.getString(R.string.chat_ends_in) + " " +
                        formatDuration(ctx, 0L, true, includeSeconds = false, format = true)
                }
            }, { })
        }
        // Started after the listeners are attached.
        loadInitialMessages()
    }

    /**
     * Stores the call and ad items so the listeners can show or hide them later. Callbacks that
     * run before the menu exists find null and skip.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_chatroom, menu)
        callMenuItem = menu.findItem(R.id.action_call)
        interstitialMenuItem = menu.findItem(R.id.action_ad)
        // White 24 dp call icon drawn from the material icon font.
        callMenuItem?.icon = IconicsDrawable(ctx).apply {
            icon(GoogleMaterial.Icon.gmd_call)
            sizeDp(24)
            color(ContextCompat.getColor(this@ChatroomActivity, R.color.colorWhite))
        }
        // Call is hidden when chat is not allowed, the room was deleted by this user, the friend
        // has left, or a friend call is running.
        callMenuItem?.isVisible = true
        if (!canChat || deletedByMe || friendLeft || inFriendCall) {
            callMenuItem?.isVisible = false
        }
        return true
    }

    /**
     * Writes NONE to the call status first, so a pending invite is cancelled for both sides. Then
     * it releases the ad, stops the countdown and detaches the two lasting listeners.
     * chatroomListener is a single read and needs no removal.
     */
    override fun onDestroy() {
        resetCallState()
        interstitialAd?.destroy()
        timerSubscription?.unsubscribe()
        interstitialAd = null
        if (cid != null) {
            DatabaseRefs.getChatroomData(cid).child("call").removeEventListener(callListener)
            DatabaseRefs.getChatroomMessage(cid).removeEventListener(newMessageListener)
        }
        super.onDestroy()
    }

    /**
     * A new intent relaunches the screen instead of reusing it, since the lazy extras stay bound
     * to the first intent.
     */
    override fun onNewIntent(intent: Intent?) {
        finish()
        startActivity(intent)
    }

    /**
     * The ad item shows the ad only when it is ready, then hides until the next load. The call
     * item asks for the microphone first. It refuses when BaseActivity.canStartCall() is false. In
     * the "tw" region it needs enough points and a confirmation; elsewhere it invites at once.
     * Inviting writes WAITING with this user as caller and posts an invite message.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_ad -> {
                if (interstitialAd != null && interstitialAd!!.isReady) {
                    interstitialAd?.show()
                    interstitialMenuItem?.isVisible = false
                }
            }
            R.id.action_call -> {
                if (Build.VERSION.SDK_INT >= 23 && PermissionChecker.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != 0) {
                    ActivityCompat.requestPermissions(activity, arrayOf("android.permission.RECORD_AUDIO"), 13)
                    return true
                }
                if (!BaseActivity.canStartCall()) {
                    showAlert(ctx, ctx!!.getString(R.string.dialog_friend_call_already_enqueue)) {}
                } else if (UserSession.points < Math.abs(RewardManager.getPointValue(PointEvent.CALL_FRIEND)) && MyApplication.region == "tw") {
                    showAlert(ctx, ctx!!.getString(R.string.coin_not_enough)) {}
                } else if (MyApplication.region == "tw") {
                    val message = ctx!!.getString(R.string.dialog_friend_call_coin, Math.abs(RewardManager.getPointValue(PointEvent.CALL_FRIEND)))
                    showCancelOkDialog(ctx, message, {
                        // callStatus is checked again inside the dialog, because it may have
                        // changed while the dialog was open.
                        if (callStatus != CallState.WAITING.name) {
                            JSONObject().apply {
                                put("cid", cid)
                                put("from", from)
                            }.also {
                                AnalyticsLogger.logEvent(ctx, "invite friend call", it)
                            }
                            from
                            DatabaseRefs.getChatroomData(cid).child("call").setValue(
                                mapOf("callStatus" to CallState.WAITING.name, "caller" to UserSession.getCurrentUser()?.uid)
                            )
                            sendMessage(ctx!!.getString(R.string.message_friend_invite_call, UserSession.profile?.nickname))
                        }
                    })
                } else if (callStatus != CallState.WAITING.name) {
                    JSONObject().apply {
                        put("cid", cid)
                        put("from", from)
                    }.also {
                        AnalyticsLogger.logEvent(ctx, "invite friend call", it)
                    }
                    from
                    DatabaseRefs.getChatroomData(cid).child("call").setValue(
                        mapOf("callStatus" to CallState.WAITING.name, "caller" to UserSession.getCurrentUser()?.uid)
                    )
                    sendMessage(ctx!!.getString(R.string.message_friend_invite_call, UserSession.profile?.nickname))
                }
            }
            R.id.action_info -> showFriendInfo()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Clears activeChatId and stops the ad polling. It then clears the room's "bold" flag again,
     * as onCreate does.
     */
    override fun onPause() {
        activeChatId = ""
        pollSubscription?.unsubscribe()
        if (from == "chatroomList" || from == "friend") {
            DatabaseRefs.getUserChatroom().child(cid).child("bold").setValue(false)
        } else if (from == "offlineMatch") {
            DatabaseRefs.getOfflineMatchFriend().child(cid).child("bold").setValue(false)
        }
        super.onPause()
    }

    /**
     * Request code 13 is the microphone request from the call paths; of the other codes only 15,
     * storage, is handled. A denial with no rationale to show offers a dialog that opens this
     * app's settings page. Exceptions are swallowed, such as an empty grantResults when a request
     * is interrupted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != 13) {
            try {
                if (requestCode == 15 && grantResults[0] == -1 &&
                    !shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")
                ) {
                    showCancelOkDialog(ctx, ctx!!.getString(R.string.dialog_storage_permission_save), positiveButtonClicked = {
                        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                        intent.data = Uri.fromParts("package", ctx!!.packageName, null)
                        startActivityForResult(intent, 123)
                    }, negativeButtonClicked = {})
                }
            } catch (e: Exception) {
            }
        } else {
            try {
                if (grantResults[0] == -1 && !shouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO")) {
                    showCancelOkDialog(ctx, ctx!!.getString(R.string.dialog_mic_permission), positiveButtonClicked = {
                        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                        intent.data = Uri.fromParts("package", ctx!!.packageName, null)
                        startActivityForResult(intent, 123)
                    }, negativeButtonClicked = {})
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Marks this room as the active chat, and polls loadInterstitial at once and then every 20
     * seconds until onPause.
     */
    override fun onResume() {
        super.onResume()
        activeChatId = cid
        pollSubscription = Observable.interval(0L, 20L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe({
            loadInterstitial()
        }, { })
    }

    /**
     * Asks the cache node for up to messagePageSize messages with createdAt at most
     * oldestMessageTime - 1, the newest of those first in line. For example, an oldest shown time
     * of 1,000,000 gives endAt 999,999. messageCount is reset so the page is inserted at the top.
     */
    fun loadMoreMessages() {
        if (!canLoadHistory) return
        loadingMessages = true
        messageCount = 0
        DatabaseRefs.getChatroomMessageCache(cid).orderByChild("createdAt").endAt(oldestMessageTime - 1).limitToLast(messagePageSize).addListenerForSingleValueEvent(moreMessagesListener)
    }

    /**
     * Reads the entire message node once with no limit. Paging starts only after this returns.
     */
    fun loadInitialMessages() {
        loadingMessages = true
        messageCount = 0
        DatabaseRefs.getChatroomMessage(cid).orderByChild("createdAt").addListenerForSingleValueEvent(initialMessagesListener)
    }

    /**
     * Keeps a per-device count of sent messages in default preferences. A gender-specific event is
     * logged exactly when the count reaches 30 and again at 80. The profile gender must be
     * non-null, since it is read with !!.
     */
    fun trackSentMessage() {
        val count = defaultPreferences(this).getLong("sendMsgsNum", 0L) + 1L
        defaultPreferences(this).edit().putLong("sendMsgsNum", count).apply()
        if (count == 30L) {
            analytics.logEvent(if (UserSession.profile?.gender!! == "male") "sendMsgs30Male" else "sendMsgs30Female", Bundle())
        } else if (count == 80L) {
            analytics.logEvent(if (UserSession.profile?.gender!! == "male") "sendMsgs80Male" else "sendMsgs80Female", Bundle())
        }
    }

    /**
     * activeChatId holds the cid of the chatroom in the foreground and "" otherwise; only this
     * class can set it.
     */
    companion object {
        @JvmStatic
        var activeChatId: String = ""
            private set

        val inviteRequestCode = 1284
        const val resultId = 1285
    }
}
