/*
 * Drives the offline match tab by listening to realtime database nodes and turning them into a
 * button state, countdown texts and a list of matched chatrooms. Four listeners feed shared
 * fields: area settings, the user's ticket for the current match time, the interest list and the
 * user's chatrooms. refreshUi reads onGoingMatch, hasRecord, ticketEndTime, lotteryTime and
 * isMatchFull to decide what the main button shows. The button opens a filter dialog whose confirm
 * saves the choices to preferences and writes a ticket through startMatch. onShown attaches the
 * listeners on its first call after the view exists, and onDestroyView removes them and clears the
 * flag so the next view attaches them again.
 */
package app.cheers.offlinematch

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cheers.BaseActivity
import app.cheers.AnalyticsLogger
import app.cheers.MyApplication
import app.cheers.R
import app.cheers.WrapContentLinearLayoutManager
import app.cheers.ads.NativeAdContainer
import app.cheers.data.DatabaseRefs
import app.cheers.data.PointEvent
import app.cheers.data.RewardManager
import app.cheers.data.UserSession
import app.cheers.formatDuration
import app.cheers.defaultPreferences
import app.cheers.inflateLayout
import app.cheers.main.MainActivity
import app.cheers.main.MainPagerAdapter
import app.cheers.showAlert
import app.cheers.showTitledAlert
import app.cheers.showCustomDialogWithOkButtonAndCancelTextButton
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.onesignal.OneSignal
import org.json.JSONObject
import kotlin.math.abs

/**
 * Each settings or ticket callback ends in refreshUi, while the interest and chatroom callbacks
 * notify their adapters instead.
 */
class OfflineMatchFragment : Fragment() {

    private var rootView: View? = null
    /**
     * The first read fixes the value for the fragment's lifetime, so a read made while the
     * fragment is detached leaves ctx null and every later ctx!! throws.
     */
    val ctx: Context? by lazy { context }

    /**
     * Gates the one-time listener attachment in onShown; onDestroyView resets it.
     */
    private var initialized = false
    /**
     * True between onResume and onPause; the minute-based refreshes only run while it is set.
     */
    private var resumed = false
    var dialogHeader: String? = null
    var endDialogText: String? = null
    /**
     * Only ever set to true in this class, by settingsListener when the ongoing time changes; the
     * first settings snapshot always sets it, since offlineMatchTime starts at -1 and a missing
     * onGoingTime reads as 0.
     */
    var onGoingMatch = false
    /**
     * Whether the ticket node for offlineMatchTime holds any value, which refreshUi treats as
     * having already entered.
     */
    var hasRecord = false
    /**
     * Compared with MyApplication.currentTime in refreshUi; a missing value is 0, which makes
     * every "still before" check false.
     */
    var ticketEndTime: Long = 0
    var lotteryTime: Long = 0
    var mainTitle: String? = null
    var mainText: String? = null
    var startDialog: String? = null
    var startHeader: String? = null
    var callToAction: String? = null
    /** The points dialog's native ad: it starts loading when a ticket dialog may lead there. */
    private val rewardNativeAd by lazy { NativeAdContainer(ctx!!, "YOUR_MOPUB_NATIVE_AD_UNIT_ID").apply { loadAd() } }
    /**
     * Every assignment repaints, even when the value does not change.
     */
    var isMatchFull = false
        set(value) {
            field = value
            refreshUi()
        }
    /**
     * 0 at first, so the first minute check in onShown or refreshIfStale always passes once
     * resumed.
     */
    private var lastRefresh = 0L
    val matchAdapter: OfflineMatchAdapter by lazy {
        OfflineMatchAdapter(
            ctx!!,
            FragmentAdapterCallback(this)
        )
    }

