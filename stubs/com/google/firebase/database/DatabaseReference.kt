// Part of the Firebase Realtime Database stand-in: a place in one instance's tree.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path) {
    val key: String? get() = path.lastOrNull()

    override val ref: DatabaseReference get() = this

    fun child(path: String) = DatabaseReference(db, this.path + path.split('/').filter { it.isNotEmpty() })

    /**
     * A push key here is "-" followed by 19 digits of millisecond time and counter, while
     * Firebase's push keys are 20 characters of encoded time and random characters.
     */
    fun push(): DatabaseReference = child(PushIds.next())

    fun setValue(value: Any?): Task<Void> {
        db.write(path, value)
        return Tasks.forResult(null)
    }

    fun updateChildren(values: Map<String, Any?>): Task<Void> {
        db.update(path, values)
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> = setValue(null)

    fun onDisconnect() = OnDisconnect(this)

    override fun toString() = db.url + "/" + path.joinToString("/")

    override fun equals(other: Any?) = other is DatabaseReference && other.toString() == toString()

    override fun hashCode() = toString().hashCode()

    /** Keys that sort in the order they were made: the time, then a counter. */
    private object PushIds {
        private var lastTime = 0L
        private var counter = 0

        @Synchronized
        fun next(): String {
            val now = System.currentTimeMillis()
            counter = if (now == lastTime) counter + 1 else 0
            lastTime = now
            return "-%013d%06d".format(now, counter)
        }
    }
}
