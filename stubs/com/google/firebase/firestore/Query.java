// Stand-in for Firebase Firestore's Query: equality filters, orderBy with the document id as tiebreak,
// limit and cursors, evaluated against the in-memory store; see README.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Query {
    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    static final class Filter {
        final String field;
        final Object value;

        Filter(String field, Object value) {
            this.field = field;
            this.value = value;
        }
    }

    static final class Order {
        final String field;
        final boolean descending;

        Order(String field, boolean descending) {
            this.field = field;
            this.descending = descending;
        }
    }

    /** A cursor: values for the leading orderBy fields, optionally a document id after them. */
    static final class Bound {
        final List<Object> values;
        final String documentId;
        final boolean inclusive;

        Bound(List<Object> values, String documentId, boolean inclusive) {
            this.values = values;
            this.documentId = documentId;
            this.inclusive = inclusive;
        }
    }

    final String collectionPath;
    final List<Filter> filters;
    final List<Order> orders;
    final long limit;
    final Bound start;
    final Bound end;

    Query(String collectionPath) {
        this(collectionPath, Collections.<Filter>emptyList(), Collections.<Order>emptyList(), 0, null, null);
    }

    private Query(String collectionPath, List<Filter> filters, List<Order> orders, long limit, Bound start,
                  Bound end) {
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.start = start;
        this.end = end;
    }

    @NonNull
    public Query whereEqualTo(@NonNull String field, @Nullable Object value) {
        Object stored = FirestoreMapper.toStore(value, "whereEqualTo(" + field + ")");
        if (stored instanceof FieldValue) {
            throw new IllegalArgumentException("Invalid query. FieldValue cannot be used in whereEqualTo()");
        }
        List<Filter> next = new ArrayList<>(filters);
        next.add(new Filter(checkField(field), stored));
        return new Query(collectionPath, Collections.unmodifiableList(next), orders, limit, start, end);
    }

    @NonNull
    public Query orderBy(@NonNull String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    @NonNull
    public Query orderBy(@NonNull String field, @NonNull Direction direction) {
        if (start != null || end != null) {
            throw new IllegalArgumentException("Invalid query. You must not call startAt(), startAfter() or endAt()"
                    + " before calling orderBy()");
        }
        List<Order> next = new ArrayList<>(orders);
        next.add(new Order(checkField(field), direction == Direction.DESCENDING));
        return new Query(collectionPath, filters, Collections.unmodifiableList(next), limit, start, end);
    }

    @NonNull
    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(collectionPath, filters, orders, limit, start, end);
    }

    @NonNull
    public Query startAt(@NonNull Object... fieldValues) {
        return new Query(collectionPath, filters, orders, limit, valuesBound("startAt", fieldValues), end);
    }

    @NonNull
    public Query startAfter(@NonNull DocumentSnapshot snapshot) {
        if (!snapshot.exists()) {
            throw new IllegalArgumentException("Can't use a DocumentSnapshot that doesn't exist for startAfter().");
        }
        List<Object> values = new ArrayList<>();
        for (Order o : orders) {
            Object v = snapshot.field(o.field);
            if (v == FirestoreStore.MISSING) {
                throw new IllegalArgumentException("Invalid query. You are trying to start or end a query using a"
                        + " document for which the field '" + o.field + "' (used as the orderBy) does not exist.");
            }
            values.add(v);
        }
        Bound bound = new Bound(Collections.unmodifiableList(values), snapshot.getId(), false);
        return new Query(collectionPath, filters, orders, limit, bound, end);
    }

    @NonNull
    public Query endAt(@NonNull Object... fieldValues) {
        return new Query(collectionPath, filters, orders, limit, start, valuesBound("endAt", fieldValues));
    }

    @NonNull
    public Task<QuerySnapshot> get() {
        // The snapshot is read when get() is called, so the task is already complete when it is
        // returned; the real get() reads asynchronously and completes the task later.
        return Tasks.forResult(FirestoreStore.run(this));
    }

    @NonNull
    public Task<QuerySnapshot> get(@NonNull Source source) {
        return get(); // the cache and the server are the same in-memory store
    }

    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<QuerySnapshot> listener) {
        return FirestoreStore.listen(new FirestoreStore.QueryRegistration(this, listener));
    }

    private Bound valuesBound(String method, Object[] fieldValues) {
        Object[] given = fieldValues == null ? new Object[] {null} : fieldValues;
        if (given.length > orders.size()) {
            throw new IllegalArgumentException("Too many arguments provided to " + method + "(). The number of"
                    + " arguments must be less than or equal to the number of orderBy() clauses.");
        }
        List<Object> values = new ArrayList<>();
        for (Object v : given) {
            values.add(FirestoreMapper.toStore(v, method + "()"));
        }
        return new Bound(Collections.unmodifiableList(values), null, true);
    }

    private static String checkField(String field) {
        // Only empty, leading, trailing or doubled dots are rejected here; the real SDK also
        // rejects dot-separated paths that contain '~', '*', '/', '[' or ']'.
        if (field == null || field.isEmpty() || field.startsWith(".") || field.endsWith(".") || field.contains("..")) {
            throw new IllegalArgumentException("Invalid field path (" + field + ")");
        }
        return field;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Query(").append(collectionPath);
        for (Filter f : filters) {
            sb.append(" where ").append(f.field).append("==").append(f.value);
        }
        for (Order o : orders) {
            sb.append(" orderBy ").append(o.field).append(o.descending ? " desc" : "");
        }
        if (start != null) {
            sb.append(start.inclusive ? " startAt " : " startAfter ").append(start.values)
                    .append(start.documentId != null ? "/" + start.documentId : "");
        }
        if (end != null) {
            sb.append(" endAt ").append(end.values);
        }
        if (limit > 0) {
            sb.append(" limit ").append(limit);
        }
        return sb.append(')').toString();
    }
}
