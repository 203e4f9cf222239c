/*
 * Defines the numeric vocabulary of the attachment format: int string length limits, byte codes
 * for an attachment's target, byte type IDs naming each attachment kind, and short field IDs
 * naming the fields inside one kind. Every member is an interface field, so it is implicitly
 * public, static and final, and each constant value is inlined into the code that uses it;
 * changing a value means recompiling those users. Field IDs are unique only inside their own
 * group, and the same short, such as 0, is reused by many groups, so a field ID has to be read
 * together with the type ID of its attachment. Type IDs are sparse, running from 0 to 113 with
 * gaps.
 */
package com.dynatrace.agent.constants;

/** Contains the byte and short IDs used for attachment identification */
public interface AttachmentConstants {

  /** The maximum length for String values in attachments. */
  int MAX_STRING_LENGTH = 16 * 1024;
  /**
   * Four times MAX_STRING_LENGTH: 64 * 1024 = 65536, against 16 * 1024 = 16384 for the normal
   * limit.
   */
  int MAX_LARGE_STRING_LENGTH = 64 * 1024;

  /** Attachment target types */
  byte ATTACHMENT_TARGET_NEXTNODEEVENT = 1;

  /**
   * Target codes run 1 to 3; no target uses 0.
   */
  byte ATTACHMENT_TARGET_CURRENTNODE = 2;
  byte ATTACHMENT_TARGET_SPECIFICNODE = 3;

  /** Attachment Type IDs */
  byte ATTACHMENT_CAPTURED_ARGUMENT_ID = 0;

  /**
   * Captured argument and return value take type IDs 0 and 1; the next type ID is 20, so 2 to 19
   * are unassigned.
   */
  byte ATTACHMENT_CAPTURED_RETURN_VALUE_ID = 1;
  byte ATTACHMENT_EXCEPTION_ID = 20;
  byte ATTACHMENT_LOGGING_ID = 21;
  byte ATTACHMENT_WEBREQUEST_ID = 22;
  byte ATTACHMENT_UEM_WEBREQUEST_ID = 23;
  byte ATTACHMENT_CLIENT_WEBREQUEST_ID = 24;
  byte ATTACHMENT_WEBSERVICECLIENT_ID = 25;
  byte ATTACHMENT_WEBSERVICESERVER_ID = 26;
  byte ATTACHMENT_SQL_ID = 27;
  byte ATTACHMENT_CONNECTION_POOL_ID = 28;
  /**
   * 29 is not assigned between the connection pool and messaging client types.
   */
  byte ATTACHMENT_MESSAGING_CLIENT_ID = 30;
  byte ATTACHMENT_CICS_TRANSACTION_ID = 31;
  byte ATTACHMENT_CONNECTION_POOL_EXIT_ID = 32;
  byte ATTACHMENT_CUSTOMSERVICE_ID = 33;
  byte ATTACHMENT_APPLICATION_ID = 34;
  byte ATTACHMENT_SC_ATTRIBUTE_ID = 35;
  byte ATTACHMENT_MESSAGING_SERVER_ID = 36;
  byte ATTACHMENT_APPSERVERCONFIG_ID = 37;
  byte ATTACHMENT_UEM_MOBILE_WEBREQUEST_ID = 38;

  /**
   * The (byte) cast leaves these values unchanged, because each lies inside the byte range of -128
   * to 127; the largest type ID here is 113.
   */
  byte ATTACHMENT_SQL_PREPARE_AGGREGATION_ID = (byte) 80;
  byte ATTACHMENT_SQL_RESULTSET_AGGREGATION_ID = (byte) 81;
  byte ATTACHMENT_SQL_ADDBATCH_AGGREGATION_ID = (byte) 82;
  byte ATTACHMENT_RMI_CLIENT_ID = (byte) 83;
  byte ATTACHMENT_RMI_SERVER_ID = (byte) 84;
  byte ATTACHMENT_THRIFT_CLIENT_ID = (byte) 85;
  byte ATTACHMENT_THRIFT_SERVER_ID = (byte) 86;

  byte ATTACHMENT_UEM_HEALTHCHECK = (byte) 87;

  byte ATTACHMENT_CTG_REQUEST_ID = (byte) 88;
  byte ATTACHMENT_CTG_RESPONSE_ID = (byte) 89;

  byte ATTACHMENT_EXTERNAL_CALL_ID = (byte) 90;

