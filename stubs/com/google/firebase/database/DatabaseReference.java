// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the JSON tree of database.json.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String child) {
        return new DatabaseReference(path.isEmpty() ? child : path + "/" + child);
    }

    /**
     * Reads the value at this path once and answers on the main thread; a missing file is an empty tree, no folder or an unreadable file cancels.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final File dir = FirebaseDatabase.folder();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (dir == null) {
                listener.onCancelled(new DatabaseError("Client is offline"));
                return;
            }
            File file = new File(dir, "database.json");
            Object root = null;
            if (file.isFile()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                    StringBuilder text = new StringBuilder();
                    for (String line; (line = reader.readLine()) != null; ) {
                        text.append(line).append('\n');
                    }
                    root = new JSONObject(text.toString());
                } catch (Exception ex) {
                    listener.onCancelled(new DatabaseError(ex.toString()));
                    return;
                }
            }
            listener.onDataChange(new DataSnapshot(root).child(path));
        });
    }
}
