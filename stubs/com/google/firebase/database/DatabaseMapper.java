// Stand-in for Firebase Realtime Database's object mapper: values and POJOs <-> the stored tree (PropertyName,
// Exclude, enums by name, Long for integral numbers, lists as index-keyed children); in-memory, see README.
package com.google.firebase.database;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stored tree holds only Boolean, Long, Double, String and TreeMap nodes (ordered by KEY_ORDER); there are
 * no stored nulls and no empty nodes.
 */
final class DatabaseMapper {
    private static final int MAX_DEPTH = 500;
    private static final Map<Class<?>, Map<String, Prop>> PROPS = new ConcurrentHashMap<>();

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
    }

    private static final class Prop {
        String javaName;
        String storedName;
        Method getter;
        Method setter;
        Field publicField;
        boolean excluded;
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

    // ----------------------------------------------------------------------------- write side

    /** Maps a value to store form; null (or an empty node) means "no value". */
    static Object toStore(Object value, String where) {
        return toStore(value, where, 0);
    }

    private static Object toStore(Object value, String where, int depth) {
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("Exceeded maximum depth of " + MAX_DEPTH
                    + " (a cycle in the object?) at " + where);
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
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
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            TreeMap<String, Object> node = newNode();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Map keys must be Strings, at " + where);
                }
                String key = (String) e.getKey();
                DatabaseStore.checkKey(key);
                put(node, key, toStore(e.getValue(), where + "/" + key, depth + 1));
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Collection) {
            TreeMap<String, Object> node = newNode();
            int i = 0;
            for (Object o : (Collection<?>) value) {
                put(node, String.valueOf(i), toStore(o, where + "/" + i, depth + 1));
                i++;
            }
            return node.isEmpty() ? null : node;
        }
        if (value.getClass().isArray()) {
            throw new IllegalArgumentException("Arrays are not supported, use Lists instead, at " + where);
        }
        TreeMap<String, Object> node = newNode();
        for (Prop p : props(value.getClass()).values()) {
            if (p.getter == null && p.publicField == null) {
                continue;
            }
            Object v;
            try {
                v = p.getter != null ? p.getter.invoke(value) : p.publicField.get(value);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Could not serialize object. Reading property '" + p.storedName + "' of "
                        + value.getClass().getName() + " failed: " + e.getCause(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Could not serialize object. Property '" + p.storedName + "' of "
                        + value.getClass().getName() + " is not accessible", e);
            }
            put(node, p.storedName, toStore(v, where + "/" + p.storedName, depth + 1));
        }
        return node.isEmpty() ? null : node;
    }

    private static void put(TreeMap<String, Object> node, String key, Object stored) {
        if (stored != null) {
            node.put(key, stored);
        }
    }

    // ------------------------------------------------------------------------------ read side

    static Object convert(Object value, Type type, String where) {
        if (type instanceof WildcardType) {
            Type[] upper = ((WildcardType) type).getUpperBounds();
            return convert(value, upper.length > 0 ? upper[0] : Object.class, where);
        }
        if (type instanceof TypeVariable) {
            Type[] bounds = ((TypeVariable<?>) type).getBounds();
            return convert(value, bounds.length > 0 ? bounds[0] : Object.class, where);
        }
        if (value == null) {
            return null;
        }
        Class<?> raw = rawClass(type);
        if (raw == Object.class) {
            return plain(value);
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
        if (raw.isEnum()) {
            if (value instanceof String) {
                for (Object constant : raw.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(value)) {
                        return constant;
                    }
                }
                throw new RuntimeException("Could not find enum value of " + raw.getName() + " for value \""
                        + value + "\" (at " + where + ")");
            }
            throw mismatch(value, raw.getName(), where);
        }
        if (Collection.class.isAssignableFrom(raw) || raw == Iterable.class) {
            if (!(value instanceof Map)) {
                throw mismatch(value, "List", where);
            }
            Type elementType = typeArgument(type, 0);
            Collection<Object> out = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.add(convert(e.getValue(), elementType, where + "/" + e.getKey()));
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
                out.put((String) e.getKey(), convert(e.getValue(), valueType, where + "/" + e.getKey()));
            }
            return out;
        }
        if (raw.isArray()) {
            throw new RuntimeException("Arrays are not supported, use Lists instead (at " + where + ")");
        }
        if (!(value instanceof Map)) {
            throw mismatch(value, raw.getName(), where);
        }
        return mapToPojo((Map<?, ?>) value, raw, where);
    }

    private static Object mapToPojo(Map<?, ?> data, Class<?> type, String where) {
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            throw new RuntimeException(type.getName() + " is an interface or abstract class (at " + where + ")");
        }
        Object instance;
        try {
            Constructor<?> ctor = type.getDeclaredConstructor();
            accessible(ctor);
            instance = ctor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Class " + type.getName() + " does not define a no-argument constructor (at "
                    + where + ")", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("The constructor of " + type.getName() + " failed: " + e.getCause(),
                    e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + type.getName() + ": " + e, e);
        }
        Map<String, Prop> props = props(type);
        for (Map.Entry<?, ?> e : data.entrySet()) {
            Prop p = props.get(e.getKey());
            if (p == null || (p.setter == null && p.publicField == null)) {
                continue; // unknown keys are ignored
            }
            String childWhere = where + "/" + e.getKey();
            Type target = p.setter != null ? p.setter.getGenericParameterTypes()[0] : p.publicField.getGenericType();
            Object v = convert(e.getValue(), target, childWhere);
            try {
                if (p.setter != null) {
                    p.setter.invoke(instance, v);
                } else {
                    p.publicField.set(instance, v);
                }
            } catch (InvocationTargetException ex) {
                throw new RuntimeException("Setting property '" + e.getKey() + "' of " + type.getName()
                        + " failed (at " + childWhere + "): " + ex.getCause(), ex.getCause());
            } catch (IllegalAccessException | IllegalArgumentException ex) {
                throw new RuntimeException("Cannot set property '" + e.getKey() + "' of " + type.getName() + " (at "
                        + childWhere + "): " + ex, ex);
            }
        }
        return instance;
    }

    private static Object toNumber(Object value, Class<?> raw, String where) {
        if (!(value instanceof Number)) {
            throw mismatch(value, raw.getSimpleName(), where);
        }
        Number n = (Number) value;
        if (raw == Double.class || raw == double.class || raw == Number.class) {
            return n.doubleValue();
        }
        if (raw == Float.class || raw == float.class) {
            return n.floatValue();
        }
        if (!(value instanceof Long)) {
            double d = n.doubleValue();
            if (d != Math.rint(d) || Double.isInfinite(d)) {
                throw new RuntimeException("Cannot convert the fractional number " + value + " to "
                        + raw.getSimpleName() + " (at " + where + ")");
            }
        }
        long l = n.longValue();
        if (raw == Long.class || raw == long.class) {
            return l;
        }
        if (raw == Integer.class || raw == int.class) {
            if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
                throw new RuntimeException("Numeric value out of 32-bit integer range: " + l + " (at " + where + ")");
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
        return new RuntimeException("Failed to convert value of type " + value.getClass().getName() + " to "
                + target + " (at " + where + ")");
    }

    /** A copy of a stored value with plain maps (children in key order). */
    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put((String) e.getKey(), plain(e.getValue()));
            }
            return out;
        }
        return value;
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
                    continue;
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
