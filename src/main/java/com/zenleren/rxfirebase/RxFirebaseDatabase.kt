package com.zenleren.rxfirebase

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.zenleren.rxfirebase.exceptions.RxFirebaseDataException
import rx.Observable
import rx.subscriptions.Subscriptions

/**
 * Database reads as RxJava 1 Observables. A cancelled read ends the stream with
 * RxFirebaseDataException; unsubscribing removes the listener.
 */
object RxFirebaseDatabase {
    /** Every value at the query, as it changes. */
    @JvmStatic
    fun observeValueEvent(query: Query): Observable<DataSnapshot> = Observable.create { subscriber ->
        val listener = query.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (!subscriber.isUnsubscribed) subscriber.onNext(snapshot)
            }

            override fun onCancelled(error: DatabaseError) {
                if (!subscriber.isUnsubscribed) subscriber.onError(RxFirebaseDataException(error))
            }
        })
        subscriber.add(Subscriptions.create { query.removeEventListener(listener) })
    }

    /** Every value at the query mapped onto [type]; null while nothing is stored there. */
    @JvmStatic
    fun <T> observeValueEvent(query: Query, type: Class<T>): Observable<T?> =
        observeValueEvent(query).map { it.getValue(type) }

    /** The value at the query once. */
    @JvmStatic
    fun observeSingleValueEvent(query: Query): Observable<DataSnapshot> = observeValueEvent(query).take(1)
}
