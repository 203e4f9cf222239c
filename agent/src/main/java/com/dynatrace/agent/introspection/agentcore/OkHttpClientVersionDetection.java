package com.dynatrace.agent.introspection.agentcore;

import static com.dynatrace.agent.introspection.agentcore.ProcessGroupTechType.OKHTTP;
import static com.dynatrace.agent.introspection.agentcore.TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed;
import static com.dynatrace.agent.introspection.agentcore.TechnologyDetectionIntrospectionUtils.reportDetectedVersion;
import static com.dynatrace.agent.util.Reflection.getFieldValue;
import static com.dynatrace.agent.util.StringUtils.nullToEmpty;

import com.dynatrace.agent.util.Reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Detect the version of the OkHttp client by reading the version string from the Version class
 */
public class OkHttpClientVersionDetection {

	/**
	 * Set when the first attempt ends, whatever its outcome, so later requests skip the class
	 * lookup entirely.
	 */
	static boolean okHttpClientVersionDetected = false;

	private static final String VERSION_CLASS = "okhttp3.internal.Version";
	private static final String OKHTTP_CLASS = "okhttp3.OkHttp";

	static void detectOkHttpClientVersion(Object request) {
		detectOkHttpClientVersion(request, VERSION_CLASS, OKHTTP_CLASS);
	}

	/**
	 * We search the classloader of the request for the following classes in the
	 * given order:
	 * <ol>
	 * <li>{@code okhttp3.internal.Version}</li>
	 * <li>{@code okhttp3.OkHttp}</li>
	 * </ol>
	 *
	 * The first class found is where we expect to find the version number. We read
	 * the version from a static {@code userAgent()} method, then from a static
	 * {@code userAgent} field and finally from the static field {@code VERSION}.
	 */
	static void detectOkHttpClientVersion(Object request, String... classNames) {
		// A null request has no class loader to search, so it returns without marking detection as
		// done.
		if (okHttpClientVersionDetected || request == null) {
			return;
		}
		try {
			// Null when none of the names resolve; then nothing is reported or logged, but the
			// flag below is still set.
			Class<?> versionClass = loadClass(request, classNames);
			if (versionClass != null) {
				String okHttpClientVersion = readVersion(versionClass);
				if (okHttpClientVersion != null) {
					reportDetectedVersion(OKHTTP, extractVersion(okHttpClientVersion));
				} else {
					logVersionDetectionFailed(OKHTTP,
							String.format("no version information found in class '%s'", versionClass.getCanonicalName()));
				}
			}
		} catch (Throwable t) {
			TechnologyDetectionIntrospectionUtils.logVersionDetectionException(OKHTTP, t);
		} finally {
			// Runs after success, failure and exceptions alike, so a failed attempt is not retried
			// on later requests.
			okHttpClientVersionDetected = true;
		}
	}

	/**
	 * Load a class from the {@code request} classloader. The method returns the
	 * first found class from {@code classNames}
	 */
	private static Class<?> loadClass(Object request, String... classNames) {
		for (String className : classNames) {
			try {
				// A request class from the bootstrap loader yields a null loader; the resulting
				// exception is caught and logged by the caller.
				return request.getClass().getClassLoader().loadClass(className);
			} catch (ClassNotFoundException e) {
				// continue searching
			}
		}
		return null;
	}

	/**
	 * Read the version string from the given {@code versionClass}
	 */
	private static String readVersion(Class<?> versionClass)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Version#userAgent()
		Method userAgentMethod = Reflection.findMethod(versionClass, "userAgent");
		if (userAgentMethod != null) {
			// The method is static, so it is invoked without a target. A non-String result gives
			// null without trying the fields.
			final Object objVersion = userAgentMethod.invoke(null);
			return objVersion instanceof String ? (String) objVersion : null;
		}

		// Version#userAgent
		Object userAgentFieldValue = getFieldValue(null, "userAgent", versionClass, null);
		if (userAgentFieldValue != null) {
			return (String) userAgentFieldValue;
		}

		// Version#VERSION
		Object versionFieldValue = getFieldValue(null, "VERSION", versionClass, null);
		return versionFieldValue instanceof String ? (String) versionFieldValue : null;
	}

	/**
	 * extract the version from the string given. Format is typically:
	 *
	 * <pre>
	 * OkHttp/4.3.1
	 * </pre>
	 *
	 * where we extract just the version {@code 4.3.1}
	 */
	private static String extractVersion(String versionString) {
		versionString = nullToEmpty(versionString);
		// Example: "OkHttp/4.3.1" gives "4.3.1". A string without '/' is returned whole, and null
		// becomes "".
		int slashIdx = versionString.lastIndexOf('/');
		return slashIdx > -1 ? versionString.substring(slashIdx + 1) : versionString;
	}

}
