// Stand-in for Firebase Firestore's FirebaseFirestoreSettings: accepted and ignored (the store is in memory);
// see README.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public final class FirebaseFirestoreSettings {
    private FirebaseFirestoreSettings() {
    }

    public static final class Builder {
        public Builder() {
        }

        @NonNull
        public Builder setPersistenceEnabled(boolean enabled) {
            return this;
        }

        @NonNull
        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
