/*
 * Reads a client's region by walking its fields reflectively: clientConfiguration, then its
 * attributes object, then that object's attributes map. fromClient returns null as soon as one
 * field is missing. getRegion looks the region up in the map under the AWS_REGION constant of
 * AwsClientOption, loaded through the caller's class loader, and reads the "id" field of the
 * entry.
 */
package com.dynatrace.agent.introspection.awslambda;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.Map;

public class SdkClientConfigurationAccessor {

	/**
	 * Cached key shared by every instance; it stays null until a lookup succeeds, so the class
	 * load is retried on each call until then.
	 */
	static Object regionKey = null;
	private final Map<?, ?> attributes;
	private final boolean logDebug;

	public static SdkClientConfigurationAccessor fromClient(Object lambdaClient, final boolean logDebug)
	{
		final SdkClientConfigurationAccessor sdkClientConfiguration = fromClient(lambdaClient, AWSLambdaSensor.get().getReflectiveInvoker(), logDebug);
		if (logDebug) {
			Logger.logDebugF("awslambda ", Logger.Padding.INFO, "SdkClientConfigurationAccessor.fromClient('%s') --> '%s'", Reflection.getObjectId(lambdaClient), Reflection.getObjectId(sdkClientConfiguration));
		}
		return sdkClientConfiguration;
	}

	/**
	 * Each of the three field steps must exist; the first missing one logs and returns null, so
	 * callers must handle a null accessor.
	 */
	private static SdkClientConfigurationAccessor fromClient(Object lambdaClient, ReflectiveInvoker reflectiveInvoker, final boolean logDebug) {

		final FieldAccessorInterface<Object> clientConfigurationField = reflectiveInvoker.getField(Object.class, lambdaClient, "clientConfiguration");
		if (!clientConfigurationField.exists()) {
			if (logDebug) { Logger.logDebugF("awslambda ", Logger.Padding.ABORT, "could not find field 'clientConfiguration' on client '%s'", Reflection.getObjectId(lambdaClient)); }
			return null;
		}

		final FieldAccessorInterface<Object> attributesMapField = reflectiveInvoker.getField(Object.class, clientConfigurationField.get(), "attributes");
		if (!attributesMapField.exists()) {
			if (logDebug) { Logger.logDebugF("awslambda ", Logger.Padding.ABORT, "could not find field 'attributes' on sdkClientConfiguration '%s'", Reflection.getObjectId(clientConfigurationField.get())); }
			return null;
		}

		final FieldAccessorInterface<Map> map = reflectiveInvoker.getField(Map.class, attributesMapField.get(), "attributes");
		if (!map.exists()) {
			if (logDebug) { Logger.logDebugF("awslambda ", Logger.Padding.ABORT, "could not find field 'attributes' on attributesMap '%s'", Reflection.getObjectId(attributesMapField.get())); }
			return null;
		}

		return new SdkClientConfigurationAccessor(map.get(), logDebug);
	}

	private SdkClientConfigurationAccessor(Map<?, ?> attributes, final boolean logDebug) {
		this.attributes = attributes;
		this.logDebug = logDebug;
	}

	/**
	 * Returns null when the key cannot be found or the map has no entry for it; otherwise the
	 * entry's "id" field.
	 */
	public String getRegion(ClassLoader classLoader) {
		String regionId = null;
		final Object key = getRegionKey(classLoader);
		if (key != null) {
			final Object regionObj = attributes.get(regionKey);
			if (regionObj != null) {
				regionId = AWSLambdaSensor.get().getReflectiveInvoker().getField(String.class, regionObj, "id").get();
			}
		}
		if (logDebug) {
			Logger.logDebugF("awslambda ", Logger.Padding.INFO, "SdkClientConfigationAccessor.getRegion(...) --> '%s'", regionId);
		}
		return regionId;
	}

	/**
	 * A ClassNotFoundException is logged and swallowed, leaving the result null rather than
	 * failing the region lookup.
	 */
	private Object getRegionKey(ClassLoader classLoader) {
		if (regionKey == null) {
			try {
				final Class<?> awsClientOptionClass = classLoader.loadClass("software.amazon.awssdk.awscore.client.config.AwsClientOption");
				final FieldAccessorInterface<Object> regionKeyField = AWSLambdaSensor.get().getStaticReflectiveInvoker().getField(Object.class, awsClientOptionClass, "AWS_REGION");
				if (regionKeyField.exists()) {
					regionKey = regionKeyField.get();
					if (logDebug && regionKey != null) { Logger.logDebugF("awslambda ", Logger.Padding.SUCCESS, "found AWS region key: '%s'", regionKey); }
				}
			} catch (ClassNotFoundException e) {
				if (logDebug) { Logger.logDebugF("awslambda ", Logger.Padding.ABORT, "could not load regionKey fom AwsClientOption: %s", e.getMessage()); }
			}
		}
		return regionKey;
	}

}
