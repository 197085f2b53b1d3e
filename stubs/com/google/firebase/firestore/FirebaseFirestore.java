// Stand-in for Firebase Firestore's FirebaseFirestore: the entry point to an in-memory document store shared
// by the whole process; see README.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    @NonNull
    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** Accepted and ignored: the store is in memory. */
    public void setFirestoreSettings(@NonNull FirebaseFirestoreSettings settings) {
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        String path = normalise(collectionPath);
        if (path.split("/").length % 2 != 1) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references must have an odd"
                    + " number of segments, but " + path + " has " + path.split("/").length);
        }
        return new CollectionReference(path);
    }

    /**
     * FOR TESTS ONLY: starts from a fresh, empty server. Every document is dropped and every snapshot listener
     * stops getting events. (Robolectric keeps static state between tests.)
     */
    public static void resetForTests() {
        FirestoreStore.reset();
    }

    /** Drops a leading or trailing "/"; an empty path or an empty segment is an error. */
    static String normalise(String path) {
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.isEmpty() || p.contains("//")) {
            throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not be empty or contain"
                    + " empty segments.");
        }
        return p;
    }
}
