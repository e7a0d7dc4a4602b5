/*
 * Shows the user's chatrooms in a RecyclerView under a fixed header row, and keeps a second list
 * of chatrooms the user has left that is not shown in the list itself. Updates come in through
 * updateChatroom, which drops any copy with the same cid from both lists and then inserts the
 * chatroom into one of them by time. It also keeps the shared bold map and MainActivity's tab
 * badge in step. The row options dialog writes mute, leave and rename changes to the database and
 * updates local state, and leaving sends the chatroom back through updateChatroom. The header
 * opens a menu of left chatrooms, and choosing one there moves it back to the active list the same
 * way.
 */
package app.cheers.chatroom

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import app.cheers.BaseActivity
import app.cheers.AnalyticsLogger
import app.cheers.MyApplication
import app.cheers.R
import app.cheers.RecommendationBaseActivity
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.data.model.ChatroomModel
import app.cheers.dialog.ChatroomMenuDialog
import app.cheers.dialog.ChoiceDialog
import app.cheers.inflateLayout
import app.cheers.main.MainActivity
import app.cheers.main.MainPagerAdapter
import app.cheers.showCancelOkDialog
import app.cheers.showCustomOkDialog

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ServerValue

import kotlinx.android.synthetic.main.item_chatroom.view.*
import kotlinx.android.synthetic.main.item_chatroom_header.view.*

import java.text.SimpleDateFormat
import java.util.Date

/**
 * The caller passes in boldChatroomList and shares it with this adapter. The adapter adds and
 * removes cids in it and hides the chatroom tab badge whenever it becomes empty. context is cast
 * to Activity for dialogs, so it must be an Activity.
 */
