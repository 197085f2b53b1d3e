// The object mapping shared by the Firestore and Realtime Database stand-ins: values and POJOs <-> stored values
// (PropertyName, Exclude, enums by name, Long for whole numbers); in-memory, see README.
package com.google.firebase.mapping;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Each store's mapper passes its own annotation types and says how its nodes and lists are stored. Stored
 * values are null, Boolean, Long, Double, String, the store's nodes (String keys) and lists, and what the
 * store's mapper adds.
 */
public abstract class PojoMapper<N extends Annotation> {
    private static final int MAX_DEPTH = 500;
    private final Map<Class<?>, Map<String, Property>> properties = new ConcurrentHashMap<>();
    private final Class<N> propertyName;
    private final Function<N, String> nameOf;
    private final Class<? extends Annotation> exclude;
    private final String separator;

    /** separator joins a child's key to its parent's in the paths of error messages. */
    protected PojoMapper(Class<N> propertyName, Function<N, String> nameOf, Class<? extends Annotation> exclude,
            String separator) {
        this.propertyName = propertyName;
        this.nameOf = nameOf;
        this.exclude = exclude;
        this.separator = separator;
    }

    /** One mapped property: its stored name, its accessors and the members whose annotations count. */
    protected static final class Property {
        String storedName;
        Method getter;
        Method setter;
        final List<AccessibleObject> members = new ArrayList<>();

        public boolean annotated(Class<? extends Annotation> annotation) {
            for (AccessibleObject m : members) {
                if (m.isAnnotationPresent(annotation)) {
                    return true;
                }
            }
            return false;
        }
    }

    // ------------------------------------------------------------------------ the store's forms

    protected abstract Map<String, Object> emptyNode();

    /** Adds a stored child to a node being built. */
    protected void put(Map<String, Object> node, String key, Object stored) {
        node.put(key, stored);
    }

    /** The store form of a node built by put. */
    protected Object node(Map<String, Object> node) {
        return node;
    }

    /** The store form of a list of stored values. */
    protected abstract Object list(List<Object> stored);

    /** The elements of a stored list, or null when the value is no list. */
    protected abstract Collection<?> elements(Object stored);

    // ----------------------------------------------------------------------------- write side

    /** Maps a value (null, Boolean, number, String, enum, Collection, Map with String keys, POJO) to store form. */
    public Object toStored(Object value, String where) {
        return toStored(value, where, 0);
    }

