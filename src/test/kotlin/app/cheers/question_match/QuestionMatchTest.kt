/*
 * Robolectric tests of the question match tab, reached by opening the main screen with a push type
 * that selects it. signedIn gives Amy two personal questions before each test, and answered runs
 * after each one. questionTab builds the main screen and returns its question fragment. row binds
 * a fresh view holder at a position, so its text reflects the adapter's current data. choose
 * clicks an option in the first row and then settles. The tests cover answering the day's
 * questions, swiping the pool up to the daily interest limit, and listing the people interested in
 * Amy.
 */
package app.cheers.question_match

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.cheers.EventNames
import app.cheers.MyApplication
import app.cheers.Phone
import app.cheers.Phone.read
import app.cheers.Phone.settle
import app.cheers.PlayServicesPresent
import app.cheers.R
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The question match tab against the stand-in database's seeded match 1: three questions, women may show interest 5 times a day. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common"])
class QuestionMatchTest {
    @After
    fun answered() = Phone.registrationAnswered()

    @Before
    fun signedIn() {
        Phone.signInAmy()
        // These questions go out with the answers and come back as personalQuestions in the
        // participate status.
        UserSession.profile!!.question1 = "Favourite food?"
        UserSession.profile!!.question2 = "Dream trip?"
    }

    private fun questionTab(): QuestionMatchFragment {
        // After this push type opens the main screen and settles, the test expects the pager to
        // hold the question fragment.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("pushType", "goQuestionMatch")).setup().get()
        settle()
        return main.pagerAdapter.questionFragment!!
    }

    private fun row(tab: QuestionMatchFragment, position: Int): View {
        val list = tab.requireView().findViewById<RecyclerView>(R.id.uiQuestionMatchRecyclerView)
        // The row is bound directly through the adapter, so no layout pass is needed to read it.
        return tab.adapter.createViewHolder(list, tab.adapter.getItemViewType(position)).also { tab.adapter.bindViewHolder(it, position) }.itemView
    }

    private fun choose(tab: QuestionMatchFragment, option: Int) {
        // Options are picked by child index in uiOptions, and only the first row is ever clicked.
        row(tab, 0).findViewById<LinearLayout>(R.id.uiOptions).getChildAt(option).performClick()
        settle()
    }

    /**
     * Bob joins match 1's male pool under the key 1_0_0. That key matches the answers [1, 0, 0]
     * that the swipe test seeds, and the last swipe time is recorded under it.
     */
    private fun bobInThePool() = DatabaseRefs.getParticipates("male", 1, "1_0_0").child("bob")
        .setValue(mapOf("createdAt" to 1_765_900_000_000L, "nickname" to "Bob", "gender" to "male", "age" to 30, "location" to "Taipei"))

    @Test
    fun todaysQuestionsAreAnsweredOneByOne() {
        val tab = questionTab()
        assertEquals("Coffee or tea?", row(tab, 0).findViewById<TextView>(R.id.uiQuestion).text.toString())
        // Choosing options 1, 0 and 0 gives the answers [1, 0, 0], which are read back as Longs.
        choose(tab, 1)
        assertEquals("Mountains or the sea?", row(tab, 0).findViewById<TextView>(R.id.uiQuestion).text.toString())
        choose(tab, 0)
        assertEquals("Night owl or early bird?", row(tab, 0).findViewById<TextView>(R.id.uiQuestion).text.toString())
        choose(tab, 0)
        @Suppress("UNCHECKED_CAST")
        val status = read(DatabaseRefs.getParticipateStatus(1)) as Map<String, Any?>
        assertEquals(listOf(1L, 0L, 0L), status["answers"])
        assertEquals(listOf("Favourite food?", "Dream trip?"), status["personalQuestions"])
    }

    @Test
    fun thePoolIsSwipedUntilTheDailyLimitWhichVipDoubles() {
        bobInThePool()
        // An interestCount of 5 puts Amy at the day's limit before the tab opens.
        DatabaseRefs.getParticipateStatus(1).setValue(mapOf("answers" to listOf(1, 0, 0), "personalQuestions" to listOf("a", "b"), "interestCount" to 5))
        val tab = questionTab()
        // the tab's view made again keeps one receiver of subscription changes
        val receivers = Phone.localReceivers()
        Phone.remakeView(tab)
        settle()
        assertEquals(receivers, Phone.localReceivers())
        // The first row now shows a pool member: name, then age and location.
        assertEquals("Bob, 30 Taipei\n", row(tab, 0).findViewById<TextView>(R.id.uiQuestion).text.toString())
        // five interests today already
        choose(tab, 0)
        // At the limit, the choice writes no interest for Bob.
        assertNull(read(DatabaseRefs.getInterest().child("bob")))

        MyApplication.currentTime = 1_765_900_800_000L
        // A future expiry makes Amy a subscriber, and the broadcast tells the tab to reconsider
        // its limit.
        UserSession.subscription.subExpiryTime = 1_900_000_000_000L
        LocalBroadcastManager.getInstance(Phone.app).sendBroadcast(Intent(EventNames.subscriptionDataChanged))
        settle()
        choose(tab, 0)
        // The interest is written with status 0, and the count goes from 5 to 6, past the
        // non-subscriber limit.
        assertEquals(0L, (read(DatabaseRefs.getInterest().child("bob")) as Map<*, *>)["status"])
        assertEquals(6L, read(DatabaseRefs.getParticipateStatus(1).child("interestCount")))
        // The last swipe time for the pool key is Bob's createdAt.
        assertEquals(1_765_900_000_000L, read(DatabaseRefs.getLastSwipeTime().child("male").child("1_0_0")))
        // Clears the subscription so that code running afterwards does not see a subscriber.
        UserSession.subscription.subExpiryTime = null
    }

    @Test
    fun whoIsInterestedIsListedWithTheirAnswersAndLiveStatus() {
        // Carl's entry carries his own questions under QA, keyed by his id, and the adapter lifts
        // them into friendQuestions.
        DatabaseRefs.getInterestedBy().child("carl").setValue(mapOf("endTime" to 1_900_000_000_000L, "status" to 0, "message" to "Tea too!",
            "profile" to mapOf("nickname" to "Carl", "gender" to "male", "age" to 28),
            "QA" to mapOf("carl" to listOf(mapOf("question" to "Cats or dogs?")))))
        val tab = questionTab()
        assertEquals(listOf("Cats or dogs?"), tab.adapter.interestedBy.single().friendQuestions)
        // Position 1 holds Carl, after the questions row at position 0.
        val carl = row(tab, 1)
        assertEquals("Carl", carl.findViewById<TextView>(R.id.uiInterestNickname).text.toString())
        assertEquals(Phone.app.getString(R.string.proposed), carl.findViewById<TextView>(R.id.uiInterestStatus).text.toString())
        // A status change to 1 is picked up live, and the row switches to the become-friend text.
        DatabaseRefs.getInterestedBy().child("carl").child("status").setValue(1)
        settle()
        assertEquals(Phone.app.getString(R.string.becomeFriend), row(tab, 1).findViewById<TextView>(R.id.uiInterestStatus).text.toString())
    }
}
