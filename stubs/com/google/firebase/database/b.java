// Stand-in for Firebase Realtime Database's DatabaseError.
package com.google.firebase.database;

public class b {
    private final String message;

    b(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
