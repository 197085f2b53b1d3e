// Stand-in for Firebase Realtime Database's Query: a window of a location's children in key order
// (orderByKey, endAt, limitToLast) and its listeners, on the in-memory tree; see README.
package com.google.firebase.database;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class Query {
    final List<String> path;
    final boolean orderByKey;
    final String endAtKey;
    final int limitToLast;

    Query(List<String> path, boolean orderByKey, String endAtKey, int limitToLast) {
        this.path = path;
        this.orderByKey = orderByKey;
        this.endAtKey = endAtKey;
        this.limitToLast = limitToLast;
    }

    @NonNull
    public Query orderByKey() {
        if (orderByKey) {
            throw new IllegalArgumentException("You can't combine multiple orderBy calls!");
        }
        return new Query(path, true, endAtKey, limitToLast);
    }

    @NonNull
    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        if (limitToLast > 0) {
            throw new IllegalArgumentException("Can't call limitToLast on query with previously set limit!");
        }
        return new Query(path, orderByKey, endAtKey, limit);
    }

    /** Keeps the children whose keys sort at or before {@code value}. */
    @NonNull
    public Query endAt(@Nullable String value) {
        if (endAtKey != null) {
            throw new IllegalArgumentException("Can't call endAt() or equalTo() multiple times");
        }
        if (value == null) {
            throw new IllegalArgumentException("endAt() needs a key when the query is ordered by key (got null)");
        }
        return new Query(path, orderByKey, value, limitToLast);
    }

    /** onDataChange comes at once with the current data, then after every change. */
    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        DatabaseStore.listen(new DatabaseStore.ValueRegistration(this, listener));
        return listener;
    }

    /** onChildAdded comes at once for each child of the window in key order, then per change of the window. */
    @NonNull
    public ChildEventListener addChildEventListener(@NonNull ChildEventListener listener) {
        DatabaseStore.listen(new DatabaseStore.ChildRegistration(this, listener));
        return listener;
    }

    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        DatabaseStore.once(this, listener);
    }

    /** Removes this listener object from this location, whichever Query object it was added through. */
    public void removeEventListener(@NonNull ValueEventListener listener) {
        DatabaseStore.remove(this, listener);
    }

    public void removeEventListener(@NonNull ChildEventListener listener) {
        DatabaseStore.remove(this, listener);
    }

    boolean constrained() {
        return endAtKey != null || limitToLast > 0;
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @Override
    public String toString() {
        return "Query(/" + TextUtils.join("/", path) + (orderByKey ? " orderByKey" : "")
                + (endAtKey != null ? " endAt " + endAtKey : "")
                + (limitToLast > 0 ? " limitToLast " + limitToLast : "") + ")";
    }
}
