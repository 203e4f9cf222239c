package com.dynatrace.agent.util.reflector;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Utility class to set the accessible flag of reflective members.
 */
public final class MakeAccessible {

    // prevent instantiation
    private MakeAccessible() {

    }

    /**
     * Sets the accessible flag of the given field or {@code null}.
     */
    public static Field makeAccessible(Field field) {
        if (field != null) {
            // A public member of a non-public class still needs the flag, so both modifiers are
            // checked.
            if (!Modifier.isPublic(field.getModifiers()) || !Modifier.isPublic(field.getDeclaringClass().getModifiers())) {
                tryMakeAccessible(field);
            }
        }

        return field;
    }

    /**
     * Sets the accessible flag of the given method or {@code null}.
     */
    public static Method makeAccessible(Method method) {
        if (method != null) {
            if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
                tryMakeAccessible(method);
            }
        }

        return method;
    }

    /**
     * Sets the accessible flag of the given constructor or {@code null}.
     */
    public static Constructor<?> makeAccessible(Constructor<?> con) {
        if (con != null) {
            if (!Modifier.isPublic(con.getModifiers()) || !Modifier.isPublic(con.getDeclaringClass().getModifiers())) {
                tryMakeAccessible(con);
            }
        }

        return con;
    }

    /**
     * Not volatile and not locked; a thread may briefly still try the direct path, which only
     * costs one extra caught exception.
     */
    private static boolean callSetAccessibleDirectly = true;

    /**
     * Make the passed object accessible. This method tries to set it accessible directly; once that fails with an
     * {@linkplain AccessControlException}, it and all subsequent calls set it accessible within a do-privileged block.
     */
    @SuppressWarnings({ "checkstyle:EmptyCatchBlock", "checkstyle:EmptyBlock" })
    private static void tryMakeAccessible(final AccessibleObject object) {
        // Skips the privileged path when the flag is already set.
        if (object.isAccessible())
            return;

        if (callSetAccessibleDirectly) {
            try {
                object.setAccessible(true);
                return;
            } catch (AccessControlException e) {
                // Cleared before the retry, so the recursive call goes straight to doPrivileged
                // and cannot loop.
                callSetAccessibleDirectly = false;
                tryMakeAccessible(object); // try again with do-privileged
                return;
            }
        }

        AccessController.doPrivileged(new PrivilegedAction<Void>() {

            @Override
            public Void run() {
                // Exceptions other than AccessControlException, and any failure inside the
                // privileged block, pass to the caller.
                object.setAccessible(true);
                return null;
            }
        });
    }
}
