// Stand-in for Firebase Realtime Database (not served by any registry here): one node of the JSON
// tree. An object node's value is its JSONObject, a leaf's its string, number or boolean.
package com.google.firebase.database;

import org.json.JSONObject;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value == JSONObject.NULL ? null : value;
    }

    /** The named child; a missing child's value is null. */
    public DataSnapshot child(String name) {
        return new DataSnapshot(value instanceof JSONObject ? ((JSONObject) value).opt(name) : null);
    }

    public Object getValue() {
        return value;
    }
}
