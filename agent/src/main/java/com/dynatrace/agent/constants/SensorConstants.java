/*
 * Holds the agent's sensor vocabulary as three parallel sets of constants: dotted string keys,
 * integer sensor IDs and single-bit long flags. Nothing in this class ties a key to its ID or
 * flag. The three line up only through matching names such as KEY_JAVA_JDBC, SENSOR_ID_JDBC and
 * FLAG_JDBC, and some names appear in only one or two sets. Every member is a compile-time
 * constant, so code compiled against these values holds inlined copies and must be rebuilt when a
 * value here changes.
 */
package com.dynatrace.agent.constants;

/**
 * Being final with a private constructor, the class can be neither subclassed nor instantiated and
 * serves only as a namespace for static constants.
 */
public final class SensorConstants {

	public static final String KEY_JAVA_AGENTCORE = "com.compuware.apm.knowledgesensor.java.agentcore";
	/**
	 * Unlike the other keys this one ends in a dot, so it is a stem rather than a complete key and
	 * only forms a full key once text follows the dot.
	 */
	public static final String KEY_JAVA_CUSTOM_METHOD_PREFIX = "com.compuware.apm.knowledgesensor.java.method.";
	public static final String KEY_JAVA_METRICS = "com.compuware.apm.knowledgesensor.java.metrics";
	public static final String KEY_JAVA_DEV_INTERNAL = "com.compuware.apm.knowledgesensor.java.devinternal";
	/**
	 * These two keys use the stem "userdefinedsensor.AGENT_TYPE_JAVA." instead of
	 * "knowledgesensor.java.", so a test for the common knowledge-sensor stem does not match them.
	 */
	public static final String KEY_JAVA_CUSTOM_SERVICE = "com.compuware.apm.userdefinedsensor.AGENT_TYPE_JAVA.customservice";
	public static final String KEY_JAVA_SERVICE_CALL_ATTRIBUTES = "com.compuware.apm.userdefinedsensor.AGENT_TYPE_JAVA.customserviceattribute";
	public static final String KEY_JAVA_THREADING = "com.compuware.apm.knowledgesensor.java.threading";
	public static final String KEY_JAVA_EXCEPTION = "com.compuware.apm.knowledgesensor.java.exception";
	public static final String KEY_JAVA_USER_EXPERIENCE = "com.compuware.apm.knowledgesensor.java.userexperience";
	public static final String KEY_JAVA_SERVLET = "com.compuware.apm.knowledgesensor.java.servlet";
	public static final String KEY_JAVA_NETTY = "com.compuware.apm.knowledgesensor.java.netty";
	public static final String KEY_JAVA_WEBSERVICE = "com.compuware.apm.knowledgesensor.java.webservice";
	public static final String KEY_JAVA_HTTP = "com.compuware.apm.knowledgesensor.java.http";
	public static final String KEY_JAVA_JDBC = "com.compuware.apm.knowledgesensor.java.jdbc";
	public static final String KEY_JAVA_MONGODB = "com.compuware.apm.knowledgesensor.java.nosql.mongodb";
	public static final String KEY_JAVA_RMI = "com.compuware.apm.knowledgesensor.java.rmi";
	public static final String KEY_JAVA_RMI_TAGGING = "com.compuware.apm.knowledgesensor.java.rmitagging";
	public static final String KEY_JAVA_THRIFT = "com.compuware.apm.knowledgesensor.java.thrift";
	/**
	 * KEY_JAVA_AKKA is a plain string prefix of KEY_JAVA_AKKA_HTTP, so a startsWith test against
	 * the Akka key also matches the Akka HTTP key; only equals keeps the two apart.
	 */
	public static final String KEY_JAVA_AKKA = "com.compuware.apm.knowledgesensor.java.akka";
	/**
	 * Each messaging key is likewise a string prefix of its receive-entry-point key, for example
	 * "...messaging.jms" begins "...messaging.jmsreceiveentrypoint", and the same holds for the
	 * amqp, mqseries and kafka keys.
	 */
	public static final String KEY_JAVA_JMS = "com.compuware.apm.knowledgesensor.java.messaging.jms";
	public static final String KEY_JAVA_MQSERIES = "com.compuware.apm.knowledgesensor.java.messaging.mqseries";
	public static final String KEY_JAVA_AMQP = "com.compuware.apm.knowledgesensor.java.messaging.amqp";
	public static final String KEY_JAVA_AMQPRECEIVEENTRYPOINT = "com.compuware.apm.knowledgesensor.java.messaging.amqpreceiveentrypoint";
	public static final String KEY_JAVA_JMSRECEIVEENTRYPOINT = "com.compuware.apm.knowledgesensor.java.messaging.jmsreceiveentrypoint";
	public static final String KEY_JAVA_MQSERIESRECEIVEENTRYPOINT = "com.compuware.apm.knowledgesensor.java.messaging.mqseriesreceiveentrypoint";
	public static final String KEY_JAVA_TIBCO = "com.compuware.apm.knowledgesensor.java.messaging.tibco";
	public static final String KEY_JAVA_REDIS = "com.compuware.apm.knowledgesensor.java.externalcalls.redis";
	public static final String KEY_JAVA_CQL = "com.compuware.apm.knowledgesensor.java.cql";
	public static final String KEY_JAVA_IMSSOAPGATEWAYTAGGING = "com.compuware.apm.knowledgesensor.java.imssoapgatewaytagging";
	public static final String KEY_JAVA_AWSLAMBDA = "com.compuware.apm.knowledgesensor.java.awslambda";
	public static final String KEY_JAVA_KAFKA = "com.compuware.apm.knowledgesensor.java.messaging.kafka";
	public static final String KEY_JAVA_KAFKA_RECEIVEENTRYPOINT = "com.compuware.apm.knowledgesensor.java.messaging.kafkareceiveentrypoint";
	public static final String KEY_JAVA_CTG_V2 = "com.compuware.apm.knowledgesensor.java.ctg_v2";
	public static final String KEY_JAVA_AKKA_HTTP = "com.compuware.apm.knowledgesensor.java.akka.http";
	public static final String KEY_JAVA_IMS_ITRA = "com.compuware.apm.knowledgesensor.java.itra";
	public static final String KEY_JAVA_SPRING_INTEGRATION = "com.compuware.apm.knowledgesensor.java.springintegration";
	public static final String KEY_JAVA_GRPC = "com.compuware.apm.knowledgesensor.java.grpc";
	public static final String KEY_JAVA_OPENTRACING = "com.compuware.apm.knowledgesensor.java.opentracing";
	public static final String KEY_JAVA_OPENTELEMETRY = "com.compuware.apm.knowledgesensor.java.opentelemetry";
	/**
	 * The four keys after this one extend it with ".sink." or ".source." segments, so each begins
	 * with the whole KEY_JAVA_FLAWFINDER string; only this key has a flag, and none of the five
	 * has a sensor ID.
	 */
	public static final String KEY_JAVA_FLAWFINDER = "com.compuware.apm.knowledgesensor.java.casp.flawfinder";
	public static final String KEY_JAVA_FLAW_FINDER_JNDI_SINK = "com.compuware.apm.knowledgesensor.java.casp.flawfinder.sink.jndi";
	public static final String KEY_JAVA_FLAW_FINDER_SQL_SINK = "com.compuware.apm.knowledgesensor.java.casp.flawfinder.sink.sql";
	public static final String KEY_JAVA_FLAW_FINDER_CMD_SINK = "com.compuware.apm.knowledgesensor.java.casp.flawfinder.sink.cmd";
	public static final String KEY_JAVA_FLAW_FINDER_HTTP_SERVLET_SOURCE = "com.compuware.apm.knowledgesensor.java.casp.flawfinder.source.httpservlet";
	public static final String KEY_JAVA_CASP_CALLCOUNTER = "com.compuware.apm.knowledgesensor.java.casp.callcounter";
	public static final String KEY_JAVA_MB = "com.compuware.apm.knowledgesensor.java.mb";
	public static final String KEY_JAVA_LOGENRICHMENT = "com.compuware.apm.knowledgesensor.java.logenrichment";