  byte ATTACHMENT_MEMORY_USAGE_ID = (byte) 91;

  byte ATTACHMENT_REMOTE_CALL_CLIENT_ID = (byte) 92;
  byte ATTACHMENT_REMOTE_CALL_SERVER_ID = (byte) 93;

  /**
   * 94 and 95 are skipped before this ID, and 97 after it.
   */
  byte ATTACHMENT_CUSTOM_EXTERNAL_CALL = (byte) 96;

  byte ATTACHMENT_AWS_LAMBDA_SERVICE_ID = (byte) 98;

  byte ATTACHMENT_UNITTEST_ID = (byte) 99;

  byte ATTACHMENT_AKKA_OUTGOING_ID = (byte) 100;
  byte ATTACHMENT_AKKA_INCOMING_ID = (byte) 101;

  byte ATTACHMENT_AWS_LAMBDA_CLIENT_ID = (byte) 102;

  byte ATTACHMENT_UPLINK_ID = (byte) 103;

  byte ATTACHMENT_IMS_TRANSACTION_REQUEST_ID = (byte) 106;

  byte ATTACHMENT_SPAN_ID = (byte) 107;

  byte ATTACHMENT_ESB_WORKFLOW_ID = (byte) 112;

  byte ATTACHMENT_CLOUD_EVENT_REF_ID = (byte) 113;

  /** Registered Attachment field IDs */
  short CAPTURED_ARG_END_OF_VALUES = 0;

  /**
   * Field 0 is the end-of-values ID, so the value kinds start at 1 and run to 7; 8 and 9 are
   * unassigned before the index field at 10.
   */
  short CAPTURED_ARG_BOOL = 1;
  short CAPTURED_ARG_CHARACTER = 2;
  short CAPTURED_ARG_INTEGER = 3;
  short CAPTURED_ARG_DOUBLE = 4;
  short CAPTURED_ARG_STRING = 5;
  short CAPTURED_ARG_NULL = 6;
  short CAPTURED_ARG_FLOAT = 7;
  short CAPTURED_ARG_INDEX = 10;

  /**
   * Exception field IDs are contiguous from 0 to 11, with the stack trace fields at 4 to 9 and 11.
   */
  short EXCEPTION_KIND = 0;
  short EXCEPTION_OBJECT_ID = 1;
  short EXCEPTION_MESSAGE = 2;
  short EXCEPTION_THROWABLE = 3;
  short EXCEPTION_STACKTRACE_NEXT_LINE = 4;
  short EXCEPTION_STACKTRACE_CLASS = 5;
  short EXCEPTION_STACKTRACE_METHOD = 6;
  short EXCEPTION_STACKTRACE_FILE = 7;
  short EXCEPTION_STACKTRACE_LINE_NUMBER = 8;
  short EXCEPTION_STACKTRACE_PTR = 9;
  short EXCEPTION_NEXT_CAUSE = 10;
  short EXCEPTION_STACKTRACE_SERIALIZED = 11;

  /**
   * Logging skips field ID 2, so the level name sits at 3.
   */
  short LOGGING_MESSAGE = 0;
  short LOGGING_LOGGERNAME = 1;
  short LOGGING_LEVEL_NAME = 3;

  /**
   * Web request field IDs are not contiguous: 6, 7, 13, 15 to 17, 21 to 25 and 28 are unassigned.
   */
  short WEBREQUEST_CLIENT_IP = 0;
  short WEBREQUEST_REQUEST_METHOD = 1;
  short WEBREQUEST_URI = 2;
  short WEBREQUEST_QUERY_STRING = 3;
  short WEBREQUEST_HTTP_TAG = 4;
  short WEBREQUEST_REQUESTED_HOSTNAME = 5;
  short WEBREQUEST_REQUEST_HEADERS = 8;
  short WEBREQUEST_FORWARDED_FOR = 9;
  short WEBREQUEST_REMOTE_ADDRESS = 10;
  short WEBREQUEST_REQUEST_ATTRIBUTES = 11;
  short WEBREQUEST_SESSION_ENTRIES = 12;
  short WEBREQUEST_RESPONSE_STATUS = 14;
  short WEBREQUEST_APPLICATION_ID = 18;
  short WEBREQUEST_RESPONSE_HEADERS = 19;
  short WEBREQUEST_REQUEST_PARAMETERS = 20;
  short WEBREQUEST_SERVERNAME = 26;
  short WEBREQUEST_CONTEXTROOT = 27;
  /**
   * These three IDs, 29 to 31, are separate from the server name, context root and application ID
   * fields at 26, 27 and 18.
   */
  short WEBREQUEST_WILLHAVE_SERVERNAME = 29;
  short WEBREQUEST_WILLHAVE_CONTEXTROOT = 30;
  short WEBREQUEST_WILLHAVE_APPLICATIONID = 31;

