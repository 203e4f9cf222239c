/*
 * Works out, for a callback class, the reflection data needed to proxy it. The driver's
 * SingleResultCallback interface is loaded through that class's own loader without being
 * initialized, and data is returned only when that type is an interface the class implements.
 * Every other outcome, including a load failure, gives null, which the wrapper factory takes to
 * mean "cannot wrap".
 */
package com.dynatrace.agent.introspection.mongodb;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

/**
 * Responsible for reflection: {@link SingleResultCallbackReflectionInfo}
 */
final class SingleResultCallbackClassValue extends com.dynatrace.agent.util.classvalue.ClassValue<SingleResultCallbackReflectionInfo> {

	@Override
	protected SingleResultCallbackReflectionInfo initialize(Class<?> type) {
		try {
			// The type's own loader is used because an interface loaded by another loader would be
			// a different Class object, and isAssignableFrom would fail.
			Class<?> mongoSingleCallbackInterface = Class.forName("com.mongodb.async.SingleResultCallback", false, type.getClassLoader());
			if (!mongoSingleCallbackInterface.isInterface()) {
				if (DebugFlags.debugMongoDbIntrospectionJava) {
					Mongo3AsyncIntrospection.logNegative("com.mongodb.async.SingleResultCallback is not a interface");
				}
				return null;
			}
			if (!mongoSingleCallbackInterface.isAssignableFrom(type)) {
				if (DebugFlags.debugMongoDbIntrospectionJava) {
					Mongo3AsyncIntrospection.logNegative(type.getName() + " not instanceof com.mongodb.async.SingleResultCallback");
				}
				return null;
			}
			return new SingleResultCallbackReflectionInfo(mongoSingleCallbackInterface);
		} catch (Exception e) {
			MongoDbSensor.get().logException(Logger.LogLevel.WARNING, "SingleResultCallbackClassValue", e);
			return null;
		}
	}
}
