/*
 * Gives reflective access by name to public fields and tolerates missing input. Reads return null,
 * 0.0, false or an empty string when the owner is null, the field is absent or the value has
 * another type, and writes report success as a boolean. Each access resolves the field through a
 * per-class cache, so a repeated name on the same runtime class is looked up once.
 */
package dev.sandy.cursedchant.compat;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Reads and writes public fields reflectively, caching field lookups per class.
 */
public final class NativeFields {
    private NativeFields() {}

    /**
     * ClassValue keeps one map per runtime class. Absent fields are stored as Optional.empty
     * because ConcurrentHashMap cannot hold null, so a missing name is not looked up again.
     */
    private static final ClassValue<ConcurrentMap<String, Optional<Field>>> FIELDS =
            new ClassValue<>() {
                @Override
                protected ConcurrentMap<String, Optional<Field>> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };

    private static Field field(Object owner, String name) {
        if (owner == null) {
            return null;
        }
        Class<?> type = owner.getClass();
        // getField sees only public fields, inherited ones included, of the owner's runtime class
        // rather than its declared type.
        return FIELDS.get(type).computeIfAbsent(name, key -> {
            try {
                return Optional.of(type.getField(key));
            } catch (NoSuchFieldException ignored) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    public static Object value(Object owner, String name) {
        Field field = field(owner, name);
        if (field == null) {
            return null;
        }
        try {
            return field.get(owner);
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    public static double number(Object owner, String name) {
        // Any Number widens to double, e.g. an int field holding 3 gives 3.0; null and non-numeric
        // values give 0.0.
        return value(owner, name) instanceof Number number ? number.doubleValue() : 0.0D;
    }

    public static boolean flag(Object owner, String name) {
        // A missing field and a field holding false both give false.
        return Boolean.TRUE.equals(value(owner, name));
    }

    /**
     * Returns the field's string value, or an empty string when the field is
     * missing or not a string.
     */
    public static String safeText(Object owner, String name) {
        return value(owner, name) instanceof String text ? text : "";
    }

    public static boolean setNumber(Object owner, String name, double value) {
        Field field = field(owner, name);
        // The declared type must be exactly primitive double, so a Double or float field is
        // refused rather than converted; the other setters apply the same exact-type rule.
        if (field == null || field.getType() != double.class) return false;
        try { field.setDouble(owner, value); return true; }
        catch (IllegalAccessException ignored) { return false; }
    }

    public static boolean setFlag(Object owner, String name, boolean value) {
        Field field = field(owner, name);
        if (field == null || field.getType() != boolean.class) return false;
        try { field.setBoolean(owner, value); return true; }
        catch (IllegalAccessException ignored) { return false; }
    }

    public static boolean setText(Object owner, String name, String value) {
        Field field = field(owner, name);
        if (field == null || field.getType() != String.class) return false;
        try { field.set(owner, value); return true; }
        catch (IllegalAccessException ignored) { return false; }
    }
}
