package app.cheers.main

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import app.cheers.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Date

// Applies a "ban" or "warn" entry newer than the threshold: updates the queue state and shows the notice text.
class BanEventListener(
    private val threshold: Long,
    private val activity: MainActivity
) : ValueEventListener {

    /**
     * Read failures are ignored, and the flags and views keep their current state.
     */
    override fun onCancelled(databaseError: DatabaseError) {}

    /**
     * Can run again for every new snapshot, so each branch sets state outright rather than
     * toggling it.
     */
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        val action = dataSnapshot.child("action").value?.toString()
        // A missing endTime, or one not stored as a Long, becomes 0 and then fails the threshold
        // test unless threshold is negative.
        val endTime = (dataSnapshot.child("endTime").value as? Long) ?: 0L
        // Any other action, including none, takes the else branch like an expired entry.
        if (endTime > threshold && (action == "ban" || action == "warn")) {
            val message = dataSnapshot.child("message").value?.toString()
            when (action) {
                "ban" -> {
                    // A ban ending before the one BanEventListenerChecked recorded in
                    // lastCheckTime is dropped, so the later ban wins.
                    if (activity.getInstantMatchStartTime() > endTime) {
                        return
                    }
                    // BanEventListenerChecked reads this and drops its own bans that end earlier.
                    activity.setLastUpdateTime(endTime)
                    // While isInstantMatch is true, BanEventListenerChecked skips its whole
                    // ban/warn branch.
                    activity.setInstantMatch(true)
                    activity.setPushEnabled(false)
                    // Fragments may not exist yet. Each one is null-checked and skipped if absent.
                    val match = activity.pagerAdapter.matchFragment
                    match?.queueService?.dequeue()
                    val offline = activity.pagerAdapter.offlineFragment
                    if (offline != null) {
                        offline.syncMatchData()
                    }
                    val offline1 = activity.pagerAdapter.offlineFragment
                    if (offline1 != null) {
                        offline1.isMatchFull = true
                    }
                    val question = activity.pagerAdapter.questionFragment
                    if (question != null) {
                        question.setAdapterFlag(true)
                    }
                    // The queue button is relabelled and also disabled, so it cannot be tapped
                    // during the ban.
                    val queueBtn = activity.findViewById<Button>(R.id.uiQueue)
                    if (queueBtn != null) {
                        queueBtn.text = activity.ctx.getString(2131755061)
                    }
                    val queueBtn2 = activity.findViewById<Button>(R.id.uiQueue)
                    if (queueBtn2 != null) {
                        queueBtn2.isEnabled = false
                    }
                    val numberView = activity.findViewById<TextView>(R.id.uiWaitingNumber)
                    if (numberView != null) {
                        // Formats endTime, in epoch milliseconds, to the minute in the device's
                        // default time zone.
                        numberView.text =
                            activity.ctx.getString(
                                2131755059,
                                SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm"
                                ).format(Date(endTime))
                            )
                    }
                    val numberView2 = activity.findViewById<TextView>(R.id.uiWaitingNumber)
                    if (numberView2 != null) {
                        numberView2.visibility = View.VISIBLE
                    }
                    val vipLayout = activity.findViewById<RelativeLayout>(R.id.uiVIPMatch)
                    if (vipLayout != null) {
                        vipLayout.visibility = View.GONE
                    }
                }
                "warn" -> {
                    // Drops a warn that ends before the latest serverTime, which both listeners
                    // write, and any warn while BanEventListenerChecked's ban flag is set.
                    if (activity.getServerTime() > endTime || activity.isDiscountShown()) {
                        return
                    }
                    // serverTime is shared: BanEventListenerChecked drops warns ending before it.
                    activity.setServerTime(endTime)
                    // A warn lifts this listener's ban. The flags are reset and the queue returns
                    // to not-in-queue.
                    if (activity.isAnnouncementShown()) {
                        activity.setInstantMatch(false)
                        activity.setPushEnabled(true)
                        val type = app.cheers.QueueService.QueueState.NOT_IN_QUEUE
                        val match = activity.pagerAdapter.matchFragment
                        match?.setQueueState(type)
                        val offline = activity.pagerAdapter.offlineFragment
                        if (offline != null) {
                            offline.isMatchFull = false
                        }
                        val question = activity.pagerAdapter.questionFragment
                        if (question != null) {
                            question.setAdapterFlag(false)
                        }
                    }
                }
            }
            // A message, when present, goes on the line above the hint.
            val str =
                if (message != null) message + "\n" + activity.ctx.getString(R.string.ban_hint) else activity.ctx.getString(
                    R.string.ban_hint
                )
            val ss = Spannable.Factory.getInstance().newSpannable(str)
            // indexOf finds the first occurrence, so a message containing the fan_page text moves
            // the span there. If the text is absent, indexOf gives -1 and setSpan throws.
            ss.setSpan(
                FacebookLinkSpan(activity),
                ss.indexOf(activity.ctx.getString(R.string.fan_page)),
                ss.indexOf(activity.ctx.getString(R.string.fan_page)) + activity.ctx.getString(R.string.fan_page).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val hislink = ForegroundColorSpan(activity.ctx.resources.getColor(android.R.color.holo_blue_dark))
            ss.setSpan(
                hislink,
                ss.indexOf(activity.ctx.getString(R.string.fan_page)),
                ss.indexOf(activity.ctx.getString(R.string.fan_page)) + activity.ctx.getString(R.string.fan_page).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The same rule holds for more_info: its text must appear in the message or in
            // ban_hint.
            ss.setSpan(
                MoreInfoSpan(activity),
                ss.indexOf(activity.ctx.getString(R.string.more_info)),
                ss.indexOf(activity.ctx.getString(R.string.more_info)) + activity.ctx.getString(R.string.more_info).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val myFridaybringlink =
                ForegroundColorSpan(activity.ctx.resources.getColor(android.R.color.holo_blue_dark))
            ss.setSpan(
                myFridaybringlink,
                ss.indexOf(activity.ctx.getString(R.string.more_info)),
                ss.indexOf(activity.ctx.getString(R.string.more_info)) + activity.ctx.getString(R.string.more_info).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val banText = activity.findViewById<TextView>(R.id.uiBanText)
            banText?.text = ss
            val banText2 = activity.findViewById<TextView>(R.id.uiBanText)
            // Without LinkMovementMethod the ClickableSpans would not react to taps.
            banText2?.movementMethod = LinkMovementMethod.getInstance()
            val banText3 = activity.findViewById<TextView>(R.id.uiBanText)
            banText3?.visibility = View.VISIBLE
        } else if (activity.isAnnouncementShown() || activity.isLoaded()) {
            activity.setPushEnabled(false)
            activity.setInstantMatch(false)
            // The ban text and queue are left alone while BanEventListenerChecked still holds a
            // ban or warn.
            if (!activity.isDiscountShown() && !activity.isPopupShown()) {
                val banText4 = activity.findViewById<TextView>(R.id.uiBanText)
                banText4?.visibility = View.GONE
                val type = app.cheers.QueueService.QueueState.NOT_IN_QUEUE
                val match = activity.pagerAdapter.matchFragment
                match?.setQueueState(type)
                val offline = activity.pagerAdapter.offlineFragment
                if (offline != null) {
                    offline.isMatchFull = false
                }
                val question = activity.pagerAdapter.questionFragment
                if (question != null) {
                    question.setAdapterFlag(false)
                }
            }
        }
    }
}
