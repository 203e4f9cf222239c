/*
 * Holds the agent's shared numeric codes and string labels in a class that cannot be instantiated.
 * It covers log-kind labels, tracing header names, byte codes for value types and message kinds,
 * RMI wire protocol and JRMP bytes, connection pool kinds, metric browsing results, and two enums
 * with explicit numeric values. Every top-level field holds a literal value except
 * MESSAGING_DTD_OPTIONAL_PROPERTY_NAME, which is read from a system property when the class
 * initializes. The package-private PROTO_MATCH_* codes are repeated as literals in MatchType.
 */
package com.dynatrace.agent.constants;

/**
 * Global agent constants.
 */
public final class Constants {
    /**
     * Prevent instantiation.
     */
    private Constants() {
        // don't instantiate.
    }

    public static final int ANY_SERVER_ID = 0;

    // AGENT LOG KINDS
    public static final String LOG_AGENT = "agent     ";
    /**
     * Each log-kind label, this one included, is exactly ten characters long, with shorter names
     * padded by trailing spaces ("reflector" plus one space, "mb" plus eight). A new kind should
     * keep that width to stay consistent with the others.
     */
    public static final String LOG_REFLECTOR = "reflector ";
    public static final String LOG_CONFIG = "config    ";
    public static final String LOG_METRICS = "metrics   ";
    public static final String LOG_PMI = "pmi       ";
    public static final String LOG_DEFAULT = "default   ";
    public static final String LOG_SERVLET = "servlet   ";
    public static final String LOG_WEBSERVICE = "webservice";
    public static final String LOG_UEM = "uem       ";
    public static final String LOG_UEM_CONFDETECT = "uem cnfdet";
    public static final String LOG_UEM_MOBILE = "uem mobile";
    public static final String LOG_UEM_INJECTION = "uem inject";
    public static final String LOG_HTTP = "httpclient";
    public static final String LOG_JMS = "jms       ";
    public static final String LOG_RMI = "rmi       ";
    public static final String LOG_THREADING = "threading ";
    public static final String LOG_JDBC = "jdbc      ";
    public static final String LOG_CONNECT_POOL = "ConnPool  ";
    public static final String LOG_DBCP = "jdbc-dbcp ";
    public static final String LOG_EXCEPTION = "exception ";
    public static final String LOG_CUSTOMSERVICE = "custom    ";
    public static final String LOG_SC_ATTRIBUTE = "sc attr   ";
    public static final String LOG_THRIFT = "thrift    ";
    public static final String LOG_MONGO_DB = "mongodb   ";
    public static final String LOG_NETTY = "netty     ";
    public static final String LOG_CTG = "ctg       ";
    public static final String LOG_CQL = "cql       ";
    public static final String LOG_AKKA = "akka      ";
    public static final String LOG_MQSERIES = "mqseries  ";
    public static final String LOG_AMQP = "amqp      ";
    public static final String LOG_AMQPRECEIVEENTRYPOINT = "amqprecvep";
    public static final String LOG_JMSRECEIVEENTRYPOINT = "jmsrecvep ";
    public static final String LOG_MQSERIESRECEIVEENTRYPOINT = "mqsrecvep ";
    public static final String LOG_REDIS = "redis     ";
    public static final String LOG_TIBCO = "tibco     ";
    public static final String LOG_SDK = "sdk       ";
    public static final String LOG_SDK_OUTGOING_WEBREQUEST = "sdk-outweb";
    public static final String LOG_SDK_INCOMING_WEBREQUEST = "sdk-inweb ";
    public static final String LOG_SDK_SCAV = "sdk-scav  ";
    public static final String LOG_SDK_INCOMING_REMOTECALL = "sdk-inrem ";
    public static final String LOG_SDK_OUTGOING_REMOTECALL = "sdk-outrem";
    public static final String LOG_SDK_IN_PROCESS_LINKING = "sdk-inproc";
    public static final String LOG_SDK_INCOMING_MESSAGING = "sdk-inmsg ";
    public static final String LOG_SDK_OUTGOING_MESSAGING = "sdk-outmsg";
    public static final String LOG_SDK_DATABASE = "sdk-db    ";
    public static final String LOG_SDK_CUSTOMSERVICE = "sdk-custom";
    public static final String LOG_IMSSOAPGATEWAYTAGGING = "imssoapgtw";
    public static final String LOG_JBOSS_ESB = "jboss-esb ";
    public static final String LOG_MULETAGGING = "mule      ";
    public static final String LOG_AWSLAMBDA = "awslambda ";
    public static final String LOG_KAFKA = "kafka     ";
    public static final String LOG_KAFKA_RECEIVEENTRYPOINT = "kafka-recv";
    public static final String LOG_AKKA_HTTP = "akka-http ";
    public static final String LOG_DEV_INTERNAL = "dev       ";
    public static final String LOG_IMS_ITRA = "itra      ";
    public static final String LOG_CASP = "casp      ";
    public static final String LOG_LINK_INSERTION_AREA = "linkinsert";
    public static final String LOG_SPRING_INTEGRATION = "spring-int";
    public static final String LOG_GRPC = "grpc      ";
    public static final String LOG_OPENTRACING = "opentracng";
    public static final String LOG_OPENTELEMETRY = "opentel   ";
    public static final String LOG_FLAWFINDER = "flawfinder";
    public static final String LOG_CASP_CALLCOUNTER = "caspcllcnt";
    public static final String LOG_MB = "mb        ";
    public static final String LOG_LOGENRICHMENT = "logenrich ";
    public static final String LOG_CLOUD_EVENTS = "cloudevent";

