// Stand-in for Firebase Realtime Database (not served by any registry here): handed to
// onCancelled when the database file can't be read.
package com.google.firebase.database;

public class DatabaseError {
}
