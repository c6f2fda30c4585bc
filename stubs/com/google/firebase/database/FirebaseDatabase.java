// Stand-in for Firebase Realtime Database (FirebaseDatabase): the tree is <firebase.dir>/database.json; no folder set = offline.
package com.google.firebase.database;

import java.io.File;

public class FirebaseDatabase {

    public static FirebaseDatabase getInstance() {
        return new FirebaseDatabase();
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    /** The local folder that the system property firebase.dir (or env FIREBASE_DIR) names, else null. */
    static File folder() {
        String dir = System.getProperty("firebase.dir", System.getenv("FIREBASE_DIR"));
        return dir == null ? null : new File(dir);
    }
}
