/*
 * A Robolectric shadow of GoogleApiAvailability. Tests that list it in their Config see Play
 * services as available and current, so code that checks for them carries on.
 */
package app.cheers

import android.app.Activity
import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The phone the tests run as has Google Play services, up to date. */
@Implements(GoogleApiAvailability::class)
class PlayServicesPresent {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    /**
     * Returns a task that has already completed, so any listener attached to it runs with no
     * prompt.
     */
    @Implementation
    fun makeGooglePlayServicesAvailable(activity: Activity): Task<Void> = Tasks.forResult(null)
}
