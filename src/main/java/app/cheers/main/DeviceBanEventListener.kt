/*
 * Applies the device's ban or warn entry in the same way, writing deviceBanned, deviceWarned and
 * deviceBanEndTime on MainActivity and sharing serverTime with BanEventListener, which reads these
 * fields in its own checks. The two listeners compare ban end times so the later ban stays in
 * force, and a warn lifts only this listener's ban. When the entry stops qualifying, the device
 * flags are cleared, and the queue and notice are restored only if the user flags are clear too.
 */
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

// Same as BanEventListener, but for the device's entry and its own flags and skipped while the first one is active.
class DeviceBanEventListener(
    private val threshold: Long,
    private val activity: MainActivity
) : ValueEventListener {

    /**
     * Cancelled reads are ignored and leave the device flags unchanged.
     */
    override fun onCancelled(databaseError: DatabaseError) {}

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        val action = dataSnapshot.child("action").value?.toString()
        // Same rule as the user listener: a missing or non-Long endTime becomes 0.
        val endTime = (dataSnapshot.child("endTime").value as? Long) ?: 0L
        // The !isUserBanned term sends every snapshot to the else branch while a user ban is set.
        // Example: with the user banned and the device entry a ban ending later, the device flags
        // are cleared and nothing is drawn, since the user flags block the restore.
        if (endTime > threshold && (action == "ban" || action == "warn") && !activity.isUserBanned()) {
            val message = dataSnapshot.child("message").value?.toString()
            when (action) {
                "ban" -> {
                    // A ban ending before the one BanEventListener recorded is dropped, so the
                    // later ban wins.
                    if (activity.getUserBanEndTime() > endTime) {
                        // Returning here skips the notice text too, leaving the user notice in
                        // place.
                        return
                    }
                    // BanEventListener drops user bans that end before this value.
                    activity.setDeviceBanEndTime(endTime)
                    // deviceBanned marks this listener's ban. BanEventListener skips its
                    // warns while it is set.
                    activity.setDeviceBanned(true)
                    activity.setDeviceWarned(false)
                    // A fragment the pager adapter has not created is null, and its step is
                    // skipped.
                    val match = activity.pagerAdapter.matchFragment
                    match?.queueService?.dequeue()
                    val offline = activity.pagerAdapter.offlineFragment
                    if (offline != null) {
                        offline.syncMatchData()
                        offline.isMatchFull = true
                    }
                    val question = activity.pagerAdapter.questionFragment
                    if (question != null) {
                        question.setHideAll(true)
                    }
                    val queueBtn = activity.findViewById<Button>(R.id.uiQueue)
                    if (queueBtn != null) {
                        queueBtn.text = activity.ctx.getString(R.string.banned)
                        queueBtn.isEnabled = false
                    }
                    val numberView = activity.findViewById<TextView>(R.id.uiWaitingNumber)
                    if (numberView != null) {
                        // endTime is read as epoch milliseconds and shown in the device's default
                        // time zone.
                        numberView.text =
                            activity.ctx.getString(
                                R.string.ban_until,
                                SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm"
                                ).format(Date(endTime))
                            )
                        numberView.visibility = View.VISIBLE
                    }
                    val vipLayout = activity.findViewById<RelativeLayout>(R.id.uiVIPMatch)
                    if (vipLayout != null) {
                        vipLayout.visibility = View.GONE
                    }
                }
                "warn" -> {
                    if (activity.getServerTime() > endTime || activity.isUserBanned()) {
                        // Returning skips the notice text as well.
                        return
                    }
                    // Storing endTime as serverTime makes either listener drop a later warn that
                    // ends earlier: a device warn ending at 5000 sets serverTime to 5000, and a
                    // user warn ending at 4000 then returns early.
                    activity.setServerTime(endTime)
                    // A warn lifts this listener's ban. The ban flag goes off, the warn flag
                    // goes on, and the queue is reset.
                    if (activity.isDeviceBanned()) {
                        activity.setDeviceBanned(false)
                        activity.setDeviceWarned(true)
                        val type = app.cheers.QueueService.QueueState.NOT_IN_QUEUE
                        val match = activity.pagerAdapter.matchFragment
                        match?.setQueueState(type)
                        val offline = activity.pagerAdapter.offlineFragment
                        if (offline != null) {
                            offline.isMatchFull = false
                        }
                        val question = activity.pagerAdapter.questionFragment
                        if (question != null) {
                            question.setHideAll(false)
                        }
                    }
                }
            }
            // The message, if any, sits on its own line above the hint.
            val str =
                if (message != null) message + "\n" + activity.ctx.getString(R.string.ban_hint) else activity.ctx.getString(
                    R.string.ban_hint
                )
            // Both fan_page and more_info must occur in str, since indexOf gives -1 otherwise and
            // setSpan rejects a negative start; the first occurrence is used, even one inside the
            // message.
            val ss = Spannable.Factory.getInstance().newSpannable(str)
            ss.setSpan(
                FacebookLinkSpan(activity),
                ss.indexOf(activity.ctx.getString(R.string.fan_page)),
                ss.indexOf(activity.ctx.getString(R.string.fan_page)) + activity.ctx.getString(R.string.fan_page).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The colour spans reuse the click spans' ranges, so each link is tinted.
            ss.setSpan(
                ForegroundColorSpan(activity.ctx.resources.getColor(android.R.color.holo_blue_dark)),
                ss.indexOf(activity.ctx.getString(R.string.fan_page)),
                ss.indexOf(activity.ctx.getString(R.string.fan_page)) + activity.ctx.getString(R.string.fan_page).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ss.setSpan(
                MoreInfoSpan(activity),
                ss.indexOf(activity.ctx.getString(R.string.more_info)),
                ss.indexOf(activity.ctx.getString(R.string.more_info)) + activity.ctx.getString(R.string.more_info).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ss.setSpan(
                ForegroundColorSpan(activity.ctx.resources.getColor(android.R.color.holo_blue_dark)),
                ss.indexOf(activity.ctx.getString(R.string.more_info)),
                ss.indexOf(activity.ctx.getString(R.string.more_info)) + activity.ctx.getString(R.string.more_info).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // LinkMovementMethod lets taps reach the ClickableSpans' onClick.
            val banText = activity.findViewById<TextView>(R.id.uiBanText)
            banText?.text = ss
            banText?.movementMethod = LinkMovementMethod.getInstance()
            banText?.visibility = View.VISIBLE
        } else if (activity.isDeviceBanned() || activity.isDeviceWarned()) {
            // Clearing both device flags first means this branch runs once until a new device ban
            // or warn sets a flag.
            activity.setDeviceBanned(false)
            activity.setDeviceWarned(false)
            // While a user ban or warn is in force, the notice and queue stay as BanEventListener
            // left them.
            if (!activity.isUserBanned() && !activity.isUserWarned()) {
                val banText = activity.findViewById<TextView>(R.id.uiBanText)
                banText?.visibility = View.GONE
                val type = app.cheers.QueueService.QueueState.NOT_IN_QUEUE
                val match = activity.pagerAdapter.matchFragment
                match?.setQueueState(type)
                val offline = activity.pagerAdapter.offlineFragment
                if (offline != null) {
                    offline.isMatchFull = false
                }
                val question = activity.pagerAdapter.questionFragment
                if (question != null) {
                    question.setHideAll(false)
                }
            }
        }
    }
}
