package com.dynatrace.agent.introspection.mongodbevent;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.mongodb.MongoDbSensor;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.mongodb.event.CommandListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

public class MongoDbEventIntrospection {

	/**
	 * Names are compared exactly against getClass().getName(), so subclasses of these builders are
	 * rejected.
	 */
	private static final List<String> CLIENT_BUILDER_CLASSES;
	static {
		ArrayList<String> fqns = new ArrayList<String>();
		fqns.add("com.mongodb.MongoClientOptions$Builder");
		fqns.add("com.mongodb.MongoClientSettings$Builder");
		CLIENT_BUILDER_CLASSES = Collections.unmodifiableList(fqns);
	}

	/** Builders that already received a SensorCommandListener; weakly referenced. */
	private static final Set<Object> INSTRUMENTED_BUILDERS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));

	/**
	 * Called when a client builder's build method is entered. The first call per builder that passes
	 * the checks adds a SensorCommandListener to that builder.
	 */
	public void MongoClientBuilderBuildEnter(@Nullable Object builderObj) {
		if (builderObj == null || !CLIENT_BUILDER_CLASSES.contains(builderObj.getClass().getName())) {
			if (DebugFlags.debugMongoDbEventIntrospectionJava) {
				Logger.logDebugF("mongodb   ", Logger.Padding.ABORT, "given object unsuitable for adding SensorCommandListener '%s'", Reflection.getObjectId(builderObj));
			}
			return;
		}

		// Add the listener only once per builder instance
		if (!INSTRUMENTED_BUILDERS.add(builderObj)) {
			return;
		}

		// Get access to "addCommandListener" method and add listener instance
		MethodAccessorInterface<Void> method = MongoDbSensor.get().getReflectiveInvoker().getVoidMethod(builderObj, "addCommandListener", CommandListener.class);
		if (method.exists()) {
			method.invoke(new SensorCommandListener());

			if (DebugFlags.debugMongoDbEventIntrospectionJava) {
				Logger.logDebugF("mongodb   ", Logger.Padding.SUCCESS, "successfully added SensorCommandListener to client-builder '%s'",
						Reflection.getObjectId(builderObj));
			}
		} else {
			if (DebugFlags.debugMongoDbEventIntrospectionJava) {
				Logger.logDebugF("mongodb   ", Logger.Padding.ABORT, "could not add SensorCommandListener to client-builder '%s'", Reflection.getObjectId(builderObj));
			}
		}
	}

}
