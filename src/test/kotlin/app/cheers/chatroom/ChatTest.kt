/*
 * Robolectric tests that drive the chat screens against the Firebase references from DatabaseRefs:
 * the chatroom list in MainActivity's ChatroomFragment, the one-to-one ChatroomActivity, and the
 * timed MatchChatroomActivity. Before each test, friends() signs in through Phone and seeds two
 * rooms, their participants and Bob's profile. Each test then clicks views and dialogs, calls
 * settle() and checks the database through read(), the adapters, the clipboard or the started
 * intents. Phone.registrationAnswered runs after every test.
 */
package app.cheers.chatroom

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cheers.Phone
import app.cheers.Phone.read
import app.cheers.Phone.settle
import app.cheers.Phone.startedActivity
import app.cheers.PlayServicesPresent
import app.cheers.R
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.history.HistoryActivity
import app.cheers.main.MainActivity
import app.cheers.main.MainPagerAdapter
import app.cheers.sinch.SinchVoiceActivity
import com.google.firebase.database.ServerValue
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common"])
class ChatTest {
    private lateinit var uid: String
    /**
     * Captured once per test instance, and all seeded times are offsets from it: room-bob's
     * lastMessageTime is 4000 ms later than room-carl's, which matches the bob-then-carl order the
     * list test expects.
     */
    private val now = System.currentTimeMillis()

    @After
    fun answered() = Phone.registrationAnswered()

    @Before
    fun friends() {
        uid = Phone.signInAmy()
        // as the main screen sets them before any chat opens
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults)
        // Creates PicassoProvider by hand under this authority, so the image loading in message
        // rows has a provider instance in this environment.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "app.cheers.com.squareup.picasso")
        // Granted up front, so the permission checks in the call and photo-saving paths pass
        // without a runtime prompt.
        shadowOf(Phone.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Enough points for the paid actions; the call test drops this to 0 to show that a call is
        // refused.
        UserSession.points = 100
        // Amy's chatroom list; only room-bob is marked bold, and the chat tab's badge depends on
        // that.
        DatabaseRefs.getUserChatroom().setValue(mapOf(
            "room-bob" to mapOf("lastMessage" to "hi", "lastMessageTime" to now - 1000, "bold" to true, "displayName" to "Bob", "gender" to "male"),
            "room-carl" to mapOf("lastMessage" to "yo", "lastMessageTime" to now - 5000, "displayName" to "Carl", "gender" to "male")))
        // Both rooms list Amy and the friend with send set to true.
        DatabaseRefs.getChatroomData("room-bob").child("participant").setValue(mapOf(uid to mapOf("send" to true), "bob" to mapOf("send" to true)))
        DatabaseRefs.getChatroomData("room-carl").child("participant").setValue(mapOf(uid to mapOf("send" to true), "carl" to mapOf("send" to true)))
        DatabaseRefs.getUserPublicProfile("bob").setValue(mapOf("nickname" to "Bob", "gender" to "male", "age" to 30))
    }

    /**
     * Clicks the item at this position in the latest dialog's list; this throws ClassCastException
     * if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun chooseItem(position: Int) = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, position, 0)

    /**
     * Reads every message under the room and returns an empty list when the node is absent. The
     * push keys are dropped and the order follows the map's values.
     */
    private fun messages(cid: String): List<Map<*, *>> = ((read(DatabaseRefs.getChatroomMessage(cid)) as? Map<*, *>)?.values ?: emptyList<Any>()).map { it as Map<*, *> }

    /**
     * Opens ChatroomActivity as if from the chat list. A Long extra stays a Long and anything else
     * becomes a String, so chatroomEndTime can be read back as a long extra.
     */
    private fun chat(cid: String, vararg extras: Pair<String, Any>) = Robolectric.buildActivity(ChatroomActivity::class.java,
        Intent().putExtra("cid", cid).putExtra("from", "chatroomList").putExtra("displayNickname", "Bob").also { i ->
            extras.forEach { (k, v) -> if (v is Long) i.putExtra(k, v) else i.putExtra(k, v.toString()) }
        }).setup().also { settle() }