  short UEMWEBREQUEST_SESSION_COOKIE = 0;
  short UEMWEBREQUEST_PAGE_CONTEXT_COOKIE = 1;
  short UEMWEBREQUEST_REFERRER = 2;
  short UEMWEBREQUEST_REQUEST_ID = 3;
  short UEMWEBREQUEST_RESPONSE_ID = 4;
  short UEMWEBREQUEST_VISIT_ID = 5;
  /**
   * 6 is skipped, so the visitor field is 7.
   */
  short UEMWEBREQUEST_VISITOR = 7;

  short WEBSERVICECLIENT_ENDPOINT = 0;
  short WEBSERVICECLIENT_OPERATIONNAME = 1;
  short WEBSERVICECLIENT_HOSTNAME = 2;
  short WEBSERVICECLIENT_PORTNO = 3;

  short WEBSERVICESERVER_CLASSNAME = 0;
  short WEBSERVICESERVER_METHODNAME = 1;
  short WEBSERVICESERVER_SERVICE_NAME = 2;
  short WEBSERVICESERVER_SERVICE_NAME_NAMESPACE = 3;
  short WEBSERVICESERVER_VENDOR = 4;
  short WEBSERVICESERVER_TECHNOLOGY = 5;
  short WEBSERVICESERVER_SERVICE_ENDPOINT = 6;
  short WEBSERVICESERVER_OPERATION_ENDPOINT = 7;

  short CLIENT_WEB_REQUEST_URI = 0;
  short CLIENT_WEB_REQUEST_QUERY = 1;
  short CLIENT_WEB_REQUEST_METHOD = 2;
  short CLIENT_WEB_REQUEST_RESPONSECODE = 3;
  short CLIENT_WEB_REQUEST_HOSTNAME = 4;
  short CLIENT_WEB_REQUEST_PORTNO = 5;
  /**
   * Client web request headers use 8 and 9, leaving 6 and 7 unassigned.
   */
  short CLIENT_WEB_REQUEST_REQUEST_HEADER = 8;
  short CLIENT_WEB_REQUEST_RESPONSE_HEADER = 9;

  /**
   * SQL field 4 is unassigned between method type and fetch size.
   */
  short SQL_STATEMENT = 0;
  short SQL_BIND_PARAMS = 1;
  short SQL_NUM_ROWS_RETURNED = 2;
  short SQL_METHOD_TYPE = 3;
  short SQL_RESULTSET_FETCH_SIZE = 5;
  short SQL_ROUND_TRIPS = 6;
  short SQL_BIND_KEYS = 7;

  /** Default maximum length for SQL strings */
  int SQL_STATEMENT_LIMIT_DEFAULT = 4096;

  /**
   * Defaults to true; the SQL limit above, 4096, is a quarter of MAX_STRING_LENGTH (16384 / 4).
   */
  boolean SQL_STATEMENT_NORMALIZATION_DEFEAULT = true;

  short CONNECTION_POOL_SIZE = 0;
  short CONNECTION_POOL_ID = 1;

  /**
   * Though deprecated, this constant still holds 2 in the connection pool group, so giving 2 to
   * another pool field would make two names share one ID.
   */
  @Deprecated
  short CONNECTION_POOL_NAME = 2;

