// Stand-in for Firebase Firestore's object mapper: POJOs <-> stored maps (ServerTimestamp, Date, FieldValue
// sentinels, lists as lists; the rest is PojoMapper's), plus value order and copies; in-memory, see README.
package com.google.firebase.firestore;

import com.google.firebase.mapping.PojoMapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stored values are only null, Boolean, Long, Double, String, Date, List and Map (String keys), so a deep
 * copy is enough to hand out data that callers cannot change in the store.
 */
final class FirestoreMapper extends PojoMapper<PropertyName> {
    private static final FirestoreMapper MAPPER = new FirestoreMapper();

    private FirestoreMapper() {
        super(PropertyName.class, PropertyName::value, Exclude.class, ".");
    }

    /** Maps a document value (a Map or a POJO) to a stored map; FieldValue sentinels are kept. */
    static Map<String, Object> toStoreMap(Object value) {
        Object stored = toStore(value, "document");
        if (!(stored instanceof Map)) {
            throw new IllegalArgumentException("Document data must be a Map or a POJO, not " + value);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) stored;
        return map;
    }

    static Object toStore(Object value, String where) {
        return MAPPER.toStored(value, where);
    }

    /** Reads a stored map into a new instance of {@code type}; failures throw with a message. */
    static <T> T toObject(Map<String, Object> data, Class<T> type, String where) {
        @SuppressWarnings("unchecked")
        T result = (T) MAPPER.fromStored(data, type, where);
        return result;
    }

    @Override
    protected Object toStored(Object value, String where, int depth) {
        if (value instanceof FieldValue) {
            return value;
        }
        // In this stub dates stay stored as Date copies, whereas Firestore stores them as
        // Timestamp values, which is what a raw read of such a field gives there.
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return super.toStored(value, where, depth);
    }

    /** A null @ServerTimestamp property is written as the current time. */
    @Override
    protected Object get(Property p, Object pojo) {
        Object v = super.get(p, pojo);
        // A null @ServerTimestamp property gets the device clock time at write in this stub,
        // whereas Firestore writes a server-timestamp sentinel that the server fills in with its
        // own time.
        return v == null && p.annotated(ServerTimestamp.class) ? new Date() : v;
    }

    @Override
    public Object fromStored(Object value, Type type, String where) {
        if (type == Date.class && (value == null || value instanceof Date)) {
            return value; // toObject reads a copy of the stored data
        }
        return super.fromStored(value, type, where);
    }

    @Override
    protected Map<String, Object> emptyNode() {
        return new LinkedHashMap<>();
    }

    @Override
    protected Object list(List<Object> stored) {
        return stored;
    }

    @Override
    protected Collection<?> elements(Object stored) {
        return stored instanceof List ? (List<?>) stored : null;
    }

    // ------------------------------------------------------------------ stored values: copy, order

    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put((String) e.getKey(), copy(e.getValue()));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) value) {
                out.add(copy(o));
            }
            return out;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** Firestore's value order: null, booleans, numbers, dates, strings (by code point), arrays, maps. */
    static int compare(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return ra < rb ? -1 : 1;
        }
        switch (ra) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                return compareNumbers((Number) a, (Number) b);
            case 3:
                return ((Date) a).compareTo((Date) b);
            case 4:
                return compareStrings((String) a, (String) b);
            case 5: {
                List<?> la = (List<?>) a;
                List<?> lb = (List<?>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) {
                        return c;
                    }
                }
                return Integer.compare(la.size(), lb.size());
            }
            case 6: {
                TreeMap<String, Object> ma = sorted((Map<?, ?>) a);
                TreeMap<String, Object> mb = sorted((Map<?, ?>) b);
                java.util.Iterator<Map.Entry<String, Object>> ia = ma.entrySet().iterator();
                java.util.Iterator<Map.Entry<String, Object>> ib = mb.entrySet().iterator();
                while (ia.hasNext() && ib.hasNext()) {
                    Map.Entry<String, Object> ea = ia.next();
                    Map.Entry<String, Object> eb = ib.next();
                    int c = compareStrings(ea.getKey(), eb.getKey());
                    if (c == 0) {
                        c = compare(ea.getValue(), eb.getValue());
                    }
                    if (c != 0) {
                        return c;
                    }
                }
                return Integer.compare(ma.size(), mb.size());
            }
            default:
                return compareStrings(String.valueOf(a), String.valueOf(b));
        }
    }

    private static TreeMap<String, Object> sorted(Map<?, ?> m) {
        TreeMap<String, Object> out = new TreeMap<>(FirestoreMapper::compareStrings);
        for (Map.Entry<?, ?> e : m.entrySet()) {
            out.put((String) e.getKey(), e.getValue());
        }
        return out;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return 1;
        }
        if (v instanceof Number) {
            return 2;
        }
        if (v instanceof Date) {
            return 3;
        }
        if (v instanceof String) {
            return 4;
        }
        if (v instanceof List) {
            return 5;
        }
        if (v instanceof Map) {
            return 6;
        }
        return 7;
    }

    private static int compareNumbers(Number a, Number b) {
        boolean la = a instanceof Long || a instanceof Integer;
        boolean lb = b instanceof Long || b instanceof Integer;
        if (la && lb) {
            return Long.compare(a.longValue(), b.longValue());
        }
        double da = a.doubleValue();
        double db = b.doubleValue();
        if (Double.isNaN(da) || Double.isNaN(db)) {
            return Double.isNaN(da) ? (Double.isNaN(db) ? 0 : -1) : 1;
        }
        return da < db ? -1 : (da > db ? 1 : 0);
    }

    /** Compares by Unicode code point, which is the order of the strings' UTF-8 bytes. */
    static int compareStrings(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            int ca = a.codePointAt(i);
            int cb = b.codePointAt(j);
            if (ca != cb) {
                return ca < cb ? -1 : 1;
            }
            i += Character.charCount(ca);
            j += Character.charCount(cb);
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }
}
