// Stand-in for Firebase Realtime Database's DatabaseError (Firebase is not served here).
package com.google.firebase.database

class DatabaseError(val code: Int, val message: String) {
    override fun toString() = "DatabaseError: $message"
}
