// Stand-in for the host platform's type kd.bos.orm.util.ReflectionUtils: reflection helpers.
package kd.bos.orm.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /** Makes a non-public or final field accessible. */
    public static void makeAccessible(Field field) {
        if (!Modifier.isPublic(field.getModifiers()) || !Modifier.isPublic(field.getDeclaringClass().getModifiers())
                || Modifier.isFinal(field.getModifiers())) {
            field.setAccessible(true);
        }
    }
}
