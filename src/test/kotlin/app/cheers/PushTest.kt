/*
 * Robolectric tests of how the app handles pushes and time in the background. They cover: opened
 * pushes going to a chat, the main screen or the start screen; a received push held back for the
 * chat on screen; the main screen finishing after 29 to 31 minutes stopped unless a voice call is
 * active; and where the queue notification leads. Each test starts with Amy signed in and
 * Facebook's provider set up.
 */
package app.cheers

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import app.cheers.Phone.settle
import app.cheers.Phone.startedActivity
import app.cheers.chatroom.ChatroomActivity
import app.cheers.data.UserSession
import app.cheers.init.InitActivity
import app.cheers.main.MainActivity
import app.cheers.sinch.SinchVoiceActivity
import app.cheers.sinch.SinchVoiceService
import com.facebook.internal.FacebookInitProvider
import com.onesignal.Pushes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The shadow makes Play services appear present; com.google.android.gms.common is instrumented so
 * the shadow can replace GoogleApiAvailability's methods.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common"])
class PushTest {
    @After
    fun answered() = Phone.registrationAnswered()

    @Before
    fun signedIn() {
        Phone.signInAmy()
        // Robolectric starts no content providers on its own, so Facebook's init provider is set
        // up here under the app's authority.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "app.cheers.FacebookInitProvider")
        // the SDK keeps the first application it met; a phone has one, each test here another
        com.facebook.FacebookSdk::class.java.getDeclaredField("applicationContext").apply { isAccessible = true }.set(null, Phone.app)
    }

    /**
     * Builds an opened-notification event from the key/value pairs and hands it to the app's
     * handler, as tapping a push would.
     */
    private fun open(vararg data: Pair<String, String>) = NotificationOpenedHandler().notificationOpened(Pushes.opened(mapOf(*data)))

    @Test
    fun anOpenedPushGoesToItsChatOrTabOrThroughTheStart() {
        open("pushType" to "goChatroom", "cid" to "room-bob", "displayNickname" to "Bob")
        // startedActivity skips other activities started in between, so this finds the chat even
        // if something else was started first.
        assertEquals("room-bob", startedActivity(ChatroomActivity::class.java.name)!!.getStringExtra("cid"))
        open("pushType" to "goOfflineMatch")
        assertEquals("goOfflineMatch", startedActivity(MainActivity::class.java.name)!!.getStringExtra("pushType"))

        // With no stored profile, the push is not routed straight to the chat; InitActivity
        // receives the push's cid and pushType.
        UserSession.profile = null
        open("pushType" to "goChatroom", "cid" to "room-bob")
        val start = startedActivity(InitActivity::class.java.name)!!
        assertEquals(listOf("room-bob", "goChatroom"), listOf(start.getStringExtra("cid"), start.getStringExtra("pushType")))
    }

    @Test
    fun aPushForTheChatOnScreenIsNotShown() {
        // Opens the chat for room-bob as if from the chat list; settle lets its background work
        // finish.
        val chat = Robolectric.buildActivity(ChatroomActivity::class.java, Intent().putExtra("cid", "room-bob").putExtra("from", "chatroomList")).setup()
        settle()
        val forThisChat = Pushes.Received(Pushes.notification(mapOf("cid" to "room-bob")))
        CheersNotificationExtender().remoteNotificationReceived(Phone.app, forThisChat)
        // The push is completed but not shown: shown stays null.
        assertTrue(forThisChat.completed)
        assertNull(forThisChat.shown)

        val forAnother = Pushes.Received(Pushes.notification(mapOf("cid" to "room-carl")))
        CheersNotificationExtender().remoteNotificationReceived(Phone.app, forAnother)
        assertSame(forAnother.notification, forAnother.shown)

        // Once paused, the chat no longer counts as on screen, so a push for the same room is
        // shown.
        chat.pause()
        val afterLeaving = Pushes.Received(Pushes.notification(mapOf("cid" to "room-bob")))
        CheersNotificationExtender().remoteNotificationReceived(Phone.app, afterLeaving)
        assertSame(afterLeaving.notification, afterLeaving.shown)
    }

    @Test
    fun thirtyMinutesInTheBackgroundCloseTheAppUnlessACallIsOn() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("from", "init")).setup()
        settle()
        main.pause().stop()
        // 29 minutes after stopping, the activity is still open; after 2 more minutes (31 in all)
        // it is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29))
        assertFalse(main.get().isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue(main.get().isFinishing)

        val calling = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("from", "init")).setup()
        settle()
        // a voice call on screen
        Phone.serve(SinchVoiceService::class.java)
        // serve binds the voice service so the call screen can reach it; create alone is enough to
        // mark VoiceBaseActivity active.
        val call = Robolectric.buildActivity(SinchVoiceActivity::class.java, Intent().putExtra("recordId", "record-1").putExtra("role", "caller")
            .putExtra("remoteUserId", "bob").putExtra("voiceService", "sinch")).create()
        assertTrue(VoiceBaseActivity.isActive)
        calling.pause().stop()
        // Past the 30-minute mark, the active call keeps the main screen open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        assertFalse(calling.get().isFinishing)
        // Ends the call activity so it does not outlive this test.
        call.destroy()
    }

    @Test
    fun theQueueNotificationOpensTheMainScreen() {
        // Both services are bound, the database service before the queue service.
        Phone.serve(FirebaseDatabaseService::class.java)
        val queue = Phone.serve(QueueService::class.java)
        // Either gender, ages 18 to 60, no distance limit, voice call.
        queue.enqueue(male = true, female = true, enqueueMinAge = 18, enqueueMaxAge = 60, enqueueDistance = null, callType = QueueService.CallType.VOICE)
        settle()
        // The notification may have been posted to NotificationManager or only kept as the
        // service's foreground notification, so both places are checked.
        val notification = shadowOf(Phone.app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull() ?: shadowOf(queue).lastForegroundNotification
        // savedIntent is the intent the PendingIntent would start.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(listOf(MainActivity::class.java.name, "queueService"), listOf(opens.component?.className, opens.getStringExtra("from")))
    }
}
