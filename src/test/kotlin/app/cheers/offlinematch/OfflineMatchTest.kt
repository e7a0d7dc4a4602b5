/*
 * Robolectric tests of OfflineMatchFragment, reached by opening MainActivity with the
 * goOfflineMatch push. Each test signs in through Phone.signInAmy, gives the user 100 points and
 * seeds offline-match nodes, then drives the tab. The tab's button follows
 * MyApplication.currentTime compared against the ticket end and the draw time. The ticket dialog
 * collects gender, an age range and one interest before a ticket is written for day 1. Drawn
 * chatrooms are listed and open ChatroomActivity. Tests set currentTime directly and call
 * refreshUi to move the tab through its phases.
 */
package app.cheers.offlinematch

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cheers.MyApplication
import app.cheers.Phone
import app.cheers.Phone.read
import app.cheers.Phone.settle
import app.cheers.Phone.startedActivity
import app.cheers.PlayServicesPresent
import app.cheers.R
import app.cheers.chatroom.ChatroomActivity
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.main.MainActivity
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The offline match tab against the area the stand-in database seeds: match 1, tickets until 1765987200000, the draw at 1766001600000. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common"])
class OfflineMatchTest {
    /**
     * The signed-in uid returned by signInAmy.
     */
    private lateinit var uid: String

    @After
    fun answered() = Phone.registrationAnswered()

    @Before
    fun signedIn() {
        uid = Phone.signInAmy()
        // The user starts with 100 points, which the ticket dialog's tip reads through
        // UserSession.points.
        DatabaseRefs.getUserPoint().setValue(mapOf("point" to 100L))
    }

    private fun offlineTab(): OfflineMatchFragment {
        // The push opens MainActivity on the offline tab, so its fragment exists. settle then lets
        // the database answers arrive.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("pushType", "goOfflineMatch")).setup().get()
        settle()
        return main.pagerAdapter.offlineFragment!!
    }

    private fun button(tab: OfflineMatchFragment) = tab.requireView().findViewById<Button>(R.id.uiOfflineMatchButton)

    @Test
    fun theTabsStateFollowsTheAreasTimes() {
        val tab = offlineTab()
        // opened straight from a push, before the area has its title and text: they show once they come
        val title = tab.requireView().findViewById<TextView>(R.id.uiOfflineMatchTitle)
        assertEquals(View.GONE, title.visibility)
        DatabaseRefs.getOfflineMatchArea().updateChildren(mapOf("mainTitle" to "Taipei nights", "mainText" to "Meet at the river"))
        settle()
        assertEquals(View.VISIBLE, title.visibility)
        assertEquals("Taipei nights", title.text.toString())
        assertEquals(View.VISIBLE, tab.requireView().findViewById<View>(R.id.uiOfflineMatchText).visibility)
        // the view made again, as paging away and back does: the area still reaches it
        Phone.remakeView(tab)
        // The remade view is told it is shown, and a later change to the area must still reach its
        // title.
        tab.onShown(false)
        DatabaseRefs.getOfflineMatchArea().updateChildren(mapOf("mainTitle" to "Taipei mornings"))
        settle()
        assertEquals("Taipei mornings", tab.requireView().findViewById<TextView>(R.id.uiOfflineMatchTitle).text.toString())
        // the server's time (1765900800000) is before the ticket end
        assertEquals(Phone.app.getString(R.string.start_offline_match), button(tab).text.toString())
        assertTrue(button(tab).isEnabled)

        // 1,765,990,000,000 is past the ticket end (1,765,987,200,000) and before the draw
        // (1,766,001,600,000). The button must read results_in and show the countdown.
        MyApplication.currentTime = 1_765_990_000_000L
        tab.refreshUi()
        assertEquals(Phone.app.getString(R.string.results_in), button(tab).text.toString())
        assertEquals(View.VISIBLE, tab.requireView().findViewById<View>(R.id.uiCountDownText).visibility)

        // 1,766,100,000,000 is after the draw, so the button must read match_end and be disabled.
        MyApplication.currentTime = 1_766_100_000_000L
        tab.refreshUi()
        assertEquals(Phone.app.getString(R.string.match_end), button(tab).text.toString())
        assertFalse(button(tab).isEnabled)
    }

