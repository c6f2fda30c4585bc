// Stand-in for Firebase Realtime Database (FirebaseDatabase): the tree is <firebase.dir>/database.json; no folder set = offline.
package com.google.firebase.database;

import java.io.File;

public class e {

    /** getInstance. */
    public static e b() {
        return new e();
    }

    /** getReference: the root of the tree. */
    public DatabaseReference d() {
        return new DatabaseReference("");
    }

    /** The local folder that the system property firebase.dir (or env FIREBASE_DIR) names, else null. */
    static File folder() {
        String dir = System.getProperty("firebase.dir", System.getenv("FIREBASE_DIR"));
        return dir == null ? null : new File(dir);
    }
}