    /**
     * Doubles as the day key for the ticket node; -1 until the first settings snapshot moves it.
     */
    var offlineMatchTime = -1
    val interestAdapter: InterestAdapter by lazy { InterestAdapter(ctx!!) }
    val analytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(ctx!!) }
    /**
     * Chatroom ids that are bold, inside their start and end times and free of diamonds; while any
     * id remains, the offline tab badge stays visible.
     */
    val pendingInterests = HashMap<String, Boolean>()

    /**
     * Re-fires whenever the ticket node changes, so startMatch and syncMatchData both show up here
     * as hasRecord flipping.
     */
    val existenceListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            hasRecord = snapshot.value != null

            refreshUi()
        }

        override fun onCancelled(error: DatabaseError) {
        }
    }

    private val settingsListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            // The value comes back as Long and is narrowed to Int; a missing or non-number value
            // becomes 0.
            val onGoingTime =
                (snapshot.child("onGoingTime").value as? Long)?.toInt() ?: 0
            mainTitle = snapshot.child("mainTitle").value as? String
            mainText = snapshot.child("mainText").value as? String
            dialogHeader = snapshot.child("onboardingDialogHeader").value as? String
            endDialogText = snapshot.child("onboardingEndDialogText").value as? String
            startDialog = snapshot.child("onboardingStartDialog").value as? String
            startHeader = snapshot.child("onboardingStartDialogHeader").value as? String
            callToAction = snapshot.child("onboardingCallToAction").value as? String

            // Female users read the keys with the female prefix for both times; every other
            // gender, and a missing profile, reads the plain keys.
            if (UserSession.profile?.gender == "female") {
                ticketEndTime =
                    snapshot.child("femaleTicketEndTime").value as? Long ?: 0
                lotteryTime =
                    snapshot.child("femaleLotteryTime").value as? Long ?: 0
            } else {
                ticketEndTime =
                    snapshot.child("ticketEndTime").value as? Long ?: 0
                lotteryTime =
                    snapshot.child("lotteryTime").value as? Long ?: 0
            }

            // The old listener is removed before offlineMatchTime changes, because the removal
            // builds its reference from that field; for example, going from -1 to 5 detaches day
            // -1 and then attaches day 5. Swapping the two steps would leave the old listener
            // attached.
            if (onGoingTime != offlineMatchTime) {
                onGoingMatch = true
                DatabaseRefs.getOfflineMatchTicket(day = offlineMatchTime)
                    .removeEventListener(existenceListener)

                offlineMatchTime = onGoingTime

                DatabaseRefs.getOfflineMatchTicket(day = offlineMatchTime)
                    .addValueEventListener(existenceListener)
            }
            refreshUi()
        }

        override fun onCancelled(error: DatabaseError) {
        }

    }

    /**
     * Rebuilds the whole interest list on each change. Clearing the items and zeroing
     * selectedCount first lets addInterest count the preference-checked items from scratch.
     */
    private val interestListListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            interestAdapter.clear()
            interestAdapter.setSelectedCount(0)
            snapshot.children?.forEach {
                // Entries without an order or key are skipped; order is read as Long and narrowed
                // to Int.
                if (it.child("order").value != null && it.key != null) {
                    interestAdapter.addInterest(
                        it.key!!,
                        (it.child("order").value as Long).toInt()
                    )
                }

            }
            interestAdapter.notifyDataSetChanged()
        }

        override fun onCancelled(error: DatabaseError) {
        }
    }

    /**
     * Builds one OfflineMatchModel per chatroom child and keeps the tab badge in step with
     * pendingInterests.
     */
    private val chatroomListener = object : ChildEventListener {
        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
            // A child whose whole value is false is ignored.
            if (snapshot.value == false)
                return

            val chatroomKey = snapshot.key
            val specialRecommendation = snapshot.child("specialRecommendation").value as? Boolean
            val needDiamondAmount = snapshot.child("needDiamondAmount").value as? Long ?: 0L
            val interests = snapshot.child("interests").value as? String
            val distanceText = snapshot.child("distanceText").value as? String
            val chatroomEndTime = snapshot.child("chatroomEndTime").value as? Long
            val chatroomStartTime = snapshot.child("chatroomStartTime").value as? Long ?: 0L
            val commonInterestsCount =
                (snapshot.child("commonInterestsCount").value as? Long)?.toInt() ?: 0
            val myInterests = snapshot.child("myInterests").value as? String ?: ""
            val refundDiamondAmount = snapshot.child("refundDiamondAmount").value as? Long ?: 0L
            // Rooms without a key or an end time are dropped before any model is built.
            if (chatroomKey == null || chatroomEndTime == null)
                return
            val match = OfflineMatchModel(
                chatroomKey,
                chatroomEndTime,
                chatroomStartTime,
                needDiamondAmount,
                specialRecommendation,
                distanceText,
                commonInterestsCount = commonInterestsCount,
                myInterests = myInterests,
                refundDiamondAmount = refundDiamondAmount
            )
            // A null string adds no interests, while an empty string adds one empty entry, since
            // splitting "" gives a single element.
            match.interests.addAll(
                interests?.split(",") ?: listOf()
            )

            // toString on a missing value gives the text "null", not a Kotlin null.
            match.lastMessage = snapshot.child("lastMessage").value.toString()
            match.lastMessageTime =
                snapshot.child("lastMessageTime").value as? Long ?: Long.MIN_VALUE
            match.friendNickname = snapshot.child("nickname").value as? String
            match.friendGender = snapshot.child("gender").value as? String ?: "male"
            match.friendAge = (snapshot.child("age").value as? Long)?.toInt() ?: 0
            match.isMute = snapshot.child("mute").value as? Boolean ?: false
            match.isBold = snapshot.child("bold").value as? Boolean ?: false
            match.yourAddFriendStatus = (snapshot.child("yourAddFriendStatus").value as? Long)?.toInt() ?: 0
            match.myAddFriendStatus = (snapshot.child("myAddFriendStatus").value as? Long)?.toInt() ?: 0
            match.friendIsSend = snapshot.child("send").value as? Boolean ?: false
            // All four conditions must hold, with the time bounds exclusive. For example, with
            // start 1000, end 5000 and current time 3000, a bold free room turns the badge on; at
            // current time 5000 it does not.
            if (match.isBold &&
                MyApplication.currentTime > match.chatroomStartTime &&
                MyApplication.currentTime < match.chatroomEndTime &&
                match.needDiamondAmount == 0L
            ) {
                pendingInterests[match.chatroomId] = true
                (activity as? MainActivity)?.setTabBadgeVisibility(MainPagerAdapter.TabId.offline, View.VISIBLE)
            } else {
                // The badge is hidden only when no other pending room is left, so one remaining
                // room keeps it on.
                pendingInterests.remove(match.chatroomId)
                if (pendingInterests.size == 0) {
                    (activity as? MainActivity)?.setTabBadgeVisibility(MainPagerAdapter.TabId.offline, View.GONE)
                }
            }

            matchAdapter.addOfflineMatch(match)
            matchAdapter.notifyDataSetChanged()

            // The empty-state hint goes away as soon as any room is added, and nothing here brings
            // it back.
            view?.findViewById<LinearLayout>(R.id.uiOfflineMatchHint)?.visibility = View.GONE

        }

        // Updates an entry already in the adapter in place and never adds one. interests and
        // commonInterestsCount keep the values set in onChildAdded.
        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
            val chatroomKey = snapshot.key
            // The key is read before the false check, but a false value still returns early and
            // leaves the old entry as it was.
            if (snapshot.value == false)
                return

            val specialRecommendation = snapshot.child("specialRecommendation").value as? Boolean
            val needDiamondAmount = snapshot.child("needDiamondAmount").value as? Long ?: 0L
            val distanceText = snapshot.child("distanceText").value as? String
            val chatroomEndTime = (snapshot.child("chatroomEndTime").value as? Long)
            val refundDiamondAmount = snapshot.child("refundDiamondAmount").value as? Long ?: 0L
            val myInterests = snapshot.child("myInterests").value as? String ?: ""
            val chatroomStartTime = snapshot.child("chatroomStartTime").value as? Long ?: 0L

            for (i in matchAdapter.getOfflineMatches()) {
                // A change without an end time leaves the matching entry untouched.
                if (chatroomKey == i.chatroomId && chatroomEndTime != null) {
                    i.specialRecommendation = specialRecommendation
                    i.needDiamondAmount = needDiamondAmount
                    i.distanceText = distanceText
                    i.chatroomEndTime = chatroomEndTime
                    i.refundDiamondAmount = refundDiamondAmount
                    i.myInterests = myInterests
                    i.chatroomStartTime = chatroomStartTime
                    i.lastMessage = snapshot.child("lastMessage").value.toString()
                    i.lastMessageTime =
                        snapshot.child("lastMessageTime").value as? Long ?: Long.MIN_VALUE
                    i.friendNickname = snapshot.child("nickname").value as? String
                    i.friendGender = snapshot.child("gender").value as? String ?: "male"
                    i.friendAge = (snapshot.child("age").value as? Long)?.toInt() ?: 0
                    i.isMute = snapshot.child("mute").value as? Boolean ?: false
                    i.isBold = snapshot.child("bold").value as? Boolean ?: false
                    i.yourAddFriendStatus = (snapshot.child("yourAddFriendStatus").value as? Long)?.toInt() ?: 0
                    i.myAddFriendStatus = (snapshot.child("myAddFriendStatus").value as? Long)?.toInt() ?: 0
                    i.friendIsSend = snapshot.child("send").value as? Boolean ?: false

                    matchAdapter.notifyDataSetChanged()

                    // Same badge rule as onChildAdded, applied to the updated entry.
                    if (i.isBold &&
                        MyApplication.currentTime > i.chatroomStartTime &&
                        MyApplication.currentTime < i.chatroomEndTime &&
                        i.needDiamondAmount == 0L
                    ) {
                        pendingInterests[i.chatroomId] = true
                        (activity as? MainActivity)?.setTabBadgeVisibility(MainPagerAdapter.TabId.offline, View.VISIBLE)
                    } else {
                        pendingInterests.remove(i.chatroomId)
                        if (pendingInterests.size == 0) {
                            (activity as? MainActivity)?.setTabBadgeVisibility(MainPagerAdapter.TabId.offline, View.GONE)
                        }
                    }
                }
            }
        }

        // Removed and moved children are ignored; stale rooms only leave through
        // removeExpiredMatches.
        override fun onChildRemoved(snapshot: DataSnapshot) {
        }

        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
        }

        override fun onCancelled(error: DatabaseError) {
        }

    }

    /**
     * Builds the filter dialog from saved preferences: gender, age range and interests. The
     * confirm handler it installs depends on the user's points, the region and ticketEnded.
     * ticketEnded is false by default; when true, the point check is skipped and startMatch
     * records no point event.
     */
    fun showOfflineMatchDialog(ticketEnded: Boolean = false) {
        // activity!! throws if the fragment is not attached.
        val dialog = Dialog(this.activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_anonymous_call)
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(true)

        val genderRadioGroup: RadioGroup = dialog.findViewById(R.id.uiVoiceGenderRadioGroup)
        val genderBoth: RadioButton = dialog.findViewById(R.id.uiVoiceGenderBoth)
        val genderMale: RadioButton = dialog.findViewById(R.id.uiVoiceGenderMale)
        val genderFemale: RadioButton = dialog.findViewById(R.id.uiVoiceGenderFemale)
        val ticketTip: TextView = dialog.findViewById(R.id.uiTicketTip)
        val confirmBtn: TextView = dialog.findViewById(R.id.uiConfirmBtn)
        val rangeText: TextView = dialog.findViewById(R.id.uiAgeRangeText)
        val rangeSeekbar: CrystalRangeSeekbar = dialog.findViewById(R.id.uiAgeRangeSeekbar)
        val interestRecyclerView: RecyclerView = dialog.findViewById(R.id.uiInterestRecyclerView)
        val interestHeader: TextView = dialog.findViewById(R.id.uiInterestHeader)

        // Without a header the view keeps whatever visibility the layout gives it.
        if (dialogHeader != null) {
            interestHeader.visibility = View.VISIBLE
            interestHeader.text = dialogHeader
        }

        val p = defaultPreferences(activity!!)
        val gender = p.getString("offlineMatchGender", "both")

        // Without saved values the range is the profile age plus or minus 2, or 23 to 27 when
        // there is no profile.
        val minAge = p.getInt(
            "offlineMatchMinAge",
            (UserSession.profile?.age ?: 25) - 2
        )
        val maxAge = p.getInt(
            "offlineMatchMaxAge",
            (UserSession.profile?.age ?: 25) + 2
        )
        p.getBoolean("offlineMatchDistanceFilter", false)

        if (MyApplication.region == "us") {
            rangeSeekbar.setGap(5f)
        }

        // The start values and the gap only take hold once apply() is called, so the range text
        // below reads the settled values.
        rangeSeekbar.setMaxStartValue(maxAge)
        rangeSeekbar.setMinStartValue(minAge)
        rangeSeekbar.apply()
        rangeText.text =
            "${ctx!!.getString(R.string.age_range)}${rangeSeekbar.selectedMinValue} ~ ${rangeSeekbar.selectedMaxValue}"

        // Only the label follows the thumbs; the values are read from the seekbar again on
        // confirm.
        rangeSeekbar.setOnRangeSeekbarChangeListener { minValue, maxValue ->
            rangeText.text =
                "${ctx!!.getString(R.string.age_range)}$minValue ~ $maxValue"
        }

        // The adapter keeps this button so interest toggles can enable it. The starting state
        // comes from selectedCount as restored from preferences; for example, 0 selected against a
        // minimum of 1 starts the button disabled and labelled select_interest.
        interestAdapter.setActionButton(confirmBtn)
        if (interestAdapter.getSelectedCount() >= interestAdapter.getMinSelectCount()) {
            confirmBtn?.text = ctx!!.getString(R.string.confirm)
            confirmBtn?.isEnabled = true
        } else {
            confirmBtn?.text = ctx!!.getString(R.string.select_interest)
            confirmBtn?.isEnabled = false
        }
        interestRecyclerView.layoutManager =
            GridLayoutManager(ctx, if (MyApplication.region == "us") 2 else 3)
        interestRecyclerView.adapter = interestAdapter

        val points = UserSession.points
        // The tip is hidden outside tw, but its text is still filled in.
        if (MyApplication.region != "tw") {
            ticketTip.visibility = View.GONE
        }
        ticketTip.text = ctx!!.getString(
            R.string.offline_match_ticket_tip,
            points,
            abs(RewardManager.getPointValue(PointEvent.OFFLINE_MATCH_TICKET))
        )
        // The point cost is taken as an absolute value. For example, a cost of -30 against 20
        // points in tw sends confirm to the reward dialog instead of starting a match.
        if (points < abs(RewardManager.getPointValue(PointEvent.OFFLINE_MATCH_TICKET))
            && !ticketEnded && MyApplication.region == "tw"
        ) {
            // Reading the lazy property here starts the ad loading the first time this branch is
            // reached.
            val nativeAd = rewardNativeAd
            confirmBtn.setOnClickListener {
                // Until an ad has come, the dialog keeps its creative image.
                RewardManager.showRewardDialog(ctx!!, nativeAd.takeIf { it.childCount > 0 })
                dialog.dismiss()
            }

            AnalyticsLogger.logEvent(context!!, "Offline Match noMoney")
        } else {
            // Checks the age range before any match starts.
            confirmBtn.setOnClickListener {
                val profile = UserSession.profile
                // Female users skip the width rule, and everyone else needs max minus min of at
                // least 5. The range must also contain the user's age. For example, a male aged 30
                // passes with 28 to 33 but gets the warning with 28 to 32. The profile age is
                // forced non-null, so a missing profile throws here.
                if((profile?.gender == "female" || rangeSeekbar.selectedMaxValue.toInt() - rangeSeekbar.selectedMinValue.toInt() >= 5)
                    && rangeSeekbar.selectedMaxValue.toInt() >= UserSession.profile?.age!!
                    && rangeSeekbar.selectedMinValue.toInt() <= UserSession.profile?.age!!) {
                    var matchMale = false
                    var matchFemale = false

                    // If no button is checked, both flags stay false and no gender is saved.
                    when (genderRadioGroup.checkedRadioButtonId) {
                        R.id.uiVoiceGenderBoth -> {
                            matchMale = true
                            matchFemale = true
                            p.edit()
                                .putString("offlineMatchGender", "both")
                                .apply()
                        }
                        R.id.uiVoiceGenderFemale -> {
                            matchFemale = true
                            p.edit()
                                .putString("offlineMatchGender", "female")
                                .apply()
                        }
                        R.id.uiVoiceGenderMale -> {
                            matchMale = true
                            p.edit()
                                .putString("offlineMatchGender", "male")
                                .apply()
                        }
                    }
                    p.edit()
                        .putInt("offlineMatchMinAge", rangeSeekbar.selectedMinValue.toInt())
                        .putInt("offlineMatchMaxAge", rangeSeekbar.selectedMaxValue.toInt())
                        .apply()

                    // The hint is shown on the first three confirms: the counter goes 0, 1, 2, 3,
                    // and from 3 on startMatch runs directly. Behind the hint, the match only
                    // starts from its positive button.
                    if(defaultPreferences(ctx!!).getInt("SHOW_OFFLINE_MATCH_DIALOG_TIME", 0) < 3) {
                        defaultPreferences(ctx!!)
                            .edit()
                            .putInt("SHOW_OFFLINE_MATCH_DIALOG_TIME", defaultPreferences(ctx!!).getInt("SHOW_OFFLINE_MATCH_DIALOG_TIME", 0) + 1)
                            .apply()
                        showTitledAlert(ctx!!, 
                            ctx!!.getString(R.string.dialog_offline_match_hint_title),
                            ctx!!.getString(R.string.dialog_offline_match_hint),
                            positiveButtonClicked = {
                                startMatch(
                                    matchMale,
                                    matchFemale,
                                    rangeSeekbar.selectedMinValue.toInt(),
                                    rangeSeekbar.selectedMaxValue.toInt(),
                                    interestAdapter.buildSelectedInterests(),
                                    ticketEnded
                                )
                            }
                        )
                    } else {
                        startMatch(
                            matchMale,
                            matchFemale,
                            rangeSeekbar.selectedMinValue.toInt(),
                            rangeSeekbar.selectedMaxValue.toInt(),
                            interestAdapter.buildSelectedInterests(),
                            ticketEnded
                        )
                    }
                    // The filter dialog closes at once, whatever the user then answers in the
                    // hint.
                    dialog.dismiss()

                    // The end text only appears for a dialog opened with ticketEnded set.
                    if(ticketEnded && endDialogText != null) {
                        showAlert(ctx!!, endDialogText!!) { }
                    }
                } else {
                    // OK does nothing and leaves the filter dialog open. The trailing block, given
                    // after the cancel label, runs the same save-and-start steps as a valid range,
                    // so the user can go ahead with the range as it is.
                    showCustomDialogWithOkButtonAndCancelTextButton(ctx!!, 
                        ctx!!.getString(R.string.dialog_enqueue_age_hint),
                        ctx!!.getString(R.string.dialog_enqueue_age_hint_ok),
                        NoOpAction,
                        ctx!!.getString(R.string.dialog_enqueue_age_hint_cancel)
                    ) {
                        var matchMale = false
                        var matchFemale = false

                        when (genderRadioGroup.checkedRadioButtonId) {
                            R.id.uiVoiceGenderBoth -> {
                                matchMale = true
                                matchFemale = true
                                p.edit()
                                    .putString("offlineMatchGender", "both")
                                    .apply()
                            }
                            R.id.uiVoiceGenderFemale -> {
                                matchFemale = true
                                p.edit()
                                    .putString("offlineMatchGender", "female")
                                    .apply()
                            }
                            R.id.uiVoiceGenderMale -> {
                                matchMale = true
                                p.edit()
                                    .putString("offlineMatchGender", "male")
                                    .apply()
                            }
                        }
                        p.edit()
                            .putInt("offlineMatchMinAge", rangeSeekbar.selectedMinValue.toInt())
                            .putInt("offlineMatchMaxAge", rangeSeekbar.selectedMaxValue.toInt())
                            .apply()

                        // Same three-time hint counter as the valid-range path, sharing one
                        // preference key with it.
                        if(defaultPreferences(ctx!!).getInt("SHOW_OFFLINE_MATCH_DIALOG_TIME", 0) < 3) {
                            defaultPreferences(ctx!!)
                                .edit()
                                .putInt("SHOW_OFFLINE_MATCH_DIALOG_TIME", defaultPreferences(ctx!!).getInt("SHOW_OFFLINE_MATCH_DIALOG_TIME", 0) + 1)
                                .apply()
                            showTitledAlert(ctx!!, 
                                ctx!!.getString(R.string.dialog_offline_match_hint_title),
                                ctx!!.getString(R.string.dialog_offline_match_hint),
                                positiveButtonClicked = {
                                    startMatch(
                                        matchMale,
                                        matchFemale,
                                        rangeSeekbar.selectedMinValue.toInt(),
                                        rangeSeekbar.selectedMaxValue.toInt(),
                                        interestAdapter.buildSelectedInterests(),
                                        ticketEnded
                                    )
                                }
                            )
                        } else {
                            startMatch(
                                matchMale,
                                matchFemale,
                                rangeSeekbar.selectedMinValue.toInt(),
                                rangeSeekbar.selectedMaxValue.toInt(),
                                interestAdapter.buildSelectedInterests(),
                                ticketEnded
                            )
                        }
                        dialog.dismiss()

                        if(ticketEnded && endDialogText != null) {
                            showAlert(ctx!!, endDialogText!!) { }
                        }
                    }
                }
            }
        }

        // Any saved value other than female or male checks "both".
        if (gender == "female") {
            genderFemale.isChecked = true
        } else if (gender == "male") {
            genderMale.isChecked = true
        } else {
            genderBoth.isChecked = true
        }

        // Cancel only dismisses; nothing is saved.
        dialog.findViewById<View>(R.id.uiCancelBtn).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * The first call after the view is made attaches the listeners. The chatroom query only
     * delivers rooms whose end time is no more than one day before the current time.
     */
    fun onShown(isDuck: Boolean) {
        if (!initialized) {
            initialized = true
            // Before any settings arrive this attaches at day -1; settingsListener later moves the
            // listener to the real day.
            DatabaseRefs.getOfflineMatchTicket(day = offlineMatchTime)
                .addValueEventListener(existenceListener)
            DatabaseRefs.getOfflineMatchFriend()
                .orderByChild("chatroomEndTime")
                .startAt(
                    (MyApplication.currentTime -
                            DateUtils.DAY_IN_MILLIS).toDouble()
                )
                .addChildEventListener(chatroomListener)
            DatabaseRefs
                .getOfflineMatchArea()
                .addValueEventListener(settingsListener)
            DatabaseRefs.getOfflineMatchArea()
                .child("interestList")
                .addValueEventListener(interestListListener)
        } else if (MyApplication.currentTab == MainPagerAdapter.TabId.offline) {
            // A call with isDuck false always refreshes. With isDuck true, the fragment must be
            // resumed and more than 60000 ms must have passed since the last refresh; for example,
            // 30 s after one refresh nothing happens, while 90 s after it the list is pruned.
            if (!isDuck ||
                (resumed && System.currentTimeMillis() - lastRefresh > 60000)
            ) {
                matchAdapter.removeExpiredMatches()
                refreshUi()
                lastRefresh = System.currentTimeMillis()
            }
        }
    }

    /**
     * Applies the same one-minute rule as onShown but only prunes expired matches, without
     * repainting the status area.
     */
    fun refreshIfStale() {
        if (MyApplication.currentTab == MainPagerAdapter.TabId.offline && resumed &&
            System.currentTimeMillis() - lastRefresh > 60000
        ) {
            matchAdapter.removeExpiredMatches()
            lastRefresh = System.currentTimeMillis()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is also kept in rootView.
        rootView = inflater.inflate(R.layout.fragment_offline_match, container, false)
        return rootView
    }

    /**
     * The chatroom listener comes off its node, which takes it off the query it was added on; the
     * others repeat their references, the ticket's at the match time being watched. Any
     * exception here is swallowed so that super.onDestroyView always runs.
     */
    override fun onDestroyView() {
        try {
            DatabaseRefs.getOfflineMatchFriend()
                .removeEventListener(chatroomListener)
            DatabaseRefs
                .getOfflineMatchArea()
                .removeEventListener(settingsListener)
            DatabaseRefs.getOfflineMatchArea()
                .child("interestList")
                .removeEventListener(interestListListener)
            DatabaseRefs.getOfflineMatchTicket(day = offlineMatchTime)
                .removeEventListener(existenceListener)
        } catch (e: Exception) {
        }
        // The next onShown attaches them again for the new view.
        initialized = false

        super.onDestroyView()
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    /**
     * resumed is set after super, and the repaint only happens while the offline tab is current.
     */
    override fun onResume() {
        super.onResume()
        resumed = true

        if (MyApplication.currentTab == MainPagerAdapter.TabId.offline && resumed) {
            refreshUi()
            matchAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The layout manager is set before the adapter; the start button switches MainActivity to the
     * question tab.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.uiOfflineMatchRecyclerView).apply {
            layoutManager = WrapContentLinearLayoutManager(ctx)
        }
        view.findViewById<RecyclerView>(R.id.uiOfflineMatchRecyclerView).apply {
            adapter = matchAdapter
        }
        view.findViewById<Button>(R.id.uiStarted)?.setOnClickListener {
            AnalyticsLogger.logEvent(context!!, "click offline match started")
            (activity as MainActivity).showQuestionTab()
        }
    }

    /**
     * Writes the user's match request into the ticket node for the current offlineMatchTime. With
     * no profile, or a profile without gender, it restarts the app and writes nothing.
     */
    fun startMatch(
        male: Boolean,
        female: Boolean,
        minAge: Int,
        maxAge: Int,
        interest: String,
        ticketEnded: Boolean
    ) {
        val profile = UserSession.profile
        if(profile == null) {
            (ctx as BaseActivity).restartApp()
            return
        }
        if(profile.gender == null) {
            (ctx as BaseActivity).restartApp()
            return
        }

        val data = mapOf(
            "male" to male.toString(),
            "female" to female.toString(),
            "userGender" to UserSession.profile?.gender!!,
            "minAge" to minAge.toString(),
            "maxAge" to maxAge.toString()
        )
        AnalyticsLogger.logEvent(context!!, "offline match attend")
        // Any gender other than "male" is logged under the female event name.
        analytics.logEvent(
            if (UserSession.profile?.gender!! == "male") "offMatchAttMale" else {
                "offMatchAttFemale"
            }, Bundle()
        )
        // updateChildren merges these keys into the ticket, and createdAt is filled in by the
        // server. The write makes existenceListener see a value, so hasRecord turns true and
        // refreshUi switches to match_doing.
        DatabaseRefs.getOfflineMatchTicket(
            day = offlineMatchTime
        ).updateChildren(
            mapOf(
                "createdAt" to ServerValue.TIMESTAMP,
                "lookingFor" to mapOf(
                    "gender" to mapOf(
                        "male" to male,
                        "female" to female
                    ),
                    "age" to mapOf(
                        "min" to minAge,
                        "max" to maxAge
                    ),
                    "interest" to interest
                ),
                "myProfile" to UserSession.profile,
                "version" to 1359
            )
        )

        // The push tags carry the user's gender, age, saved call count and the match time of this
        // entry.
        val tags = JSONObject()
        tags.put("uid", "")
        tags.put("nickname", "")
        tags.put("gender", UserSession.profile?.gender)
        tags.put("age", UserSession.profile?.age)
        tags.put("callCount", defaultPreferences(ctx!!).getInt("callCount", 0))
        tags.put("offlineMatchTime", offlineMatchTime)
        OneSignal.sendTags(tags)
        // The ticket point event is only recorded in tw, and not for an ended ticket.
        if (!ticketEnded && MyApplication.region == "tw") {
            RewardManager.recordPointEvent(PointEvent.OFFLINE_MATCH_TICKET)
        }
    }

    /**
     * Picks the status texts and button state from the shared fields. Each call first hides the
     * countdown and shows the info block, so every branch starts from the same base.
     */
    fun refreshUi() {
        view?.findViewById<TextView>(R.id.uiCountDownText)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.uiOfflineMatchInfo)?.visibility = View.VISIBLE
        // The title and body are hidden while their text is empty, and shown again once it comes.
        if (mainTitle != null && mainTitle!!.isNotEmpty()) {
            view?.findViewById<TextView>(R.id.uiOfflineMatchTitle)?.text = mainTitle
            view?.findViewById<TextView>(R.id.uiOfflineMatchTitle)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<TextView>(R.id.uiOfflineMatchTitle)?.visibility = View.GONE
        }
        if (mainText != null && mainText!!.isNotEmpty()) {
            view?.findViewById<TextView>(R.id.uiOfflineMatchText)?.text = mainText
            view?.findViewById<TextView>(R.id.uiOfflineMatchText)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<TextView>(R.id.uiOfflineMatchText)?.visibility = View.GONE
        }
        // A full match wins over every other state and also skips installing the click listener.
        if (isMatchFull) {
            view?.findViewById<Button>(R.id.uiOfflineMatchButton)
                ?.text =
                ctx!!.getString(R.string.team_full)
            view?.findViewById<Button>(R.id.uiOfflineMatchButton)
                ?.isEnabled = false
        } else {
            // With no ongoing match the button keeps its layout state but still gets the listener.
            if (onGoingMatch) {
                // A ticket exists: the info block is hidden, and a lottery countdown shows only
                // while the lottery is still ahead.
                if (hasRecord) {
                    view?.findViewById<LinearLayout>(R.id.uiOfflineMatchInfo)?.visibility = View.GONE
                    view?.findViewById<Button>(R.id.uiOfflineMatchButton)
                        ?.text =
                        ctx!!.getString(R.string.match_doing)
                    view?.findViewById<Button>(R.id.uiOfflineMatchButton)
                        ?.isEnabled = false
                    if (MyApplication.currentTime < lotteryTime
                    ) {
                        view?.findViewById<TextView>(R.id.uiCountDownText)?.visibility =
                            View.VISIBLE
                        view?.findViewById<TextView>(R.id.uiCountDownText)
                            ?.text =
                            ctx!!.getString(
                                R.string.lottery_tip,
                                formatDuration(
                                    context!!,
                                    lotteryTime -
                                            MyApplication.currentTime,
                                    includeHours = true,
                                    includeMinutes = false,
                                    includeSeconds = true
                                )
                            )
                        view?.findViewById<TextView>(R.id.uiOfflineMatchHintText)
                            ?.text =
                            ctx!!.getString(
                                R.string.recommend_match_tip0,
                                formatDuration(
                                    context!!,
                                    lotteryTime -
                                            MyApplication.currentTime,
                                    includeHours = true,
                                    includeMinutes = false,
                                    includeSeconds = true
                                )
                            )
                        view?.findViewById<Button>(R.id.uiStarted)?.visibility = View.VISIBLE
                    }
                } else {
                    // Without a ticket, the times decide the state. For example, with ticket end
                    // 100, lottery 200 and current time 150, the second branch shows results_in
                    // with a countdown of 50. Before 100 the button is enabled, and its countdown
                    // text is filled in but stays hidden.
                    if (MyApplication.currentTime < ticketEndTime) {
                        view?.findViewById<Button>(R.id.uiOfflineMatchButton)
                            ?.text =
                            ctx!!.getString(R.string.start_offline_match)
                        view?.findViewById<Button>(R.id.uiOfflineMatchButton)
                            ?.isEnabled = true
                        view?.findViewById<TextView>(R.id.uiCountDownText)?.visibility =
                            View.GONE
                        view?.findViewById<TextView>(R.id.uiCountDownText)
                            ?.text =
                            ctx!!.getString(
                                R.string.off_match_offer_end_time_tip,
                                formatDuration(
                                    context!!,
                                    ticketEndTime -
                                            MyApplication.currentTime,
                                    includeHours = true,
                                    includeMinutes = false,
                                    includeSeconds = true
                                )
                            )
                    } else if (MyApplication.currentTime < lotteryTime) {
                        view?.findViewById<Button>(R.id.uiOfflineMatchButton)
                            ?.text =
                            ctx!!.getString(R.string.results_in)
                        view?.findViewById<Button>(R.id.uiOfflineMatchButton)
                            ?.isEnabled = false
                        view?.findViewById<TextView>(R.id.uiCountDownText)?.visibility =
                            View.VISIBLE
                        view?.findViewById<TextView>(R.id.uiCountDownText)
                            ?.text =
                            ctx!!.getString(
                                R.string.results_countdown_tip,
                                formatDuration(
                                    context!!,
                                    lotteryTime -
                                            MyApplication.currentTime,
                                    includeHours = true,
                                    includeMinutes = false,
                                    includeSeconds = true
                                )
                            )
                    }
                    view?.findViewById<TextView>(R.id.uiOfflineMatchHintText)
                        ?.text =
                        ctx!!.getString(R.string.ticket_end_mtach_tip0)
                    view?.findViewById<Button>(R.id.uiStarted)?.visibility = View.GONE
                }
                // Once the lottery time has passed, this overrides both branches above; at exactly
                // lotteryTime neither it nor the countdowns apply.
                if (MyApplication.currentTime >
                    lotteryTime
                ) {
                    view?.findViewById<Button>(R.id.uiOfflineMatchButton)
                        ?.text =
                        ctx!!.getString(R.string.match_end)
                    view?.findViewById<Button>(R.id.uiOfflineMatchButton)
                        ?.isEnabled = false
                    view?.findViewById<TextView>(R.id.uiOfflineMatchHintText)
                        ?.text =
                        ctx!!.getString(R.string.ticket_end_mtach_tip0)
                    view?.findViewById<Button>(R.id.uiStarted)?.visibility = View.GONE
                }
            }
            // Installed whenever the match is not full, even on a disabled button.
            view?.findViewById<Button>(R.id.uiOfflineMatchButton)
                ?.setOnClickListener {
                    showOfflineMatchDialog()
                }
        }

    }

    /**
     * Permission results are ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
    }

    /**
     * Deleting the ticket makes existenceListener report no value, so hasRecord turns false and
     * the start button comes back before ticketEndTime.
     */
    fun syncMatchData() {
        DatabaseRefs.getOfflineMatchTicket(day = offlineMatchTime).removeValue()
    }

    companion object {
        fun create(): OfflineMatchFragment {
            return OfflineMatchFragment()
        }
    }

    /**
     * Inner so it can read the fragment's ctx. It keeps items sorted by order and counts the
     * checked ones in selectedCount, enabling actionButton at one or more.
     */
    inner class InterestAdapter(val context: Context) :
        RecyclerView.Adapter<InterestAdapter.InterestViewHolder>() {

        val items = ArrayList<Interest>()
        private var selectedCount = 0
        private val minSelectCount = 1
        private var actionButton: TextView? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InterestViewHolder {
            return InterestViewHolder(parent)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: InterestViewHolder, position: Int) {
            holder.bind(position)
        }

        fun clear() {
            items.clear()
            notifyDataSetChanged()
        }

        /**
         * Inserts before the first item with a larger order, so equal orders go after the existing
         * ones; for example, with orders 1 and 3, a 2 lands at index 1 and another 3 is appended
         * last. The checked state and selectedCount come from the saved preference for the text.
         */
        fun addInterest(text: String, order: Int) {
            if (items.size > 0) {
                for (i in 0 until items.size) {
                    if (order < items[i].order) {
                        items.add(
                            i, Interest(
                                text,
                                defaultPreferences(context).getBoolean("OFFLINE_MATCH_INTEREST_" + text, false),
                                order
                            )
                        )
                        if (defaultPreferences(context).getBoolean("OFFLINE_MATCH_INTEREST_" + text, false)) {
                            selectedCount++
                        }
                        return
                    }
                }
            }
            items.add(
                Interest(
                    text,
                    defaultPreferences(context).getBoolean("OFFLINE_MATCH_INTEREST_" + text, false),
                    order
                )
            )
            if (defaultPreferences(context).getBoolean("OFFLINE_MATCH_INTEREST_" + text, false)) {
                selectedCount++
            }
        }

        /**
         * Joins the checked texts with commas in list order, giving "" when none are checked; for
         * example, "a" and "b" checked give "a,b". It also saves every item's checked state, so
         * preferences are only updated when startMatch's arguments are built.
         */
        fun buildSelectedInterests(): String {
            var interests = ""
            for (i in items) {
                if (i.check) {
                    interests = if (interests == "") interests + i.text else (interests + "," + i.text)
                    defaultPreferences(context).edit()
                        .putBoolean("OFFLINE_MATCH_INTEREST_" + i.text, true)
                        .apply()
                } else {
                    defaultPreferences(context).edit()
                        .putBoolean("OFFLINE_MATCH_INTEREST_" + i.text, false)
                        .apply()
                }
            }
            return interests
        }

        fun getSelectedCount(): Int {
            return selectedCount
        }

        /**
         * Only used to reset the count before a reload.
         */
        fun setSelectedCount(count: Int) {
            selectedCount = count
        }

        fun getMinSelectCount(): Int {
            return minSelectCount
        }

        fun setActionButton(btn: TextView?) {
            actionButton = btn
        }

        fun getActionButton() = actionButton

        inner class InterestViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(parent.inflateLayout(R.layout.item_interest_box)) {

            /**
             * The click listener captures the position at bind time; each toggle adjusts
             * selectedCount, updates the action button and rebinds the whole list.
             */
            fun bind(position: Int) {
                val interestText = itemView.findViewById<View>(R.id.uiInterestText) as TextView
                interestText.text = items[position].text
                if (items[position].check) {
                    interestText.background =
                        itemView.context.resources.getDrawable(R.drawable.new_pink_radius20)
                } else {
                    interestText.background =
                        itemView.context.resources.getDrawable(R.drawable.new_light_pink_radius20)
                }
                interestText.setOnClickListener {
                    if (items[position].check) {
                        items[position].check = false
                        selectedCount--
                    } else {
                        items[position].check = true
                        selectedCount++
                    }
                    if (selectedCount >= minSelectCount) {
                        actionButton?.text =
                            ctx!!.getString(R.string.confirm)
                        actionButton?.isEnabled = true
                    } else {
                        actionButton?.text =
                            ctx!!.getString(R.string.select_interest)
                        actionButton?.isEnabled = false
                    }
                    notifyDataSetChanged()
                }
            }
        }

    }

    /**
     * text is the interest's database key and also names its preference entry.
     */
    data class Interest(val text: String, var check: Boolean, var order: Int)
}
