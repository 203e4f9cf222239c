package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.states.SensorStateThreadLocal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The Singleton {@link Sensor} of the Real User Experience (UEM) capability.
 * 
 * Component: com.compuware.apm.knowledgesensor.java.userexperience
 * 
 * */
@GraalNativeInitializeAtBuildTime
public final class UemSensor extends Sensor {

	/**
	 * Client-disconnect exceptions from Jetty and Tomcat, identified by class name; they are
	 * logged only in debug mode.
	 */
	private static final Set<String> EXCEPTION_FQNS_NOT_LOGGED;
	static {
		Set<String> exceptionFqns = new HashSet<String>();
		exceptionFqns.add("org.eclipse.jetty.io.EofException");
		exceptionFqns.add("org.apache.catalina.connector.ClientAbortException");
		EXCEPTION_FQNS_NOT_LOGGED = Collections.unmodifiableSet(exceptionFqns);
	}
	
	/**
	 * singleton instance of this sensor
	 */
	private static final UemSensor instance = new UemSensor();
	
	/**
	 * @return the singleton instance of the UEM sensor
	 */
	public static UemSensor get() {
		return instance;
	}
	
	
	private final SensorStateThreadLocal<UemState> state;
	
	/**
	 * Hide the standard constructor to prevent creating new instances of this.
	 */
	private UemSensor() {
		// The logging prefix is padded to a fixed width of ten characters, matching the "uem
		// " prefix used in all the log calls.
		super(SensorConstants.KEY_JAVA_USER_EXPERIENCE, SensorConstants.FLAG_USER_EXPERIENCE, -1, "uem       ");
		// Each trace tag gets its own fresh UemState, created on first access.
		this.state = new SensorStateThreadLocal<UemState>() {
			@Override
			public UemState initialValue() {
				return new UemState();
			}
		};
	}
	
	@Override
	public boolean isDebug() {
		return DebugFlags.debugUemIntrospectionJava;
	}
	
	/**
	 * 
	 * @param tag the tag of the relevant thread.
	 * @return an instance of the {@link UemState} corresponding to the given tag.
	 */
	public static UemState getState(TraceTag tag) {
		return instance.state.getOrCreate(tag);
	}

	/**
	 * resets the uem state of the given tag by a fresh new instance
	 * of the thread-local {@link UemState} instance. 
	 */
	public static void resetUemState(TraceTag tag) {
		instance.state.resetState(tag);
	}

	
	@Override
	protected void handleSensorConfigurationChange() {
		// do nothing ...
	}
	
	/**
	 * Log an exception only if it's {@link #isDebug()} or the FQN class name of the classes {@link Throwable} is not part 
	 * of the defined exceptions to be not Logged ({@link #EXCEPTION_FQNS_NOT_LOGGED}).
	 * */
	public void logException(Throwable throwable, String message) {
		// Compares exact class names only, so subclasses of the listed exceptions are still
		// logged.
		if(throwable != null && EXCEPTION_FQNS_NOT_LOGGED.contains(throwable.getClass().getName())) {
			if(isDebug()) {
				Logger.logException(Logger.LogLevel.WARNING, "uem       ", message, throwable, isDebug());
			}
		} else {
			logException(Logger.LogLevel.WARNING, message, throwable);
		}
	}


}
