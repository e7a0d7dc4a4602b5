/*
 * Checked exception carrying the Firebase DatabaseError reported by the database; no message is
 * passed to Exception, so the error appears in text only through toString.
 */
package com.zenleren.rxfirebase.exceptions;

import com.google.firebase.database.DatabaseError;

public class RxFirebaseDataException extends Exception {

    protected DatabaseError error;

    /**
     * @param error
     * error reported by the database
     */
    public RxFirebaseDataException(DatabaseError error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "RxFirebaseDataException{" +
                "error=" + error +
                '}';
    }
}