	/**
	 * This key uses neither stem above and has no matching sensor ID or flag in this class.
	 */
	public static final String KEY_BIZEVENTS_HTTP_INCOMING = "bizevents.http.incoming";

	/**
	 * The ten SDK keys below are built by concatenating this stem, and because both operands are
	 * constants the results stay compile-time constants, for example KEY_SDK_DATABASE is
	 * "sdk.database"; changing the stem renames all ten at once.
	 */
	public static final String ONEAGENTSDK_SENSOR_PREFIX = "sdk.";
	public static final String KEY_SDK_OUTGOING_WEBREQUEST = ONEAGENTSDK_SENSOR_PREFIX + "outgoing.webrequest";
	public static final String KEY_SDK_INCOMING_WEBREQUEST = ONEAGENTSDK_SENSOR_PREFIX + "incoming.webrequest";
	public static final String KEY_SDK_OUTGOING_REMOTECALL = ONEAGENTSDK_SENSOR_PREFIX + "outgoing.remotecall";
	public static final String KEY_SDK_INCOMING_REMOTECALL = ONEAGENTSDK_SENSOR_PREFIX + "incoming.remotecall";
	public static final String KEY_SDK_DATABASE = ONEAGENTSDK_SENSOR_PREFIX + "database";
	public static final String KEY_SDK_SCAV = ONEAGENTSDK_SENSOR_PREFIX + "scav";
	public static final String KEY_SDK_OUTGOING_MESSAGING = ONEAGENTSDK_SENSOR_PREFIX + "outgoing.messaging";
	public static final String KEY_SDK_INCOMING_MESSAGING = ONEAGENTSDK_SENSOR_PREFIX + "incoming.messaging";
	public static final String KEY_SDK_IN_PROCESS_LINKING = ONEAGENTSDK_SENSOR_PREFIX + "inprocesslinking";
	public static final String KEY_SDK_CUSTOM_SERVICE = ONEAGENTSDK_SENSOR_PREFIX + "customservice";

