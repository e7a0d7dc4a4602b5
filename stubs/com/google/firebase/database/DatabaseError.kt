// Part of the Firebase Realtime Database stand-in.
package com.google.firebase.database

class DatabaseError(val code: Int, val message: String) {
    fun toException() = DatabaseException(message)

    override fun toString() = "DatabaseError: $message"
}

class DatabaseException(message: String) : RuntimeException(message)
