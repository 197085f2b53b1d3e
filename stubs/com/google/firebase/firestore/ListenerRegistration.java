// Stand-in for Firebase Firestore's ListenerRegistration: remove() stops a snapshot listener; in-memory, see README.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
