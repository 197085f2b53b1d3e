// Stand-in for Firebase Realtime Database's object mapper: values and POJOs <-> the stored tree (lists as
// index-keyed children, no stored nulls or empty nodes; the rest is PojoMapper's); in-memory, see README.
package com.google.firebase.database;

import com.google.firebase.mapping.PojoMapper;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The stored tree holds only Boolean, Long, Double, String and TreeMap nodes (ordered by KEY_ORDER); there are
 * no stored nulls and no empty nodes.
 */
final class DatabaseMapper extends PojoMapper<PropertyName> {
    private static final DatabaseMapper MAPPER = new DatabaseMapper();

    /** Children order: keys that are 32-bit integers first (numerically), then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asInt(a);
        Integer ib = asInt(b);
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        }
        if (ia != null || ib != null) {
            return ia != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    private DatabaseMapper() {
        super(PropertyName.class, PropertyName::value, Exclude.class, "/");
    }

    static TreeMap<String, Object> newNode() {
        return new TreeMap<>(KEY_ORDER);
    }

    private static Integer asInt(String key) {
        if (key.isEmpty() || key.length() > 11 || !key.matches("-?(0|[1-9][0-9]*)") || key.equals("-0")) {
            return null;
        }
        long l = Long.parseLong(key);
        return l < Integer.MIN_VALUE || l > Integer.MAX_VALUE ? null : (int) l;
    }

    /** Maps a value to store form; null (or an empty node) means "no value". */
    static Object toStore(Object value, String where) {
        return MAPPER.toStored(value, where);
    }

    static Object convert(Object value, Type type, String where) {
        return MAPPER.fromStored(value, type, where);
    }

    @Override
    protected Map<String, Object> emptyNode() {
        return newNode();
    }

    @Override
    protected void put(Map<String, Object> node, String key, Object stored) {
        DatabaseStore.checkKey(key);
        if (stored != null) {
            node.put(key, stored);
        }
    }

    @Override
    protected Object node(Map<String, Object> node) {
        return node.isEmpty() ? null : node;
    }

    /** A list is stored as a node keyed by index. */
    @Override
    protected Object list(List<Object> stored) {
        Map<String, Object> node = newNode();
        for (int i = 0; i < stored.size(); i++) {
            put(node, String.valueOf(i), stored.get(i));
        }
        return node(node);
    }

    @Override
    protected Collection<?> elements(Object stored) {
        return stored instanceof Map ? ((Map<?, ?>) stored).values() : null;
    }

    /** A deep copy of a stored value (nodes are TreeMaps, leaves are immutable). */
    static Object copy(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> out = newNode();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put((String) e.getKey(), copy(e.getValue()));
            }
            return out;
        }
        return value;
    }
}