	/** Specifies a need to reset some of the currently enabled sensors */
	public static final byte SENSOR_ID_FORCED_RESET = -2;
	public static final byte SENSOR_ID_UNKNOWN = -1;

	/**
	 * IDs are not consecutive: 5, 6, 14, 15, 17, 21, 24, 33, 34 and 36 to 38 are unused, and the
	 * SDK IDs start separately at 180.
	 */
	public static final int SENSOR_ID_RMI = 0;
	public static final int SENSOR_ID_HTTP = 1;
	public static final int SENSOR_ID_JMS = 2;
	public static final int SENSOR_ID_THREADING = 3;
	public static final int SENSOR_ID_DEV_INTERNAL = 4;
	public static final int SENSOR_ID_WEBSERVICE = 7;
	public static final int SENSOR_ID_MQSERIES = 8;
	public static final int SENSOR_ID_THRIFT = 9;
	/**
	 * SENSOR_ID_DEFAULT has no matching key or flag in this class.
	 */
	public static final int SENSOR_ID_DEFAULT = 10;
	public static final int SENSOR_ID_SERVLET = 11;
	public static final int SENSOR_ID_JDBC = 12;
	public static final int SENSOR_ID_NETTY = 13;
	public static final int SENSOR_ID_CTG = 16;
	public static final int SENSOR_ID_EXCEPTION = 18;

