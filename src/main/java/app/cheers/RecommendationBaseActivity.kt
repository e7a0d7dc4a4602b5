/*
 * Shows an incoming match suggestion as a sliding overlay on any activity that extends this class.
 * onCreate binds BystanderService, and onServiceConnected inflates the overlay into the content
 * view and registers the listener, so the overlay views exist before any match arrives. The
 * listener fills the overlay and sets pendingRecommendation, but slides it in only while resumed;
 * otherwise onResume re-registers the listener and calls showRecommendation. onDestroy detaches
 * the listener only if the service still holds this instance's listener, then unbinds.
 */
package app.cheers

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.IBinder
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

open class RecommendationBaseActivity : BaseActivity(), ServiceConnection {

    /**
     * Null until the binding connects and again after it drops, so every use goes through a safe
     * call.
     */
    var bystanderService: BystanderService? = null

    var resumed: Boolean = false
    /**
     * Set when a qualifying match arrives and read by showRecommendation. A later match that fails
     * the checks clears it and hides the overlay.
     */
    var pendingRecommendation: Boolean = false

    private val recommendationListener = object : BystanderService.MatchListener {
        override fun onMatch(callType: QueueService.CallType?, channelName: String?, nickname: String?, age: Int?, gender: String?) {
            // A put-off chosen in the reject dialog holds recommendations back until its time.
            if (channelName != null && MyApplication.currentTime >= defaultPreferences(ctx).getLong("canGetRecommendationTimestamp", 0L)) {
                findViewById<TextView>(R.id.uiRecommendationNickname).text = nickname
                // Joins gender, age and call type with slashes. For example, a female aged 25 in a
                // chatroom reads as the female label, then " / 25Y", then the text-chat label. Any
                // gender other than female gets the male label.
                var rivalProfile = ""
                if (gender == "female") {
                    rivalProfile = "$rivalProfile${getString(R.string.gender_female)}"
                } else {
                    rivalProfile = rivalProfile + getString(R.string.gender_male)
                }
                rivalProfile += " / ${age}Y"
                rivalProfile += if (callType == QueueService.CallType.CHATROOM) {
                    " / 文字聊天"
                } else {
                    " / 聲音聊天"
                }
                findViewById<TextView>(R.id.uiRecommendationProfile).text = rivalProfile
                findViewById<TextView>(R.id.uiRecommendationAccept).setOnClickListener { v ->
                    // acceptMatch answers under the node its matchType preference names.
                    defaultPreferences(ctx).edit().putString("matchType", if (callType == QueueService.CallType.CHATROOM) "chatroom" else "voice").apply()
                    // The preference is written first because apply() updates the in-memory value
                    // at once, so acceptMatch reads the new type.
                    bystanderService?.acceptMatch(channelName)
                    findViewById<LinearLayout>(R.id.uiRecommendationRl).visibility = View.GONE
                }
                findViewById<TextView>(R.id.uiRecommendationReject).setOnClickListener { v ->
                    findViewById<LinearLayout>(R.id.uiRecommendationRl).visibility = View.GONE
                    // The overlay is hidden and the service queues are cleared whatever the user
                    // then picks in the dialog.
                    bystanderService?.clearQueues()

                    // A dialog cannot be shown on the window of a finishing activity.
                    if  (!this@RecommendationBaseActivity.isFinishing) {
                        val rejectDialog = Dialog(ctx)
                        rejectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        rejectDialog.setContentView(R.layout.dialog_recommendation_reject)

                        rejectDialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        rejectDialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        rejectDialog.setCancelable(true)

                        // Each option stores currentTime plus a delay as the earliest time the
                        // listener will show another match. The delays are 1800000 ms for 30
                        // minutes, 3600000 for one hour, 60*60*8000 = 28800000 for eight hours and
                        // 60*60*20*1000 = 72000000 for twenty hours. Dismissing stores nothing.
                        rejectDialog.findViewById<View>(R.id.uiNot30Min).setOnClickListener { v ->
                            this.defaultPreferences(ctx).edit().putLong("canGetRecommendationTimestamp", MyApplication.currentTime + 1800000).apply()
                            rejectDialog.dismiss()
                        }
                        rejectDialog.findViewById<View>(R.id.uiNot1Hour).setOnClickListener { v ->
                            this.defaultPreferences(ctx).edit().putLong("canGetRecommendationTimestamp", MyApplication.currentTime + 3600000).apply()
                            rejectDialog.dismiss()
                        }
                        rejectDialog.findViewById<View>(R.id.uiNot8Hours).setOnClickListener { v ->
                            this.defaultPreferences(ctx).edit().putLong("canGetRecommendationTimestamp", MyApplication.currentTime + 60 * 60 * 8000).apply()
                            rejectDialog.dismiss()
                        }
                        rejectDialog.findViewById<View>(R.id.uiNot20Hours).setOnClickListener { v ->
                            this.defaultPreferences(ctx).edit().putLong("canGetRecommendationTimestamp", MyApplication.currentTime + 60 * 60 * 20 * 1000).apply()
                            rejectDialog.dismiss()
                        }
                        rejectDialog.findViewById<View>(R.id.uiDismiss).setOnClickListener { v -> rejectDialog.dismiss() }

                        rejectDialog.show()
                    }
                }
                // The overlay is filled even while paused, but it slides in here only if the
                // activity is resumed; otherwise onResume shows it later.
                pendingRecommendation = true
                if (resumed) {
                    showRecommendation()
                }
            } else {
                findViewById<LinearLayout>(R.id.uiRecommendationRl).visibility = View.GONE
                pendingRecommendation = false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindService(Intent(this, BystanderService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home goes back, and every item, handled or not, is reported as consumed.
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return true
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Takes the service listener back, since another activity of this class can set its own
        // listener while this one is in the background.
        bystanderService?.setListener(recommendationListener)
        showRecommendation()
    }

    public fun showRecommendation() {
        if (pendingRecommendation) {
            findViewById<LinearLayout>(R.id.uiRecommendationRl).visibility = View.VISIBLE
            // Starts 500 px above its place and slides down over one second, on each call while a
            // match is pending.
            findViewById<LinearLayout>(R.id.uiRecommendationRl).translationY = -500f
            findViewById<LinearLayout>(R.id.uiRecommendationRl).animate().translationY(0f).setDuration(1000)
        }
    }

    override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
        // The overlay is inflated on every connection callback, before the class-name check, and
        // the listener's findViewById calls depend on it.
        layoutInflater.inflate(R.layout.fragment_recommendation, findViewById<ViewGroup>(android.R.id.content))
        if (componentName?.className == BystanderService::class.java.name) {
            bystanderService = (iBinder as BystanderService.LocalBinder).getService()
            bystanderService?.setListener(recommendationListener)
        }
    }

    override fun onServiceDisconnected(componentName: ComponentName?) {
        if (componentName?.className == BystanderService::class.java.name) {
            bystanderService = null
        }
    }

    override fun onDestroy() {
        if (bystanderService?.getListener() == recommendationListener) {
            bystanderService?.setListener(null)
        }
        unbindService(this)
        super.onDestroy()
    }

}
