package com.zenleren.rxfirebase.exceptions;

import com.google.firebase.database.c_2;

/**
 * Carries the error reported by the database; toString prints it inside braces.
 */
public class RxFirebaseDataException extends Exception {

    protected c_2 error;

    /**
     * @param error
     * error reported by the database
     */
    public RxFirebaseDataException(c_2 error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "RxFirebaseDataException{" +
                "error=" + error +
                '}';
    }
}