	public static final int SENSOR_ID_MONGODB = 19;
	public static final int SENSOR_ID_RMI_TAGGING = 20;
	public static final int SENSOR_ID_CUSTOM_SERVICE = 22;
	public static final int SENSOR_ID_SERVICE_CALL_ATTRIBUTES = 23;
	public static final int SENSOR_ID_AKKA = 25;
	public static final int SENSOR_ID_AMQP = 26;
	public static final int SENSOR_ID_REDIS = 27;
	public static final int SENSOR_ID_AMQPRECEIVEENTRYPOINT = 28;
	public static final int SENSOR_ID_JMSRECEIVEENTRYPOINT = 29;
	public static final int SENSOR_ID_MQSERIESRECEIVEENTRYPOINT = 30;
	public static final int SENSOR_ID_TIBCO = 31;
	public static final int SENSOR_ID_CQL = 32;
	public static final int SENSOR_ID_IMSSOAPGATEWAYTAGGING = 35;
	public static final int SENSOR_ID_AWSLAMBDA = 39;
	public static final int SENSOR_ID_KAFKA = 40;
	public static final int SENSOR_ID_AKKA_HTTP = 41;
	public static final int SENSOR_ID_IMS_ITRA = 42;
	public static final int SENSOR_ID_KAFKA_RECEIVEENTRYPOINT = 43;
	public static final int SENSOR_ID_SPRING_INTEGRATION = 44;
	public static final int SENSOR_ID_GRPC = 45;
	public static final int SENSOR_ID_OPENTRACING = 46;
	public static final int SENSOR_ID_OPENTELEMETRY = 47;
	public static final int SENSOR_ID_MB = 48;
	public static final int SENSOR_ID_LOGENRICHMENT = 49;

	/**
	 * The SDK IDs 180 to 189 follow the same order as the SDK keys above, and all exceed 127, so
	 * unlike the two sentinels they do not fit a signed byte.
	 */
	public static final int SENSOR_ID_SDK_OUTGOING_WEBREQUEST = 180;
	public static final int SENSOR_ID_SDK_INCOMING_WEBREQUEST = 181;
	public static final int SENSOR_ID_SDK_OUTGOING_REMOTECALL = 182;
	public static final int SENSOR_ID_SDK_INCOMING_REMOTECALL = 183;
	public static final int SENSOR_ID_SDK_DATABASE = 184;
	public static final int SENSOR_ID_SDK_SCAV = 185;
	public static final int SENSOR_ID_SDK_OUTGOING_MESSAGING = 186;
	public static final int SENSOR_ID_SDK_INCOMING_MESSAGING = 187;
	public static final int SENSOR_ID_SDK_IN_PROCESS_LINKING = 188;
	public static final int SENSOR_ID_SDK_CUSTOM_SERVICE = 189;

