// Part of the Firebase Realtime Database stand-in: TIMESTAMP is written as the current time.
package com.google.firebase.database

object ServerValue {
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}
