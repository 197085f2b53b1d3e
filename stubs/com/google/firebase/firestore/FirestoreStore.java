// Stand-in for the Firebase Firestore server: the in-memory documents, query evaluation and snapshot
// listeners (events posted to the main Looper); see README.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class FirestoreStore {
    private static final Object LOCK = new Object();
    /** Full document path ("users/u1/notifications/n1") to its data in store form. */
    private static final Map<String, Map<String, Object>> DOCS = new TreeMap<>();
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();
    /** Marks a field that a document does not have (as opposed to a stored null). */
    static final Object MISSING = new Object();

    private FirestoreStore() {
    }

    /** A change to one document: gets the current data (null when missing), returns the new data (null deletes). */
    interface Mutation {
        Map<String, Object> apply(Map<String, Object> current) throws FirebaseFirestoreException;
    }

    static void reset() {
        synchronized (LOCK) {
            DOCS.clear();
            for (Registration r : REGISTRATIONS) {
                r.active = false;
            }
            REGISTRATIONS.clear();
        }
    }

    static DocumentSnapshot read(String path) {
        synchronized (LOCK) {
            return snapshot(path);
        }
    }

    /** Applies a mutation to one document, then tells the listeners whose results changed. */
    static void write(String path, Mutation mutation) throws FirebaseFirestoreException {
        synchronized (LOCK) {
            Map<String, Object> current = DOCS.get(path);
            Map<String, Object> next = mutation.apply(current == null ? null : copyMap(current));
            if (next == null) {
                DOCS.remove(path);
            } else {
                DOCS.put(path, next);
            }
            for (Registration r : new ArrayList<>(REGISTRATIONS)) {
                r.refresh(false);
            }
        }
    }

    static QuerySnapshot run(Query query) {
        synchronized (LOCK) {
            return new QuerySnapshot(evaluate(query));
        }
    }

    static ListenerRegistration listen(Registration registration) {
        synchronized (LOCK) {
            REGISTRATIONS.add(registration);
            registration.refresh(true);
        }
        return () -> {
            synchronized (LOCK) {
                registration.active = false;
                REGISTRATIONS.remove(registration);
            }
        };
    }

    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---------------------------------------------------------------------------- listeners

    abstract static class Registration {
        volatile boolean active = true;

        /** Called under the lock: delivers the current state if it is the first call or it changed. */
        abstract void refresh(boolean first);
    }

    static final class DocumentRegistration extends Registration {
        private final String path;
        private final EventListener<DocumentSnapshot> listener;
        private DocumentSnapshot last;

        DocumentRegistration(String path, EventListener<DocumentSnapshot> listener) {
            this.path = path;
            this.listener = listener;
        }

        @Override
        void refresh(boolean first) {
            DocumentSnapshot now = snapshot(path);
            if (!first && now.equals(last)) {
                return;
            }
            last = now;
            postToMain(() -> {
                if (active) {
                    // The listener only ever gets data here, with a null error; the real SDK can
                    // also call onEvent with a null snapshot and a FirebaseFirestoreException, for
                    // example when permission is denied.
                    listener.onEvent(now, null);
                }
            });
        }
    }

    static final class QueryRegistration extends Registration {
        private final Query query;
        private final EventListener<QuerySnapshot> listener;
        private List<DocumentSnapshot> last;

        QueryRegistration(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        @Override
        void refresh(boolean first) {
            List<DocumentSnapshot> now = evaluate(query);
            if (!first && now.equals(last)) {
                return;
            }
            last = now;
            QuerySnapshot snapshot = new QuerySnapshot(now);
            postToMain(() -> {
                if (active) {
                    // The listener only ever gets a QuerySnapshot here, never an error; the real
                    // SDK can instead deliver a null snapshot with a FirebaseFirestoreException.
                    listener.onEvent(snapshot, null);
                }
            });
        }
    }

    // ------------------------------------------------------------------------------ queries

    private static DocumentSnapshot snapshot(String path) {
        Map<String, Object> data = DOCS.get(path);
        return new DocumentSnapshot(path, data == null ? null : copyMap(data));
    }

    private static List<DocumentSnapshot> evaluate(Query q) {
        String prefix = q.collectionPath + "/";
        List<DocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : DOCS.entrySet()) {
            String path = e.getKey();
            if (!path.startsWith(prefix) || path.indexOf('/', prefix.length()) >= 0) {
                continue; // not a direct child of the collection
            }
            Map<String, Object> data = e.getValue();
            if (!matches(data, q)) {
                continue;
            }
            docs.add(new DocumentSnapshot(path, copyMap(data)));
        }
        Collections.sort(docs, orderOf(q));
        List<DocumentSnapshot> out = new ArrayList<>();
        for (DocumentSnapshot d : docs) {
            if (q.start != null) {
                int c = compareToBound(d, q.start, q);
                if (c < 0 || (c == 0 && !q.start.inclusive)) {
                    continue;
                }
            }
            if (q.end != null) {
                int c = compareToBound(d, q.end, q);
                if (c > 0 || (c == 0 && !q.end.inclusive)) {
                    continue;
                }
            }
            out.add(d);
            if (q.limit > 0 && out.size() >= q.limit) {
                break;
            }
        }
        return Collections.unmodifiableList(out);
    }

    private static boolean matches(Map<String, Object> data, Query q) {
        for (Query.Filter f : q.filters) {
            Object v = field(data, f.field);
            if (v == MISSING || FirestoreMapper.compare(v, f.value) != 0) {
                return false;
            }
        }
        for (Query.Order o : q.orders) {
            if (field(data, o.field) == MISSING) {
                return false; // documents without the orderBy field are left out
            }
        }
        return true;
    }

    private static Comparator<DocumentSnapshot> orderOf(Query q) {
        return (a, b) -> {
            for (Query.Order o : q.orders) {
                int c = FirestoreMapper.compare(a.field(o.field), b.field(o.field));
                if (c != 0) {
                    return o.descending ? -c : c;
                }
            }
            int c = FirestoreMapper.compareStrings(a.getId(), b.getId());
            return lastDescending(q) ? -c : c;
        };
    }

    private static boolean lastDescending(Query q) {
        return !q.orders.isEmpty() && q.orders.get(q.orders.size() - 1).descending;
    }

    /** Compares a document with a cursor in the query's order: negative when the document comes first. */
    private static int compareToBound(DocumentSnapshot d, Query.Bound bound, Query q) {
        for (int i = 0; i < bound.values.size(); i++) {
            Query.Order o = q.orders.get(i);
            int c = FirestoreMapper.compare(d.field(o.field), bound.values.get(i));
            if (c != 0) {
                return o.descending ? -c : c;
            }
        }
        if (bound.documentId != null) {
            int c = FirestoreMapper.compareStrings(d.getId(), bound.documentId);
            return lastDescending(q) ? -c : c;
        }
        return 0;
    }

    // ------------------------------------------------------------------------------ helpers

    /** The value at a dotted field path, or MISSING. */
    static Object field(Map<String, Object> data, String fieldPath) {
        if (data == null) {
            return MISSING;
        }
        Object current = data;
        for (String segment : fieldPath.split("\\.", -1)) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(segment)) {
                return MISSING;
            }
            current = ((Map<?, ?>) current).get(segment);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, Object> data) {
        return (Map<String, Object>) FirestoreMapper.copy(data);
    }

    /**
     * Resolves new data in store form against the old value: FieldValues are applied, and with merge nested
     * maps are merged into the old ones (anything else, arrays included, replaces the old value).
     */
    static Object resolve(Object next, Object old, boolean merge) {
        if (next instanceof FieldValue) {
            return ((FieldValue) next).applyTo(old);
        }
        if (next instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            Map<?, ?> oldMap = merge && old instanceof Map ? (Map<?, ?>) old : null;
            if (oldMap != null) {
                for (Map.Entry<?, ?> e : oldMap.entrySet()) {
                    out.put((String) e.getKey(), FirestoreMapper.copy(e.getValue()));
                }
            }
            for (Map.Entry<?, ?> e : ((Map<?, ?>) next).entrySet()) {
                Object oldValue = oldMap != null ? oldMap.get(e.getKey()) : null;
                out.put((String) e.getKey(), resolve(e.getValue(), oldValue, merge));
            }
            return out;
        }
        return FirestoreMapper.copy(next);
    }
}
