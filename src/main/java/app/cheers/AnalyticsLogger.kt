package app.cheers

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject

/**
 * The app's one analytics logger, over Firebase Analytics: events with optional properties, and
 * screens.
 */
object AnalyticsLogger {
    @JvmStatic
    @JvmOverloads
    fun logEvent(context: Context, name: String, properties: JSONObject? = null) {
        val params = Bundle()
        properties?.keys()?.forEach { params.putString(it, properties.opt(it)?.toString()) }
        FirebaseAnalytics.getInstance(context).logEvent(name, params)
    }

    @JvmStatic
    fun logScreen(context: Context, screen: String) = logEvent(context, "screen $screen")
}