    @Test
    fun chatListShowsUnreadRowsOpensThemAndActsOnTheirOptions() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("from", "init")).setup().get()
        settle()
        // single() fails if the fragment is missing or added twice.
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<ChatroomFragment>().single()
        // Called directly to fill the adapter from the seeded rooms.
        fragment.loadMoreChatrooms()
        settle()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.uiChatrooms)
        val adapter = fragment.chatroomAdapter
        // Creates and binds a holder without any layout. Adapter position 0 is the list header, so
        // the rooms start at position 1 and Bob's row is row(1).
        fun row(position: Int) = adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
        assertEquals(listOf("room-bob", "room-carl"), adapter.chatrooms.map { it.cid })
        // The RecyclerView holds the MoPub wrapper; with no ads placed, its count equals the inner
        // adapter's count.
        assertTrue(list.adapter is com.mopub.nativeads.MoPubRecyclerAdapter)
        assertEquals(adapter.itemCount, list.adapter!!.itemCount)
        val badge = main.findViewById<com.google.android.material.tabs.TabLayout>(R.id.uiTabs).getTabAt(MainPagerAdapter.TabId.chatroomList)!!.customView!!.findViewById<View>(R.id.badge)
        // Visible because room-bob is seeded as bold, and opening that room hides the badge again.
        assertEquals(View.VISIBLE, badge.visibility)

        val bobRow = row(1)
        bobRow.performClick()
        assertEquals("room-bob", startedActivity(ChatroomActivity::class.java.name)!!.getStringExtra("cid"))
        assertEquals(View.GONE, badge.visibility)

        // A long press opens the options dialog, where mute sets "mute" under Amy's entry for the
        // room.
        bobRow.performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uiMuteNotification).performClick()
        assertEquals(true, read(DatabaseRefs.getUserChatroom().child("room-bob").child("mute")))
        bobRow.findViewById<View>(R.id.uiMore).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uiRename).performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.uiNickname).setText("Bobby")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uiSave).performClick()
        settle()
        // Renaming writes displayName on Bob's participant node in the room, not on Amy's chatroom
        // list.
        assertEquals("Bobby", read(DatabaseRefs.getChatroomData("room-bob").child("participant").child("bob").child("displayName")))

        bobRow.findViewById<View>(R.id.uiMore).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uiLeave).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uiOk).performClick()
        settle()
        // Leaving stamps "leave" on Amy's participant entry and moves the room from chatrooms to
        // deletedFriends.
        assertNotNull(read(DatabaseRefs.getChatroomData("room-bob").child("participant").child(uid).child("leave")))
        assertEquals(listOf("room-carl"), adapter.chatrooms.map { it.cid })
        assertEquals(listOf("room-bob"), adapter.deletedFriends.map { it.cid })

        // the header's button restores a deleted friend
        row(0).findViewById<View>(R.id.uiRightEndBtn).performClick()
        // The header button lists the deleted friends, and position 0 here is room-bob, the only
        // one.
        chooseItem(0)
        settle()
        // Restoring clears both deletedAt in Amy's list and her leave stamp in the room.
        assertNull(read(DatabaseRefs.getUserChatroom().child("room-bob").child("deletedAt")))
        assertNull(read(DatabaseRefs.getChatroomData("room-bob").child("participant").child(uid).child("leave")))
        // Compared as a set, because the order after a restore is not what this checks.
        assertEquals(setOf("room-bob", "room-carl"), adapter.chatrooms.map { it.cid }.toSet())

        // report Carl: the report is written and his row, not the one above it, leaves the list
        val carlPosition = adapter.chatrooms.indexOfFirst { it.cid == "room-carl" } + 1
        var removed = -1
        // Records where the removal starts, to check that the adapter notifies Carl's own
        // position, with the header offset applied.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { removed = positionStart }
        })
        row(carlPosition).findViewById<View>(R.id.uiMore).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uiReport).performClick()
        settle()
        chooseItem(0)
        settle()
        // The first reason in the report list is stored as tag 3 under the report for Carl.
        assertEquals(3L, (read(DatabaseRefs.getUserReport(friendUid = "carl")) as Map<*, *>)["tag"])
        assertEquals(listOf("room-bob"), adapter.chatrooms.map { it.cid })
        assertEquals(carlPosition, removed)

        // the list's view made again: the old view's ad timer stops
        fun timer() = ChatroomFragment::class.java.getDeclaredField("subscription").apply { isAccessible = true }.get(fragment) as rx.Subscription
        val old = timer()
        // Rebuilding the view must cancel the old ad timer and start a new one; otherwise the
        // timers would pile up.
        Phone.remakeView(fragment)
        assertTrue(old.isUnsubscribed)
        assertFalse(timer().isUnsubscribed)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun friendChatSendsTextAndPhotosAndReceivesUntilTheFriendLeaves() {
        // two messages sent together show in the order sent
        DatabaseRefs.getChatroomMessage("room-bob").push().setValue(mapOf("from" to "bob", "message" to "hi", "createdAt" to now - 1000, "type" to 0))
        // Both messages share a createdAt, so only their push order can keep "hi" ahead of "Amy?".
        DatabaseRefs.getChatroomMessage("room-bob").push().setValue(mapOf("from" to "bob", "message" to "Amy?", "createdAt" to now - 1000, "type" to 0))
        // Ends the room 2 * 3,600,000 = 7,200,000 ms from now, passed as a Long through chat().
        val controller = chat("room-bob", "chatroomEndTime" to now + 2 * 3600_000L)
        val activity = controller.get()
        val adapter = activity.findViewById<RecyclerView>(R.id.uiMessages).adapter as MessageAdapter
        assertEquals(listOf("hi", "Amy?"), adapter.messages.map { it.message })
        // The status bar shows for a room with an end time ahead.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.uiChatroomStatus).visibility)

        activity.findViewById<EditText>(R.id.uiMessageEditText).setText("hello Bob")
        activity.findViewById<View>(R.id.uiMessageButton).performClick()
        settle()
        // Amy's message is stored with her uid as "from".
        assertTrue(messages("room-bob").any { it["from"] == uid && it["message"] == "hello Bob" })
        // A server-side timestamp, as a message arriving from Bob's phone would carry.
        DatabaseRefs.getChatroomMessage("room-bob").push().setValue(mapOf("from" to "bob", "message" to "how are you", "createdAt" to ServerValue.TIMESTAMP, "type" to 0))
        settle()
        // Four rows: the two seeded messages, Amy's message and Bob's reply.
        assertEquals(4, adapter.itemCount)

        // a picked file that is no image sends nothing
        val notes = File(Phone.app.cacheDir, "notes.txt").apply { writeText("no image") }
        activity.findViewById<View>(R.id.uiAddPhoto).performClick()
        // Answers the picker intent the activity started, with a text file as the picked data.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notes)))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uiOk).performClick()
        settle()
        // Still four messages: the non-image file was not sent.
        assertEquals(4, messages("room-bob").size)

        // a photo picked in the gallery, previewed and sent
        val photo = File(Phone.app.cacheDir, "pick.png")
        // Writes a real 40x30 PNG, so the pick decodes as an image.
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.findViewById<View>(R.id.uiAddPhoto).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uiOk).performClick()
        settle()
        // The database returns numbers as Long and getImageType() is compared after toLong();
        // single() also proves that only one photo message exists.
        val sent = messages("room-bob").single { it["type"] == MessageAdapter.getImageType().toLong() }
        // Fetches the stored imageUri to show that the upload has content behind it.
        assertTrue(java.net.URL(sent["imageUri"] as String).readBytes().isNotEmpty())

        // Bob leaves: the input closes on the next opening
        DatabaseRefs.getChatroomData("room-bob").child("participant").child("bob").child("leave").setValue(now)
        // Bob's leave stamp is written before the reopen, and the new activity reads it when it
        // opens.
        controller.pause().stop().destroy()
        val reopened = chat("room-bob").get()
        assertFalse(reopened.findViewById<EditText>(R.id.uiMessageEditText).isEnabled)
    }

    @Test
    fun olderMessagesArePagedFromTheHistoryOnScrollUp() {
        DatabaseRefs.getChatroomMessage("room-bob").push().setValue(mapOf("from" to "bob", "message" to "latest", "createdAt" to now - 1000, "type" to 0))
        // The older message sits only in the cache node, so it can reach the list only through
        // paging.
        DatabaseRefs.getChatroomMessageCache("room-bob").push().setValue(mapOf("from" to "bob", "message" to "older", "createdAt" to now - 90_000, "type" to 0))
        val list = chat("room-bob").get().findViewById<RecyclerView>(R.id.uiMessages)
        // Scrolling to the top is what triggers loading the older page, which then goes in front
        // of "latest".
        list.scrollToPosition(0)
        settle()
        assertEquals(listOf("older", "latest"), (list.adapter as MessageAdapter).messages.map { it.message })
    }

    @Test
    fun aClosedChatStopsListeningForMessages() {
        val controller = chat("room-bob")
        val adapter = controller.get().findViewById<RecyclerView>(R.id.uiMessages).adapter as MessageAdapter
        // After destroy, a new message must not reach the adapter; this test seeds no messages, so
        // any row would come from a listener still attached.
        controller.pause().stop().destroy()
        DatabaseRefs.getChatroomMessage("room-bob").push().setValue(mapOf("from" to "bob", "message" to "still there?", "createdAt" to ServerValue.TIMESTAMP, "type" to 0))
        settle()
        assertEquals(0, adapter.itemCount)
    }

    @Test
    fun friendCallIsInvitedAcceptedAndItsLengthPosted() {
        val activity = chat("room-bob").get()
        // With 0 points the call menu item writes no call node at all.
        UserSession.points = 0
        shadowOf(activity).clickMenuItem(R.id.action_call)
        assertNull(read(DatabaseRefs.getChatroomData("room-bob").child("call")))

        UserSession.points = 100
        shadowOf(activity).clickMenuItem(R.id.action_call)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uiOk).performClick()
        settle()
        // After the confirmation, the call is written as WAITING and the waiting overlay is shown.
        assertEquals("WAITING", read(DatabaseRefs.getChatroomData("room-bob").child("call").child("callStatus")))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.call_dialog).visibility)

        // Bob's app accepts
        DatabaseRefs.getChatroomData("room-bob").child("call").setValue(mapOf("callStatus" to "CONNECTING", "callRecordId" to "record-9", "caller" to uid))
        settle()
        val call = shadowOf(activity).nextStartedActivityForResult
        // The voice screen is started for a result as caller on record-9, with isConsumer true.
        assertEquals(listOf(SinchVoiceActivity::class.java.name, "caller", "record-9", true),
            listOf(call.intent.component?.className, call.intent.getStringExtra("role"), call.intent.getStringExtra("recordId"), call.intent.getBooleanExtra("isConsumer", false)))
        // A callTime of 65,000 ms is 65 s, so the posted message formats it as 01:05.
        shadowOf(activity).receiveResult(call.intent, Activity.RESULT_OK, Intent().putExtra("callTime", 65_000L))
        settle()
        assertTrue(messages("room-bob").any { it["message"] == Phone.app.getString(R.string.friend_call_time, "01:05") })
    }

    @Test
    fun aReceivedTextIsCopiedOnLongPress() {
        DatabaseRefs.getChatroomMessage("room-bob").push().setValue(mapOf("from" to "bob", "message" to "my number is 123", "createdAt" to now - 1000, "type" to 0))
        val activity = chat("room-bob").get()
        val list = activity.findViewById<RecyclerView>(R.id.uiMessages)
        val adapter = list.adapter!!
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(0))
        // The adapter is typed Adapter<*>, so it is cast to call bindViewHolder.
        @Suppress("UNCHECKED_CAST")
        (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, 0)
        holder.itemView.findViewById<View>(R.id.uiMessage).performLongClick()
        // Long-pressing a received message puts its text on the system clipboard.
        assertEquals("my number is 123", Phone.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun timedTextMatchChatsTypesLeavesAndRates() {
        DatabaseRefs.getUserPoint().setValue(mapOf("point" to 100L))
        DatabaseRefs.getUserPublicProfile("bob").setValue(mapOf("nickname" to "Bob", "gender" to "male", "age" to 30))
        // A text match opened as callee on record-9, using the chatroom type.
        val controller = Robolectric.buildActivity(MatchChatroomActivity::class.java, Intent().putExtra("chatroomId", "room-9").putExtra("remoteUserId", "bob")
            .putExtra("recordId", "record-9").putExtra("role", "callee").putExtra("type", "chatroom")).setup()
        settle()
        val activity = controller.get()
        // Opening the match records Amy's role under her call list, keyed by the record id.
        assertEquals("callee", read(DatabaseRefs.getUserCall().child("record-9")))
        // paused, the countdown stands still
        controller.pause()
        activity.findViewById<TextView>(R.id.uiMatchChatroomStatus).text = "paused"
        repeat(2) { settle() }
        assertEquals("paused", activity.findViewById<TextView>(R.id.uiMatchChatroomStatus).text.toString())
        controller.resume()
        activity.findViewById<EditText>(R.id.uiMessageEditText).setText("hey")
        // Typing reports its length live: "hey" gives typeLength 3 under calleeData.
        assertEquals(3L, read(DatabaseRefs.getCallRecord("record-9").child("calleeData").child("typeLength")))
        activity.findViewById<View>(R.id.uiMessageButton).performClick()
        // The caller's typeLength of 4 stands in for Bob typing, which the adapter shows as
        // typing.
        DatabaseRefs.getCallRecord("record-9").child("callerData").child("typeLength").setValue(4)
        settle()
        val adapter = activity.findViewById<RecyclerView>(R.id.uiMessages).adapter as MessageAdapter
        assertTrue(adapter.typing)
        assertEquals(1, messages("room-9").size)
        // Each list entry carries its database push key as message_id.
        assertEquals((read(DatabaseRefs.getChatroomMessage("room-9")) as Map<*, *>).keys, adapter.messages.map { it.message_id }.toSet())
        DatabaseRefs.getChatroomMessage("room-9").push().setValue(mapOf("from" to "bob", "message" to "hi", "createdAt" to now, "type" to 0))
        DatabaseRefs.getChatroomMessage("room-9").push().setValue(mapOf("from" to "bob", "message" to "Amy?", "createdAt" to now, "type" to 0))
        settle()
        // Bob's two messages share a createdAt and keep their push order after Amy's.
        assertEquals(listOf("hey", "hi", "Amy?"), adapter.messages.map { it.message })

        activity.findViewById<View>(R.id.uiExit).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uiOk).performClick()
        // Confirming the exit names Amy's role as the terminator before the rating dialog appears.
        assertEquals("callee", read(DatabaseRefs.getCallRecord("record-9").child("terminator")))
        // The rating dialog is a platform AlertDialog, unlike the AppCompat one chooseItem
        // expects.
        val rating = ShadowDialog.getLatestDialog() as AlertDialog
        rating.findViewById<RatingBar>(R.id.uiRating).rating = 2f
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Two stars are stored as rate 2 in Bob's report, and a review entry is written too.
        assertEquals(2L, (read(DatabaseRefs.getUserReport(friendUid = "bob")) as Map<*, *>)["rate"])
        assertNotNull(read(DatabaseRefs.getUserReview(friendUid = "bob")))
        controller.pause().stop().destroy()
        // Only destroy marks Amy as left, and the history screen is then opened carrying the
        // rating.
        assertEquals(true, read(DatabaseRefs.getCallRecord("record-9").child("calleeData").child("isLeave")))
        assertEquals(2, startedActivity(HistoryActivity::class.java.name)!!.getIntExtra("rate", 0))
    }

    @Test
    fun aTextMatchTheOtherSideLeavesEarlyIsChargedThenRefunded() {
        DatabaseRefs.getUserPoint().setValue(mapOf("point" to 100L))
        val controller = Robolectric.buildActivity(MatchChatroomActivity::class.java, Intent().putExtra("chatroomId", "room-9").putExtra("remoteUserId", "bob")
            .putExtra("recordId", "record-9").putExtra("role", "callee").putExtra("type", "chatroom")).setup()
        settle()
        // The caller leaving early triggers both a match charge and a refund, leaving the balance
        // at its starting 100 and writing calleeCallTime.
        DatabaseRefs.getCallRecord("record-9").child("callerData").child("isLeave").setValue(true)
        settle()
        val events = ((read(DatabaseRefs.getUserPoint().child("record")) as Map<*, *>).values).map { (it as Map<*, *>)["event"] }
        assertEquals(setOf("MATCH_CHATROOM", "CALL_REFUND"), events.toSet())
        assertEquals(100L, read(DatabaseRefs.getUserPoint().child("point")))
        assertNotNull(read(DatabaseRefs.getCallRecord("record-9").child("calleeCallTime")))
        controller.pause().stop().destroy()
    }

    @Test
    fun aReceivedPhotoIsBlurredUntilTappedThenSaved() {
        // Bob's app uploads his photos and sends their addresses
        for (photo in listOf("photo-1", "photo-2")) {
            // Uploads a real PNG to the room's photo storage for Bob and sends the download URL as
            // an image message, as Bob's app would.
            val upload = DatabaseRefs.getChatroomPhotoRef("room-bob", "bob").child(photo)
            upload.putStream(java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
                .toByteArray().inputStream())
            DatabaseRefs.getChatroomMessage("room-bob").push().setValue(mapOf("from" to "bob", "message" to "Bob sent a photo", "createdAt" to now - 1000,
                "type" to MessageAdapter.getImageType(), "imageUri" to upload.downloadUrl.result.toString()))
        }
        val activity = chat("room-bob").get()
        val list = activity.findViewById<RecyclerView>(R.id.uiMessages)
        val adapter = list.adapter as MessageAdapter
        // Binds a row, then waits: real sleeps let Picasso's worker threads finish, and advancing
        // the main looper delivers the batched results.
        fun row(position: Int = 0) = adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView.also {
            // Picasso's dispatcher batches its results 200 ms apart on the phone's clock
            repeat(5) { Thread.sleep(100); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250)) }
        }
        val blurred = row()
        // A received photo starts under the blur overlay, and tapping the image itself does not
        // remove it.
        assertEquals(View.VISIBLE, blurred.findViewById<View>(R.id.uiOverlayLinearLayout).visibility)
        blurred.findViewById<View>(R.id.uiMessageImage).performClick()
        assertTrue(adapter.messages[0].needBlur)
        blurred.findViewById<View>(R.id.uiOverlayLinearLayout).performClick()
        assertFalse(adapter.messages[0].needBlur)
        // both photos saved, each to a file of its own
        row(1).findViewById<View>(R.id.uiOverlayLinearLayout).performClick()
        // Each tap on an image asks to save it, and uiOk confirms the download.
        for (position in 0..1) {
            row(position).findViewById<View>(R.id.uiMessageImage).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.uiOk).performClick()
        }
        val downloads = shadowOf(Phone.app.getSystemService(android.app.DownloadManager::class.java))
        assertEquals(2, downloads.requestCount)
        // DownloadManager request ids 0 and 1 must have different destinations, so the second save
        // does not overwrite the first.
        assertEquals(2, (0L..1L).map { shadowOf(downloads.getRequest(it)).destination }.toSet().size)
    }

    @Test
    fun theFriendsProfileOpensFromTheHeaderAndHisCallIsAccepted() {
        val activity = chat("room-bob").get()
        // Tapping the header opens Bob's profile dialog.
        activity.findViewById<View>(R.id.uiHeaderLl).performClick()
        settle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // Bob calls
        DatabaseRefs.getChatroomData("room-bob").child("call").setValue(mapOf("callStatus" to "WAITING", "caller" to "bob"))
        settle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.uiOk).visibility)
        activity.findViewById<View>(R.id.uiOk).performClick()
        settle()
        // Accepting starts the voice screen as callee with Bob as the remote user.
        val call = startedActivity(SinchVoiceActivity::class.java.name)!!
        assertEquals(listOf("callee", "bob"), listOf(call.getStringExtra("role"), call.getStringExtra("remoteUserId")))
        // The call record written for the accept names Amy as callee, and the room's call moves to
        // CONNECTING.
        assertEquals(uid, (read(DatabaseRefs.getCallRecord(call.getStringExtra("recordId")!!)) as Map<*, *>)["callee"])
        assertEquals("CONNECTING", read(DatabaseRefs.getChatroomData("room-bob").child("call").child("callStatus")))
    }
}