class ChatroomListAdapter(val context: Context, val boldChatroomList: HashMap<String, Boolean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This is the only list that is drawn. Adapter position p shows chatrooms[p - 1] because the
     * header takes position 0.
     */
    val chatrooms = ArrayList<ChatroomModel>()
    /**
     * These rows are never bound here; the header hands this list to ChatroomMenuDialog.
     */
    var deletedFriends = ArrayList<ChatroomModel>()
    /**
     * timeFormat is a 12-hour clock with AM/PM and is used for messages under a day old;
     * dateFormat gives month/day for older ones.
     */
    val timeFormat = SimpleDateFormat("hh:mm a")
    val dateFormat = SimpleDateFormat("MM/dd")
    /**
     * The vibrator is looked up only on the first long press.
     */
    val vibrator by lazy {
        (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
    }

    // One extra row for the header at position 0.
    override fun getItemCount(): Int {
        return chatrooms.size + 1
    }

    /**
     * Inserts or updates a chatroom by cid. For example, with active times [500, 300, 100], an
     * update to the 300 room carrying time 600 removes it and reinserts it at index 0, giving
     * [600, 500, 100].
     */
    fun updateChatroom(chatroom: ChatroomModel) {
        // Holding the adapter's lock keeps both lists from being changed by overlapping calls.
        synchronized(this) {
            val existingSize = chatrooms.size
            if (existingSize > 0) {
                // The break is needed: the loop bound was taken before removeAt, so continuing
                // past a removal could index past the shrunken list.
                for (i in 0 until existingSize) {
                    if (chatrooms[i].cid == chatroom.cid) {
                        chatrooms.removeAt(i)
                        break
                    }
                }
            }
            // After both removal passes, the cid sits in neither list, so it ends up in exactly
            // one list below.
            val existingSizeD = deletedFriends.size
            if (existingSizeD > 0) {
                for (i in 0 until existingSizeD) {
                    if (deletedFriends[i].cid == chatroom.cid) {
                        deletedFriends.removeAt(i)
                        break
                    }
                }
            }
            // Long.MIN_VALUE in deletedAt marks an active chatroom; any other value means the user
            // has left it.
            if (chatroom.deletedAt == Long.MIN_VALUE) {
                if (chatroom.isBold) {
                    boldChatroomList.put(chatroom.cid, true)
                    val act = (context as? MainActivity)
                    act?.setTabBadgeVisibility(MainPagerAdapter.TabId.chatroomList, View.VISIBLE)
                } else if (boldChatroomList.remove(chatroom.cid) != null && boldChatroomList.size == 0) {
                    (context as? MainActivity)?.setTabBadgeVisibility(MainPagerAdapter.TabId.chatroomList, View.GONE)
                }
                // Active chatrooms are kept sorted by last message time, newest first.
                val size = chatrooms.size
                // The range is inclusive, so i == size is the append slot when no existing room is
                // older. Because the comparison is strict, a room with an equal time goes after
                // the existing one. An empty list appends at i = 0.
                for (i in 0..size) {
                    if (i == chatrooms.size) {
                        chatrooms.add(chatroom)
                    } else if (chatroom.lastMessageTime > chatrooms[i].lastMessageTime) {
                        chatrooms.add(i, chatroom)
                        break
                    }
                }
            } else {
                // Here the badge is hidden whenever the map ends up empty, even if this cid was
                // never in it.
                boldChatroomList.remove(chatroom.cid)
                if (boldChatroomList.size == 0) {
                    val act = (context as? MainActivity)
                    act?.setTabBadgeVisibility(MainPagerAdapter.TabId.chatroomList, View.GONE)
                }
                // Deleted chatrooms are kept sorted by deletion time, newest first.
                val sizeD = deletedFriends.size
                // Because of >=, a tie goes before the existing entry. With deletedAt [900, 400],
                // a new 400 is inserted at index 1, ahead of the old 400.
                for (i in 0..sizeD) {
                    if (i == deletedFriends.size) {
                        deletedFriends.add(chatroom)
                    } else if (chatroom.deletedAt >= deletedFriends[i].deletedAt) {
                        deletedFriends.add(i, chatroom)
                        break
                    }
                }
            }
            // A full refresh is used because the new index can differ from the old one.
            notifyDataSetChanged()
        }
    }

    /**
     * Position 0 is the header. Every other position maps to chatrooms[position - 1].
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            val vh = holder as HeaderViewHolder
            vh.bindHeader()
        } else {
            val vh = holder as ChatroomViewHolder
            val chatroomItem = chatrooms[position - 1]
            vh.bind(chatroomItem, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type comes from getItemViewType: 0 for the header, 1 for chatroom rows.
        if (viewType == 0) {
            return HeaderViewHolder(parent)
        } else {
            return ChatroomViewHolder(parent)
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 0
        } else {
            return 1
        }
    }

    inner class ChatroomViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateLayout(R.layout.item_chatroom)) {
        /**
         * Typeface, colours and the new marker are reset first so that a recycled view does not
         * keep bold styling from the item it showed before.
         */
        fun bind(item: ChatroomModel, position: Int) {
            itemView.uiChatroomFriendNickname.text = item.displayName
            itemView.uiNew.isVisible = false
            itemView.uiChatroomFriendNickname.typeface = Typeface.DEFAULT
            itemView.uiChatroomLastMessage.typeface = Typeface.DEFAULT
            itemView.uiChatroomLastMessage.text = item.lastMessage
            itemView.uiChatroomLastMessage.setTextColor(itemView.context.resources.getColor(R.color.grayDavy))
            itemView.uiChatroomFriendNickname.setTextColor(itemView.context.resources.getColor(R.color.grayGhost))

            if (item.isBold) {
                itemView.uiChatroomLastMessage.typeface = Typeface.DEFAULT_BOLD
                itemView.uiChatroomFriendNickname.typeface = Typeface.DEFAULT_BOLD
                itemView.uiChatroomLastMessage.setTextColor(itemView.context.resources.getColor(R.color.magentaSweetHeart))
                itemView.uiChatroomFriendNickname.setTextColor(itemView.context.resources.getColor(R.color.magentaSweetHeart))
                itemView.uiNew.isVisible = true
            }

            // The top boundary shows only on the first chatroom row, directly under the header.
            itemView.uiTopBound.isVisible = position == 1
            val now = System.currentTimeMillis()
            if (item.lastMessageTime != Long.MIN_VALUE) {
                // The cutoff is a rolling 86,400,000 ms, not the calendar day. A message 3 hours
                // old shows "hh:mm a", even if it was sent before midnight; one 30 hours old shows
                // "MM/dd".
                if (now - item.lastMessageTime < (1000 * 60 * 60 * 24)) {
                    itemView.uiChatroomLastMessageTime.text = timeFormat.format(Date(item.lastMessageTime))
                } else {
                    itemView.uiChatroomLastMessageTime.text = dateFormat.format(Date(item.lastMessageTime))
                }
            } else {
                // Long.MIN_VALUE means there is no message time. The text is blanked so a recycled
                // view shows no stale time.
                itemView.uiChatroomLastMessageTime.text = ""
            }
            // Any value other than "male" gets the girl_2 icon.
            if (item.friendGender == "male") {
                itemView.uiProfileIconInChatroomList.setImageDrawable(itemView.context.resources.getDrawable(R.drawable.boy_2))
            } else {
                itemView.uiProfileIconInChatroomList.setImageDrawable(itemView.context.resources.getDrawable(R.drawable.girl_2))
            }
            // isChristmas overrides the gender icon.
            if (item.isChristmas) {
                itemView.uiProfileIconInChatroomList.setImageDrawable(itemView.context.resources.getDrawable(R.drawable.santa))
            }
            // Only an explicit true shows the mute icon.
            if (item.isMute == true) {
                itemView.uiMute.isVisible = true
            } else {
                itemView.uiMute.isVisible = false
            }

            itemView.uiMore.setOnClickListener {
                showOptionsDialog(item)
            }

            // Opens the chatroom, then marks it read locally.
            itemView.setOnClickListener {
                val intent = Intent(itemView.context, ChatroomActivity::class.java)
                intent.putExtra("cid", item.cid)
                intent.putExtra("friendGender", item.friendGender)
                intent.putExtra("from", "chatroomList")
                intent.putExtra("displayNickname", item.displayName)
                intent.putExtra("isChristmas", item.isChristmas)
                itemView.context.startActivity(intent)
                // idle() is called only when the context is a RecommendationBaseActivity and
                // BaseActivity.isActive is set; a null bystanderService is skipped.
                if (itemView.context is RecommendationBaseActivity) {
                    if (BaseActivity.isActive) (itemView.context as RecommendationBaseActivity).bystanderService?.idle()
                }
                // Clearing the flag and the map entry, then rebinding, removes the bold styling.
                // The badge is hidden once no bold cids remain.
                item.isBold = false
                boldChatroomList.remove(item.cid)
                if (boldChatroomList.size == 0) {
                    val act = (itemView.context as? MainActivity)
                    act?.setTabBadgeVisibility(MainPagerAdapter.TabId.chatroomList, View.GONE)
                }
                notifyDataSetChanged()
            }

            // A 50 ms buzz, then the same dialog as the more button. Returning true consumes the
            // press so the click handler does not also fire.
            itemView.setOnLongClickListener {
                vibrator.vibrate(50)
                showOptionsDialog(item)
                true
            }
        }
        /**
         * Builds the per-chatroom options dialog on the adapter's context. Each option does its
         * work and dismisses the dialog.
         */
        fun showOptionsDialog(item: ChatroomModel) {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_preferences)
            // The size and the transparent background are set after setContentView, so the
            // layout's own drawable is what shows around the content.
            dialog.window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setCancelable(true)
            val title = dialog.findViewById<TextView>(R.id.uiTitle)
            val open = dialog.findViewById<TextView>(R.id.uiOpen)
            val leave = dialog.findViewById<TextView>(R.id.uiLeave)
            val mute = dialog.findViewById<TextView>(R.id.uiMuteNotification)
            val report = dialog.findViewById<TextView>(R.id.uiReport)
            val leaveInfo = dialog.findViewById<View>(R.id.uiLeaveInfo)
            val rename = dialog.findViewById<View>(R.id.uiRename)

            if (item.displayName != "") {
                title.text = item.displayName
            } else {
                title.text = item.displayName
            }
            // The mute option's label shows the action that a tap will perform.
            if (item.isMute == true) {
                mute.text = context.getString(R.string.uiUnmuteNotification)
            } else {
                mute.text = context.getString(R.string.uiMuteNotification)
            }

            // Reuses the row's click handler so that opening from here also clears bold and the
            // badge.
            open.setOnClickListener {
                itemView.performClick()
                dialog.dismiss()
            }

            leaveInfo.setOnClickListener {
                showLeaveInfo()
            }

            // The options dialog is dismissed right away; the leave happens only if the user
            // confirms. The server gets its timestamp, while the local copy uses
            // MyApplication.currentTime. updateChatroom then moves the room to deletedFriends and
            // clears its bold state.
            leave.setOnClickListener {
                showCancelOkDialog(context, context.getString(R.string.dialog_leave, item.displayName), positiveButtonClicked = {
                    AnalyticsLogger.logEvent(context, "leave friend")
                    if (UserSession.getCurrentUser() != null) {
                        // The participant entry is written only when a user is signed in; the
                        // user-chatroom write happens either way.
                        DatabaseRefs.getChatroomData(item.cid).child("participant").child(UserSession.getCurrentUser()!!.uid).child("leave").setValue(ServerValue.TIMESTAMP)
                    }
                    DatabaseRefs.getUserChatroom().child(item.cid).child("deletedAt").setValue(ServerValue.TIMESTAMP)
                    var deletePosition = -1
                    chatrooms.forEachIndexed { index, (cid) ->
                        if (cid == item.cid) deletePosition = index
                    }
                    if (deletePosition != -1) {
                        chatrooms[deletePosition].deletedAt = MyApplication.currentTime
                        updateChatroom(chatrooms[deletePosition])
                    }
                })
                dialog.dismiss()
            }

            // Flips mute in both database paths and locally, then rebinds so the mute icon
            // updates.
            mute.setOnClickListener {
                if (item.isMute == true) {
                    if (UserSession.getCurrentUser() != null) {
                        DatabaseRefs.getChatroomData(item.cid).child("participant").child(UserSession.getCurrentUser()!!.uid).child("mute").setValue(false)
                    }
                    DatabaseRefs.getUserChatroom().child(item.cid).child("mute").setValue(false)
                    AnalyticsLogger.logEvent(context, "unmute friend")
                    item.isMute = false
                } else {
                    if (UserSession.getCurrentUser() != null) {
                        DatabaseRefs.getChatroomData(item.cid).child("participant").child(UserSession.getCurrentUser()!!.uid).child("mute").setValue(true)
                    }
                    DatabaseRefs.getUserChatroom().child(item.cid).child("mute").setValue(true)
                    AnalyticsLogger.logEvent(context, "mute friend")
                    item.isMute = true
                }
                notifyDataSetChanged()
                dialog.dismiss()
            }

            // Reporting is skipped if the activity is finishing. Either way the dialog is
            // dismissed.
            report.setOnClickListener {
                if (!(context as Activity).isFinishing) {
                    reportChatroom(item, position)
                }
                dialog.dismiss()
            }

            rename.setOnClickListener {
                showRenameDialog(item)
                dialog.dismiss()
            }

            dialog.show()
        }

        /**
         * Opens a name editor prefilled with the current name, with the cursor at the end.
         */
        fun showRenameDialog(item: ChatroomModel) {
            if (!(context as Activity).isFinishing) {
                val dialog = Dialog(context)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_nickname)
                dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.setCancelable(true)
                val nickname = dialog.findViewById<EditText>(R.id.uiNickname)
                nickname.hint = item.displayName
                nickname.setText(item.displayName)
                nickname.setSelection(nickname.text.toString().length)
                val save = dialog.findViewById<View>(R.id.uiSave)
                save.setOnClickListener {
                    // Reads the chatroom once to find the other participant. The new name is
                    // stored under that participant and in the user's chatroom entry.
                    DatabaseRefs.getChatroomData(item.cid).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(p0: DatabaseError) {
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            // This takes the first participant key that is not the current uid.
                            // With participants {a, b} and current user a, it yields b. With no
                            // signed-in user, the uid is null and the first key is taken.
                            val userId = dataSnapshot.child("participant")?.children?.firstOrNull { it.key != UserSession.getCurrentUser()?.uid }?.key
                            if (userId != null) {
                                DatabaseRefs.getChatroomData(item.cid).child("participant").child(userId).child("displayName").setValue(nickname.text.toString())
                                DatabaseRefs.getUserChatroom().child(item.cid).child("displayName").setValue(nickname.text.toString())
                            }
                        }
                    })

                    // The local name changes at once, without waiting for the database read above.
                    item.displayName = nickname.text.toString()
                    notifyDataSetChanged()
                    dialog.dismiss()
                }
                val cancel = dialog.findViewById<View>(R.id.uiCancel)
                cancel.setOnClickListener {
                    dialog.dismiss()
                }
                dialog.show()
            }
        }

        /**
         * Shows an explanation text with an OK button that does nothing else.
         */
        fun showLeaveInfo() {
            showCustomOkDialog(context, context.getString(R.string.dialog_leave_info), {})
        }

        /**
         * The work is done in ReportDialogListener once the chatroom snapshot arrives.
         */
        fun reportChatroom(item: ChatroomModel, position: Int) {
            DatabaseRefs.getChatroomData(item.cid).addListenerForSingleValueEvent(ReportDialogListener(this@ChatroomListAdapter, item))
        }

        /**
         * Offers report reasons for the other participant. The lambda given to ChoiceDialog then
         * leaves the chatroom.
         */
        inner class ReportDialogListener(private val adapter: ChatroomListAdapter, private val item: ChatroomModel) : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val userId = dataSnapshot.child("participant")?.children?.firstOrNull { it.key != UserSession.getCurrentUser()?.uid }?.key
                if (userId != null) {
                    // The labels and the int array are parallel, matched by index.
                    ChoiceDialog(adapter.context, "chatroomList", userId,
                            arrayOf(
                                    adapter.context.getString(R.string.report_tag_skill),
                                    adapter.context.getString(R.string.report_tag_attitude),
                                    adapter.context.getString(R.string.report_tag_fraud),
                                    adapter.context.getString(R.string.report_tag_sex),
                                    adapter.context.getString(R.string.report_tag_aggressive),
                                    adapter.context.getString(R.string.report_tag_leave_too_fast),
                                    adapter.context.getString(R.string.report_tag_others)),
                            arrayOf(3, 4, 6, 1, 2, 8, 9)) {
                        // This writes the same leave fields as the leave option. The row is then
                        // removed outright instead of being moved into deletedFriends.
                        if (UserSession.getCurrentUser() != null) {
                            DatabaseRefs.getChatroomData(item.cid).child("participant").child(UserSession.getCurrentUser()!!.uid).child("leave").setValue(ServerValue.TIMESTAMP)
                        }
                        DatabaseRefs.getUserChatroom().child(item.cid).child("deletedAt").setValue(ServerValue.TIMESTAMP)
                        if (adapter.boldChatroomList.remove(item.cid) != null && adapter.boldChatroomList.size == 0) {
                            (adapter.context as? MainActivity)?.setTabBadgeVisibility(MainPagerAdapter.TabId.chatroomList, View.GONE)
                        }
                        var deletePosition = -1
                        adapter.chatrooms.forEachIndexed { index, (cid) ->
                            if (cid == item.cid) deletePosition = index
                        }
                        if (deletePosition != -1) {
                            adapter.chatrooms.removeAt(deletePosition)
                            // The +1 is the header offset: list index 2 is adapter position 3.
                            adapter.notifyItemRemoved(deletePosition + 1)
                        }
                        // Rebinds every row so positions and the top boundary reflect the shift.
                        adapter.notifyItemRangeChanged(0, adapter.itemCount)
                    }.show()
                }
            }
        }
    }

    /**
     * Binds the header row, whose right button opens the menu of left chatrooms.
     */
    inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder((parent.inflateLayout(R.layout.item_chatroom_header))) {
        fun bindHeader() {
            itemView.uiRightEndBtn.setOnClickListener { v ->
                showChatroomMenu(this@ChatroomListAdapter, itemView, v)
            }
        }
        /**
         * The menu callback receives the chosen chatroom and finds it in deletedFriends by cid.
         * Resetting deletedAt to Long.MIN_VALUE makes updateChatroom move it back to the active
         * list, ordered by lastMessageTime. If the cid is not found, nothing changes.
         */
        private fun showChatroomMenu(adapter: ChatroomListAdapter, thisWith: View, view: View) {
            adapter.notifyDataSetChanged()
            val dialog = ChatroomMenuDialog(thisWith.context, adapter.deletedFriends, {
                var deletePosition = -1
                adapter.deletedFriends.forEachIndexed { index, (cid) ->
                    if (cid == it.cid) deletePosition = index
                }
                if (deletePosition != -1) {
                    adapter.deletedFriends[deletePosition].deletedAt = Long.MIN_VALUE
                    adapter.updateChatroom(adapter.deletedFriends[deletePosition])
                }
            })
            dialog.show()
        }
    }
}
