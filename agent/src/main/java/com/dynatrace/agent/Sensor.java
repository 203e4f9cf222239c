package com.dynatrace.agent;

import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.util.FlagUtil;
import com.dynatrace.agent.util.json.JSONObject;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;
import com.dynatrace.agent.util.reflector.invoker.SensorLogHandler;
import com.dynatrace.agent.util.reflector.invoker.StaticReflectiveInvoker;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSuppliers;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for one agent sensor, identified by a key, a single-bit flag and an id. Every
 * instance registers itself as a configuration listener at construction, so creating one has a
 * side effect on the agent configuration.
 */
public abstract class Sensor implements AgentConfiguration.SensorConfigurationChangeListener {

	private final String sensorKey;

	private final long sensorFlag;

	private final int sensorId;

	private final String logPrefix;

	private final ReflectiveInvoker reflectiveInvoker;

	private final StaticReflectiveInvoker staticReflectiveInvoker;

	private final AtomicInteger numLoggedExceptions = new AtomicInteger(0);

	private final AtomicInteger numLoggedWarnings = new AtomicInteger(0);

	public Sensor(String sensorKey, long sensorFlag, int sensorId, String logPrefix) {
		this.sensorKey = sensorKey;
		this.sensorFlag = sensorFlag;
		this.sensorId = sensorId;
		this.logPrefix = logPrefix;
		// Each invoker gets its own SensorLogHandler bound to this sensor, so reflection failures
		// go through this sensor's throttled logging.
		this.reflectiveInvoker = new ReflectiveInvoker(ReflectorSuppliers.caching(), new SensorLogHandler(this));
		this.staticReflectiveInvoker = new StaticReflectiveInvoker(ReflectorSuppliers.caching(),
				new SensorLogHandler(this));

		// Registration passes "this" before any subclass constructor has run. A configuration
		// change arriving in that window would call handleSensorConfigurationChange on a partly
		// built subclass.
		Agent.getConfig().registerSensorConfigurationChangeListner(this);
	}

	/** Return <code>true</code> if capture is enabled for this sensor globally and for this sensor specifically */
	public boolean mayCapture() {
		// Both the per-sensor switch and the global capture switch must be on; either one alone
		// disables capture.
		return isCapture() && Agent.getConfig().isCapture();
	}

	/** Return <code>true</code> if capture is enabled for this sensor specifically */
	public boolean isCapture() {
		return Agent.getConfig().isCapturingSensor(sensorFlag);
	}

	/**
	 * Determines whether this sensor is an entry point.
	 */
	public boolean isEntryPoint() {
		return Agent.getConfig().isEntryPointSensor(sensorFlag);
	}

	public String getSensorKey() {
		return sensorKey;
	}

	/** Returns the long bitmap which represents this sensor */
	public long getSensorFlag() {
		return sensorFlag;
	}

	public int getSensorId() {
		return sensorId;
	}

	/** Returns the prefix to be used for any logging of this sensor */
	public String getLoggingPrefix() {
		return logPrefix;
	}

	/** Removes the bit this sensor instance represents from the given sensor flags if it's there */
	public long removeFrom(long sensors) {
		return FlagUtil.removeFlags(sensors, sensorFlag);
	}

	/**
	 * Returns true if exceptions and warnings of this sensor are logged without throttling and with full stack
	 * traces
	 */
	public abstract boolean isDebug();

