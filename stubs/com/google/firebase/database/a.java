// Stand-in for Firebase Realtime Database's DataSnapshot: a value read from the JSON tree.
package com.google.firebase.database;

import org.json.JSONObject;

public class a {
    private final Object value;

    a(Object value) {
        this.value = value == JSONObject.NULL ? null : value;
    }

    /** exists */
    public boolean b() {
        return value != null;
    }

    /** child: the value under a key or a slash-separated path. */
    public a a(String path) {
        Object node = value;
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
            }
        }
        return new a(node);
    }

    /** getValue: a String, Number or Boolean leaf, a JSONObject for a node, or null. */
    public Object e() {
        return value;
    }
}
