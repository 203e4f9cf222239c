package com.dynatrace.agent.util;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.reflector.MakeAccessible;
import com.dynatrace.agent.util.reflector.ReflectorInterface;
import com.dynatrace.agent.util.reflector.SignatureUtils;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSuppliers;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reflective lookups and calls for objects whose classes are known only at run time.
 * <p>
 * Lookups return {@code null} when nothing matches; reads and calls return {@code null} (or the given default)
 * when the member is missing or the access fails, so callers never see a reflection exception.
 */
public final class Reflection {

	/** Empty argument list for calls of methods without parameters. */
	public static final Object[] NO_ARGUMENTS = new Object[0];

	/** Empty signature for lookups of methods without parameters. */
	public static final Class<?>[] NO_PARAMS = SignatureUtils.EMPTY_SIGNATURE;

	/**
	 * Every warning this class writes is logged under this prefix.
	 */
	private static final String LOG_PREFIX = "reflection";

	/**
	 * Visitor for {@link #forEachInterface(Class, Callback)}.
	 */
	public interface Callback<T> {
		/**
		 * @return {@code true} to go on with the next value, {@code false} to stop
		 */
		boolean call(T val);
	}

	private Reflection() {
	}

	// ------------------------------------------------------------------ ids for log lines

	/**
	 * Class name and identity hash of the object, e.g. "java.lang.Object@1b6d3586", or "null".
	 */
	public static String getObjectId(Object obj) {
		if (obj == null) {
			return "null";
		}
		// The identity hash is used, not hashCode, so an overridden or throwing hashCode doesn't
		// affect the id. Distinct objects can still share an id.
		return obj.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(obj));
	}

	/**
	 * Simple class name and identity hash of the object, e.g. "Object@1b6d3586", or "null".
	 */
	public static String getSimpleObjectId(Object obj) {
		if (obj == null) {
			return "null";
		}
		return obj.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(obj));
	}

	// ------------------------------------------------------------------ signatures

	public static Class<?>[] parameters(Class<?>... params) {
		// Varargs turn the listed types into an array; called with none, it gives an empty array,
		// not null.
		return params;
	}

	// ------------------------------------------------------------------ method lookup

	/**
	 * Method without parameters, public or not, declared in the class or a superclass; {@code null} if there is none.
	 */
	public static Method findMethod(Class<?> cls, String name) {
		return findMethod(cls, name, NO_PARAMS);
	}

	/**
	 * Method with the given signature, public or not, declared in the class or a superclass; {@code null} if there is
	 * none.
	 */
	public static Method findMethod(Class<?> cls, String name, Class<?>... params) {
		// If the reflector fails, lookUpMethod tries a public declaration by a public supertype
		// before logging and returning null.
		return lookUpMethod(reflector(), "findMethod", cls, name, params);
	}

	/**
	 * Public method without parameters; {@code null} if there is none.
	 */
	public static Method findPublicMethod(Class<?> cls, String name) {
		return findPublicMethod(cls, name, NO_PARAMS);
	}

	/**
	 * Public method with the given signature; {@code null} if there is none.
	 */
	public static Method findPublicMethod(Class<?> cls, String name, Class<?>... params) {
		return lookUpMethod(reflector().publicOnly(), "findPublicMethod", cls, name, params);
	}

	/**
	 * Public method whose parameter types have the given names (e.g. "boolean", "a.B[]"); {@code null} if there is
	 * none.
	 */
	public static Method findPublicMethod(Class<?> cls, String name, String... params) {
		try {
			// Lookups by type name have no public-declaration fallback; any failure is logged and
			// gives null.
			return accessible(reflector().publicOnly().getMethod(cls, name, params));
		} catch (RuntimeException e) {
			logFailure("findPublicMethod", cls, name, e);
		} catch (LinkageError e) {
			logFailure("findPublicMethod", cls, name, e);
		}
		return null;
	}

	// ------------------------------------------------------------------ method calls

	/**
	 * Calls the method on the target (null for a static method); {@code null} if the call fails.
	 */
	public static Object invokeMethod(Method method, Object target, Object... args) {
		// A null method gives null without logging, so a failed lookup can be passed straight in.
		if (method == null) {
			return null;
		}
		try {
			// An exception thrown by the called method arrives wrapped in
			// InvocationTargetException and is logged like an access failure. To the caller, it
			// looks the same as a null or void result.
			return method.invoke(target, args);
		} catch (Exception e) {
			logFailure("invokeMethod", method.getDeclaringClass(), method.getName(), e);
		} catch (LinkageError e) {
			logFailure("invokeMethod", method.getDeclaringClass(), method.getName(), e);
		}
		return null;
	}

	/**
	 * Calls the method without parameters, public or not, on the target. A {@link Class} target calls the static
	 * method of that class.
	 */
	public static Object invokeMethod(Object target, String name) {
		return invoke(target, name, NO_PARAMS, NO_ARGUMENTS, false);
	}

	/**
	 * Calls the method with the given signature, public or not, on the target. A {@link Class} target calls the
	 * static method of that class.
	 */
	public static Object invokeMethod(Object target, String name, Class<?>[] params, Object[] args) {
		return invoke(target, name, params, args, false);
	}

	/**
	 * Calls the public method without parameters on the target. A {@link Class} target calls the static method of
	 * that class.
	 */
	public static Object invokePublicMethod(Object target, String name) {
		return invoke(target, name, NO_PARAMS, NO_ARGUMENTS, true);
	}

	/**
	 * Calls the public method with the given signature on the target. A {@link Class} target calls the static method
	 * of that class.
	 */
	public static Object invokePublicMethod(Object target, String name, Class<?>[] params, Object[] args) {
		return invoke(target, name, params, args, true);
	}

	/**
	 * Value of the getter (a method without parameters) of the target; {@code null} if it can't be read.
	 */
	public static Object getPropertyValue(Object target, String getterName) {
		return getPropertyValue(target, getterName, null);
	}

	/**
	 * Value of the getter (a method without parameters) of the target; the default if it can't be read.
	 */
	public static Object getPropertyValue(Object target, String getterName, Object defaultValue) {
		if (target == null) {
			return defaultValue;
		}
		// Uses findMethod, so non-public getters and those of superclasses count. A static getter
		// is called too, since invoke ignores the target for static methods.
		Method getter = findMethod(target.getClass(), getterName);
		if (getter == null) {
			return defaultValue;
		}
		try {
			return getter.invoke(target, NO_ARGUMENTS);
		} catch (Exception e) {
			logFailure("getPropertyValue", target.getClass(), getterName, e);
		} catch (LinkageError e) {
			logFailure("getPropertyValue", target.getClass(), getterName, e);
		}
		return defaultValue;
	}

	private static Object invoke(Object target, String name, Class<?>[] params, Object[] args, boolean publicOnly) {
		if (target == null) {
			return null;
		}
		Object receiver = target;
		Method method = null;
		// The static lookup is tried first, so a static method of the class wins over a same-named
		// method of java.lang.Class.
		if (target instanceof Class) {
			// a class stands for its static methods; methods of java.lang.Class itself are the fallback
			method = publicOnly ? findPublicMethod((Class<?>) target, name, params) : findMethod((Class<?>) target, name, params);
			// An instance method found on the class can't be called without an instance, so it is
			// dropped.
			if (method != null && Modifier.isStatic(method.getModifiers())) {
				receiver = null;
			} else {
				method = null;
			}
		}
		if (method == null) {
			method = publicOnly ? findPublicMethod(target.getClass(), name, params) : findMethod(target.getClass(), name, params);
		}
		if (method == null) {
			// Checking the level first avoids building the message when warnings are off.
			if (Logger.isLoggable(Logger.LogLevel.WARNING)) {
				Logger.log(Logger.LogLevel.WARNING, LOG_PREFIX, "No method " + name + SignatureUtils.format(params) + " in " + nameOf(target));
			}
			return null;
		}
		// invokeMethod logs its own failures, so null here means missing, failed, or a null or
		// void result.
		return invokeMethod(method, receiver, args);
	}

	// ------------------------------------------------------------------ fields

	/**
	 * Field of the class or a superclass, public or not; {@code null} if there is none.
	 */
	public static Field findField(Class<?> cls, String name) {
		try {
			return accessible(reflector().getField(cls, name));
		} catch (RuntimeException e) {
			logFailure("findField", cls, name, e);
		} catch (LinkageError e) {
			logFailure("findField", cls, name, e);
		}
		return null;
	}

	/**
	 * Value of the field in the target (null for a static field); {@code null} if it can't be read.
	 */
	public static Object getField(Field field, Object target) {
		if (field == null) {
			return null;
		}
		try {
			// A static field ignores the target. An instance field with a null target throws
			// NullPointerException, which is logged and gives null.
			return field.get(target);
		} catch (Exception e) {
			logFailure("getField", field.getDeclaringClass(), field.getName(), e);
		}
		return null;
	}

	/**
	 * Value of the named field of the target; {@code null} if it can't be read.
	 */
	public static Object getFieldValue(Object target, String name) {
		return getFieldValue(target, name, null);
	}

	/**
	 * Value of the named field of the target; the default if it can't be read.
	 */
	public static Object getFieldValue(Object target, String name, Object defaultValue) {
		if (target == null) {
			return defaultValue;
		}
		return getFieldValue(target, name, target.getClass(), defaultValue);
	}

	/**
	 * Value of the named field of the class (static when the target is null); the default if it can't be read.
	 */
	public static Object getFieldValue(Object target, String name, Class<?> cls, Object defaultValue) {
		if (cls == null) {
			return defaultValue;
		}
		Field field = findField(cls, name);
		// A null target can read only static fields. An instance field gives the default here,
		// without a log line.
		if (field == null || (target == null && !Modifier.isStatic(field.getModifiers()))) {
			return defaultValue;
		}
		try {
			return field.get(target);
		} catch (Exception e) {
			logFailure("getFieldValue", cls, name, e);
		}
		return defaultValue;
	}

	/**
	 * Sets the named field of the target to the value.
	 *
	 * @return whether the field was set
	 */
	public static boolean setFieldValue(String name, Object target, Object value) {
		if (target == null) {
			return false;
		}
		Field field = findField(target.getClass(), name);
		if (field == null) {
			return false;
		}
		try {
			// A value of the wrong type makes set throw IllegalArgumentException, which is logged
			// and gives false.
			field.set(target, value);
			return true;
		} catch (Exception e) {
			logFailure("setFieldValue", target.getClass(), name, e);
		}
		return false;
	}

	// ------------------------------------------------------------------ annotations

	/**
	 * The annotation of the given type name on the class (including inherited ones); {@code null} if there is none.
	 */
	public static Annotation getAnnotation(Class<?> cls, String annotationName) {
		if (cls == null) {
			return null;
		}
		for (Annotation annotation : cls.getAnnotations()) {
			// Annotations are matched by name, which needs no loaded annotation type and also
			// matches types from another class loader.
			if (annotation.annotationType().getName().equals(annotationName)) {
				return annotation;
			}
		}
		return null;
	}

	/**
	 * The class itself or its nearest superclass that is annotated with the given type name; {@code null} if there is
	 * none.
	 */
	public static Class<?> getClassAnnotatedWith(Class<?> cls, String annotationName) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			// Only annotations written on c itself count, so the class that actually carries the
			// annotation is returned.
			for (Annotation annotation : c.getDeclaredAnnotations()) {
				if (annotation.annotationType().getName().equals(annotationName)) {
					return c;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ interfaces

	/**
	 * All interfaces of the class: its own, those of its superclasses and all their superinterfaces.
	 */
	public static Set<Class<?>> getAllInterfaces(Class<?> cls) {
		// Insertion order keeps first-visit order: a class's own interfaces before those of its
		// superclasses.
		final Set<Class<?>> result = new LinkedHashSet<Class<?>>();
		forEachInterface(cls, new Callback<Class<?>>() {
			@Override
			public boolean call(Class<?> val) {
				result.add(val);
				return true;
			}
		});
		return result;
	}

	/**
	 * Names of all interfaces of the class (see {@link #getAllInterfaces(Class)}).
	 *
	 * @param simpleNames whether to give simple names instead of fully qualified ones
	 */
	public static Set<String> getAllInterfaceNames(Class<?> cls, boolean simpleNames) {
		Set<String> result = new LinkedHashSet<String>();
		for (Class<?> i : getAllInterfaces(cls)) {
			// Simple names of different interfaces can collide, and the set then keeps only one.
			result.add(simpleNames ? i.getSimpleName() : i.getName());
		}
		return result;
	}

	/**
	 * Hands every interface of the class (see {@link #getAllInterfaces(Class)}) to the callback, each once, until the
	 * callback returns {@code false}.
	 */
	public static void forEachInterface(Class<?> cls, Callback<Class<?>> callback) {
		// Interfaces reachable along several paths are handed over only once.
		Set<Class<?>> seen = new LinkedHashSet<Class<?>>();
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			// This fires only when cls is itself an interface. Its superclass is null, so the loop
			// runs once.
			if (c.isInterface() && seen.add(c) && !callback.call(c)) {
				return;
			}
			// Depth first: each interface comes before its superinterfaces, and a false from the
			// callback stops the whole walk.
			if (!forEachInterface(c.getInterfaces(), seen, callback)) {
				return;
			}
		}
	}

	private static boolean forEachInterface(Class<?>[] interfaces, Set<Class<?>> seen, Callback<Class<?>> callback) {
		for (Class<?> i : interfaces) {
			// An interface already seen is skipped along with its superinterfaces, which were
			// visited with it.
			if (seen.add(i)) {
				if (!callback.call(i) || !forEachInterface(i.getInterfaces(), seen, callback)) {
					return false;
				}
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * The method the reflector finds, else the same method declared public by the class or one of its supertypes;
	 * a failure is logged under the given name.
	 */
	private static Method lookUpMethod(ReflectorInterface reflector, String what, Class<?> cls, String name,
			Class<?>[] params) {
		// The reflector's failure is kept and logged only if the fallback also finds nothing.
		Throwable failure;
		try {
			return accessible(reflector.getMethod(cls, name, params));
		} catch (RuntimeException e) {
			failure = e;
		} catch (LinkageError e) {
			failure = e;
		}
		Method method = findPublicDeclaration(cls, name, params);
		if (method == null) {
			logFailure(what, cls, name, failure);
		}
		return method;
	}

	private static ReflectorInterface reflector() {
		return ReflectorSuppliers.caching().get();
	}

	/**
	 * A public method declared in a class that isn't public can't be called from outside; the same method declared
	 * by a public interface or superclass can. Else the method is made accessible.
	 */
	private static Method accessible(Method method) {
		// Nothing to redirect when the declaring class is public or the method isn't public; those
		// are only made accessible.
		if (method == null || Modifier.isPublic(method.getDeclaringClass().getModifiers())
				|| !Modifier.isPublic(method.getModifiers())) {
			return accessibleOrNull(method);
		}
		// Walks from the declaring class up, checking each class before its interfaces. The first
		// public type that declares the method wins.
		for (Class<?> c = method.getDeclaringClass(); c != null; c = c.getSuperclass()) {
			Method m = publicDeclaration(c, method);
			if (m != null) {
				return m;
			}
			for (Class<?> i : getAllInterfaces(c)) {
				m = publicDeclaration(i, method);
				if (m != null) {
					return m;
				}
			}
		}
		// No public declaration was found, so the original method is made accessible instead.
		return accessibleOrNull(method);
	}

	/**
	 * The reflector fails when it can't make a found method accessible (e.g. a public method of a class in a module
	 * that isn't open to us); the same method declared by a public interface or superclass can still be called.
	 */
	private static Method findPublicDeclaration(Class<?> cls, String name, Class<?>[] params) {
		try {
			// getMethod finds only public methods, including inherited ones.
			Method method = cls.getMethod(name, params);
			// The method of a public class is returned as is, without being made accessible;
			// otherwise accessible looks for a public supertype.
			return Modifier.isPublic(method.getDeclaringClass().getModifiers()) ? method : accessible(method);
		} catch (Exception e) {
			// Failures give null; the caller then logs the reflector's failure, not this one.
			return null;
		} catch (LinkageError e) {
			return null;
		}
	}

	private static Method publicDeclaration(Class<?> cls, Method method) {
		// Non-public types are skipped, since their methods are what this search routes around.
		if (!Modifier.isPublic(cls.getModifiers())) {
			return null;
		}
		try {
			return cls.getMethod(method.getName(), method.getParameterTypes());
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * Used when no public declaration can stand in; null is logged and returned if the method
	 * can't be opened.
	 */
	private static Method accessibleOrNull(Method method) {
		if (method == null) {
			return null;
		}
		try {
			return MakeAccessible.makeAccessible(method);
		} catch (RuntimeException e) {
			// e.g. a member of a module that isn't open to us
			logFailure("makeAccessible", method.getDeclaringClass(), method.getName(), e);
			return null;
		}
	}

	/**
	 * Fields have no public-declaration fallback; if the field can't be opened, null is returned.
	 */
	private static Field accessible(Field field) {
		if (field == null) {
			return null;
		}
		try {
			return MakeAccessible.makeAccessible(field);
		} catch (RuntimeException e) {
			logFailure("makeAccessible", field.getDeclaringClass(), field.getName(), e);
			return null;
		}
	}

	private static String nameOf(Object target) {
		// A class target is named as itself, matching the static lookup in invoke.
		return target instanceof Class ? ((Class<?>) target).getName() : target.getClass().getName();
	}

	private static void logFailure(String what, Class<?> cls, String member, Throwable t) {
		if (Logger.isLoggable(Logger.LogLevel.WARNING)) {
			// cls may be null when a lookup was handed a null class.
			Logger.logException(Logger.LogLevel.WARNING, LOG_PREFIX, what + " " + (cls == null ? "null" : cls.getName()) + "." + member, t);
		}
	}
}
