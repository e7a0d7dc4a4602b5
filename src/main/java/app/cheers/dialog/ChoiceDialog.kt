package app.cheers.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.cheers.R
import app.cheers.data.DatabaseRefs
import com.google.firebase.database.ServerValue

/**
 * Report choices: the chosen option's value is written as the user's report on [targetId], with
 * where it was made, then [onChosen] runs.
 */
class ChoiceDialog(
    private val context: Context,
    private val source: String,
    private val targetId: String,
    private val options: Array<String>,
    private val values: Array<Int>,
    private val onChosen: () -> Unit,
) {
    fun show() {
        AlertDialog.Builder(context)
            .setTitle(R.string.report)
            .setItems(options) { dialog, which ->
                DatabaseRefs.getUserReport(friendUid = targetId)
                    .setValue(mapOf("tag" to values[which], "from" to source, "createdAt" to ServerValue.TIMESTAMP))
                dialog.dismiss()
                onChosen()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
