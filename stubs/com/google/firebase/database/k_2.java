// Stand-in for Firebase Realtime Database's ValueEventListener.
package com.google.firebase.database;

public interface k_2 {
    /** onCancelled */
    void a(b error);

    /** onDataChange */
    void b(a snapshot);
}
