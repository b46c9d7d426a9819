package com.zalsavan.quality.internal;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reflection helpers shared by the quality components.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * The declared fields of {@code clazz} and of its superclasses, up to but not including
     * {@link Object}, the class's own first.
     */
    public static Field[] getAllFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            Collections.addAll(fields, c.getDeclaredFields());
        }
        return fields.toArray(new Field[0]);
    }
}
