/*
 * Builds Firebase Realtime Database and Storage references for the app's data. The data spans a
 * default database and several databases opened by URL: tool, chatroom, question match, offline
 * match and queue. Each getter joins one of the root getters with fixed path segments and the ids
 * passed in, and the getters themselves keep no state between calls. Most user-scoped getters
 * default their uid to the signed-in user, read when the call is made. The object also exposes a
 * public mutable appConfig.
 */
package app.cheers.data

import app.cheers.MyApplication
import app.cheers.data.model.ConfigModel
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

object DatabaseRefs {

    private val databaseMap = mutableMapOf<Any, DatabaseReference>()
    private val databaseReferenceMap = mutableMapOf<Any, DatabaseReference>()


    /**
     * Starts null and is never assigned inside this object, so readers must handle null until some
     * other code sets it.
     */
    var appConfig : ConfigModel? = null

    fun getScam() = getRoot().child("scam")

    /**
     * Calls getSubscription with its default uid, so it resolves to subscription/{current
     * uid}/client and needs a signed-in user.
     */
    fun getClientSubscription() = getSubscription().child("client")

    /**
     * Lives in the tool database, not the default one, so the job task paths below are read from
     * and written to that separate database.
     */
    fun getJob() = getToolRoot().child("job")

    /**
     * A child key containing slashes is split into nested nodes, so this is job/addDiamond/tasks
     * under the tool root.
     */
    fun getAddDiamondTasks() = getJob().child("addDiamond/tasks")

    fun getMakeFriendTasks() = getJob().child("makeFriend/tasks")

    fun getMakeOfflineMatchFriendTasks() = getJob().child("makeOfflineMatchFriend/tasks")

    fun getConfig() = getToolRoot().child("config")


    /**
     * FirebaseDatabase.getInstance(url) selects a database by its URL, so paths built from this
     * root never touch the default database returned by getRoot.
     */
    fun getToolRoot(): DatabaseReference {
        return FirebaseDatabase.getInstance("https://project-tool.example/").reference
    }

    /**
     * The default uid runs UserSession.getCurrentUser()!!.uid each time the argument is omitted.
     * With no signed-in user that throws a NullPointerException, so pass uid explicitly when a
     * session may be absent. The same applies to every getter here with this default.
     */
    fun getUserCall(uid: String = UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getRoot().child("user/call").child(uid)
    }

    fun getChatroomRoot(): DatabaseReference {
        return FirebaseDatabase.getInstance("https://project-chatroom.example/").reference
    }

    /**
     * Chatroom data and messages sit in the default database under chatroom/, while the message
     * cache and clean cache below sit in the chatroom database.
     */
    fun getChatroomData(cid: String): DatabaseReference {
        return getRoot().child("chatroom/data").child(cid)
    }

    fun getChatroomMessage(cid: String): DatabaseReference {
        return getRoot().child("chatroom/message").child(cid)
    }

    fun getChatroomMessageCache(cid: String): DatabaseReference {
        return getChatroomRoot().child("chatroom/messageCache").child(cid)
    }

    fun getQuestionMatchRoot() : DatabaseReference {
        return FirebaseDatabase.getInstance("https://project-questionmatch.example").reference
    }

    fun getOfflineMatchRoot() : DatabaseReference {
        return FirebaseDatabase.getInstance("https://project-offlinematch.example").reference
    }

    fun getQuestionMatch() : DatabaseReference {
        return getQuestionMatchRoot().child("questionMatch")
    }

    fun getOfflineMatchArea() : DatabaseReference {
        return getOfflineMatchRoot().child("offlineMatch").child("area").child("info")
    }

    /**
     * The defaulted uid comes before day, so callers that want the default must name day. For
     * example, day = 3 gives offlineMatch/area/ticket/3/{uid}, with the Int turned into a string
     * key.
     */
    fun getOfflineMatchTicket(uid: String = UserSession.getCurrentUser()!!.uid, day: Int) : DatabaseReference {
        return getOfflineMatchRoot().child("offlineMatch").child("area").child("ticket").child(day.toString()).child(uid)
    }

