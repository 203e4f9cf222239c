/*
 * Reads request and trace ids from an SDK response metadata object through reflective methods
 * bound once in the constructor. The request id comes from requestId() and, if that is null, empty
 * or "UNKNOWN", from the "X-Amzn-RequestId" header. The trace id comes only from a header. Each
 * header lookup retries the lower-cased name when the first answer is null, empty or "UNKNOWN".
 */
package com.dynatrace.agent.introspection.awslambda;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

public class LambdaResponseMetadataAccessor {

	private final static String VALUE_UNKNOWN = "UNKNOWN";

	private final MethodAccessorInterface<String> getValue;
	private final MethodAccessorInterface<String> getRequestId;
	private final boolean logDebug;

	public LambdaResponseMetadataAccessor(Object metadata, boolean logDebug) {
		this.getValue = AWSLambdaSensor.get().getReflectiveInvoker().getMethod(String.class, metadata, "getValue", String.class);
		this.getRequestId = AWSLambdaSensor.get().getReflectiveInvoker().getMethod(String.class, metadata, "requestId");
		this.logDebug = logDebug;
	}

	public String getRequestId() throws IllegalAccessException, InvocationTargetException {
		String result = getRequestId.invoke();
		if (StringUtils.isNullOrEmpty(result) || VALUE_UNKNOWN.equals(result)) {
			result = getResponseHeader("X-Amzn-RequestId");
		}
		if (logDebug) {
			Logger.logDebugF("awslambda ", Logger.Padding.INFO, "LambdaResponseMetadataAccessor.requestId() --> '%s'", result);
		}
		return result;
	}

	public String getTraceId() throws IllegalAccessException, InvocationTargetException {
		return getResponseHeader("X-Amzn-Trace-Id");
	}

	/**
	 * Only the exact and lower-cased names are tried; a second "UNKNOWN" or null answer is
	 * returned as it is.
	 */
	private String getResponseHeader(String headerName) {
		String result = getValue.invoke(headerName);
		if (StringUtils.isNullOrEmpty(result) || VALUE_UNKNOWN.equals(result)) {
			result = getValue.invoke(headerName.toLowerCase(Locale.ROOT));
		}
		if (logDebug) {
			Logger.logDebugF("awslambda ", Logger.Padding.INFO, "LambdaResponseMetadataAccessor.getValue('%s') --> '%s'", headerName, result);
		}
		return result;
	}

}
