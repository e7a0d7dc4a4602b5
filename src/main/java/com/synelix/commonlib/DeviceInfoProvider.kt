package com.synelix.commonlib

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.util.Locale

/**
 * The device and app fields that every request to the library's server starts from.
 */
object DeviceInfoProvider {
    fun getConfig(context: Context): Map<String, Any?> = mapOf(
        "packageName" to (AppConfig.packageOverride ?: context.packageName),
        "versionCode" to getVersionCode(context, -1),
        "uuid" to CommonUtils.getAndroidId(context),
        "country" to CommonUtils.getCountryCode(context),
        "language" to Locale.getDefault().language,
        "sdkInt" to Build.VERSION.SDK_INT,
        "model" to Build.MODEL,
    )

    /** This app's version code, or [fallback] when the package can't be read. */
    fun getVersionCode(context: Context, fallback: Int): Int = try {
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
    } catch (e: PackageManager.NameNotFoundException) {
        fallback
    }
}
