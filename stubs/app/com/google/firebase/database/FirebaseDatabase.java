// Stand-in for Firebase Realtime Database (not served by any registry here): a small working
// replacement with only the members this app calls. See DatabaseReference for where the data lives.
package com.google.firebase.database;

public class FirebaseDatabase {
    public static FirebaseDatabase getInstance() {
        return new FirebaseDatabase();
    }

    /** The root of the database. */
    public DatabaseReference getReference() {
        return new DatabaseReference();
    }
}
