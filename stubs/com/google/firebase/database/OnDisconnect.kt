// Part of the Firebase Realtime Database stand-in: the process never disconnects, so what is set
// here is only kept.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class OnDisconnect internal constructor(private val ref: DatabaseReference) {
    internal var pending: Any? = null

    fun setValue(value: Any?): Task<Void> {
        pending = value
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> = setValue(null)
}
