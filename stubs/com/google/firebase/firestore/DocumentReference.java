// Stand-in for Firebase Firestore's DocumentReference: reads, writes (set, merge, update, delete) and
// snapshot listeners on one document of the in-memory store; see README.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    @NonNull
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @NonNull
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(FirestoreStore.read(path));
    }

    @NonNull
    public Task<DocumentSnapshot> get(@NonNull Source source) {
        return get(); // the cache and the server are the same in-memory store
    }

    /** Replaces the whole document. */
    @NonNull
    public Task<Void> set(@NonNull Object data) {
        Map<String, Object> next = FirestoreMapper.toStoreMap(data);
        return write(current -> asMap(FirestoreStore.resolve(next, null, false)));
    }

    /** With SetOptions.merge(), maps are merged into the stored ones; other values (arrays too) replace them. */
    @NonNull
    public Task<Void> set(@NonNull Object data, @NonNull SetOptions options) {
        Map<String, Object> next = FirestoreMapper.toStoreMap(data);
        return write(current -> asMap(FirestoreStore.resolve(next, current, true)));
    }

    /** Sets the given (dotted) fields of an existing document; fails when the document is missing. */
    @NonNull
    public Task<Void> update(@NonNull Map<String, Object> data) {
        Map<String, Object> updates = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            updates.put(e.getKey(), FirestoreMapper.toStore(e.getValue(), "update(" + e.getKey() + ")"));
        }
        return write(current -> {
            if (current == null) {
                throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path);
            }
            for (Map.Entry<String, Object> e : updates.entrySet()) {
                setField(current, e.getKey(), e.getValue());
            }
            return current;
        });
    }

    @NonNull
    public Task<Void> update(@NonNull String field, @Nullable Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        Object[] more = moreFieldsAndValues == null ? new Object[0] : moreFieldsAndValues;
        if (more.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(). There must be an even number of"
                    + " arguments that alternate between field names and values");
        }
        for (int i = 0; i < more.length; i += 2) {
            if (!(more[i] instanceof String)) {
                throw new IllegalArgumentException("Expected field name at argument position " + (i + 2)
                        + " but got " + more[i] + " in call to update()");
            }
            data.put((String) more[i], more[i + 1]);
        }
        return update(data);
    }

    /** Deleting a missing document succeeds. */
    @NonNull
    public Task<Void> delete() {
        return write(current -> null);
    }

    /** The first event comes at once with the current state (which may be a missing document), then one per change. */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
        return FirestoreStore.listen(new FirestoreStore.DocumentRegistration(path, listener));
    }

    private Task<Void> write(FirestoreStore.Mutation mutation) {
        try {
            FirestoreStore.write(path, mutation);
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object resolved) {
        return (Map<String, Object>) resolved;
    }

    @SuppressWarnings("unchecked")
    private static void setField(Map<String, Object> doc, String fieldPath, Object value) {
        String[] segments = fieldPath.split("\\.", -1);
        Map<String, Object> parent = doc;
        for (int i = 0; i < segments.length - 1; i++) {
            Object child = parent.get(segments[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                parent.put(segments[i], child);
            }
            parent = (Map<String, Object>) child;
        }
        String last = segments[segments.length - 1];
        parent.put(last, FirestoreStore.resolve(value, parent.get(last), false));
    }

    @Override
    public String toString() {
        return "DocumentReference(" + path + ")";
    }
}
