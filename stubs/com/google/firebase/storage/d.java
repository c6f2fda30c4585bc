// Stand-in for Firebase Storage (FirebaseStorage): objects are files under <firebase.dir>/storage; no folder set = offline.
package com.google.firebase.storage;

import java.io.File;

public class d {

    /** getInstance */
    public static d d() {
        return new d();
    }

    /** getReference: the root of the bucket. */
    public h_2 h() {
        return new h_2("");
    }

    /** The local folder that the system property firebase.dir (or env FIREBASE_DIR) names, else null. */
    static File folder() {
        String dir = System.getProperty("firebase.dir", System.getenv("FIREBASE_DIR"));
        return dir == null ? null : new File(dir);
    }
}
