/*
 * Writes the install time in milliseconds to the library's preferences once, on the first run
 * where the key is absent. Later calls leave the stored value unchanged.
 */
package com.synelix.commonlib.startup

import android.content.Context
import com.synelix.commonlib.R

internal object InstallTimeStore {
    private val Context.sharedPrefs
        get() = getSharedPreferences(getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE)

    fun recordInstallTime(context: Context) {
        if (context.isFirstInstall()) {
            context.persistInstallTimestamp()
        }
    }

    private fun Context.isFirstInstall(): Boolean = !sharedPrefs.contains(getString(R.string.pref_key_Installed_Time))

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     */
    private fun Context.persistInstallTimestamp() {
        sharedPrefs
            .edit()
            .putLong(resources.getString(R.string.pref_key_Installed_Time), System.currentTimeMillis())
            .apply()
    }
}