  short CONNECTION_POOL_DB = 3;
  short CONNECTION_POOL_URL = 4;
  short CONNECTION_POOL_DBHOST = 5;
  short CONNECTION_POOL_DBTYPE = 6;
  short CONNECTION_POOL_POOL_USERNAME = 7;
  short CONNECTION_POOL_PATH = 8;
  short CONNECTION_POOL_TYPE = 9;
  short CONNECTION_POOL_OCCUPIED_POOL_SIZE = 10;
  short CONNECTION_POOL_USERNAME = 11;
  short CONNECTION_POOL_METHOD_TYPE = 12;
  short CONNECTION_POOL_DBPORTNO = 13;
  short CONNECTION_POOL_INSTANCENAME = 14;
  short CONNECTION_POOL_TOPOLOGY = 15;
  short CONNECTION_POOL_AGGREGATION_ID = 16;
  short CONNECTION_POOL_AGGREGATION_MECHANISM = 17;
  /**
   * The pool field IDs jump from 17 to 30 and 31 here.
   */
  short CONNECTION_POOL_AGENT_BEHAVIOUR = 30;
  short CONNECTION_POOL_DBHOST_NON_RESOLVABLE = 31;

  /**
   * Declared after 30 and 31 but numbered 18, so the group's IDs are distinct: 0 to 18, 30 and 31.
   */
  short CONNECTION_POOL_COLLECTION_NAME = 18;

  /**
   * Three RMI groups each start at 1: this one and the client and server wire protocol fields
   * below all equal 1 and are told apart only by the type ID they travel with.
   */
  short RMI_WIRE_PROTOCOL_TYPE = 1;
  short RMI_IS_SERVER = 2;
  short RMI_IS_CLIENT = 3;

  short RMI_CLIENT_WIRE_PROTOCOL_TYPE = 1;
  short RMI_CLIENT_DETAILS = 2;

  short RMI_SERVER_WIRE_PROTOCOL_TYPE = 1;
  short RMI_SERVER_DETAILS = 2;

  /**
   * Messaging value fields use 0 to 9, 13, 17 and 19 to 23.
   */
  short MESSAGING_NODE_DESTINATION = 0;
  short MESSAGING_NODE_TYPE = 1;
  short MESSAGING_NODE_SIZE = 2;
  short MESSAGING_NODE_TRANSMISSION_TYPE = 3;
  short MESSAGING_NODE_QUEUE_VENDOR = 4;
  short MESSAGING_NODE_MESSAGE_CONTENT = 5;
  short MESSAGING_NODE_DESTINATION_TYPE = 6;
  short MESSAGING_NODE_HOSTNAME = 7;
  short MESSAGING_NODE_PORT = 8;
  short MESSAGING_NODE_TOPOLOGY = 9;
  short MESSAGING_NODE_IS_TEMPORARY_QUEUE = 13;
  short MESSAGING_NODE_MQ_QUEUE_MANAGER_NAME = 17;
  short MESSAGING_NODE_MESSAGE_RECEIVED = 19;
  short MESSAGING_NODE_VENDOR_MESSAGE_ID = 20;
  short MESSAGING_NODE_VENDOR_MESSAGE_ID_BYTES = 21;
  short MESSAGING_NODE_VENDOR_CORRELATION_ID = 22;
  short MESSAGING_NODE_VENDOR_CORRELATION_ID_BYTES = 23;

  /**
   * The WILL_HAVE IDs 10, 12, 14, 15 and 16 fill gaps between the messaging value fields, so the
   * group has no duplicate; 11 and 18 stay unassigned.
   */
  short MESSAGING_NODE_WILL_HAVE_DESTINATION_TYPE = 10;
  short MESSAGING_NODE_WILL_HAVE_TOPOLOGY = 12;
  short MESSAGING_NODE_WILL_HAVE_TEMPORARY_QUEUE = 14;
  short MESSAGING_NODE_WILL_HAVE_QUEUE_VENDOR_NAME = 15;
  short MESSAGING_NODE_WILL_HAVE_MQ_QUEUE_MANAGER_NAME = 16;

  short CUSTOMSERVICE_SERVICE_ID = 0;
  short CUSTOMSERVICE_SERVICE_NAME = 1;
  short CUSTOMSERVICE_SERVICE_METHOD = 2;

  /**
   * Unlike most groups, these two fields start at 100 rather than 0.
   */
  short SC_ATTRIBUTE_ATTRIBUTE_ID = 100;
  short SC_ATTRIBUTE_CREATOR = 101;

  short APPLICATION_APPLICATIONNAME = 0;
  short APPLICATION_CHOICEREASON = 1;
  short APPLICATION_RULEAPPLIED_PATTERN = 2;
  short APPLICATION_RULEAPPLIED_MATCHTYPE = 3;
  short APPLICATION_RULEAPPLIED_IGNORECASE = 4;
  short APPLICATION_DETECTIONREASON_HEADER = 5;
  short APPLICATION_DETECTIONREASON_HOST = 6;
  short APPLICATION_DETECTIONREASON_PORT = 7;
  short APPLICATION_RULEAPPLIED_MATCHTYPEEX = 8;
  short APPLICATION_RULEAPPLIED_TARGET = 9;

