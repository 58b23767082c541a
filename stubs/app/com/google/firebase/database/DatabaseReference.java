// Stand-in for Firebase Realtime Database (not served by any registry here): the database is the
// JSON file named by the system property firebase.database; none, or no such file, is an empty
// database. A listener gets the data once, on the main thread after the call returns.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONTokener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DatabaseReference {
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        String path = System.getProperty("firebase.database");
        try {
            Object root = null;
            if (path != null && new File(path).isFile()) {
                root = new JSONTokener(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)).nextValue();
            }
            DataSnapshot snapshot = new DataSnapshot(root);
            main.post(() -> listener.onDataChange(snapshot));
        } catch (Exception e) {
            main.post(() -> listener.onCancelled(new DatabaseError()));
        }
        return listener;
    }
}
