// Stand-in for Firebase Storage (FirebaseStorage): objects are files under <firebase.dir>/storage; no folder set = offline.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** The local folder that the system property firebase.dir (or env FIREBASE_DIR) names, else null. */
    static File folder() {
        String dir = System.getProperty("firebase.dir", System.getenv("FIREBASE_DIR"));
        return dir == null ? null : new File(dir);
    }
}