  /**
   * No blank line separates these three fields from the Thrift client fields that follow, but the
   * two groups reuse the same IDs, 0 to 2, under different prefixes.
   */
  short AGGREGATION_EXECCOUNT = 0;
  short AGGREGATION_EXCEPTIONCOUNT = 1;
  short AGGREGATION_DURATIONSUM = 2;
  short THRIFT_CLIENT_SERVICE_NAME = 0;
  short THRIFT_CLIENT_METHOD_NAME = 1;
  short THRIFT_CLIENT_HOST_NAME = 2;
  short THRIFT_CLIENT_PORT = 3;

  short THRIFT_SERVER_SERVICE_NAME = 0;
  short THRIFT_SERVER_METHOD_NAME = 1;

  /**
   * Two fields, 0 and 1.
   */
  short APPSERVERCONFIG_CONTEXTPATH = 0;
  short APPSERVERCONFIG_FILEMAP = 1;

  /**
   * Fields 0 to 4 are contiguous.
   */
  short UEMHEALTHCHECK_ISINJECTED = 0;
  short UEMHEALTHCHECK_INJECTIONFAILUREREASON = 1;
  short UEMHEALTHCHECK_COOKIEDOMAIN = 2;
  short UEMHEALTHCHECK_INJECTIONDETAILSLOG = 3;
  short UEMHEALTHCHECK_APPLICATIONID = 4;

  /**
   * Request fields run contiguously from 0 to 12.
   */
  short CTG_REQUEST_IS_SERVER_SIDE_ID = 0;
  short CTG_REQUEST_REQUEST_TYPE_ID = 1;
  short CTG_REQUEST_FLOW_TYPE_ID = 2;
  short CTG_REQUEST_GATEWAY_URL_ID = 3;
  short CTG_REQUEST_CALL_TYPE_ID = 4;
  short CTG_REQUEST_COMMAREA_LENGTH_ID = 5;
  short CTG_REQUEST_EXTEND_MODE_ID = 6;
  short CTG_REQUEST_OBJECT_NAME_ID = 7;
  short CTG_REQUEST_PROGRAM_ID = 8;
  short CTG_REQUEST_SERVER_ID = 9;
  short CTG_REQUEST_TERM_ID_ID = 10;
  short CTG_REQUEST_TRANS_ID_ID = 11;
  short CTG_REQUEST_USER_ID_ID = 12;

  /**
   * Response fields reuse 0 and 1 for the same names as the request group, plus 2.
   */
  short CTG_RESPONSE_IS_SERVER_SIDE_ID = 0;
  short CTG_RESPONSE_REQUEST_TYPE_ID = 1;
  short CTG_RESPONSE_RC_ID = 2;

  /**
   * Four contiguous fields, 0 to 3.
   */
  short EXTERNALCALL_CALL_TYPE_ID = 0;
  short EXTERNALCALL_OPERATION_NAME_ID = 1;
  short EXTERNALCALL_HOSTNAME_ID = 2;
  short EXTERNALCALL_PORTNO_ID = 3;

  /**
   * The only field in this group, and it uses 1, not 0.
   */
  short UEM_MOBILE_WEB_REQUEST_MOBILE_TAG = 1;

  short REMOTE_CALL_PROTOCOL_TYPE_ID = 0;
  short REMOTE_CALL_PROTOCOL_NAME_ID = 1;
  /**
   * Remote call skips 2, so service method is 3 and the rest run to 9.
   */
  short REMOTE_CALL_SERVICE_METHOD_ID = 3;
  short REMOTE_CALL_SERVICE_NAME_ID = 4;
  short REMOTE_CALL_SERVICE_ENDPOINT_ID = 5;
  short REMOTE_CALL_HOSTNAME_ID = 6;
  short REMOTE_CALL_PORTNO_ID = 7;
  short REMOTE_CALL_CHANNEL_TYPE_ID = 8;
  short REMOTE_CALL_CHANNEL_ENDPOINT_ID = 9;

