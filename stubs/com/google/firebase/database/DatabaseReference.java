// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-memory tree, with child,
// push (time-ordered keys) and writes; see README.
package com.google.firebase.database;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(List<String> path) {
        super(Collections.unmodifiableList(path), false, null, 0);
    }

    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        return new DatabaseReference(DatabaseStore.child(path, pathString));
    }

    /** A new child whose key sorts after every key pushed before it; nothing is written yet. */
    @NonNull
    public DatabaseReference push() {
        return child(DatabaseStore.pushKey());
    }

    /** The last segment of the path, null at the root. */
    @Nullable
    public String getKey() {
        return key();
    }

    /** Replaces the value here (POJOs mapped, enums by name); null removes it. */
    @NonNull
    public Task<Void> setValue(@Nullable Object value) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        writes.put(path, DatabaseMapper.toStore(value, "/" + TextUtils.join("/", path)));
        DatabaseStore.write(writes);
        return Tasks.forResult(null);
    }

    /** Sets each (relative, possibly multi-segment) path of the map at once. */
    @NonNull
    public Task<Void> updateChildren(@NonNull Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            List<String> target = DatabaseStore.child(path, e.getKey());
            writes.put(target, DatabaseMapper.toStore(e.getValue(), "/" + TextUtils.join("/", target)));
        }
        DatabaseStore.write(writes);
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> removeValue() {
        return setValue(null);
    }
}
