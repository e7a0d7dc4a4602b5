/*
 * Robolectric tests of matching and calls. They cover the country queue with its waiting number
 * and notification, Sinch voice calls between Amy and a second in-process client for Bob, and the
 * timeout that fails an unconnected match. They also cover bystander recommendations for voice and
 * text and a text match taken from its queue. Before each test Amy is signed in with 100 points,
 * and answered runs after each one. callBob starts the voice service, a Bob client that answers
 * any incoming call, the ready dialog as caller of record-1, and the call screen it opens. Tests
 * then play Bob's side by writing his fields into the call record.
 */
package app.cheers.sinch

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import android.widget.ToggleButton
import app.cheers.BystanderService
import app.cheers.MyApplication
import app.cheers.CheckIsReadyToCallDialogActivity
import app.cheers.FirebaseDatabaseService
import app.cheers.Phone
import app.cheers.Phone.read
import app.cheers.Phone.serve
import app.cheers.Phone.settle
import app.cheers.Phone.startedActivity
import app.cheers.PlayServicesPresent
import app.cheers.QueueService
import app.cheers.R
import app.cheers.data.DatabaseRefs
import app.cheers.chatroom.MatchChatroomActivity
import app.cheers.history.HistoryActivity
import app.cheers.main.MainActivity
import com.sinch.android.rtc.ClientRegistration
import com.sinch.android.rtc.Sinch
import com.sinch.android.rtc.SinchClient
import com.sinch.android.rtc.SinchClientListener
import com.sinch.android.rtc.SinchError
import com.sinch.android.rtc.calling.Call
import com.sinch.android.rtc.calling.CallClient
import com.sinch.android.rtc.calling.CallClientListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common"])
class VoiceMatchTest {
    private val app get() = Phone.app
    private lateinit var uid: String

    @After
    fun answered() = Phone.registrationAnswered()

    @Before
    fun signedInUser() {
        uid = Phone.signInAmy()
        // A point balance to start from; pointEvents reads the records stored beside it.
        DatabaseRefs.getUserPoint().setValue(mapOf("point" to 100L))
    }

    /**
     * Returns the event name of every point record in map order. An absent record gives an empty
     * list, so a test that charges nothing compares against emptyList.
     */
    private fun pointEvents(): List<Any?> = ((read(DatabaseRefs.getUserPoint().child("record")) as? Map<*, *>)?.values ?: emptyList<Any?>()).map { (it as Map<*, *>)["event"] }

    /** The call screen as the ready dialog opens it for the caller of record-1, with Bob's phone on the other side. */
    private fun callBob(): Pair<ActivityController<SinchVoiceActivity>, () -> Call?> {
        serve(SinchVoiceService::class.java)
        // Set by the listener once Bob's client receives the call, which happens after this
        // function returns, so callers read it through the returned lambda.
        var incoming: Call? = null
        // A second Sinch client, registered as bob, runs in the same process as Amy's.
        Sinch.getSinchClientBuilder().context(app).userId("bob").applicationKey("k").environmentHost("h").build().apply {
            callClient.addCallClientListener(object : CallClientListener {
                // Answering at once lets the call become established as soon as Amy dials.
                override fun onIncomingCall(callClient: CallClient, call: Call) { incoming = call; call.answer() }
            })
            addSinchClientListener(object : SinchClientListener {
                override fun onClientFailed(client: SinchClient?, sinchError: SinchError?) {}
                override fun onClientStarted(client: SinchClient?) {}
                // Bob's registration is signed with a fixed value so that his client can finish
                // starting.
                override fun onCredentialsRequired(clientRegistration: ClientRegistration?) { clientRegistration!!.register("signed") }
                override fun onLogMessage(level: Int, area: String?, message: String?) {}
                override fun onPushTokenRegistered() {}
                override fun onPushTokenRegistrationFailed(sinchError: SinchError?) {}
                override fun onUserRegistered() {}
                override fun onUserRegistrationFailed(sinchError: SinchError?) {}
            })
            start()
        }
        DatabaseRefs.getUserPublicProfile("bob").setValue(mapOf("nickname" to "Bob", "gender" to "male", "age" to 30))
        // These are the extras a match delivers: a Sinch voice call in which Amy is the caller of
        // record-1 and Bob is the remote user.
        val ready = Robolectric.buildActivity(CheckIsReadyToCallDialogActivity::class.java, Intent().putExtra("type", "voice").putExtra("voiceService", "sinch")
            .putExtra("recordId", "record-1").putExtra("role", "caller").putExtra("remoteUserId", "bob").putExtra("nickname", "Bob")).setup().get()
        ready.findViewById<View>(R.id.uiOk).performClick()
        // The call screen is built from whatever intent the ready dialog's OK started.
        val call = Robolectric.buildActivity(SinchVoiceActivity::class.java, shadowOf(ready).nextStartedActivity).setup()
        settle()
        // The controller is returned so that tests can drive the screen's lifecycle through to
        // destroy.
        return call to { incoming }
    }

