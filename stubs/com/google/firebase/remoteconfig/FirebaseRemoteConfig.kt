// Stand-in for Firebase Remote Config (not served here): the defaults come from the app's own XML
// resource; fetch brings the console's values, a JSON object of key to value, from remote-config.json
// beside this file (shipped empty) unless the system property firebase.remoteconfig names another
// file, and activate puts them over the defaults.
package com.google.firebase.remoteconfig

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.File

class FirebaseRemoteConfig private constructor() {
    private val defaults = mutableMapOf<String, String>()
    private var active = mapOf<String, String>()
    private var fetched = mapOf<String, String>()

    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {}

    fun setDefaults(resourceId: Int) {
        val parser = FirebaseApp.getInstance().applicationContext.resources.getXml(resourceId)
        var key: String? = null
        var tag: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text.trim() else if (tag == "value" && key != null) defaults[key] = parser.text.trim()
                XmlPullParser.END_TAG -> tag = null
            }
        }
        Log.d("FirebaseRemoteConfig", "defaults: $defaults")
    }

    fun fetch(cacheExpirationSeconds: Long): Task<Void> {
        val console = JSONObject(System.getProperty("firebase.remoteconfig")?.let { File(it).readText() }
            ?: FirebaseRemoteConfig::class.java.getResourceAsStream("remote-config.json")!!.reader().readText())
        fetched = console.keys().asSequence().associateWith { console.get(it).toString() }
        return Tasks.forResult(null)
    }

    fun activate(): Boolean {
        active = defaults + fetched
        return true
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""
    fun getLong(key: String): Long = getString(key).toLongOrNull() ?: 0L
    fun getBoolean(key: String): Boolean = getString(key).equals("true", ignoreCase = true)

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        fun setDeveloperModeEnabled(enabled: Boolean) = this
        fun build() = FirebaseRemoteConfigSettings()
    }
}
