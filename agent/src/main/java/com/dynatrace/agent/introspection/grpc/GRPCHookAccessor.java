package com.dynatrace.agent.introspection.grpc;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;

/**
 * Helper to set and retrieve hooks on an object. The field name has to be passed to the constructor.
 *
 * @param <HOOK> Type of the hooked object's field. Used by the cast when we retrieve the object.
 */
public final class GRPCHookAccessor<HOOK> {

	/**
	 * The target classes need a field with this name; without it, setHook and getHook only log.
	 */
	private final String fieldName;
	private final Class<HOOK> hookClass;

	GRPCHookAccessor(String fieldName, Class<HOOK> hookClass) {
		this.fieldName = fieldName;
		this.hookClass = hookClass;
	}

	/**
	 * Not thread-safe!
	 *
	 * @param hook the object to be set onto the hookedObject.
	 * @param hookedObject the object where hook is set onto.
	 */
	public final void setHook(HOOK hook, Object hookedObject) {
		if (GRPCSensor.get().isDebug()) {
			Logger.logDebugF("grpc      ", Logger.Padding.INFO, "set %s '%s' onto '%s'", hookClass.getSimpleName(),
					hook, Reflection.getObjectId(hookedObject));
		}

		final FieldAccessorInterface<Object> fieldAccessor =
				GRPCSensor.get().getReflectiveInvoker().getField(Object.class, hookedObject, fieldName);
		if (!fieldAccessor.exists()) {
			Logger.log(Logger.LogLevel.WARNING, "grpc      ",
					String.format("did not find field '%s' on hookedObject '%s'", fieldName,
							Reflection.getObjectId(hookedObject)));
			return;
		}
		fieldAccessor.set(hook);
	}

	/**
	 * Retrieve the hook from this hookedObject. Unfortunately the field has to exist for this to work.
	 *
	 * @return can return null. Otherwise the method will return an object of <code>HOOK</code>.
	 */
	public final HOOK getHook(Object hookedObject) {
		final FieldAccessorInterface<Object> fieldAccessor =
				GRPCSensor.get().getReflectiveInvoker().getField(Object.class, hookedObject, fieldName);
		if (!fieldAccessor.exists()) {
			Logger.log(Logger.LogLevel.WARNING, "grpc      ", String.format("did not find field '%s' on %s '%s'", fieldName, hookClass.getSimpleName(),
					Reflection.getObjectId(hookedObject)));
			return null;
		}
		final Object hookObject = fieldAccessor.get();
		// isInstance is false for null, so an unset field returns null without logging. Only a
		// value of the wrong type is logged.
		if (hookClass.isInstance(hookObject)) {
			if (GRPCSensor.get().isDebug()) {
				Logger.logDebugF("grpc      ", Logger.Padding.SUCCESS, "read %s '%s' from '%s'",
						hookClass.getSimpleName(), hookObject.toString(), Reflection.getObjectId(hookedObject));
			}
			return (HOOK) hookObject;
		} else if (hookObject != null) {
			Logger.log(Logger.LogLevel.WARNING, "grpc      ", String.format("  - did not find valid %s on '%s'; was '%s'",
					hookClass.getSimpleName(), Reflection.getObjectId(hookedObject), hookObject));
		}

		return null;
	}
}