    @Test
    fun queueWaitsWithItsNumberAndAMatchOpensTheReadyDialog() {
        serve(FirebaseDatabaseService::class.java)
        val queue = serve(QueueService::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("from", "init")).setup().get()
        settle()
        val match = main.pagerAdapter.matchFragment!!.requireView()
        // Joining the queue writes Amy's entry with the genders she is looking for and her
        // profile.
        match.findViewById<View>(R.id.uiStartFindNormal).performClick()
        settle()
        // no number from the server yet
        assertEquals(app.getString(R.string.enqueue_waiting_loading), match.findViewById<TextView>(R.id.uiWaitingNumber).text.toString())
        @Suppress("UNCHECKED_CAST")
        val entry = read(DatabaseRefs.getCountryQueue()) as Map<String, Map<String, Any?>>
        assertEquals(mapOf("female" to true, "male" to true), entry["lookingFor"]!!["gender"])
        assertEquals("Amy", entry["myProfile"]!!["nickname"])

        // The server's place in the queue fills the waiting text as 4 (a Long) with 0 as the
        // second argument, and notification 50000 must carry the same text.
        DatabaseRefs.getCountryInfo().child("orderInQueue").setValue(4)
        settle()
        val waiting = app.getString(R.string.enqueue_waiting, 4L, 0)
        assertEquals(waiting, match.findViewById<TextView>(R.id.uiWaitingNumber).text.toString())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(50000)
        assertEquals(waiting, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Tapping the queue view leaves the queue: the entry is removed and the start button is
        // enabled again.
        match.findViewById<View>(R.id.uiQueue).performClick()
        settle()
        assertNull(read(DatabaseRefs.getCountryQueue()))
        assertTrue(match.findViewById<View>(R.id.uiStartFindNormal).isEnabled)

        match.findViewById<View>(R.id.uiStartFindNormal).performClick()
        settle()
        // the match server's answer
        DatabaseRefs.getCountryQueue().child("call").setValue(mapOf("caller" to uid, "callee" to "bob", "recordId" to "record-1", "voiceService" to "sinch",
            "calleeProfile" to mapOf("nickname" to "Bob", "gender" to "male", "age" to 30)))
        settle()
        // The match server's call entry starts the ready dialog with Amy as caller and Bob's
        // profile, and the queue entry is cleared.
        val ready = startedActivity(CheckIsReadyToCallDialogActivity::class.java.name)!!
        assertEquals(listOf("caller", "bob", "Bob", 30), listOf(ready.getStringExtra("role"), ready.getStringExtra("remoteUserId"), ready.getStringExtra("nickname"), ready.getIntExtra("age", 0)))
        assertNull(read(DatabaseRefs.getCountryQueue()))
    }

    @Test
    fun callerDialsWhenTheCalleeIsReadyThenHangsUpRatesAndSeesHistory() {
        val (controller, _) = callBob()
        val call = controller.get()
        // Amy's service reports ready as soon as the screen opens, but no call is placed until
        // Bob's side reports ready too.
        assertEquals(true, read(DatabaseRefs.getCallRecord("record-1").child("callerData").child("isServiceReady")))
        assertNotEquals(true, read(DatabaseRefs.getCallRecord("record-1").child("callerData").child("isCallEstablished")))
        // Bob's app reports its service ready
        DatabaseRefs.getCallRecord("record-1").child("calleeData").child("isServiceReady").setValue(true)
        settle()
        // Once both sides are ready, the call is placed and Bob's client answers it. Establishment
        // is recorded, and exactly one CALL_ESTABLISHED point event is written.
        assertEquals(true, read(DatabaseRefs.getCallRecord("record-1").child("callerData").child("isCallEstablished")))
        assertEquals(listOf("CALL_ESTABLISHED"), pointEvents())

        // Mute and speaker act on Amy's client audio, and a second mute click unmutes.
        call.findViewById<ToggleButton>(R.id.uiMuteToggleButton).performClick()
        call.findViewById<ToggleButton>(R.id.uiSpeakerToggleButton).performClick()
        val audio = Sinch.clients[uid]!!.audioController
        assertEquals(listOf(true, true), listOf(audio.isMuted, audio.isSpeakerOn))
        call.findViewById<ToggleButton>(R.id.uiMuteToggleButton).performClick()
        assertFalse(audio.isMuted)

        call.findViewById<View>(R.id.uiHangup).performClick()
        // Hanging up asks for confirmation first.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uiOk).performClick()
        settle()
        // The record names the caller as the one who ended the call and stores a call time for
        // her.
        assertEquals("caller", read(DatabaseRefs.getCallRecord("record-1").child("terminator")))
        assertNotNull(read(DatabaseRefs.getCallRecord("record-1").child("callerCallTime")))
        val rating = call.ratingDialog!!
        // A 4-star rating is saved as Amy's review of Bob and read back as 4L.
        rating.findViewById<RatingBar>(R.id.uiRatingBar).rating = 4f
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(4L, (read(DatabaseRefs.getUserReview(friendUid = "bob")) as Map<*, *>)["rate"])
        // History is checked after the screen is destroyed. It receives the rating and Bob's
        // nickname, the same extras the rating-prompt test gives it.
        assertTrue(call.isFinishing)
        controller.pause().stop().destroy()
        val history = startedActivity(HistoryActivity::class.java.name)!!
        assertEquals(listOf(4, "Bob"), listOf(history.getIntExtra("rate", 0), history.getStringExtra("nickname")))
    }

    @Test
    fun aCallTheOtherSideEndsUnder40SecondsIsRefunded() {
        val (controller, bob) = callBob()
        DatabaseRefs.getCallRecord("record-1").child("calleeData").child("isServiceReady").setValue(true)
        settle()
        // Bob ends the call right after it is established, and no time is advanced. The call is
        // therefore far shorter than 40 seconds, and a CALL_REFUND event joins CALL_ESTABLISHED.
        bob()!!.hangup()
        settle()
        assertEquals(setOf("CALL_ESTABLISHED", "CALL_REFUND"), pointEvents().toSet())
        // The rating dialog still appears after a refunded call.
        assertNotNull(controller.get().ratingDialog)
        controller.pause().stop().destroy()
    }

    @Test
    fun aCallNotConnectedIn30SecondsIsAFailedMatch() {
        val scheduler = TestScheduler()
        // From here on, Rx computation timers fire only when the test scheduler is advanced.
        RxJavaHooks.setOnComputationScheduler { scheduler }
        try {
            val (controller, _) = callBob()
            // Bob's app never reports ready
            scheduler.advanceTimeBy(30, TimeUnit.SECONDS)
            settle()
            // After 30 seconds without Bob ready, the match is marked failed, no points are
            // charged and no rating is asked for.
            assertEquals(true, read(DatabaseRefs.getCallRecord("record-1").child("callerData").child("isMatchFailed")))
            assertEquals(emptyList<Any?>(), pointEvents())
            assertNull(controller.get().ratingDialog)
            controller.pause().stop().destroy()
        } finally {
            // Puts the default schedulers back even when an assertion fails.
            RxJavaHooks.reset()
        }
    }

    private fun mainScreenWithQueues(): MainActivity {
        // The database, queue and bystander services are started before the main screen is built.
        serve(FirebaseDatabaseService::class.java)
        serve(QueueService::class.java)
        serve(BystanderService::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("from", "init")).setup().get().also { settle() }
    }

    @Test
    fun aBystanderRecommendationIsAcceptedIntoACallOrPutOff() {
        val main = mainScreenWithQueues()
        val recommendation = DatabaseRefs.getBystanderQueue("voice").child("recommendation")
        // A voice recommendation for Bob shows the recommendation panel with his nickname.
        recommendation.child("bob").setValue(mapOf("nickname" to "Bob", "age" to 30, "gender" to "male"))
        settle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.uiRecommendationRl).visibility)
        assertEquals("Bob", main.findViewById<TextView>(R.id.uiRecommendationNickname).text.toString())
        // Accepting writes Bob's id as the accepted recommendation.
        main.findViewById<View>(R.id.uiRecommendationAccept).performClick()
        assertEquals("bob", read(DatabaseRefs.getBystanderQueue("voice").child("accept")))