    fun getOfflineMatchFriend(uid: String = UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getOfflineMatchRoot().child("user/offlineMatchFriend").child(uid)
    }

    /**
     * Text queues use the region with a "-text" suffix, so for region "xx" this is
     * queue/xx-text/queue/{uid} in the queue database. getCountryQueue uses the bare region,
     * giving queue/xx/queue/{uid}.
     */
    fun getTextQueue(uid: String = UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getQueueBase().child("${MyApplication.region}-text").child("queue").child(uid)
    }

    fun getCountryQueue(uid: String= UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getQueueBase().child(MyApplication.region).child("queue").child(uid)
    }

    /**
     * onGoingTime becomes a string key, so 5 gives questionMatch/participates/5/status/{uid}. This
     * shares the participates/{time} node with getParticipates, where gender takes the place of
     * status.
     */
    fun getParticipateStatus(onGoingTime: Int, uid: String = UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getQuestionMatch().child("participates").child(onGoingTime.toString()).child("status").child(uid)
    }

    fun getTextQueueInfo(uid: String = UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getQueueBase().child("${MyApplication.region}-text").child("info").child(uid)
    }

    /**
     * Every queue path is nested one level down under queue/ in the queue database.
     */
    fun getQueueBase() : DatabaseReference {
        return getQueueRoot().child("queue")
    }

    fun getQueueRoot() : DatabaseReference {
        return FirebaseDatabase.getInstance("https://project-queue.example").reference
    }

    fun getLastSwipeTime(uid: String = UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getQuestionMatch().child("privateData").child(uid).child("lastSwipeTimeInPool")
    }

    fun getParticipates(gender: String, onGoingTime: Int, poolName: String) : DatabaseReference {
        return getQuestionMatch().child("participates").child(onGoingTime.toString()).child(gender).child(poolName)
    }

    fun getPrivateJob(uid: String = UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getQuestionMatch().child("privateData").child(uid).child("job")
    }

    fun getQuestionMatchInfo() : DatabaseReference {
        return getQuestionMatch().child("info")
    }

    fun getUserFriend(uid: String = UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getRoot().child("user/friend").child(uid)
    }

    fun getUserChatroom(uid: String = UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getRoot().child("user/chatroom").child(uid)
    }

    fun getUserPoint(uid: String = UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getRoot().child("user/point").child(uid)
    }

    fun getUserPunishmentQueue(uid: String = UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getRoot().child("user").child("punishment").child("state").child(uid).child("queue")
    }

    fun getDevicePunishmentQueue(uuid: String) : DatabaseReference {
        return getRoot().child("device").child("punishment").child("state").child(uuid).child("queue")
    }

    fun getDiamondOrder(orderId: String) : DatabaseReference {
        return getRoot().child("user").child("diamond").child("orderId").child(orderId)
    }

    fun getInterest(uid: String= UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getQuestionMatch().child("privateData").child(uid).child("interest")
    }

    fun getUserPrivateProfile(uid: String = UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getRoot().child("user/profile").child(uid).child("private")
    }

    fun getInterestedBy(uid: String= UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getQuestionMatch().child("privateData").child(uid).child("interestedBy")
    }

    fun getUserPublicProfile(uid: String = UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getRoot().child("user/profile").child(uid).child("public")
    }

    /**
     * Report and reportedBy store the same pair in opposite orders: report/{myUid}/{friendUid} and
     * reportedBy/{friendUid}/{myUid}. Each side can then list its own entries.
     */
    fun getUserReport(myUid: String = UserSession.getCurrentUser()!!.uid, friendUid: String) : DatabaseReference {
        return getRoot().child("user").child("report").child(myUid).child(friendUid)
    }

