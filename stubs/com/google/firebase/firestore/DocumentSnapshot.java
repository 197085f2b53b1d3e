// Stand-in for Firebase Firestore's DocumentSnapshot: a copy of one document's data at read time, mapped to
// POJOs on toObject; in-memory, see README.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.Objects;

public class DocumentSnapshot {
    private final String path;
    private final Map<String, Object> data; // null when the document does not exist

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    @NonNull
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Null when the document does not exist; throws (with a message) when the data does not fit the class. */
    @Nullable
    public <T> T toObject(@NonNull Class<T> valueType) {
        if (data == null) {
            return null;
        }
        return FirestoreMapper.toObject(FirestoreStore.copyMap(data), valueType, path);
    }

    /** The stored value at a dotted field path, or FirestoreStore.MISSING. */
    Object field(String fieldPath) {
        return FirestoreStore.field(data, fieldPath);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DocumentSnapshot)) {
            return false;
        }
        DocumentSnapshot other = (DocumentSnapshot) o;
        return path.equals(other.path) && Objects.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return 31 * path.hashCode() + (data == null ? 0 : data.hashCode());
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{" + path + ", " + data + "}";
    }
}
