/*
 * Counts down once a second to a special event, writing the remaining time into the countdown text
 * and, when it ends, hiding the event layout and showing the beer icon.
 */
package app.cheers.main

import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.cheers.R
import app.cheers.formatDuration

class SpecialEventTimer(
    private val activity: MainActivity,
    millis: Long
) : CountDownTimer(millis, 1000L) {

    override fun onFinish() {
        val specialEventLayout = activity.findViewById<LinearLayout>(R.id.uiSpecialEventLl)
        if (specialEventLayout != null) {
            specialEventLayout.visibility = View.GONE
        }
        val beerIcon = activity.findViewById<ImageView>(R.id.uiBeers)
        if (beerIcon != null) {
            beerIcon.visibility = View.VISIBLE
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        // Views are looked up on every tick, so a tick with the view absent is skipped rather than
        // failing.
        val eventTimer = activity.findViewById<TextView>(R.id.uiSpecialEventCountDownTimer)
        if (eventTimer != null) {
            eventTimer.text = formatDuration(activity.ctx, millisUntilFinished, true, includeSeconds = true)
        }
    }
}
