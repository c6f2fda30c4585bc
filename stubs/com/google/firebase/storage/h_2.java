// Stand-in for Firebase Storage's StorageReference: a path in the bucket.
package com.google.firebase.storage;

import java.io.File;

public class h_2 {
    private final String path;

    h_2(String path) {
        this.path = path;
    }

    /** child */
    public h_2 a(String child) {
        return new h_2(path.isEmpty() ? child : path + "/" + child);
    }

    /** getFile: downloads the object into the given file. */
    public z j(File destination) {
        return new z(path, destination);
    }
}