    /** The maximum number of log failures. */
    public static final int MAX_LOG_FAILURES = 10;

    /**
     * A non-valid string hashcode value.
     */
    public static final long STRINGHASH_INVALID = 0;

    /**
     * CCSID for ASCII which is subset of UTF8.
     */
    public static final short CCSID_ASCII7 = 367;

    /**
     * CCSID for UTF8.
     */
    public static final short CCSID_UTF8 = 1209;

    /**
     * CCSID for Big Endian UTF16.
     */
    public static final short CCSID_UTF16BE = 1201;

    /**
     * CCSID for Little Endian UTF16.
     */
    public static final short CCSID_UTF16LE = 1203;

    /**
     * Transaction header name we are using.
     */
    public static final String HEADER_DYNATRACE = "X-dynaTrace";

    /**
     * Transaction header name we are using.
     */
    public static final String HEADER_DYNATRACE_LOWERCASE = "x-dynatrace";

    /**
     * Transaction header name we are using.
     */
    public static final String HEADER_W3C_TRACE_PARENT = "traceparent";

    /**
     * This is the W3C Trace Context header that travels alongside traceparent. The standard
     * defines both header names in lowercase.
     */
    public static final String HEADER_W3C_TRACE_STATE = "tracestate";

    // VARIABLE/TAG/PROPERTY TYPES
    public static final byte TYPE_NOTYPE = 0;

    /**
     * Type codes are bytes, so any new code must fit in -128..127. Code 0 (TYPE_NOTYPE) is kept
     * apart from TYPE_NULL (6).
     */
    public static final byte TYPE_BOOL = 1;

    public static final byte TYPE_CHARACTER = 2;

    public static final byte TYPE_INTEGER = 3;

    public static final byte TYPE_DOUBLE = 4;

    public static final byte TYPE_STRING = 5;

    public static final byte TYPE_NULL = 6;

    public static final byte TYPE_FLOAT = 7;

    /**
     * The UTF-8 and UTF-16 codes jump to 17..19, which leaves 8 through 16 unassigned in this set.
     */
    public static final byte TYPE_STRING_UTF8 = 17;

    public static final byte TYPE_STRING_UTF16 = 18;

    public static final byte TYPE_CHAR_UTF8 = 19;

    // LEVELS
    public static final int LOGSEVERITY_THRESHOLD_SEVERE = 1;

    /**
     * Thresholds rise by one from SEVERE (1) through WARNING (2) and INFO (3) to ALL (4). A new
     * level placed between them would need the existing numbers shifted.
     */
    public static final int LOGSEVERITY_THRESHOLD_WARNING = 2;

    public static final int LOGSEVERITY_THRESHOLD_INFO = 3;

    public static final int LOGSEVERITY_THRESHOLD_ALL = 4;

    // MESSAGE HANDLING
    /** message is received */
    public static final byte MESSAGE_TRANSMISSION_RECEIVE = 1;

    /** message is peeked */
    public static final byte MESSAGE_TRANSMISSION_PEEK = 2;

    /** message is processed */
    public static final byte MESSAGE_TRANSMISSION_PROCESS = 3;

    // JMS MESSAGE TYPE
    public static final byte JMS_MESSAGE_INVALID = -1;

