// Stand-in for Firebase Firestore's FirebaseFirestoreException: the failure of a Firestore call, always with a
// message; in-memory, see README.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public class FirebaseFirestoreException extends Exception {
    FirebaseFirestoreException(@NonNull String message) {
        super(message);
    }
}
