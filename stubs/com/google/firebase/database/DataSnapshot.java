// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of the data at a location or query, read as
// children in key order or mapped by getValue; in-memory, see README.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value; // store form, null when there is no data

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : DatabaseStore.castNode(value).entrySet()) {
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    @NonNull
    public DataSnapshot child(@NonNull String path) {
        List<String> segments = DatabaseStore.parsePath(path);
        Object v = value;
        for (String s : segments) {
            v = v instanceof Map ? DatabaseStore.castNode(v).get(s) : null;
        }
        return new DataSnapshot(segments.isEmpty() ? key : segments.get(segments.size() - 1), v);
    }

    @Nullable
    public String getKey() {
        return key;
    }

    /** Null when there is no data; a value that does not fit the class throws with a message. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getValue(@NonNull Class<T> valueType) {
        return (T) DatabaseMapper.convert(value, valueType, key == null ? "/" : key);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