    /**
     * JMS body types run from 0 (plain message) to 5 (text). JMS_MESSAGE_INVALID (-1) sits outside
     * that range, so it never collides with a real type.
     */
    public static final byte JMS_MESSAGE = 0;

    public static final byte JMS_MESSAGE_MAP = 1;

    public static final byte JMS_MESSAGE_OBJECT = 2;

    public static final byte JMS_MESSAGE_STREAM = 3;

    public static final byte JMS_MESSAGE_BYTES = 4;

    public static final byte JMS_MESSAGE_TEXT = 5;

    /**
     * Non-JMS messaging kinds continue the same sequence from 6 to 10, so every code from -1 to 10
     * in this group is distinct and one byte can tell a JMS body type from another messaging
     * system.
     */
    public static final byte TIBCO_MESSAGE = 6;

    public static final byte MSMQ_MESSAGE = 7;

    public static final byte MQSERIES_MESSAGE = 8;

    public static final byte AMQP_MESSAGE = 9;

    public static final byte KAFKA_MESSAGE = 10;

    public static final String MESSAGING_DTD_PROPERTY_NAME = "ruxitTraceTagInfo";

    /**
     * System.getProperty with a null default yields null when the property is unset. Because it
     * runs during class initialization, the value is fixed the first time Constants is loaded, and
     * later changes to the system property do not affect it.
     */
    public static final String MESSAGING_DTD_OPTIONAL_PROPERTY_NAME = System
        .getProperty("com.compuware.agent.additionalJMSTagHeaderName", null);

    // RMI WIRE PROTOCOL
    public static final int RMI_WIRE_PROTOCOL_TYPE_NOT_SET = 0;

    /**
     * Wire protocol codes start at 1 because 0 (RMI_WIRE_PROTOCOL_TYPE_NOT_SET) means no protocol
     * has been determined.
     */
    public static final int RMI_WIRE_PROTOCOL_TYPE_JRMP = 1;

    public static final int RMI_WIRE_PROTOCOL_TYPE_T3 = 2;

    public static final int RMI_WIRE_PROTOCOL_TYPE_IIOP = 3;

    public static final int RMI_WIRE_PROTOCOL_TYPE_DOTNET = 4;

    public static final int RMI_WIRE_PROTOCOL_TYPE_DOTNET_TCP = 5;

    public static final int RMI_WIRE_PROTOCOL_TYPE_DOTNET_HTTP = 6;

    public static final int RMI_WIRE_PROTOCOL_TYPE_ORMI = 7;

    public static final int RMI_WIRE_PROTOCOL_TYPE_JBOSSREMOTING = 8;    // for JBoss Remoting

    /**
     * Code 9 is not assigned, so the two remaining .NET variants take 10 and 11.
     */
    public static final int RMI_WIRE_PROTOCOL_TYPE_DOTNET_WCFREMOTE = 10;    // for WCF (.Net)

    public static final int RMI_WIRE_PROTOCOL_TYPE_DOTNET_XMLRPC = 11;    // for .Net

    // RMI IIOP related
    public static final int RMI_IIOP_SERVICE_CONTEXT_ID = 0x44594E41;

    public static final byte RMI_JRMP_INSTRUMENTED_FLAG = (byte) 16;

    /**
     * The values 75 to 79 (0x4B to 0x4F) match the protocol and acknowledgement bytes that the
     * Java RMI JRMP wire format defines for stream, single-operation and multiplex protocols,
     * ProtocolAck and ProtocolNack.
     */
    public static final byte RMI_JRMP_StreamProtocol = (byte) 75;

    public static final byte RMI_JRMP_SingleOpProtocol = (byte) 76;

    public static final byte RMI_JRMP_MultiplexProtocol = (byte) 77;

    public static final byte RMI_JRMP_ProtocolAck = (byte) 78;

    public static final byte RMI_JRMP_ProtocolNack = (byte) 79;

    public static final String RMI_JBOSS_REMOTING_TAG = "oaJbossRemotingTag";

    // CONNECTIONPOOL TYPES
    /** The connection is not pooled */
    public static final int CONNECTION_POOL_TYPE_NOT_A_POOL = -1;

    /**
     * An unpooled connection (-1) is kept distinct from this value (0), which is for a pool whose
     * kind is not recognised.
     */
    public static final int CONNECTION_POOL_TYPE_UNKONWN = 0;

