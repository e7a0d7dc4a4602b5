package app.cheers.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.cheers.R
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.data.model.ChatroomModel

/**
 * Lists the friends the user deleted; choosing one restores it to the chatroom list.
 */
class ChatroomMenuDialog(
    private val context: Context,
    private val deletedFriends: List<ChatroomModel>,
    private val onRestore: (ChatroomModel) -> Unit,
) {
    fun show() {
        AlertDialog.Builder(context)
            .setTitle(R.string.restore_friend)
            .setItems(deletedFriends.map { it.displayName }.toTypedArray()) { _, which ->
                val chatroom = deletedFriends[which]
                DatabaseRefs.getUserChatroom().child(chatroom.cid).child("deletedAt").removeValue()
                // Leaving also marked the user's participant entry; the friend's chat reads it.
                UserSession.getCurrentUser()?.let { DatabaseRefs.getChatroomData(chatroom.cid).child("participant").child(it.uid).child("leave").removeValue() }
                onRestore(chatroom)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
