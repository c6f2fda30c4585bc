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

    /** child */
    public DatabaseReference g(String child) {
        return new DatabaseReference(path.isEmpty() ? child : path + "/" + child);
    }

    /**
     * addListenerForSingleValueEvent: reads the value at this path once and answers on the main
     * thread; a missing file is an empty tree, no folder or an unreadable file cancels.
     */
    public void b(final k_2 listener) {
        final File dir = e.folder();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (dir == null) {
                listener.a(new b("Client is offline"));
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
                    listener.a(new b(ex.toString()));
                    return;
                }
            }
            listener.b(new a(root).a(path));
        });
    }
}
