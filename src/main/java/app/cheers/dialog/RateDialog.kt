package app.cheers.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.cheers.R
import app.cheers.defaultPreferences
import com.synelix.commonlib.CommonUtils

/**
 * Asks for a rating on Google Play; once the user goes there, it is not asked again.
 */
class RateDialog(private val context: Context) {
    fun show() {
        AlertDialog.Builder(context)
            .setMessage(R.string.rate_dialog_text)
            .setPositiveButton(R.string.rate_dialog_ok) { _, _ ->
                context.defaultPreferences(context).edit().putBoolean("rateGooglePlay", true).apply()
                CommonUtils.openPlayStore(context, null)
            }
            .setNegativeButton(R.string.rate_dialog_later, null)
            .show()
    }
}