        // The bystander call makes Amy the callee, and the ready dialog marks the call as a
        // recommendation.
        DatabaseRefs.getBystanderQueue("voice").child("call").setValue(mapOf("caller" to "bob", "callee" to uid, "recordId" to "record-2", "voiceService" to "sinch"))
        settle()
        val ready = startedActivity(CheckIsReadyToCallDialogActivity::class.java.name)!!
        assertEquals(listOf("callee", "bob", true), listOf(ready.getStringExtra("role"), ready.getStringExtra("remoteUserId"), ready.getBooleanExtra("isRecommendation", false)))

        // Fixing the clock lets the put-off time be checked exactly.
        MyApplication.currentTime = 1_765_900_800_000L
        recommendation.child("carl").setValue(mapOf("nickname" to "Carl", "age" to 28, "gender" to "male"))
        settle()
        // Rejecting with the 30-minute option stores the current time plus 1_800_000 ms, which is
        // 1_765_900_800_000 + 1_800_000 = 1_765_902_600_000, and removes the whole recommendation
        // node.
        main.findViewById<View>(R.id.uiRecommendationReject).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uiNot30Min).performClick()
        assertEquals(1_765_900_800_000L + 1800_000L, PreferenceManager.getDefaultSharedPreferences(app).getLong("canGetRecommendationTimestamp", 0))
        assertNull(read(recommendation))

        // put off for half an hour: a text-chat recommendation within it is held back, one after it shows
        val textRecommendation = DatabaseRefs.getBystanderQueue("chatroom").child("recommendation")
        // Dan arrives while the clock is still before the stored time, so the panel stays hidden.
        textRecommendation.setValue(mapOf("dan" to mapOf("nickname" to "Dan", "age" to 29, "gender" to "male")))
        settle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.uiRecommendationRl).visibility)
        // The clock now equals the stored time exactly, and Erin's recommendation is shown, so the
        // put-off ends at that instant.
        MyApplication.currentTime += 1800_000L
        textRecommendation.setValue(mapOf("erin" to mapOf("nickname" to "Erin", "age" to 27, "gender" to "female")))
        settle()
        assertEquals("Erin", main.findViewById<TextView>(R.id.uiRecommendationNickname).text.toString())
        // Accepting a text recommendation writes to the chatroom queue, and the call that follows
        // opens the ready dialog with type chatroom.
        main.findViewById<View>(R.id.uiRecommendationAccept).performClick()
        assertEquals("erin", read(DatabaseRefs.getBystanderQueue("chatroom").child("accept")))
        DatabaseRefs.getBystanderQueue("chatroom").child("call").setValue(mapOf("caller" to "erin", "callee" to uid, "recordId" to "record-4", "chatroomId" to "room-4"))
        settle()
        assertEquals("chatroom", startedActivity(CheckIsReadyToCallDialogActivity::class.java.name)!!.getStringExtra("type"))
    }

    @Test
    fun recommendationsStillReachAMainScreenResumedBeforeTheOneOverItIsDestroyed() {
        mainScreenWithQueues()
        // The first main screen is paused, as when another screen covers it.
        val first = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("from", "init")).setup().also { settle() }.pause()
        // This counts the connections bound before the newer screen exists; the newer one must
        // release its own when it is destroyed.
        val bound = shadowOf(app).boundServiceConnections.size
        // back from a newer main screen to the first: it resumes before the newer one is destroyed
        val newer = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("from", "init")).setup().also { settle() }.pause()
        // Resuming before destroying reproduces going back to the first screen while the newer one
        // is still alive.
        first.resume()
        newer.stop().destroy()
        assertEquals(bound, shadowOf(app).boundServiceConnections.size)
        DatabaseRefs.getBystanderQueue("voice").child("recommendation").child("bob").setValue(mapOf("nickname" to "Bob", "age" to 30, "gender" to "male"))
        settle()
        // The recommendation still reaches the first screen after the newer one has been torn
        // down.
        assertEquals("Bob", first.get().findViewById<TextView>(R.id.uiRecommendationNickname).text.toString())
    }

    @Test
    fun aTextMatchFromTheQueueOpensTheMatchChat() {
        mainScreenWithQueues()
        // The text queue's call makes Amy the callee of record-3 in room-3.
        DatabaseRefs.getTextQueue().setValue(mapOf("createdAt" to 1_765_900_000_000L, "call" to mapOf("caller" to "bob", "callee" to uid, "recordId" to "record-3", "chatroomId" to "room-3",
            "callerProfile" to mapOf("nickname" to "Bob", "gender" to "male", "age" to 30))))
        settle()
        // The ready dialog is built from the intent the main screen started and is then confirmed.
        val ready = Robolectric.buildActivity(CheckIsReadyToCallDialogActivity::class.java, startedActivity(CheckIsReadyToCallDialogActivity::class.java.name)).setup().get()
        ready.findViewById<View>(R.id.uiOk).performClick()
        val chat = shadowOf(ready).nextStartedActivity
        // Confirming a text match opens the match chat for room-3 with Bob and counts one match
        // chatroom for Amy.
        assertEquals(listOf(MatchChatroomActivity::class.java.name, "room-3", "bob"), listOf(chat.component?.className, chat.getStringExtra("chatroomId"), chat.getStringExtra("remoteUserId")))
        assertEquals(1L, read(DatabaseRefs.getUserPoint().child("matchChatroomCount")))
    }
}