	// Fields for enabling/disabling various features at runtime
	public static final long FLAG_METRICS = 0x1;
	/**
	 * Each flag is a distinct single bit of a long, so a set of features fits one mask combined
	 * with | and tested with &; for example FLAG_SERVLET | FLAG_HTTP is 0x90, and 0x90 & FLAG_JDBC
	 * is 0. Bits 0 to 51 are used in order from FLAG_METRICS at bit 0, and bit positions do not
	 * follow sensor IDs, since HTTP has ID 1 but flag bit 7.
	 */
	public static final long FLAG_CUSTOM_METHOD = 0x2;
	public static final long FLAG_CUSTOM_SERVICE = 0x4;
	public static final long FLAG_SERVICE_CALL_ATTRIBUTES = 0x8;
	public static final long FLAG_SERVLET = 0x10;
	public static final long FLAG_USER_EXPERIENCE = 0x20;
	public static final long FLAG_WEBSERVICE = 0x40;
	public static final long FLAG_HTTP = 0x80;
	public static final long FLAG_JDBC = 0x100;
	public static final long FLAG_THREADING = 0x200;
	public static final long FLAG_THRIFT = 0x400;
	public static final long FLAG_EXCEPTION = 0x800;
	public static final long FLAG_NETTY = 0x1000;
	public static final long FLAG_RMI = 0x2000;
	public static final long FLAG_RMI_TAGGING = 0x4000;
	public static final long FLAG_JMS = 0x8000;
	public static final long FLAG_JMSRECEIVEENTRYPOINT = 0x10000;
	public static final long FLAG_MQSERIES = 0x20000;
	public static final long FLAG_MQSERIESRECEIVEENTRYPOINT = 0x40000;
	public static final long FLAG_AMQP = 0x80000;
	public static final long FLAG_AMQPRECEIVEENTRYPOINT = 0x100000;
	public static final long FLAG_REDIS = 0x200000;
	public static final long FLAG_TIBCO = 0x400000;
	public static final long FLAG_MONGODB = 0x800000;
	public static final long FLAG_CTG = 0x1000000;
	public static final long FLAG_AKKA = 0x2000000;
	public static final long FLAG_CQL = 0x4000000;
	public static final long FLAG_IMSSOAPGATEWAYTAGGING = 0x8000000;
	public static final long FLAG_AWSLAMBDA = 0x10000000;
	public static final long FLAG_KAFKA = 0x20000000;
	public static final long FLAG_SDK_OUTGOING_WEBREQUEST = 0x40000000;
	/**
	 * The L suffix matters from here on: 0x80000000 without it is the int Integer.MIN_VALUE, which
	 * widens to the long 0xFFFFFFFF80000000 and would set bits 31 to 63, not bit 31 alone; larger
	 * literals do not fit an int and need the suffix to compile.
	 */
	public static final long FLAG_SDK_INCOMING_WEBREQUEST = 0x80000000L;
	public static final long FLAG_SDK_OUTGOING_REMOTECALL = 0x100000000L;
	public static final long FLAG_SDK_INCOMING_REMOTECALL = 0x200000000L;
	public static final long FLAG_SDK_DATABASE = 0x400000000L;
	public static final long FLAG_SDK_SCAV = 0x800000000L;
	public static final long FLAG_SDK_OUTGOING_MESSAGING = 0x1000000000L;
	public static final long FLAG_SDK_INCOMING_MESSAGING = 0x2000000000L;
	public static final long FLAG_SDK_IN_PROCESS_LINKING = 0x4000000000L;
	/**
	 * The SDK flags fill bits 30 to 38 together, but FLAG_SDK_CUSTOM_SERVICE sits apart at bit 46,
	 * so a range of bits cannot select all SDK flags.
	 */
	public static final long FLAG_AKKA_HTTP = 0x8000000000L;
	public static final long FLAG_IMS_ITRA = 0x10000000000L;
	public static final long FLAG_KAFKA_RECEIVEENTRYPOINT = 0x20000000000L;
	public static final long FLAG_SPRING_INTEGRATION = 0x40000000000L;
	public static final long FLAG_GRPC = 0x80000000000L;
	public static final long FLAG_OPENTRACING = 0x100000000000L;
	public static final long FLAG_FLAWFINDER = 0x200000000000L;
	public static final long FLAG_SDK_CUSTOM_SERVICE = 0x400000000000L;
	public static final long FLAG_OPENTELEMETRY = 0x800000000000L;
	public static final long FLAG_CASP_CALLCOUNTER = 0x1000000000000L;
	public static final long FLAG_MB = 0x2000000000000L;
	public static final long FLAG_LOGENRICHMENT = 0x4000000000000L;

	/**
	 * FLAG_CLOUDEVENTS takes bit 51 and has no matching key or sensor ID here.
	 */
	public static final long FLAG_CLOUDEVENTS = 0x8000000000000L;
	/**
	 * Bits 52 to 59 are unused, so FLAG_DEV_INTERNAL sits at bit 60 and FLAG_ALLOCATED_MEMORY at
	 * bit 61.
	 */
	public static final long FLAG_DEV_INTERNAL = 0x1000000000000000L;
	public static final long FLAG_ALLOCATED_MEMORY = 0x2000000000000000L;

	/**
	 * FLAG_ABORTED uses bit 62; no flag uses bit 63, the sign bit, so any OR of these flags stays
	 * a non-negative long.
	 */
	public static final long FLAG_ABORTED = 0x4000000000000000L;

	private SensorConstants() {
	}
}