  short CUSTOM_EXTERNAL_CALL_SERVICE_NAME = 0;
  short CUSTOM_EXTERNAL_CALL_INSTANCE_NAME = 1;

  /**
   * Four contiguous fields, 0 to 3.
   */
  short AWS_LAMBDA_SERVICE_FUNCTION_NAME = 0;
  short AWS_LAMBDA_SERVICE_INVOKED_FUNCTION_ARN = 1;
  short AWS_LAMBDA_SERVICE_REGION = 2;
  short AWS_LAMBDA_SERVICE_ACCOUNT_ID = 3;

  /**
   * Fields 0 to 5 are contiguous.
   */
  short UNITTEST_FAILED = 0;
  short UNITTEST_FAILURE_MESSAGE = 1;
  short UNITTEST_PARAMETERS = 2;
  short UNITTEST_TEST_RUN_UUID = 3;
  short UNITTEST_CLASS_NAME = 4;
  short UNITTEST_TEST_NAME = 5;

  /**
   * Fields 0 to 8 are contiguous.
   */
  short AKKA_ACTOR_SYSTEM_ID = 0;
  short AKKA_ACTOR_PATH_ID = 1;
  short AKKA_MESSAGE_TYPE_ID = 2;
  short AKKA_HOSTNAME_ID = 3;
  short AKKA_PORTNO_ID = 4;
  short AKKA_MESSAGE_SIZE_ID = 5;
  short AKKA_COMMUNICATIOIN_KIND_ID = 6;
  short AKKA_ACTOR_KIND_ID = 7;
  short AKKA_ACTOR_CLASS_NAME_ID = 8;

  /**
   * Fields 0 to 3 are contiguous.
   */
  short AWS_LAMBDA_CLIENT_FUNCTION_NAME = 0;
  short AWS_LAMBDA_CLIENT_REGION = 1;
  short AWS_LAMBDA_CLIENT_REQUEST_ID = 2;
  short AWS_LAMBDA_CLIENT_TRACE_ID = 3;

  /**
   * Uplink fields start at 4; the string and binary forms take 4 and 5.
   */
  short UPLINK_TAG_STRING = 4;
  short UPLINK_TAG_BINARY = 5;

  /**
   * IMS request fields start at 1 and run to 6; 0 is unassigned.
   */
  short IMS_TRANSACTION_REQUEST_FIELD_DATASTORENAME = 1;
  short IMS_TRANSACTION_REQUEST_FIELD_HOSTNAME = 2;
  short IMS_TRANSACTION_REQUEST_FIELD_PORTNO = 3;
  short IMS_TRANSACTION_REQUEST_FIELD_INTERACTION_VERB = 4;
  short IMS_TRANSACTION_REQUEST_FIELD_COMMIT_MODE = 5;
  short IMS_TRANSACTION_REQUEST_FIELD_SYNC_LEVEL = 6;

  /**
   * Span fields start at 101 and skip 102; the 101 here matches an SC attribute field value only
   * as a number, since the two groups belong to different type IDs.
   */
  short SPAN_TRACING_SYSTEM = 101;
  short SPAN_INSTRUMENTATION_LIBRARY_NAME = 103;
  short SPAN_INSTRUMENTATION_LIBRARY_VERSION = 104;
  short SPAN_KIND = 105;
  short SPAN_STATUS_CODE = 106;
  short SPAN_STATUS_MESSAGE = 107;
  short SPAN_NAME_AT_START = 108;
  short SPAN_NAME_AT_END = 109;
  /**
   * Attribute keys at start and end take the last two IDs, 110 and 111.
   */
  short SPAN_ATTRIBUTE_KEY_AT_START = 110;
  short SPAN_ATTRIBUTE_KEY_AT_END = 111;

  /**
   * Fields 0 to 4 are contiguous.
   */
  short ESB_WORKFLOW_WORKFLOW_NAME = 0;
  short ESB_WORKFLOW_APPLICATION_NAME = 1;
  short ESB_WORKFLOW_LIBRARY_NAME = 2;
  short ESB_WORKFLOW_TECHNOLOGY_ID = 3;
  short ESB_WORKFLOW_IS_SUBPROCESS_ID = 4;

  /**
   * The two fields under type ID 113, numbered 0 and 1.
   */
  short CLOUD_EVENT_REF_SOURCE = 0;
  short CLOUD_EVENT_REF_ID = 1;
}
