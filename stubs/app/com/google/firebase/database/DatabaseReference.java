// Stand-in for Firebase Realtime Database (not served by any registry here): the database is the
// JSON file named by the system property firebase.database; none, or no such file, is an empty
// database. A listener gets the data once, on the main thread after the call returns, unless it
// has been removed by then.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONTokener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final List<ValueEventListener> listeners = new ArrayList<>();

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        listeners.add(listener);
        Handler main = new Handler(Looper.getMainLooper());
        String path = System.getProperty("firebase.database");
        try {
            Object root = null;
            if (path != null && new File(path).isFile()) {
                root = new JSONTokener(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)).nextValue();
            }
            DataSnapshot snapshot = new DataSnapshot(root);
            main.post(() -> {
                if (listeners.contains(listener)) listener.onDataChange(snapshot);
            });
        } catch (Exception e) {
            main.post(() -> listener.onCancelled(new DatabaseError()));
        }
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        listeners.remove(listener);
    }
}
