/*
 * Reports the Undertow version by loading the version class through the class loader of a given
 * Undertow object and calling that class's static getVersionString method reflectively. The static
 * entry point starts detection at most once for this class, no matter how many objects are passed
 * in or how many threads call it.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.util.Reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Version detection for Undertow, read via the static getVersionString() method of the version class.
 */
public class UndertowIOVersionDetection extends BaseVersionDetector<Object> {
	
	private static final AtomicBoolean WAS_DETECTED = new AtomicBoolean(false);
	private final String versionClass;


	/**
	 * The flag is set before detection runs, so later calls never retry, even if the first attempt
	 * found no version.
	 */
	public static void detectUndertowIO(Object undertow) {
		if (WAS_DETECTED.compareAndSet(false, true)) {
			new UndertowIOVersionDetection().performDetection(undertow);
		}
	}
	
	public UndertowIOVersionDetection() {
		this("io.undertow.Version");
	}
	
	public UndertowIOVersionDetection(String versionClass) {
		this.versionClass = versionClass;
	}
	
	@Override
	boolean matches(Object undertow) {
		return undertow != null;
	}

	@Override
	protected void performDetectionInternal(Object undertow) throws Throwable {
		// The version class is resolved through the loader of the passed object rather than this
		// class's own loader.
		Class<?> clazz = undertow.getClass().getClassLoader().loadClass(this.versionClass);
		
		if (clazz != null) {
			String versionString = readVersion(clazz);
			reportVersion(versionString);
		}
	}
	
	private String readVersion(Class<?> versionClass) throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		Method getVersionStringMethod = Reflection.findMethod(versionClass, "getVersionString");
		if (getVersionStringMethod != null) {
			Object objVersion = getVersionStringMethod.invoke(null);
			// A result that is not a String, like a missing getVersionString method, yields null
			// as the version.
			return (objVersion instanceof String) ? (String) objVersion : null;
		}
		return null;
	}

	@Override
	protected ProcessGroupTechType getProcessGroupTechType() {
		return ProcessGroupTechType.UNDERTOW_IO;
	}
	
}
