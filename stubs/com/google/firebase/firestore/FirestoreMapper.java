// Stand-in for Firebase Firestore's object mapper: POJOs <-> stored maps (PropertyName, Exclude,
// ServerTimestamp, enums by name, Long for integral numbers), plus value order and copies; in-memory, see README.
package com.google.firebase.firestore;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stored values are only null, Boolean, Long, Double, String, Date, List and Map (String keys), so a deep
 * copy is enough to hand out data that callers cannot change in the store.
 */
final class FirestoreMapper {
    private static final int MAX_DEPTH = 500;
    private static final Map<Class<?>, Map<String, Prop>> PROPS = new ConcurrentHashMap<>();

    private FirestoreMapper() {
    }

    /** One mapped property: its stored name and the accessors that read and write it. */
    private static final class Prop {
        String javaName;
        String storedName;
        Method getter;
        Method setter;
        Field publicField;
        boolean excluded;
        boolean serverTimestamp;
    }

    // ----------------------------------------------------------------------------- write side

    /** Maps a document value (a Map or a POJO) to a stored map; FieldValue sentinels are kept. */
    static Map<String, Object> toStoreMap(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Document data must not be null");
        }
        Object stored = toStore(value, "document");
        if (!(stored instanceof Map)) {
            throw new IllegalArgumentException("Document data must be a Map or a POJO, not "
                    + value.getClass().getName());
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) stored;
        return map;
    }

    static Object toStore(Object value, String where) {
        return toStore(value, where, 0);
    }

    private static Object toStore(Object value, String where, int depth) {
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("Exceeded maximum depth of " + MAX_DEPTH
                    + " (a cycle in the object?) at " + where);
        }
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof FieldValue) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            throw new IllegalArgumentException("Numbers of type " + value.getClass().getName()
                    + " are not supported, at " + where);
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Map keys must be Strings, at " + where);
                }
                String key = (String) e.getKey();
                out.put(key, toStore(e.getValue(), where + "." + key, depth + 1));
            }
            return out;
        }
        if (value instanceof Collection) {
            List<Object> out = new ArrayList<>();
            int i = 0;
            for (Object o : (Collection<?>) value) {
                Object stored = toStore(o, where + "[" + i++ + "]", depth + 1);
                if (stored instanceof FieldValue) {
                    throw new IllegalArgumentException("FieldValue cannot be used inside an array, at " + where);
                }
                out.add(stored);
            }
            return out;
        }
        if (value.getClass().isArray()) {
            throw new IllegalArgumentException("Arrays are not supported, use Lists instead, at " + where);
        }
        return pojoToStore(value, where, depth);
    }

    private static Map<String, Object> pojoToStore(Object pojo, String where, int depth) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Prop p : props(pojo.getClass()).values()) {
            if (p.getter == null && p.publicField == null) {
                continue;
            }
            Object v;
            try {
                v = p.getter != null ? p.getter.invoke(pojo) : p.publicField.get(pojo);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Could not serialize object. Reading property '" + p.storedName
                        + "' of " + pojo.getClass().getName() + " failed: " + e.getCause(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Could not serialize object. Property '" + p.storedName + "' of "
                        + pojo.getClass().getName() + " is not accessible", e);
            }
            if (v == null && p.serverTimestamp) {
                v = new Date();
            }
            out.put(p.storedName, toStore(v, where + "." + p.storedName, depth + 1));
        }
        return out;
    }

    // ------------------------------------------------------------------------------ read side

    /** Reads a stored map into a new instance of {@code type}; failures throw with a message. */
    static <T> T toObject(Map<String, Object> data, Class<T> type, String where) {
        @SuppressWarnings("unchecked")
        T result = (T) convert(data, type, where);
        return result;
    }

    private static Object convert(Object value, Type type, String where) {
        if (type instanceof WildcardType) {
            Type[] upper = ((WildcardType) type).getUpperBounds();
            return convert(value, upper.length > 0 ? upper[0] : Object.class, where);
        }
        if (type instanceof TypeVariable) {
            Type[] bounds = ((TypeVariable<?>) type).getBounds();
            return convert(value, bounds.length > 0 ? bounds[0] : Object.class, where);
        }
        if (type instanceof GenericArrayType) {
            throw new RuntimeException("Could not deserialize object. Arrays are not supported, use Lists instead"
                    + " (found in field '" + where + "')");
        }
        if (value == null) {
            return null;
        }
        Class<?> raw = rawClass(type);
        if (raw == Object.class) {
            return copy(value);
        }
        if (raw == String.class) {
            if (value instanceof String) {
                return value;
            }
            throw mismatch(value, "String", where);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            throw mismatch(value, "boolean", where);
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            return toNumber(value, raw, where);
        }
        if (raw == Date.class) {
            if (value instanceof Date) {
                return new Date(((Date) value).getTime());
            }
            throw mismatch(value, "Date", where);
        }
        if (raw.isEnum()) {
            if (value instanceof String) {
                for (Object constant : raw.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(value)) {
                        return constant;
                    }
                }
                throw new RuntimeException("Could not deserialize object. Could not find enum value of "
                        + raw.getName() + " for value \"" + value + "\" (found in field '" + where + "')");
            }
            throw mismatch(value, raw.getName(), where);
        }
        if (Collection.class.isAssignableFrom(raw) || raw == Iterable.class) {
            if (!(value instanceof List)) {
                throw mismatch(value, "List", where);
            }
            Type elementType = typeArgument(type, 0);
            Collection<Object> out = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            int i = 0;
            for (Object o : (List<?>) value) {
                out.add(convert(o, elementType, where + "[" + i++ + "]"));
            }
            return out;
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(value instanceof Map)) {
                throw mismatch(value, "Map", where);
            }
            Type valueType = typeArgument(type, 1);
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put((String) e.getKey(), convert(e.getValue(), valueType, where + "." + e.getKey()));
            }
            return out;
        }
        if (raw.isArray()) {
            throw new RuntimeException("Could not deserialize object. Arrays are not supported, use Lists instead"
                    + " (found in field '" + where + "')");
        }
        if (!(value instanceof Map)) {
            throw mismatch(value, raw.getName(), where);
        }
        return mapToPojo((Map<?, ?>) value, raw, where);
    }

    private static Object mapToPojo(Map<?, ?> data, Class<?> type, String where) {
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            throw new RuntimeException("Could not deserialize object. " + type.getName()
                    + " is an interface or abstract class (found in field '" + where + "')");
        }
        Object instance;
        try {
            Constructor<?> ctor = type.getDeclaredConstructor();
            accessible(ctor);
            instance = ctor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                    + " does not define a no-argument constructor (found in field '" + where + "')", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Could not deserialize object. The constructor of " + type.getName()
                    + " failed: " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Cannot create " + type.getName()
                    + ": " + e, e);
        }
        Map<String, Prop> props = props(type);
        for (Map.Entry<?, ?> e : data.entrySet()) {
            Prop p = props.get(e.getKey());
            if (p == null || (p.setter == null && p.publicField == null)) {
                continue; // unknown keys are ignored
            }
            String fieldWhere = where + "." + e.getKey();
            Type target = p.setter != null ? p.setter.getGenericParameterTypes()[0] : p.publicField.getGenericType();
            Object v = convert(e.getValue(), target, fieldWhere);
            if (v == null && rawClass(target).isPrimitive()) {
                throw new RuntimeException("Could not deserialize object. Cannot assign null to the primitive property '"
                        + e.getKey() + "' of " + type.getName() + " (found in field '" + fieldWhere + "')");
            }
            try {
                if (p.setter != null) {
                    p.setter.invoke(instance, v);
                } else {
                    p.publicField.set(instance, v);
                }
            } catch (InvocationTargetException ex) {
                // e.g. Kotlin's null check in the setter of a non-null property
                throw new RuntimeException("Could not deserialize object. Setting property '" + e.getKey() + "' of "
                        + type.getName() + " failed (found in field '" + fieldWhere + "'): " + ex.getCause(),
                        ex.getCause());
            } catch (IllegalAccessException | IllegalArgumentException ex) {
                throw new RuntimeException("Could not deserialize object. Cannot set property '" + e.getKey()
                        + "' of " + type.getName() + " (found in field '" + fieldWhere + "'): " + ex, ex);
            }
        }
        return instance;
    }

    private static Object toNumber(Object value, Class<?> raw, String where) {
        if (!(value instanceof Number)) {
            throw mismatch(value, raw.getSimpleName(), where);
        }
        Number n = (Number) value;
        boolean integral = value instanceof Long || value instanceof Integer;
        if (raw == Double.class || raw == double.class || raw == Number.class) {
            return n.doubleValue();
        }
        if (raw == Float.class || raw == float.class) {
            return n.floatValue();
        }
        if (!integral) {
            double d = n.doubleValue();
            if (d != Math.rint(d) || Double.isInfinite(d)) {
                throw new RuntimeException("Could not deserialize object. Cannot convert the fractional number "
                        + value + " to " + raw.getSimpleName() + " (found in field '" + where + "')");
            }
        }
        long l = n.longValue();
        if (raw == Long.class || raw == long.class) {
            return l;
        }
        if (raw == Integer.class || raw == int.class) {
            if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
                throw new RuntimeException("Could not deserialize object. Numeric value out of 32-bit integer range: "
                        + l + " (found in field '" + where + "')");
            }
            return (int) l;
        }
        if (raw == Short.class || raw == short.class) {
            return (short) l;
        }
        if (raw == Byte.class || raw == byte.class) {
            return (byte) l;
        }
        throw mismatch(value, raw.getName(), where);
    }

    private static RuntimeException mismatch(Object value, String target, String where) {
        return new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + value.getClass().getName() + " to " + target + " (found in field '" + where + "')");
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof WildcardType) {
            Type[] upper = ((WildcardType) type).getUpperBounds();
            return upper.length > 0 ? rawClass(upper[0]) : Object.class;
        }
        if (type instanceof TypeVariable) {
            Type[] bounds = ((TypeVariable<?>) type).getBounds();
            return bounds.length > 0 ? rawClass(bounds[0]) : Object.class;
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (index < args.length) {
                return args[index];
            }
        }
        return Object.class;
    }

    // ------------------------------------------------------------------------ bean properties

    private static Map<String, Prop> props(Class<?> type) {
        Map<String, Prop> cached = PROPS.get(type);
        if (cached != null) {
            return cached;
        }
        Map<String, Prop> byJavaName = new LinkedHashMap<>();
        for (Method m : type.getMethods()) {
            if (m.getDeclaringClass() == Object.class || Modifier.isStatic(m.getModifiers())
                    || m.isBridge() || m.isSynthetic()) {
                continue;
            }
            String name = m.getName();
            int params = m.getParameterTypes().length;
            Class<?> ret = m.getReturnType();
            String javaName = null;
            boolean getter = false;
            if (params == 0 && ret != void.class) {
                if (name.startsWith("get") && name.length() > 3) {
                    javaName = name.substring(3);
                    getter = true;
                } else if (name.startsWith("is") && name.length() > 2 && (ret == boolean.class || ret == Boolean.class)) {
                    javaName = name.substring(2);
                    getter = true;
                }
            } else if (params == 1 && name.startsWith("set") && name.length() > 3) {
                javaName = name.substring(3);
            }
            if (javaName == null) {
                continue;
            }
            Prop p = prop(byJavaName, decapitalize(javaName));
            if (getter && p.getter == null) {
                p.getter = m;
            } else if (!getter && p.setter == null) {
                p.setter = m;
            }
            note(p, m);
        }
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || f.isSynthetic()) {
                    continue;
                }
                Prop p = byJavaName.get(f.getName());
                if (p == null && Modifier.isPublic(mod) && !Modifier.isTransient(mod)) {
                    p = prop(byJavaName, f.getName());
                }
                if (p == null) {
                    continue; // a private field of no property
                }
                if (Modifier.isPublic(mod) && !Modifier.isTransient(mod) && !Modifier.isFinal(mod)
                        && p.publicField == null) {
                    p.publicField = f;
                }
                note(p, f);
            }
        }
        Map<String, Prop> byStoredName = new LinkedHashMap<>();
        for (Prop p : byJavaName.values()) {
            if (p.excluded) {
                continue;
            }
            if (p.storedName == null) {
                p.storedName = p.javaName;
            }
            if (p.getter != null) {
                accessible(p.getter);
            }
            if (p.setter != null) {
                accessible(p.setter);
            }
            if (byStoredName.containsKey(p.storedName)) {
                throw new RuntimeException("Found two properties named '" + p.storedName + "' in " + type.getName());
            }
            byStoredName.put(p.storedName, p);
        }
        PROPS.put(type, byStoredName);
        return byStoredName;
    }

    private static Prop prop(Map<String, Prop> byJavaName, String javaName) {
        Prop p = byJavaName.get(javaName);
        if (p == null) {
            p = new Prop();
            p.javaName = javaName;
            byJavaName.put(javaName, p);
        }
        return p;
    }

    private static void note(Prop p, AccessibleObject member) {
        if (member.isAnnotationPresent(Exclude.class)) {
            p.excluded = true;
        }
        if (member.isAnnotationPresent(ServerTimestamp.class)) {
            p.serverTimestamp = true;
        }
        PropertyName name = member.getAnnotation(PropertyName.class);
        if (name != null && p.storedName == null) {
            p.storedName = name.value();
        }
    }

    private static String decapitalize(String s) {
        if (s.length() > 1 && Character.isUpperCase(s.charAt(0)) && Character.isUpperCase(s.charAt(1))) {
            return s;
        }
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static void accessible(AccessibleObject member) {
        try {
            member.setAccessible(true);
        } catch (RuntimeException ignored) {
            // public members stay usable without it
        }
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
