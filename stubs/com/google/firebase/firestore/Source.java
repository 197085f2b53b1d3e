// Stand-in for Firebase Firestore's Source: CACHE reads the same in-memory store as a default read; see README.
package com.google.firebase.firestore;

public enum Source {
    CACHE
}
