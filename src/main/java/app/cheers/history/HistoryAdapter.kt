/*
 * Shows a list of call records as rows, each backed by a HistoryItem that subscribes to its record
 * in the Firebase Realtime Database as soon as it is constructed and refreshes the whole adapter
 * on every snapshot. Items are kept oldest first but displayed newest first, with one footer row
 * appended whenever the list is non-empty. Row buttons write the user's friendship decision into
 * the record and push a task entry, while a long press opens a dialog to leave or report the call.
 * Every listener an item registers is also stored in a map keyed by record id, which
 * detachListeners walks to unsubscribe them.
 */
package app.cheers.history

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cheers.AnalyticsLogger
import app.cheers.R
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.dialog.ChoiceDialog
import app.cheers.inflateLayout
import app.cheers.showToast
import app.cheers.showCancelOkDialog
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import kotlinx.android.synthetic.main.view_home_history_item.view.*

class HistoryAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // View-type codes returned by getItemViewType and switched on in onCreateViewHolder; any type
    // other than footerType produces a history row.
    private val itemType = 1
    private val footerType = 2

    // needToBeFoundRole picks whose profile, id and status fields are read ("caller" versus
    // anything else, treated as callee), while myRole names the status field this user writes.
    // Constructing an item attaches a database listener at once, so addItem has a side effect
    // beyond the list.
    inner class HistoryItem(val id: String, val needToBeFoundRole: String, val myRole: String) {

        /**
         * These fields keep their defaults until the first snapshot arrives; bindItem treats a
         * null partnerId as "not loaded yet".
         */
        var chatroomId: String? = null
        var partnerId: String? = null
        var myStatus: Int = 0
        var otherStatus: Int = 0
        var nickname: String = ""
        var createdAt: Long = 0
        var gender: String = ""
            get() = field
        var age: Int = 0
            get() = field


        /**
         * Copies one snapshot into the fields. In the "caller" branch myStatus reads callerStatus
         * and otherStatus reads calleeStatus; the other branch mirrors this with callee keys.
         */
        private val listener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                createdAt = dataSnapshot.child("createdAt")?.value as Long
                chatroomId = dataSnapshot.child("chatroomId")?.value as? String
                if (needToBeFoundRole == "caller") {
                    nickname = dataSnapshot.child("callerProfile")?.child("nickname")?.value as String
                    age = (dataSnapshot.child("callerProfile")?.child("age")?.value as Long).toInt()
                    gender = dataSnapshot.child("callerProfile")?.child("gender")?.value as String
                    myStatus = (dataSnapshot.child("callerStatus")?.value as Long).toInt()
                    otherStatus = (dataSnapshot.child("calleeStatus")?.value as Long).toInt()
                    partnerId = dataSnapshot.child("caller")?.value as String
                } else {
                    nickname = dataSnapshot.child("calleeProfile")?.child("nickname")?.value as String
                    age = (dataSnapshot.child("calleeProfile")?.child("age")?.value as Long).toInt()
                    gender = dataSnapshot.child("calleeProfile")?.child("gender")?.value as String
                    myStatus = (dataSnapshot.child("calleeStatus")?.value as Long).toInt()
                    otherStatus = (dataSnapshot.child("callerStatus")?.value as Long).toInt()
                    partnerId = dataSnapshot.child("callee")?.value as String
                }
                // The item does not know its own adapter position, so every snapshot of any record
                // rebinds all visible rows.
                this@HistoryAdapter.notifyDataSetChanged()
            }
            override fun onCancelled(p0: DatabaseError) {
            }
        }

        /**
         * The listener is stored under the record id, so a second item with the same id replaces
         * the map entry and only the later listener stays tracked for removal.
         */
        init {
            DatabaseRefs.getCallRecord(id).addValueEventListener(listener)
            listeners[id] = listener
        }
    }

    // Insertion order, oldest first; onBindViewHolder reverses it for display.
    val histories = ArrayList<HistoryItem>()
    val listeners = HashMap<String, ValueEventListener>()

    // Lazy, so the system service is looked up only on the first long press.
    val vibrator: Vibrator by lazy { context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }

    // Appends without notifying the adapter; the row appears on the next refresh, for example when
    // this item's first snapshot arrives.
    fun addItem(id: String, needToBeFoundRole: String, myRole: String) {
        histories.add(HistoryItem(id, needToBeFoundRole, myRole))
    }

    // Removes each tracked listener from the same record reference it was added to; the map itself
    // is left as it is.
    fun detachListeners() {
        for (entry in listeners.entries) {
            val key = entry.key
            val value = entry.value
            DatabaseRefs.getCallRecord(key).removeEventListener(value)
        }
    }

    // One extra row for the footer when the list is not empty
    override fun getItemCount(): Int = histories.size + (if (histories.size > 0) 1 else 0)

    // With 3 items, getItemCount gives 4: positions 0 to 2 are items and position 3 is the footer.
    override fun getItemViewType(position: Int): Int {
        if (position < histories.size) {
            return itemType
        } else {
            return footerType
        }
    }

    // Maps position to index as size minus position minus one, e.g. with 3 items position 0 reads
    // index 2, the last one added.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FooterViewHolder -> {
            }
            is HistoryViewHolder -> {
                // Newest entries are shown first
                holder.bindItem(histories[histories.size - position - 1])
            }
        }
    }

    // Creates the view holder for a type; only footerType gets the footer layout.
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        when (type) {
            footerType -> return FooterViewHolder(parent)
            else -> return HistoryViewHolder(parent)
        }
    }

    // The footer shows only its layout and has nothing to bind.
    inner class FooterViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateLayout(R.layout.view_home_history_footer))

    inner class HistoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateLayout(R.layout.view_home_history_item)) {

        /**
         * Hides every status widget before choosing new ones, because the row may be reused.
         * myStatus picks the main text and otherStatus the secondary line or buttons. Example:
         * myStatus 1 and otherStatus 0 gives "proposed" plus the OK/Cancel buttons, while both at
         * 1 gives "becomeFriend" and returns with the container still hidden.
         */
        fun bindItem(item: HistoryItem) {
            val view = itemView
            // partnerId stays null until the record's first snapshot arrives, so the row is not
            // filled until then; a recycled row drops what it showed of its earlier item.
            if (item.partnerId == null) {
                view.uiName.text = ""
                view.uiStatus.text = ""
                view.uiMyStatusRl.visibility = View.GONE
                view.setOnLongClickListener(null)
                return
            }
            view.uiName.text = item.nickname
            view.uiCreatedAt.text = formatDate(item.createdAt)

            view.uiMyStatusRl.visibility = View.GONE
            view.uiMyStatus.visibility = View.GONE
            view.uiOk.visibility = View.GONE
            view.uiCancel.visibility = View.GONE
            view.setOnLongClickListener { onItemLongPress(item, it) }

            if (item.myStatus == 1) {
                var text = ""
                if (item.otherStatus == 1) {
                    text = view.context.getString(R.string.becomeFriend)
                    view.uiStatus.text = text
                    return
                } else {
                    text = view.context.getString(R.string.proposed)
                }
                view.uiStatus.text = text
            }
            if (item.myStatus == 0) {
                view.uiStatus.text = view.context.getString(R.string.wantToMakeFriend)
            }
            if (item.myStatus == -1) {
                view.uiStatus.text = view.context.getString(R.string.notFriendsAddFriend)
            }

            // Reached for every case except both statuses being 1; an otherStatus outside -1..1
            // leaves the container visible but empty.
            view.uiMyStatusRl.visibility = View.VISIBLE
            if (item.otherStatus == 1) {
                view.uiMyStatus.visibility = View.VISIBLE
                view.uiMyStatus.text = view.context.getString(R.string.wantToBeFriendWith, item.nickname)
            }
            if (item.otherStatus == -1) {
                view.uiMyStatus.visibility = View.VISIBLE
                view.uiMyStatus.text = view.context.getString(R.string.isRefuseToBeFriendWith)
            }
            // OK and Cancel appear only while otherStatus is 0, and their click handlers are
            // attached to the currently bound item.
            if (item.otherStatus == 0) {
                view.uiOk.visibility = View.VISIBLE
                view.uiCancel.visibility = View.VISIBLE
                view.uiOk.setOnClickListener { onAddFriendClick(item, view, it) }
                view.uiCancel.setOnClickListener { onRejectClick(view, item, it) }
            }
        }

        /**
         * After the user confirms, it pushes a task with the same fromId/toId/chatroomId shape
         * used on add-friend success, then writes -1 into the status field. With myRole "callee"
         * that field is "calleeStatus". The listener then fires again and the row rebinds.
         */
        private fun onRejectClick(view: View, item: HistoryItem, v: View?) {
            showCancelOkDialog(
                view.context,
                view.context.getString(R.string.offline_match_reject_hint),
                positiveButtonClicked = {
                    DatabaseRefs.getMakeFriendTasks().push().setValue(
                        hashMapOf(
                            "fromId" to UserSession.getCurrentUser()?.uid,
                            "toId" to item.partnerId,
                            "chatroomId" to item.chatroomId
                        )
                    )
                    DatabaseRefs.getCallRecord(item.id).child(item.myRole + "Status").setValue(-1)
                    AnalyticsLogger.logEvent(view.context, "history click reject")
                })
        }

        /**
         * Writes 1 first, then sets the partner's friend entry to "request". Success pushes the
         * task and failure writes 0 back. The toast and analytics events fire immediately, without
         * waiting for either result.
         */
        private fun onAddFriendClick(item: HistoryItem, view: View, v: View?) {
            DatabaseRefs.getCallRecord(item.id).child(item.myRole + "Status").setValue(1)
            item.partnerId?.let {
                DatabaseRefs.getUserFriend().child(item.partnerId!!).setValue("request")
                    .addOnSuccessListener { onAddFriendSuccess(item, it) }
                    .addOnFailureListener { onAddFriendFailure(item, it) }
            }
            AnalyticsLogger.logEvent(view.context, "history click add friend")
            AnalyticsLogger.logEvent(view.context, "addFriend")
            view.context.showToast(view.context.getString(R.string.wantToMakeFriend))
        }

        private fun onAddFriendSuccess(item: HistoryItem, it: Void?): Unit {
            DatabaseRefs.getMakeFriendTasks().push().setValue(
                hashMapOf(
                    "fromId" to UserSession.getCurrentUser()?.uid,
                    "toId" to item.partnerId,
                    "chatroomId" to item.chatroomId
                )
            )
        }

        private fun onAddFriendFailure(item: HistoryItem, it: Exception): Unit {
            DatabaseRefs.getCallRecord(item.id).child(item.myRole + "Status").setValue(0)
        }

        /**
         * Returning true consumes the long press so no click follows it.
         */
        private fun onItemLongPress(item: HistoryItem, v: View?): Boolean {
            vibrator.vibrate(50)
            showActionDialog(item)
            return true
        }
    }

    // Leave writes "leave" under the user's call entry for this record id, drops the item from the
    // list and refreshes. The item's listener stays in the map, so detachListeners still removes
    // it. Report hands over to showReportDialog.
    fun showActionDialog(item: HistoryItem) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_action)
        dialog.window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.setCancelable(true)

        val uiTitle = dialog.findViewById<TextView>(R.id.uiTitle)
        val uiLeave = dialog.findViewById<TextView>(R.id.uiLeave)
        val uiReport = dialog.findViewById<TextView>(R.id.uiReport)

        uiTitle.text = item.nickname
        uiLeave.setOnClickListener {
            DatabaseRefs.getUserCall().child(item.id).setValue("leave")
            histories.remove(item)
            this@HistoryAdapter.notifyDataSetChanged()
            dialog.dismiss()
        }
        uiReport.setOnClickListener {
            showReportDialog(item)
            dialog.dismiss()
        }

        dialog.show()
    }

    // options and values are parallel arrays: the label at index i is paired with values[i].
    // ChoiceDialog receives the source "history", the record id and an empty callback.
    fun showReportDialog(item: HistoryItem) {
        val options = arrayOf(
            context.getString(R.string.report_tag_skill),
            context.getString(R.string.report_tag_attitude),
            context.getString(R.string.report_tag_fraud),
            context.getString(R.string.report_tag_sex),
            context.getString(R.string.report_tag_aggressive),
            context.getString(R.string.report_tag_leave_too_fast),
            context.getString(R.string.report_tag_others))
        val values = arrayOf(3, 4, 6, 1, 2, 8, 9)
        ChoiceDialog(context, "history", item.id, options, values) { }.show()
    }

    // DateFormat.format accepts a Number as epoch milliseconds and renders month/day, three
    // spaces, then 24-hour time in the default time zone and locale.
    fun formatDate(createdAt: Long): String {
        val splits = SimpleDateFormat("MM/dd   HH:mm").format(createdAt)
        return splits
    }
}
