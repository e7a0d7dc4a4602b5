/*
 * Keeps one entry per chatroomId, newest start first, and works out each row's kind from the
 * current time at every call, so rows turn from waiting to openable as time passes without new
 * data. A tap checks the kind again at tap time before the callback opens the chat.
 */
package app.cheers.offlinematch

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cheers.MyApplication
import app.cheers.R
import app.cheers.chatroom.ChatroomActivity
import app.cheers.inflateLayout

/**
 * The offline match tab's list of drawn matches, one row each; a row opens its chat while the
 * chat is open. Row kinds follow MatchItemType.
 */
class OfflineMatchAdapter(private val context: Context, private val callback: Callback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Ordered by chatroomStartTime descending; addOfflineMatch keeps chatroomId unique.
     */
    private val matches = ArrayList<OfflineMatchModel>()

    /** Opens a match's chat; the fragment's callback keeps this default. */
    interface Callback {
        fun openChat(context: Context, match: OfflineMatchModel) {
            context.startActivity(Intent(context, ChatroomActivity::class.java)
                .putExtra("cid", match.chatroomId)
                .putExtra("friendGender", match.friendGender)
                .putExtra("displayNickname", match.friendNickname)
                .putExtra("chatroomEndTime", match.chatroomEndTime)
                .putExtra("from", "offlineMatch"))
        }
    }

    /**
     * Replaces any entry with the same chatroomId and re-sorts, but does not notify, so the caller
     * must refresh the list.
     */
    fun addOfflineMatch(match: OfflineMatchModel) {
        matches.removeAll { it.chatroomId == match.chatroomId }
        matches += match
        matches.sortByDescending { it.chatroomStartTime }
    }

    /**
     * Returns the live list itself, not a copy.
     */
    fun getOfflineMatches(): List<OfflineMatchModel> = matches

    /** Drops the matches whose chat has ended. */
    fun removeExpiredMatches() {
        // A match has ended when chatroomEndTime is strictly before the current time; the list is
        // notified only if something was removed.
        if (matches.removeAll { it.chatroomEndTime < MyApplication.currentTime }) notifyDataSetChanged()
    }

    override fun getItemCount() = matches.size

    override fun getItemViewType(position: Int) = when {
        // Example: a start at 10:00 read at 09:59 gives TYPE_BEFORE_START, which shows results_in
        // and ignores taps; from 10:00 on it is TYPE_ITEM.
        MyApplication.currentTime < matches[position].chatroomStartTime -> MatchItemType.TYPE_BEFORE_START
        else -> MatchItemType.TYPE_ITEM
    }.ordinal

    /**
     * Both row kinds use the same layout; only the bound text and click handling differ.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(parent.inflateLayout(R.layout.item_offline_match)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val match = matches[position]
        val view = holder.itemView
        view.findViewById<TextView>(R.id.uiMatchChatroomNickname).text = match.friendNickname ?: ""
        view.findViewById<TextView>(R.id.uiMatchChatroomProfile).text = "${match.friendAge ?: ""} ${match.interests.joinToString()}"
        view.findViewById<TextView>(R.id.uiMatchChatroomStatus).text =
            if (getItemViewType(position) == MatchItemType.TYPE_BEFORE_START.ordinal) context.getString(R.string.results_in) else match.lastMessage
        view.setOnClickListener {
            if (getItemViewType(position) == MatchItemType.TYPE_ITEM.ordinal) callback.openChat(context, match)
        }
    }
}
