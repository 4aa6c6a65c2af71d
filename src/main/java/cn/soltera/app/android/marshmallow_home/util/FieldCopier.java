/*
 * Copies field values from one object to another by reflection. copyFields pairs each field
 * declared on the source class with a field of the same name and type declared on the target class
 * (hasMatchingField via sameField), then copyField writes the value. A null source or target makes
 * the call a no-op.
 */
package cn.soltera.app.android.marshmallow_home.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class FieldCopier {

    public static void copyFields(Object fromObj, Object toObj) {
        if (fromObj == null || toObj == null) {
            return;
        }

        Class<?> fromClz = fromObj.getClass();
        Class<?> toClz = toObj.getClass();
        // getDeclaredFields returns only the fields declared by that exact class, so fields
        // inherited from superclasses on either side are never copied.
        final Field[] fromFields = fromClz.getDeclaredFields();
        final Field[] toFields = toClz.getDeclaredFields();
        Arrays.stream(fromFields).filter((Field f) -> hasMatchingField(toFields, f))
                .forEach((Field f) -> copyField(toClz, toObj, fromObj, f));
    }

    public static boolean sameField(Field f1, Field f2) {
        // Both name and type must be equal: an int count on one side and a long count on the other
        // are not paired.
        return f2.getName().equals(f1.getName()) && f2.getType().equals(f1.getType());
    }

    public static boolean hasMatchingField(Field[] fields, Field field) {
        return Arrays.stream(fields).anyMatch((Field f) -> sameField(field, f));
    }

    /**
     * setAccessible allows private fields to be read and written. Matching static fields are
     * written too, except static final constants, which are skipped. Reflection failures are
     * rethrown as unchecked RuntimeExceptions.
     */
    public static void copyField(Class<?> targetClz, Object toObj, Object fromObj, Field field) {
        field.setAccessible(true);
        try {
            // The target field is looked up again by name alone; hasMatchingField has already
            // confirmed the type matches.
            Field matchingField = targetClz.getDeclaredField(field.getName());
            int modifiers = matchingField.getModifiers();
            if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                return;
            }
            matchingField.setAccessible(true);
            matchingField.set(toObj, field.get(fromObj));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