    /**
     * For myUid A and friendUid B this is user/reportedBy/B/A, the mirror of getUserReport(A, B).
     * Review and reviewedBy below follow the same layout.
     */
    fun getUserReportedBy(myUid: String = UserSession.getCurrentUser()!!.uid, friendUid: String) : DatabaseReference {
        return getRoot().child("user").child("reportedBy").child(friendUid).child(myUid)
    }

    fun getUserReview(myUid: String = UserSession.getCurrentUser()!!.uid, friendUid: String) : DatabaseReference {
        return getRoot().child("user").child("review").child(myUid).child(friendUid)
    }

    fun getUserReviewedBy(myUid: String = UserSession.getCurrentUser()!!.uid, friendUid: String) : DatabaseReference {
        return getRoot().child("user").child("reviewedBy").child(friendUid).child(myUid)
    }

    fun getOfflineMatch(uid: String = UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getOfflineMatchRoot().child("user").child("offlineMatch").child(uid)
    }

    /**
     * Call records are keyed directly by record id under call/ in the default database.
     */
    fun getCallRecord(recordId: String) : DatabaseReference {
        return getCallRoot().child(recordId)
    }

    /**
     * Unlike the other queue getters, this builds from the default database's queue node rather
     * than getQueueBase. Only the exact string "chatroom" selects the region-text branch; any
     * other type, including an empty one, selects the bare region.
     */
    fun getBystanderQueue(type: String, uid: String = UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return if(type == "chatroom") {
            getRoot().child("queue").child("${MyApplication.region}-text").child("bystander").child(uid)
        } else {
            getRoot().child("queue").child(MyApplication.region).child("bystander").child(uid)
        }
    }

    /**
     * Same region node as getCountryQueue, but under info instead of queue.
     */
    fun getCountryInfo(uid: String= UserSession.getCurrentUser()!!.uid) : DatabaseReference {
        return getQueueBase().child(MyApplication.region).child("info").child(uid)
    }

    fun getCallRoot() : DatabaseReference {
        return getRoot().child("call")
    }

    fun getPost(type: String) : DatabaseReference {
        return getRoot().child("post").child(type)
    }

    fun getDeviceLoginUser(uuid: String) : DatabaseReference {
        return getRoot().child("device").child("loginUser").child(uuid)
    }

    fun getDeviceProfile(uuid: String) : DatabaseReference {
        return getRoot().child("device").child("profile").child(uuid)
    }

    fun getSubscription(uid: String = UserSession.getCurrentUser()!!.uid) : DatabaseReference{
        return getRoot().child("subscription").child(uid)
    }

    fun getChatroomCleanCache(cid: String) : DatabaseReference {
        return getChatroomRoot().child("chatroom/cleanCache").child(cid)
    }

    /**
     * .info/connected is a Firebase-reserved location whose boolean value tracks whether this
     * client is connected to the default database.
     */
    fun getConnectedRef() : DatabaseReference {
        return getRoot().child(".info/connected")
    }

    /**
     * The no-argument getInstance returns the app's default database, which most user, chatroom,
     * call and device paths build on.
     */
    fun getRoot(): DatabaseReference {
        return FirebaseDatabase.getInstance().reference
    }

    /**
     * Storage paths are keyed by chatroom then uploader uid, giving chatroom/photo/{cid}/{uid} in
     * the default storage bucket.
     */
    fun getChatroomPhotoRef(cid: String, uid: String): StorageReference {
        return getStorageRoot().child("chatroom").child("photo").child(cid).child(uid)
    }

    /**
     * Returns one node per user, profilePhoto/{uid}, so an upload there overwrites the previous
     * profile photo object.
     */
    fun getProfilePhotoRef(uid: String = UserSession.getCurrentUser()!!.uid): StorageReference {
        return getStorageRoot().child("profilePhoto").child(uid)
    }

    fun getStorageRoot(): StorageReference {
        return FirebaseStorage.getInstance().reference
    }
}
