/*
 * Gives WakeLock isHeld, acquire and release as Kotlin members, each forwarding to WakeLocks.
 */
package app.cheers

import android.os.PowerManager

// See WakeLocks.java.
internal val PowerManager.WakeLock.isHeld get() = WakeLocks.isHeld(this)

internal fun PowerManager.WakeLock.acquire() = WakeLocks.acquire(this)

internal fun PowerManager.WakeLock.release() = WakeLocks.release(this)
