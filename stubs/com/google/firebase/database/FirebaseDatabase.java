// Stand-in for Firebase Realtime Database's FirebaseDatabase: the entry point to an in-memory tree shared by the
// whole process, which starts with the reference lists in reference-data.json; see README.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.Collections;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    @NonNull
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** Accepted and ignored: the tree is in memory. */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    @NonNull
    public DatabaseReference getReference(@NonNull String path) {
        return new DatabaseReference(DatabaseStore.parsePath(path));
    }

    /**
     * FOR TESTS ONLY: starts from a fresh server whose data is just the reference lists of reference-data.json.
     * Every listener stops getting events. (Robolectric keeps static state between tests.)
     */
    public static void resetForTests() {
        DatabaseStore.reset();
    }
}
