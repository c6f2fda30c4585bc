// Stand-in for Firebase Storage's StorageReference: a path in the bucket.
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String child) {
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    /** Downloads the object into the given file. */
    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(path, destination);
    }
}
