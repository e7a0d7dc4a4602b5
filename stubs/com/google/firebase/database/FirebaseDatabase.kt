// Stand-in for Firebase Realtime Database (not served here): one in-memory tree per instance URL
// for the running process. An instance starts from its part of firebase-seed.json beside this file.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class FirebaseDatabase private constructor(val url: String) {
    internal var data: Any? = seed(url)
    private val registrations = mutableListOf<Registration>()

    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    /**
     * Both do nothing here; in Firebase they close and reopen the connection to the database
     * server.
     */
    fun goOffline() {}

    fun goOnline() {}

    internal fun read(path: List<String>): Any? {
        // Reading .info/connected always gives true here, while Firebase reports the real state of
        // its connection.
        if (path.firstOrNull() == ".info") return if (path.getOrNull(1) == "connected") true else null
        var node = data
        for (key in path) node = (node as? Map<*, *>)?.get(key) ?: return null
        return node
    }

    internal fun write(path: List<String>, value: Any?) {
        data = put(data, path, Values.normalize(value))
        notifyListeners()
    }

    internal fun update(path: List<String>, values: Map<String, Any?>) {
        for ((key, value) in values) data = put(data, path + key.split('/').filter { it.isNotEmpty() }, Values.normalize(value))
        notifyListeners()
    }

    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = java.util.TreeMap<String, Any?>(Values.keyOrder)
        (node as? Map<*, *>)?.forEach { (k, v) -> map[k as String] = v }
        val child = put(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return if (map.isEmpty()) null else map
    }

    internal fun register(query: Query, value: ValueEventListener?, child: ChildEventListener?, once: Boolean) {
        val registration = Registration(query, value, child, once)
        registrations += registration
        post { if (registration in registrations) registration.deliver() }
    }

    /** As Firebase does, removal on a plain reference takes the listener off every query at its path. */
    internal fun unregister(query: Query, listener: Any) {
        val plain = query.spec.drop(1).all { it == null }
        registrations.removeAll {
            (it.query.spec == query.spec || (plain && it.query.path == query.path)) && (it.value === listener || it.child === listener)
        }
    }

    private fun notifyListeners() = post { registrations.toList().forEach { if (it in registrations) it.deliver() } }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    private inner class Registration(val query: Query, val value: ValueEventListener?, val child: ChildEventListener?, val once: Boolean) {
        private var last: DataSnapshot? = null

        /**
         * No onCancelled is ever called here; Firebase calls it when a read at the query is
         * refused.
         */
        fun deliver() {
            val now = query.snapshot()
            val before = last
            if (before != null && before.data == now.data) return
            last = now
            if (once) registrations.remove(this)
            value?.onDataChange(now)
            child?.let { deliverChildren(it, before, now) }
        }

        /**
         * onChildMoved is never called here, while Firebase calls it when a child's place in the
         * query's order changes.
         */
        private fun deliverChildren(listener: ChildEventListener, before: DataSnapshot?, now: DataSnapshot) {
            val old = before?.children?.associateBy { it.key } ?: emptyMap()
            val current = now.children.associateBy { it.key }
            old.keys.filter { it !in current }.forEach { listener.onChildRemoved(old.getValue(it)) }
            var previous: String? = null
            for (snapshot in now.children) {
                val was = old[snapshot.key]
                if (was == null) listener.onChildAdded(snapshot, previous)
                else if (was.data != snapshot.data) listener.onChildChanged(snapshot, previous)
                previous = snapshot.key
            }
        }
    }

    companion object {
        private const val DEFAULT_URL = "https://project-default.example"
        private val instances = mutableMapOf<String, FirebaseDatabase>()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = getInstance(DEFAULT_URL)

        @JvmStatic
        fun getInstance(url: String): FirebaseDatabase = url.trimEnd('/').let { instances.getOrPut(it) { FirebaseDatabase(it) } }

        /** Forgets every instance, so the next one starts again from the seed. */
        @JvmStatic
        fun reset() = instances.clear()

        private fun seed(url: String): Any? {
            val text = FirebaseDatabase::class.java.getResourceAsStream("firebase-seed.json")?.reader()?.readText() ?: return null
            return JSONObject(text).optJSONObject(url)?.let { Values.normalize(Values.fromJson(it)) }
        }
    }
}
