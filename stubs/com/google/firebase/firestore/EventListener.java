// Stand-in for Firebase Firestore's EventListener: receives snapshot events on the main thread; in-memory, see README.
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

public interface EventListener<T> {
    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