    public static final int CONNECTION_POOL_TYPE_WEBSPHERE = 1;

    public static final int CONNECTION_POOL_TYPE_WEBLOGIC = 2;

    public static final int CONNECTION_POOL_TYPE_JBOSS = 3;

    public static final int CONNECTION_POOL_TYPE_DBCP = 4;

    public static final int CONNECTION_POOL_TYPE_C3P0 = 5;

    public static final int CONNECTION_POOL_TYPE_GENERIC = 6;

    public static final int CONNECTION_POOL_TYPE_TOMCAT = 7;

    public static final int CONNECTION_POOL_TYPE_CASSANDRA = 8;

    /**
     * The .NET pool kinds start at 10, so 9 is left unassigned between Cassandra (8) and the .NET
     * range.
     */
    public static final int CONNECTION_POOL_TYPE_NET_ORACLE = 10;

    public static final int CONNECTION_POOL_TYPE_NET_SQLSERVER = 11;

    public static final int CONNECTION_POOL_TYPE_NET_SQLSERVERCE = 12;

    public static final int CONNECTION_POOL_TYPE_NET_ODBC = 13;

    public static final int CONNECTION_POOL_TYPE_NET_OLEDB = 14;

    public static final int CONNECTION_POOL_TYPE_CICS = 15;

    /**
     * Code 16 is skipped, so MongoDB takes 17 after CICS at 15.
     */
    public static final int CONNECTION_POOL_TYPE_MONGODB = 17;

    /** Internal Agent properties. */
    public static final String PROPERTY_AGENTHOST = "agent.host";

    // PATTERN MATCH TYPES
    static final int PROTO_MATCH_EQUALS = 1;

    /**
     * These codes are package-private. MatchType repeats them as literals (EQUALS 1, CONTAINS 2,
     * STARTS 3, ENDS 4) and returns them from getProtoMessage, so any change here has to be made
     * there too.
     */
    static final int PROTO_MATCH_CONTAINS = 2;

    static final int PROTO_MATCH_STARTS = 3;

    static final int PROTO_MATCH_ENDS = 4;

    /** indicates that the browsing was executed without error */
    public static final int METRIC_BROWSING_ERROR_CODE_SUCCESS = 0;

    /**
     * indicates that the browsing could not be executed as the JMX server does not have all JMX beans ready to be used
     * yet
     */
    public static final int METRIC_BROWSING_ERROR_CODE_JMX_NOT_YET_READY = 3;

    /** indicates that the browse doesn't contain all the data because it was truncated */
    public static final int METRIC_BROWSING_ERROR_CODE_DATA_TRUNCATED = 4;

    /**
     * This enumeration holds webservice vendors.
     */
    public enum WebserviceVendor {
        /**
         * The explicit codes start at 1, so each differs from the enum ordinal by one. For
         * example, WEBSERVICE_VENDOR_AXIS has ordinal 1 but value 2, so code that needs the number
         * must call value() rather than ordinal().
         */
        WEBSERVICE_VENDOR_JAXWS_RI(1), WEBSERVICE_VENDOR_AXIS(2), WEBSERVICE_VENDOR_CXF(3), WEBSERVICE_VENDOR_JBOSS(4), WEBSERVICE_VENDOR_WEBSPHERE(
            5), WEBSERVICE_VENDOR_SPRING(6), WEBSERVICE_VENDOR_PROGRESS(7), WEBSERVICE_VENDOR_HESSIAN(
                8), WEBSERVICE_VENDOR_WEBMETHODS(9), WEBSERVICE_VENDOR_JERSEY(10), WEBSERVICE_VENDOR_RESTLET(11), WEBSERVICE_VENDOR_RESTEASY(12), WEBSERVICE_VENDOR_WINK(
                    13), WEBSERVICE_VENDOR_TIBCO(14), WEBSERVICE_VENDOR_WEBLOGIC(15);

        private final int value;

        private WebserviceVendor(int value) {
            this.value = value;
        }

        /**
         * Returns the number given in the constructor, which is independent of declaration order.
         */
        public int value() {
            return value;
        }
    }

    /**
     * This enumeration holds webservice technologies.
     */
    public enum WebserviceTech {
        /**
         * There is no zero code: OTHER is 1 and SOAP is 2, one above their ordinals.
         */
        WEBSERVICE_TECH_OTHER(1), WEBSERVICE_TECH_SOAP(2);

        private final int value;

        private WebserviceTech(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

}