    protected Object toStored(Object value, String where, int depth) {
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("Exceeded maximum depth of " + MAX_DEPTH
                    + " (a cycle in the object?) at " + where);
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number || value.getClass().isArray()) {
            throw new IllegalArgumentException("Values of type " + value.getClass().getName()
                    + " are not supported, at " + where);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                out.add(toStored(o, child(where, out.size()), depth + 1));
            }
            return list(out);
        }
        // A Character matches none of the checks above, so it reaches this point and is written as
        // a node of its bean properties; the real Firebase mapper rejects Characters and asks for
        // Strings instead.
        Map<String, Object> node = emptyNode();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Map keys must be Strings, at " + where);
                }
                String key = (String) e.getKey();
                put(node, key, toStored(e.getValue(), child(where, key), depth + 1));
            }
        } else {
            for (Property p : properties(value.getClass()).values()) {
                if (p.getter != null) {
                    put(node, p.storedName, toStored(get(p, value), child(where, p.storedName), depth + 1));
                }
            }
        }
        return node(node);
    }

    /** Reads a property of a POJO being written. */
    protected Object get(Property p, Object pojo) {
        try {
            return p.getter.invoke(pojo);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            throw new RuntimeException("Could not serialize object. Reading property '" + p.storedName + "' of "
                    + pojo.getClass().getName() + " failed: " + cause, cause);
        }
    }

    // ------------------------------------------------------------------------------ read side

    /** Reads a stored value as {@code type} (POJOs new instances); failures throw with a message. */
    public Object fromStored(Object value, Type type, String where) {
        if (type instanceof WildcardType) {
            type = ((WildcardType) type).getUpperBounds()[0];
        }
        if (value == null) {
            return null;
        }
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (raw == Object.class) {
            return value;
        }
        if (raw == String.class || raw == Boolean.class || raw == boolean.class) {
            if ((raw == String.class ? String.class : Boolean.class).isInstance(value)) {
                return value;
            }
            throw mismatch(value, raw, where);
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            return toNumber(value, raw, where);
        }
        if (raw.isEnum()) {
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value)) {
                    return constant;
                }
            }
            throw failure("Could not find enum value of " + raw.getName() + " for value \"" + value + "\"", where,
                    null);
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<?> elements = elements(value);
            if (elements == null) {
                throw mismatch(value, raw, where);
            }
            List<Object> out = new ArrayList<>();
            for (Object o : elements) {
                out.add(fromStored(o, typeArgument(type, 0), child(where, out.size())));
            }
            return out;
        }
        if (!(value instanceof Map)) {
            throw mismatch(value, raw, where);
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put((String) e.getKey(), fromStored(e.getValue(), typeArgument(type, 1), child(where, e.getKey())));
            }
            return out;
        }
        return toPojo((Map<?, ?>) value, raw, where);
    }

    private Object toPojo(Map<?, ?> data, Class<?> type, String where) {
        Object instance;
        try {
            instance = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw failure("Cannot create " + type.getName() + " with a public no-argument constructor", where, e);
        }
        Map<String, Property> props = properties(type);
        for (Map.Entry<?, ?> e : data.entrySet()) {
            Property p = props.get(e.getKey());
            if (p == null || p.setter == null) {
                // Unknown keys are dropped silently in this stub; the real Firebase mapper logs a
                // warning that names the key and the class.
                continue; // unknown keys are ignored
            }
            String at = child(where, e.getKey());
            Object v = fromStored(e.getValue(), p.setter.getGenericParameterTypes()[0], at);
            try {
                p.setter.invoke(instance, v); // a null for a Kotlin non-null or primitive property fails here
            } catch (ReflectiveOperationException | IllegalArgumentException ex) {
                throw failure("Cannot set property '" + e.getKey() + "' of " + type.getName(), at, ex);
            }
        }
        return instance;
    }

    private static Object toNumber(Object value, Class<?> raw, String where) {
        if (!(value instanceof Number)) {
            throw mismatch(value, raw, where);
        }
        Number n = (Number) value;
        if (raw == Double.class || raw == double.class) {
            return n.doubleValue();
        }
        if (raw == Float.class || raw == float.class) {
            return n.floatValue();
        }
        double d = n.doubleValue();
        if (d != Math.rint(d) || Double.isInfinite(d)) {
            throw failure("Cannot convert the fractional number " + value + " to " + raw.getName(), where, null);
        }
        long l = n.longValue();
        if (raw == Long.class || raw == long.class) {
            return l;
        }
        if ((raw == Integer.class || raw == int.class) && l == (int) l) {
            return (int) l;
        }
        throw failure("Cannot convert " + value + " to " + raw.getName(), where, null);
    }

    private static RuntimeException mismatch(Object value, Class<?> target, String where) {
        return failure("Failed to convert value of type " + value.getClass().getName() + " to " + target.getName(),
                where, null);
    }

    private static RuntimeException failure(String what, String where, Throwable cause) {
        if (cause instanceof InvocationTargetException) {
            cause = cause.getCause(); // e.g. Kotlin's null check in a setter
        }
        return new RuntimeException("Could not deserialize object. " + what + (cause == null ? "" : ": " + cause)
                + " (found in field '" + where + "')", cause);
    }

    private static Type typeArgument(Type type, int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index]
                : Object.class;
    }

    private String child(String where, Object key) {
        return where + separator + key;
    }

    // ------------------------------------------------------------------------ bean properties

    /** getX()/setX(..) pairs by stored name; annotations count on the getter, the setter and the field x. */
    private Map<String, Property> properties(Class<?> type) {
        Map<String, Property> cached = properties.get(type);
        if (cached != null) {
            return cached;
        }
        Map<String, Property> byJavaName = new LinkedHashMap<>();
        for (Method m : type.getMethods()) {
            String name = m.getName();
            int params = m.getParameterTypes().length;
            // Only getX() methods count as getters here. The real Firebase mapper also accepts
            // isX() getters and maps public fields that have no accessors. In this stub a field
            // only adds its annotations to a getter or setter of the same name.
            boolean getter = name.startsWith("get") && params == 0 && m.getReturnType() != void.class;
            if (name.length() <= 3 || !(getter || (name.startsWith("set") && params == 1))
                    || m.getDeclaringClass() == Object.class || Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            Property p = byJavaName.computeIfAbsent(decapitalize(name.substring(3)), k -> new Property());
            if (getter) {
                p.getter = m;
            } else {
                p.setter = m;
            }
            p.members.add(m);
        }
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Property p = byJavaName.get(f.getName());
                if (p != null) {
                    p.members.add(f);
                }
            }
        }
        Map<String, Property> byStoredName = new LinkedHashMap<>();
        for (Map.Entry<String, Property> e : byJavaName.entrySet()) {
            Property p = e.getValue();
            if (!p.annotated(exclude)) {
                p.storedName = storedName(p, e.getKey());
                byStoredName.put(p.storedName, p);
            }
        }
        properties.put(type, byStoredName);
        return byStoredName;
    }

    private String storedName(Property p, String javaName) {
        for (AccessibleObject m : p.members) {
            N name = m.getAnnotation(propertyName);
            if (name != null) {
                return nameOf.apply(name);
            }
        }
        return javaName;
    }

    private static String decapitalize(String s) {
        if (s.length() > 1 && Character.isUpperCase(s.charAt(0)) && Character.isUpperCase(s.charAt(1))) {
            return s;
        }
        // Names that start with two capitals are kept as they are, so getURL gives the stored name
        // "URL". The real Firebase mapper lowercases every leading capital and gives "url".
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