	/** Used internally to notify the Sensor that it's config changed */
	@Override
	public final void sensorConfigurationChanged() {
		// Throwable is caught so that a failing sensor cannot stop the configuration update from
		// reaching other listeners.
		try {
			handleSensorConfigurationChange();
		} catch (Throwable e) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "agent     ",
					"Caught exception while processing config changes for sensor " + sensorKey, e);
		}
	}

	/**
	 * If a Sensor wishes to act on changes it will override this method
	 */
	protected void handleSensorConfigurationChange() {
	}

	/**
	 * @return A JSONObject with all server configuration for this sensor
	 */
	protected JSONObject getCurrentSensorConfiguration() {
		return Agent.getConfig().getSensorConfig(getSensorKey());
	}

	protected static JSONObject.JSONArray getCurrentSensorPropertiesList(JSONObject currentSensorConfiguration) {
		if (currentSensorConfiguration != null) {
			return currentSensorConfiguration.queryJSONArray("sensorProperties");
		}

		return null;
	}

	/**
	 * Flags are checked in this listing order, not in bit order, so the output follows this order.
	 * A value with no known bit set gives "-".
	 */
	public static String getActiveSensorsAsString(long activeSensors) {
		SensorStringBuilder builder = new SensorStringBuilder(activeSensors);

		builder.append(SensorConstants.FLAG_CUSTOM_SERVICE, "customservice");
		builder.append(SensorConstants.FLAG_SERVICE_CALL_ATTRIBUTES, "servicecallattribute");
		builder.append(SensorConstants.FLAG_EXCEPTION, "exception");
		builder.append(SensorConstants.FLAG_THREADING, "threading");
		builder.append(SensorConstants.FLAG_SERVLET, "servlet");
		builder.append(SensorConstants.FLAG_USER_EXPERIENCE, "uem");
		builder.append(SensorConstants.FLAG_WEBSERVICE, "webservice");
		builder.append(SensorConstants.FLAG_HTTP, "httpclient");
		builder.append(SensorConstants.FLAG_JDBC, "jdbc");
		builder.append(SensorConstants.FLAG_RMI, "rmi");
		builder.append(SensorConstants.FLAG_RMI_TAGGING, "rmitagging");
		builder.append(SensorConstants.FLAG_METRICS, "metrics");
		builder.append(SensorConstants.FLAG_THRIFT, "thrift");
		builder.append(SensorConstants.FLAG_MONGODB, "mongo");
		builder.append(SensorConstants.FLAG_NETTY, "netty");
		builder.append(SensorConstants.FLAG_CTG, "ctg");
		builder.append(SensorConstants.FLAG_JMS, "jms");
		builder.append(SensorConstants.FLAG_AMQP, "amqp");
		builder.append(SensorConstants.FLAG_MQSERIES, "mqseries");
		builder.append(SensorConstants.FLAG_AMQPRECEIVEENTRYPOINT, "receiveentrypoint_amqp");
		builder.append(SensorConstants.FLAG_JMSRECEIVEENTRYPOINT, "receiveentrypoint_jms");
		builder.append(SensorConstants.FLAG_MQSERIESRECEIVEENTRYPOINT, "receiveentrypoint_mqseries");
		builder.append(SensorConstants.FLAG_REDIS, "redis");
		builder.append(SensorConstants.FLAG_CUSTOM_METHOD, "custommethod");
		builder.append(SensorConstants.FLAG_TIBCO, "tibco");
		builder.append(SensorConstants.FLAG_AKKA, "akka");
		// This bit is 1L << 60, far above the others.
		builder.append(SensorConstants.FLAG_DEV_INTERNAL, "devinternal");

		builder.append(SensorConstants.FLAG_CQL, "cql");
		builder.append(SensorConstants.FLAG_IMSSOAPGATEWAYTAGGING, "imssoapgatewaytagging");

		builder.append(SensorConstants.FLAG_AWSLAMBDA, "awslambda");
		builder.append(SensorConstants.FLAG_KAFKA, "kafka");
		// This bit is 1L << 41, so it appears after "kafka" although its bit is higher than the
		// ones that follow.
		builder.append(SensorConstants.FLAG_KAFKA_RECEIVEENTRYPOINT, "kafkareceiveentrypoint");
		builder.append(SensorConstants.FLAG_SDK_OUTGOING_WEBREQUEST, "sdk-outweb");
		builder.append(SensorConstants.FLAG_SDK_INCOMING_WEBREQUEST, "sdk-inweb");
		builder.append(SensorConstants.FLAG_SDK_OUTGOING_REMOTECALL, "sdk-outrem");
		builder.append(SensorConstants.FLAG_SDK_INCOMING_REMOTECALL, "sdk-inrem");
		builder.append(SensorConstants.FLAG_SDK_SCAV, "sdk-scav");
		builder.append(SensorConstants.FLAG_SDK_IN_PROCESS_LINKING, "sdk-inproc");
		builder.append(SensorConstants.FLAG_AKKA_HTTP, "akka-http");
		builder.append(SensorConstants.FLAG_IMS_ITRA, "itra");
		builder.append(SensorConstants.FLAG_SDK_OUTGOING_MESSAGING, "sdk-outmsg");
		builder.append(SensorConstants.FLAG_SDK_INCOMING_MESSAGING, "sdk-inmsg");
		builder.append(SensorConstants.FLAG_SDK_CUSTOM_SERVICE, "sdk-custom");
		builder.append(SensorConstants.FLAG_SPRING_INTEGRATION, "springintegration");
		builder.append(SensorConstants.FLAG_GRPC, "grpc");
		builder.append(SensorConstants.FLAG_FLAWFINDER, "flawfinder");
		builder.append(SensorConstants.FLAG_OPENTRACING, "opentracing");
		builder.append(SensorConstants.FLAG_OPENTELEMETRY, "opentelemetry");
		builder.append(SensorConstants.FLAG_CASP_CALLCOUNTER, "casp-callcounter");
		builder.append(SensorConstants.FLAG_MB, "mb");
		builder.append(SensorConstants.FLAG_LOGENRICHMENT, "logenrichment");
		builder.append(SensorConstants.FLAG_CLOUDEVENTS, "bizevents");
		return builder.toString();
	}

	/** Helper class to build a comma separated list of labels only for the set flags */
	private static class SensorStringBuilder {

		private final StringBuilder sb = new StringBuilder();

		private final long sensors;

		public SensorStringBuilder(long sensors) {
			this.sensors = sensors;
		}

		public void append(long flag, String sensorLabel) {
			if (FlagUtil.isFlagActive(sensors, flag)) {
				if (sb.length() > 0) {
					sb.append(", ");
				}

				sb.append(sensorLabel);
			}
		}

		@Override
		public String toString() {
			// A dash stands for "none" so that log lines never show an empty field.
			if (sb.length() == 0) {
				return "-";
			}

			return sb.toString();
		}
	}

	public void logException(int logLevel, String logMessage, Throwable throwable) {
		logException(logLevel, logMessage, throwable, null);
	}

	public void logException(int logLevel, String logMessage, Throwable throwable, TraceTag traceTag) {
		/*
		 * Prevent 'too many' exceptions propagating to the log file
		 */
		int count = numLoggedExceptions.incrementAndGet();

		// Prevent flooding of the agent logfiles if a sensor is broken and we're not in debug mode
		if (isDebug() || count < 100) {
			StringBuilder msg = new StringBuilder(logMessage);

			if (traceTag != null && traceTag.isSubPathStarted()) {
				msg.append("; Current subpath: ").append(traceTag.subPath.getDebugInfo());
			}

			// Show detailed info if this is the first exception, trace all exceptions if we're in debug mode
			boolean fullStackTrace = isDebug() || (count == 1);

			Logger.logException(logLevel, logPrefix, msg.toString(), throwable, fullStackTrace);
		} else if (count == 100) {
			// finally notify one more time so we're sure we see why we stopped
			Logger.log(Logger.LogLevel.INFO, logPrefix, "Stopped logging of exceptions for " + getClass().getSimpleName());
		}
	}

	public void logThrottledWarning(String format, Object... args) {
		// don't spam the log file unless in debug mode
		int count = numLoggedWarnings.incrementAndGet();

		if (isDebug() || count < 100) {
			// Formatting happens only when the message is actually logged, so suppressed warnings
			// cost no String.format call.
			Logger.log(Logger.LogLevel.WARNING, logPrefix, String.format(format, args));
		} else if (count == 100) {
			// finally notify one more time so we're sure we see why we stopped
			Logger.log(Logger.LogLevel.INFO, logPrefix, "Stopped logging of warnings for " + getClass().getSimpleName());
		}
	}

	public ReflectiveInvoker getReflectiveInvoker() {
		return reflectiveInvoker;
	}

	public StaticReflectiveInvoker getStaticReflectiveInvoker() {
		return staticReflectiveInvoker;
	}

	/**
	 * Returns false by default; subclasses can override it to enable sampling.
	 */
	public boolean isSubPathSamplingEnabled() {
		return false;
	}

}
