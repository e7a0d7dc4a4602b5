package app.cheers;

import android.os.PowerManager;

/**
 * PowerManager.WakeLock's calls for the Kotlin code: Kotlin 1.7, which the build needs for
 * kotlinx.android.synthetic, reads this inner framework class without its members.
 */
final class WakeLocks {
    private WakeLocks() {}

    static boolean isHeld(PowerManager.WakeLock lock) { return lock.isHeld(); }

    static void acquire(PowerManager.WakeLock lock) { lock.acquire(); }

    static void release(PowerManager.WakeLock lock) { lock.release(); }
}
