/*
 * Counts activity starts and stops across the app. When the stop count has caught up with the
 * start count and neither VoiceBaseActivity nor MatchChatroomActivity reports itself active, it
 * schedules finishAffinity() on the activity 30 minutes later through one shared Handler. Any
 * start or stop that does not meet that condition clears every callback pending on the Handler,
 * which cancels a scheduled close.
 */
package app.cheers.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.cheers.VoiceBaseActivity;
import app.cheers.chatroom.MatchChatroomActivity;

public class AppLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private int pausedCount;
    private int resumedCount;
    private int stoppedCount;
    private int startedCount;
    /**
     * Static, so all instances share one queue of pending close callbacks, and
     * removeCallbacksAndMessages(null) clears all of them at once.
     */
    private static Handler handler = new Handler();

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
        pausedCount++;
    }

    public void onActivityResumed(Activity activity) {
        resumedCount++;
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityStarted(Activity activity) {
        startedCount++;
        Log.w("MyLifecycleHandler",
                "started application is visible: " + (startedCount > stoppedCount));
        // stoppedCount >= startedCount means no started activity is left unstopped, e.g. 3 starts
        // and 3 stops.
        if (stoppedCount >= startedCount && !VoiceBaseActivity.Companion.isActive() && !MatchChatroomActivity.Companion.isActive()) {
            // The delay is 1000 * 60 * 30 = 1,800,000 ms, i.e. 30 minutes; the runnable keeps a
            // reference to the activity passed to this callback.
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (activity != null) {
                            activity.finishAffinity();
                        }
                    } catch (Exception enfe) {
                    }
                }
            }, 1000 * 60 * 30);
        } else {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void onActivityStopped(Activity activity) {
        stoppedCount++;
        Log.w("MyLifecycleHandler",
                "stopped application is visible: " + (startedCount > stoppedCount));
        if (stoppedCount >= startedCount && !VoiceBaseActivity.Companion.isActive() && !MatchChatroomActivity.Companion.isActive()) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (activity != null) {
                            activity.finishAffinity();
                        }
                    } catch (Exception enfe) {
                    }
                }
            }, 1000 * 60 * 30);
        } else {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
