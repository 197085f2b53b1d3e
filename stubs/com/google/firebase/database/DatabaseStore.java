// Stand-in for the Firebase Realtime Database server: the in-memory tree (starting from reference-data.json),
// query windows, push keys and value/child listeners (events posted to the main Looper); see README.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class DatabaseStore {
    static final String REFERENCE_DATA = "reference-data.json";
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object LOCK = new Object();
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();
    private static TreeMap<String, Object> root;
    private static long lastPushTime = -1;
    private static final int[] lastPushRandom = new int[12];

    private DatabaseStore() {
    }

    // ------------------------------------------------------------------------------ state

    static void reset() {
        synchronized (LOCK) {
            for (Registration r : REGISTRATIONS) {
                r.active = false;
            }
            REGISTRATIONS.clear();
            root = loadReferenceData();
        }
    }

    private static TreeMap<String, Object> root() {
        if (root == null) {
            root = loadReferenceData();
        }
        return root;
    }

    /** Applies all writes (path segments to store-form value, null removes), then tells the listeners. */
    static void write(Map<List<String>, Object> writes) {
        synchronized (LOCK) {
            TreeMap<String, Object> tree = root();
            for (Map.Entry<List<String>, Object> w : writes.entrySet()) {
                if (w.getKey().isEmpty()) {
                    if (w.getValue() != null && !(w.getValue() instanceof TreeMap)) {
                        throw new IllegalArgumentException("The root can only hold children");
                    }
                    tree.clear();
                    if (w.getValue() != null) {
                        tree.putAll(castNode(w.getValue()));
                    }
                } else {
                    setIn(tree, w.getKey(), 0, w.getValue());
                }
            }
            for (Registration r : new ArrayList<>(REGISTRATIONS)) {
                r.refresh(false);
            }
        }
    }

    /** Returns true when the node became empty (it is then removed by its parent). */
    private static boolean setIn(TreeMap<String, Object> node, List<String> path, int i, Object value) {
        String key = path.get(i);
        if (i == path.size() - 1) {
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
        } else {
            Object child = node.get(key);
            if (!(child instanceof TreeMap)) {
                if (value == null) {
                    return node.isEmpty();
                }
                child = DatabaseMapper.newNode();
                node.put(key, child);
            }
            if (setIn(castNode(child), path, i + 1, value)) {
                node.remove(key);
            }
        }
        return node.isEmpty();
    }

    /** The current value of a query: the node at its path, narrowed to its window of children. */
    private static Object evaluate(Query q) {
        Object value = root();
        for (String segment : q.path) {
            value = value instanceof TreeMap ? castNode(value).get(segment) : null;
        }
        if (!q.constrained()) {
            return DatabaseMapper.copy(value);
        }
        if (!(value instanceof TreeMap)) {
            return null;
        }
        TreeMap<String, Object> window = DatabaseMapper.newNode();
        for (Map.Entry<String, Object> e : castNode(value).entrySet()) {
            if (q.endAtKey != null && DatabaseMapper.KEY_ORDER.compare(e.getKey(), q.endAtKey) > 0) {
                break;
            }
            window.put(e.getKey(), DatabaseMapper.copy(e.getValue()));
        }
        while (q.limitToLast > 0 && window.size() > q.limitToLast) {
            window.pollFirstEntry();
        }
        return window.isEmpty() ? null : window;
    }

    static DataSnapshot snapshot(Query q) {
        synchronized (LOCK) {
            return new DataSnapshot(q.key(), evaluate(q));
        }
    }

    // -------------------------------------------------------------------------- listeners

    abstract static class Registration {
        final Query query;
        final Object listener;
        volatile boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        abstract void refresh(boolean first);
    }

    static final class ValueRegistration extends Registration {
        private Object last;

        ValueRegistration(Query query, ValueEventListener listener) {
            super(query, listener);
        }

        @Override
        void refresh(boolean first) {
            Object now = evaluate(query);
            if (!first && Objects.equals(now, last)) {
                return;
            }
            last = now;
            DataSnapshot snapshot = new DataSnapshot(query.key(), now);
            postToMain(() -> {
                if (active) {
                    ((ValueEventListener) listener).onDataChange(snapshot);
                }
            });
        }
    }

    static final class ChildRegistration extends Registration {
        private TreeMap<String, Object> last = DatabaseMapper.newNode();

        ChildRegistration(Query query, ChildEventListener listener) {
            super(query, listener);
        }

        @Override
        void refresh(boolean first) {
            Object value = evaluate(query);
            TreeMap<String, Object> now = value instanceof TreeMap ? castNode(value) : DatabaseMapper.newNode();
            List<Runnable> events = new ArrayList<>();
            ChildEventListener l = (ChildEventListener) listener;
            for (Map.Entry<String, Object> old : last.entrySet()) {
                if (!now.containsKey(old.getKey())) {
                    DataSnapshot s = new DataSnapshot(old.getKey(), old.getValue());
                    events.add(() -> l.onChildRemoved(s));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                String prev = previous;
                // onChildMoved is never raised, since children here keep key order only; Firebase
                // raises it when a change moves a child within a query ordered by value or by a
                // child.
                if (first || !last.containsKey(e.getKey())) {
                    events.add(() -> l.onChildAdded(s, prev));
                } else if (!Objects.equals(last.get(e.getKey()), e.getValue())) {
                    events.add(() -> l.onChildChanged(s, prev));
                }
                previous = e.getKey();
            }
            last = now;
            if (events.isEmpty()) {
                return;
            }
            postToMain(() -> {
                for (Runnable event : events) {
                    if (!active) {
                        return;
                    }
                    event.run();
                }
            });
        }
    }

    static void listen(Registration registration) {
        synchronized (LOCK) {
            REGISTRATIONS.add(registration);
            registration.refresh(true);
        }
    }

    static void once(Query q, ValueEventListener listener) {
        DataSnapshot snapshot = snapshot(q);
        postToMain(() -> listener.onDataChange(snapshot));
    }

    /** Removes the registrations of this listener object at the query's location (whatever the query object). */
    static void remove(Query q, Object listener) {
        synchronized (LOCK) {
            for (Iterator<Registration> it = REGISTRATIONS.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if (r.listener == listener && r.query.path.equals(q.path)) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // -------------------------------------------------------------------------- keys, paths

    /**
     * 8 characters of milliseconds then 12 random ones, from an alphabet in ASCII order, so keys sort in time
     * order; within one millisecond the random part is counted up, so later keys still sort later.
     */
    static String pushKey() {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            if (now > lastPushTime) {
                lastPushTime = now;
                for (int i = 0; i < lastPushRandom.length; i++) {
                    lastPushRandom[i] = RANDOM.nextInt(64);
                }
            } else {
                int i = lastPushRandom.length - 1;
                while (i >= 0 && lastPushRandom[i] == 63) {
                    lastPushRandom[i--] = 0;
                }
                if (i >= 0) {
                    lastPushRandom[i]++;
                } else {
                    lastPushTime++; // the counter ran over: move on to the next millisecond
                }
            }
            char[] key = new char[20];
            long t = lastPushTime;
            for (int i = 7; i >= 0; i--) {
                key[i] = PUSH_CHARS.charAt((int) (t % 64));
                t /= 64;
            }
            for (int i = 0; i < 12; i++) {
                key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
            }
            return new String(key);
        }
    }

    static List<String> parsePath(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                checkKey(s);
                segments.add(s);
            }
        }
        return segments;
    }

    static void checkKey(String key) {
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c < 32 || c == 127) {
                throw new IllegalArgumentException("Invalid Firebase Database path or key: \"" + key
                        + "\". Keys must not be empty or contain '.', '#', '$', '[', ']' or control characters");
            }
        }
    }

    @SuppressWarnings("unchecked")
    static TreeMap<String, Object> castNode(Object node) {
        return (TreeMap<String, Object>) node;
    }

    // ------------------------------------------------------------------------- reference data

    /** The server's read-only reference lists (states, jnvs, passing_year), from the class path. */
    private static TreeMap<String, Object> loadReferenceData() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream(REFERENCE_DATA)) {
            if (in == null) {
                throw new IllegalStateException("com/google/firebase/database/" + REFERENCE_DATA
                        + " is not on the class path");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            json.remove("//"); // the file's comment ("/" can't be in a key, so it is never data)
            Object tree = fromJson(json);
            return tree == null ? DatabaseMapper.newNode() : castNode(tree);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + REFERENCE_DATA + ": " + e.getMessage(), e);
        }
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            TreeMap<String, Object> node = DatabaseMapper.newNode();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                checkKey(key);
                Object child = fromJson(o.get(key));
                if (child != null) {
                    node.put(key, child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            TreeMap<String, Object> node = DatabaseMapper.newNode();
            for (int i = 0; i < a.length(); i++) {
                Object child = fromJson(a.get(i));
                if (child != null) {
                    node.put(String.valueOf(i), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof Number) {
            double d = ((Number) json).doubleValue();
            boolean whole = !(json instanceof Double || json instanceof Float) || d == Math.rint(d);
            return whole && Math.abs(d) < 9.0e15 ? (Object) ((Number) json).longValue() : (Object) d;
        }
        return json; // String or Boolean
    }

    static List<String> child(List<String> path, String relative) {
        List<String> out = new ArrayList<>(path);
        out.addAll(parsePath(relative));
        return Collections.unmodifiableList(out);
    }
}