    @Test
    fun aTicketTakesGenderAgesAndInterestsAndWaitsForTheDraw() {
        // an interest the server lists without its order is left out
        DatabaseRefs.getOfflineMatchArea().child("interestList").child("news").setValue(mapOf("name" to "News"))
        val tab = offlineTab()
        button(tab).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val confirm = dialog.findViewById<TextView>(R.id.uiConfirmBtn)
        // Confirm stays disabled until an interest is picked.
        assertFalse(confirm.isEnabled)
        assertEquals("Your points: ${UserSession.points}, a ticket costs 20", dialog.findViewById<TextView>(R.id.uiTicketTip).text.toString())
        val interests = dialog.findViewById<RecyclerView>(R.id.uiInterestRecyclerView)
        val adapter = interests.adapter!!
        // Only three interests are listed, because "news" has no order and is left out.
        assertEquals(3, adapter.itemCount)
        // No layout pass runs in this test, so row 0's holder is created and bound by hand in
        // order to click it.
        val first = adapter.createViewHolder(interests, 0).also { @Suppress("UNCHECKED_CAST") (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(it, 0) }
        assertEquals("music", first.itemView.findViewById<TextView>(R.id.uiInterestText).text.toString())
        first.itemView.findViewById<View>(R.id.uiInterestText).performClick()
        assertTrue(confirm.isEnabled)

        // Only the male option is clicked, so the ticket expects male true and female false.
        dialog.findViewById<View>(R.id.uiVoiceGenderMale).performClick()
        confirm.performClick()
        // the first tickets explain the draw first
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        @Suppress("UNCHECKED_CAST")
        val ticket = read(DatabaseRefs.getOfflineMatchTicket(day = 1)) as Map<String, Map<String, Any?>>
        // The seekbar is never moved, so the range 23 to 27 is the dialog's default for this user.
        assertEquals(mapOf("gender" to mapOf("male" to true, "female" to false), "age" to mapOf("min" to 23L, "max" to 27L), "interest" to "music"), ticket["lookingFor"])
        assertEquals("Amy", ticket["myProfile"]!!["nickname"])
        assertEquals(Phone.app.getString(R.string.match_doing), button(tab).text.toString())

        // the ticket taken back
        tab.syncMatchData()
        settle()
        assertNull(read(DatabaseRefs.getOfflineMatchTicket(day = 1)))
        assertEquals(Phone.app.getString(R.string.start_offline_match), button(tab).text.toString())
    }

    @Test
    fun aMaleTicketNeedsFiveYearsOfAgesAroundHisOwn() {
        // The cached profile is changed before the tab opens, so the dialog sees a male user.
        UserSession.profile!!.gender = "male"
        val tab = offlineTab()
        button(tab).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val seekbar = dialog.findViewById<CrystalRangeSeekbar>(R.id.uiAgeRangeSeekbar)
        // apply() after setting both thumbs pushes the range 23 to 27 into the seekbar.
        seekbar.setMinStartValue(23); seekbar.setMaxStartValue(27); seekbar.apply()
        val interests = dialog.findViewById<RecyclerView>(R.id.uiInterestRecyclerView)
        val adapter = interests.adapter!!
        adapter.createViewHolder(interests, 0).also { @Suppress("UNCHECKED_CAST") (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(it, 0) }
            .itemView.findViewById<View>(R.id.uiInterestText).performClick()
        dialog.findViewById<View>(R.id.uiConfirmBtn).performClick()
        settle()
        // For this male user, confirm must show dialog_enqueue_age_hint and write no ticket.
        assertEquals(Phone.app.getString(R.string.dialog_enqueue_age_hint), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text).text.toString())
        assertNull(read(DatabaseRefs.getOfflineMatchTicket(day = 1)))
    }

    @Test
    fun theDrawsChatroomsAreListedAndOpenTheChat() {
        // just drawn: no message yet
        DatabaseRefs.getOfflineMatchFriend().child("room-draw").setValue(mapOf("chatroomEndTime" to 1_766_100_000_000L, "chatroomStartTime" to 1_765_800_000_000L,
            "nickname" to "Dan", "gender" to "male", "age" to 27, "interests" to "music,hiking"))
        val tab = offlineTab()
        val list = tab.requireView().findViewById<RecyclerView>(R.id.uiOfflineMatchRecyclerView)
        val adapter = list.adapter!!
        assertEquals(1, adapter.itemCount)
        // The holder is created with row 0's own view type so that it matches that row's layout.
        val row = adapter.createViewHolder(list, adapter.getItemViewType(0)).also { @Suppress("UNCHECKED_CAST") (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(it, 0) }.itemView
        row.performClick()
        // Clicking the row must start ChatroomActivity with the friend node's key, room-draw, as
        // cid.
        val chat = startedActivity(ChatroomActivity::class.java.name)!!
        assertEquals("room-draw", chat.getStringExtra("cid"))
    }
}
