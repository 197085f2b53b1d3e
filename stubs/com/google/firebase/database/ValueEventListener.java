// Stand-in for Firebase Realtime Database's ValueEventListener: gets the whole data at a location or query,
// on the main thread; in-memory, see README.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public interface ValueEventListener {
    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
