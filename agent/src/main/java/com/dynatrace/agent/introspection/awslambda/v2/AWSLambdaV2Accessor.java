/*
 * Reads Lambda request and response data for version 2 of the SDK by reflection: the function name
 * and client context come from same-named no-argument methods on the request, the region from the
 * client's SDK configuration, and request and trace IDs from the response metadata. The client
 * context is written back by setting the request's field directly rather than calling a method.
 * Each getter logs its result at debug level when asked to.
 */
package com.dynatrace.agent.introspection.awslambda.v2;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.awslambda.AWSLambdaAccessor;
import com.dynatrace.agent.introspection.awslambda.AWSLambdaSensor;
import com.dynatrace.agent.introspection.awslambda.LambdaResponseMetadataAccessor;
import com.dynatrace.agent.introspection.awslambda.SdkClientConfigurationAccessor;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.classvalue.MethodClassValue;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;

import java.lang.reflect.InvocationTargetException;

public class AWSLambdaV2Accessor implements AWSLambdaAccessor {
	/**
	 * Each MethodClassValue names a no-argument method invoked on whatever object is passed in;
	 * functionName and clientContext are called on the request, responseMetadata on the response.
	 */
	private final MethodClassValue<String> getFunctionName = new MethodClassValue<>("functionName");
	private final MethodClassValue<String> getClientContext = new MethodClassValue<>("clientContext");
	private final MethodClassValue<Object> getResponseMetadata = new MethodClassValue<>("responseMetadata");

	@Override
	public String getFunctionName(Object client, Object request, boolean logDebug) throws Exception {
		String functionName = this.getFunctionName.invoke(request, Reflection.NO_ARGUMENTS);

		if (logDebug) {
			Logger.logDebugF("awslambda ", Logger.Padding.INFO, "AWSLambdaV2Accessor.getFunctionName(...) -> '%s'", functionName);
		}

		return functionName;
	}

	@Override
	public String getClientContext(Object request, boolean logDebug) throws Exception {
		String clientContext = this.getClientContext.invoke(request, Reflection.NO_ARGUMENTS);

		if (logDebug) {
			Logger.logDebugF("awslambda ", Logger.Padding.INFO, "AWSLambdaV2Accessor.getClientContext(...) -> '%s'", clientContext);
		}

		return clientContext;
	}

	@Override
	public String getRegion(Object client, Object request, boolean logDebug) throws Exception {
		String region = null;

		SdkClientConfigurationAccessor sdkClientConfiguration = getSdkClientConfiguration(client, logDebug);
		// Without a configuration the region stays null and is returned as such; otherwise the
		// client's own class loader is handed to the configuration to read the region.
		if (sdkClientConfiguration != null) {
			region = sdkClientConfiguration.getRegion(client.getClass().getClassLoader());
		}

		if (logDebug) {
			Logger.logDebugF("awslambda ", Logger.Padding.INFO, "AWSLambdaV2Accessor.getRegion(...) -> '%s'", region);
		}

		return region;
	}

	@Override
	public String getRequestIdFromResponse(Object response, boolean logDebug) throws Exception {
		// Each response ID getter builds a new metadata wrapper, so reading both the request ID
		// and the trace ID invokes responseMetadata twice.
		String requestId = getResponseMetadata(response, logDebug).getRequestId();

		if (logDebug) {
			Logger.logDebugF("awslambda ", Logger.Padding.INFO, "AWSLambdaV2Accessor.getRequestIdFromResponse(...) -> '%s'", requestId);
		}

		return requestId;
	}

	@Override
	public String getTraceIdFromResponse(Object response, boolean logDebug) throws Exception {
		String traceId = getResponseMetadata(response, logDebug).getTraceId();

		if (logDebug) {
			Logger.logDebugF("awslambda ", Logger.Padding.INFO, "AWSLambdaV2Accessor.getTraceIdFromResponse(...) -> '%s'", traceId);
		}

		return traceId;
	}

	@Override
	public void setClientContext(Object request, String newClientContext, boolean logDebug) throws Exception {
		// The field is set through the sensor's reflective invoker by name; logDebug is not
		// consulted and nothing is logged.
		FieldAccessorInterface<String> field = AWSLambdaSensor.get().getReflectiveInvoker().getField(String.class, request, "clientContext");
		field.set(newClientContext);
	}

	private LambdaResponseMetadataAccessor getResponseMetadata(Object response, boolean logDebug) throws IllegalAccessException, InvocationTargetException {
		return new LambdaResponseMetadataAccessor(this.getResponseMetadata.invoke(response, Reflection.NO_ARGUMENTS), logDebug);
	}

	private SdkClientConfigurationAccessor getSdkClientConfiguration(Object client, boolean logDebug) {
		return SdkClientConfigurationAccessor.fromClient(client, logDebug);
	}

	@Override
	public int getMajorVersion() {
		return 2;
	}
}
