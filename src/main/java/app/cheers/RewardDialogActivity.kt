/*
 * Shows the reward amount passed in the point extra as a dialog-styled activity and closes when OK
 * is tapped.
 */
package app.cheers

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

class RewardDialogActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val point = intent.getIntExtra("point", 0)
        // A missing extra reads as 0, so the activity finishes before any layout is set.
        if (point <= 0) {
            finish()
            return
        }

        // The title feature must be dropped before setContentView. The window is then made full
        // width, content height and transparent, so only the layout itself shows.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_get_reward)
        val window = window
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        findViewById<TextView>(R.id.uiGetRewardTitle).text = ctx!!.getString(R.string.replay_rewardPublic, point)
        findViewById<TextView>(R.id.uiOk).setOnClickListener { onCloseClicked() }
    }

    private fun onCloseClicked() {
        finish()
    }
}
