// Stand-in for Firebase Storage's FileDownloadTask: copies <firebase.dir>/storage/<path> to a file, listeners hear on the main thread.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileDownloadTask {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super File>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean done;
    private File result;
    private Exception error;

    FileDownloadTask(String path, File destination) {
        // The copy runs later on the main thread, unlike Firebase, which downloads off it;
        // failures arrive as plain IOExceptions, not StorageException.
        handler.post(() -> {
            try {
                File dir = FirebaseStorage.folder();
                if (dir == null) {
                    throw new IOException("Storage is offline");
                }
                File source = new File(new File(dir, "storage"), path);
                if (!source.isFile()) {
                    throw new FileNotFoundException("Object does not exist at location: " + path);
                }
                try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
                    byte[] buf = new byte[8192];
                    for (int len; (len = in.read(buf)) > 0; ) {
                        out.write(buf, 0, len);
                    }
                }
                result = destination;
            } catch (IOException ex) {
                error = ex;
            }
            done = true;
            for (OnSuccessListener<? super File> listener : successListeners) {
                if (error == null) listener.onSuccess(result);
            }
            for (OnFailureListener listener : failureListeners) {
                if (error != null) listener.onFailure(error);
            }
        });
    }

    /** The listener hears the downloaded file. */
    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super File> listener) {
        // Success listeners get the File here, whereas Firebase passes a
        // FileDownloadTask.TaskSnapshot.
        if (!done) {
            successListeners.add(listener);
        } else if (error == null) {
            handler.post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        if (!done) {
            failureListeners.add(listener);
        } else if (error != null) {
            handler.post(() -> listener.onFailure(error));
        }
        return this;
    }
}
