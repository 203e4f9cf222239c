/*
 * Obtains a servlet response's writer or output stream by calling the implementation looked up on
 * a given source class, rather than the response's most-derived override. Each lookup goes through
 * a ClassValue keyed by the source class and is invoked with Agent.callNonVirtualMethod. When no
 * MethodId is found, both methods fall back to an ordinary virtual call. getOutputStream is looked
 * up under both the javax and jakarta descriptors, so either servlet namespace is matched.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.classvalue.ClassValue;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

public final class UemInstrumentationUtils {

	/**
	 * The javax descriptor is tried first, and only a null result leads to the jakarta attempt. A
	 * final null means neither descriptor was found.
	 */
	private static final ClassValue<Agent.MethodId> METHOD_ID_GET_OUTPUTSTREAM =
			new ClassValue<Agent.MethodId>() {
				@Override
				protected Agent.MethodId initialize(Class<?> source) {
					Agent.MethodId methodId = _doInitialize(source, "()Ljavax/servlet/ServletOutputStream;");
					if (methodId == null) {
						// fall back to the jakarta signature
						methodId = _doInitialize(source, "()Ljakarta/servlet/ServletOutputStream;");
					}
					if (methodId == null && DebugFlags.debugUemIntrospectionJava) {
						Logger.log(
								Logger.LogLevel.WARNING,
								"uem       ",
								"error when fetching methodId for getOutputStream()");
					}
					return methodId;
				}

				// Turns a missing method into null so initialize can try the next descriptor;
				// other exceptions are not caught here.
				private Agent.MethodId _doInitialize(Class<?> source, String signature) {
					try {
						return Agent.lookupMethod(
								source,
								"getOutputStream",
								signature);
					} catch (NoSuchMethodException e) {
						if (DebugFlags.debugUemIntrospectionJava) {
							Logger.logException(
									Logger.LogLevel.INFO,
									"uem       ",
									"error when fetching methodId for getOutputStream(), signature=\""
											+ signature
											+ "\"",
									e);
						}
						return null;
					}
				}
			};

	/**
	 * A single descriptor suffices because PrintWriter lives in java.io under both servlet
	 * namespaces.
	 */
	private static final ClassValue<Agent.MethodId> METHOD_ID_GET_WRITER =
			new ClassValue<Agent.MethodId>() {
				@Override
				protected Agent.MethodId initialize(Class<?> source) {
					try {
						return Agent.lookupMethod(
								source,
								"getWriter",
								"()Ljava/io/PrintWriter;");
					} catch (NoSuchMethodException e) {
						if (DebugFlags.debugUemIntrospectionJava) {
							Logger.logException(
									Logger.LogLevel.WARNING,
									"uem       ",
									"error when fetching methodId for getWriter()",
									e);
						}
						return null;
					}
				}
			};

	private UemInstrumentationUtils() {}

	/**
	 * source selects whose getWriter implementation runs, so a subclass that overrides getWriter
	 * can still reach the one found on source. A missing MethodId degrades to
	 * response.getWriter(), which dispatches virtually.
	 */
	public static PrintWriter getWriterNonVirtual(
			Class<?> source, HttpServletResponse response, boolean logDebug) throws IOException {
		Agent.MethodId method = METHOD_ID_GET_WRITER.get(source);
		PrintWriter ret;
		if (method != null) {
			ret = (PrintWriter) Agent.callNonVirtualMethod(response, method);
		} else {
			if (logDebug) {
				Logger.log(
						Logger.LogLevel.WARNING,
						"uem       ",
						"unable to find MethodId for getWriter(). Falling back to direct method call.");
			}
			ret = response.getWriter();
		}
		if (logDebug) {
			Logger.logDebugF(
					"uem       ",
					"UemInstrumentationUtils.getWriterNonVirtual(source: '%s', response: %s) ==> %s",
					new Object[]{source, Reflection.getObjectId(response), Reflection.getObjectId(ret)});
		}
		return ret;
	}

	/**
	 * Same scheme as getWriterNonVirtual, applied to getOutputStream. The MethodId may come from
	 * either the javax or the jakarta descriptor.
	 */
	public static ServletOutputStream getOutputStreamNonVirtual(
			Class<?> source, HttpServletResponse response, boolean logDebug) throws IOException {
		Agent.MethodId method = METHOD_ID_GET_OUTPUTSTREAM.get(source);
		ServletOutputStream ret;
		if (method != null) {
			ret = (ServletOutputStream) Agent.callNonVirtualMethod(response, method);
		} else {
			if (logDebug) {
				Logger.log(
						Logger.LogLevel.WARNING,
						"uem       ",
						"unable to find MethodId for getOutputStream(). Falling back to direct method call.");
			}
			ret = response.getOutputStream();
		}
		if (logDebug) {
			Logger.logDebugF(
					"uem       ",
					"UemInstrumentationUtils.getOutputStreamNonVirtual(source: '%s', response: %s) ==> %s",
					new Object[]{source, Reflection.getObjectId(response), Reflection.getObjectId(ret)});
		}
		return ret;
	}
}
