// Stand-in for Firebase Firestore's SetOptions: merge() makes set() deep-merge into the stored document;
// in-memory, see README.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    @NonNull
    public static SetOptions merge() {
        return MERGE;
    }
}
