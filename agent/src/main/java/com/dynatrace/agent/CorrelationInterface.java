package com.dynatrace.agent;

import com.dynatrace.agent.introspection.span.config.Attribute;

/**
 * Access to the native correlation API.
 */
public interface CorrelationInterface {

	/**
	 * Magic value for "NO LINK AVAILABLE" handle value.
	 */
	public static final long NO_LINK = 0L;

	/**
	 * Magic value for "IGNORED/DUMMY LINK" handle value.
	 */
	public static final long IGNORED_LINK = -2L;

	/**
	 * Magic value for a dropped link handle.
	 */
	public static final long DROPPED_LINK = -4L;

	/**
	 * Magic value bit pattern for a dropped local link handle.
	 */
	public static final long DROPPED_LOCAL_HANDLE_MASK = 1L << 14;

	/**
	 * Magic value for "NO PATH AVAILABLE" handle value.
	 */
	public static final long NO_PATH = 0L;

	/**
	 * Magic value for a path handle used together with a direct attachment pointer.
	 */
	public static final long DIRECT_ACCESS_PATH = -3L;

	/**
	 * Magic value for "NO BUFFER AVAILABLE" handle value.
	 */
	public static final long NO_BUFFER = 0L;

	/**
	 * Magic value for "NO ATTACHMENT AVAILABLE" handle value.
	 */
	public static final long NO_ATTACHMENT = 0L;

	/**
	 * Magic value for "IGNORED/DUMMY ATTACHMENT" handle value.
	 */
	public static final long IGNORED_ATTACHMENT = -2L;

	/**
	 * Magic value for "REUSED ATTACHMENT" handle value.
	 */
	public static final long REUSED_ATTACHMENT = -3L;

	/**
	 * Magic value to indicate that a global attachment should be used instead of a
	 * local attachment.
	 */
	public static final long USE_GLOBAL_ATTACHMENT = -4L;

	/**
	 * Magic value for "INVALID SERIAL NUMBER" value.
	 */
	public static final int INVALID_SERIAL_NO = 0;

	/**
	 * Magic value meaning "any serial number is ok".
	 */
	public static final int ANY_SERIAL_NO = -2; // -2 to differentiate from INVALID_SERIAL_NO

	/**
	 * Returned in place of an allocated-memory figure when none can be obtained.
	 */
	public static final long THREAD_ALLOCATED_MEMORY_UNAVAILABLE = -1L;

	/**
	 * Zero means the count of local paths is not known.
	 */
	public static final int NUM_LOCAL_PATHS_UNKNOWN = 0;

	/**
	 * Bit set in property flags if the method is artificial, i.e. not implemented
	 * by bytecode instrumentation.
	 */
	public static final int METHOD_PROPERTY_ARTIFICIAL_BIT = 0x80000000;

	/**
	 * Bit set in property flags if dropping is allowed for the method.
	 */
	public static final int METHOD_PROPERTY_ALLOW_DROPPING = 0x40000000;

	/**
	 * Mask for the property flags of methods created by the OneAgent SDK.
	 */
	public static final int METHOD_PROPERTY_CREATOR_ONEAGENT_SDK_MASK = 0x00010000;

	/**
	 * No special handling
	 */
	public static final int METHOD_CATEGORY_NONE = 0;

	/**
	 * Set if this method forwards or delays/postpones instrumented calls
	 */
	public static final int METHOD_CATEGORY_ASYNC_CALL = 0x00000002;

	/**
	 * Feature flag bit for SQL database aggregation.
	 */
	public static final int FEATUREFLAG_SQL_DB_AGGREGATION = 0x01;

	/**
	 * Feature flag bit for exception event aggregation.
	 */
	public static final int FEATUREFLAG_EXCEPTION_EVENT_AGGREGATION = 0x02;

	/**
	 * Feature flag bit for CQL database aggregation.
	 */
	public static final int FEATUREFLAG_CQL_DB_AGGREGATION = 0x08;

	/**
	 * The returned handle refers to the cached string; maxLength is the truncation limit applied
	 * to the value.
	 */
	public long registerCachedString(long pathHandle, String value, int maxLength);

	public int getPathTagId(long pathHandle);

	public int getLocalPathId(long pathHandle);

	public TraceIdAndSpanId getTraceIdAndSpanId(long pathHandle);

	public TraceIdAndSpanId getTraceIdAndSpanIdOfPath(long pathHandle);

	/**
	 * Given a tracing handle, get a serialized string with trace and span ID in w3c format for the current node context on the link.
	 *
	 * @param pathHandle
	 * @return A string with w3c format trace context for the given path handle.
	 */
	public String getCurrentNodeContextInW3cTraceParentFormat(long pathHandle);

	public String getParentLinkDebugInfo(long pathHandle);

	public boolean isValidPath(long pathHandle);

	/**
	 * A false result after a failed setter is what makes AttachmentBuilder ignore all further
	 * calls.
	 */
	public boolean isValidAttachment(long pathHandle, long attachmentHandle);

	public boolean isIgnoredPath(long pathHandle);

	public boolean setOptionalInfo(long pathHandle, String optionalInfo);

	/**
	 * Returns a path handle. NO_PATH is 0, and IGNORED_LINK shares the value -2 with
	 * IGNORED_ATTACHMENT, so check a returned handle against the constant for its own kind.
	 */
	public long startPath(int globalMethodNo, int flags, boolean enableCallCountTiming, String category, String optionalInfo,
			String startTag, byte[] serializedTagBlob, int serializedTagLength, boolean isTraceIdInvalid, int linkType,
			Thread thread, long startTimeCurrent, int startTimeMinor, String userTag,
			long threadCpuUserTimeSumAtPurePathStart, boolean fastReuseShotEnabled, boolean stateAsyncWaitNoPro);

	public long createLocalLink(long startTag, int startTimeMinor, boolean stateAsyncWaitNoProgress, int isTraceIdInvalid);

	public long startLocalPath(int globalMethodNo, long localLink, boolean enableCallCountTiming, int flags, Thread thread,
			long timestamp, int startTimeMinor, String category, long threadCpuUserTimeSumAtPurePathStart, boolean fastReuseShotEnabled);

	public long startArtificialPath(int globalMethodNo, boolean enableCallCountTiming, String category, String optionalInfo,
									String startTag, byte[] serializedTagBlob, long localLink, boolean isTraceIdInvalid);

	public long startArtificialLocalPath(int globalMethodNo, long parentPathHandle, long localLink, boolean enableCallCountTiming);

	public long startIgnoredPath();

	/**
	 * endsWithLocalPath and endTimeMinor must describe the same path that startPath or
	 * startLocalPath opened.
	 */
	public boolean endPath(long pathHandle, boolean endsWithLocalPath, int endTimeMinor, Thread thread);

	public void registerPathForAutoSensors(long localPathHandle, int endTimeMinor, Thread thread);

	public void unregisterPathForAutoSensors(long localPathHandle, int endTimeMinor, Thread thread);

	public boolean methodEnter(long localPathHandle, int methodNo, long executionTime, int hashcode_this, boolean calledFromNativePath,
			boolean hasThread, boolean endsLocalPath, long threadCpuUserTimeSumAtPurePathStart);

	public boolean methodExit(long localPathHandle, int methodNo, long executionTime);

	public boolean methodException(long localPathHandle, int methodNo, long executionTimeOfFrameUnroll);

	/**
	 * methodSuspend and methodResume are meant as a pair on the same thread context;
	 * resetEndTimeAndLocalPathId controls whether timing restarts.
	 */
	public boolean methodSuspend(long localPathHandle, int localPathEndTimeMinor, boolean resetEndTimeAndLocalPathId, int methodId,
			Thread thread, long time);

	public boolean methodResume(long localPathHandle, int localPathStartTimeMinor, boolean resetEndTimeAndLocalPathId, int methodId,
			Thread thread, long time);

	public boolean addLink(long localPathHandle, boolean addLinkToCurrentTime, int linkFlags, long linkId);

	public byte[] addLinkAndGetBlob(long pathHandle, boolean stateAsyncWaitNoProgress, int isTraceIdInvalid);

	public byte[] addLinkAndGetBlob(long pathHandle, boolean stateAsyncWaitNoProgress, int isTraceIdInvalid, int linkType);

	public String addLinkAndGetString(long pathHandle, boolean addLinkToCurrentTime, int isTraceIdInvalid);
	
	public boolean addLinkAndGetDistributedTracingHeaders(
							long pathHandle,
							boolean addLinkToCurrentTime,
							int linkType,
							String[] headerNames,
							boolean isTraceIdInvalid);

	public String getIgnoredTagString();

	public byte[] getIgnoredTagBlob();

	public boolean loggingEvent(long localPathHandle, int methodId, long executionTime);

	public boolean exceptionEvent(long localPathHandle, int methodId, long executionTime);

	public boolean setNextNodeCustomService(long localPathHandle, long localLinkHandle, String customServiceName);

	public boolean appendCurrentNodeSpanEvent(
			long localPathHandle,
			String spanEventName,
			Attribute[] attributes,
			int methodId,
			int hashcode_this);

	public long getAttachment(long localPathHandle, int localPathEndTimeMinor, byte propertyName, byte propertySource, int methodNo);

	/**
	 * The returned pointer stays in use until releaseAttachmentPtr is called. While held, setters
	 * pass DIRECT_ACCESS_PATH (-3, the same value as REUSED_ATTACHMENT) as the path and the
	 * pointer as the attachment.
	 */
	public long getAttachmentPtr(long localPathHandle, long attachmentHandle);

	public boolean releaseAttachmentPtr(long attachmentPtr);

	/**
	 * Returns a handle for reusing an existing attachment; the builder treats REUSED_ATTACHMENT as
	 * read-only.
	 */
	public long reuseAttachment(long localPathHandle, byte propertyName, long attachmentHandle, int propertySource);

	/**
	 * All field setters return false on failure. Callers must then check isValidAttachment to tell
	 * a transient failure from a dead handle.
	 */
	public boolean setBoolAttachmentField(long localPathHandle, long attachmentHandle, short fieldId, boolean value);

	public boolean setByteAttachmentField(long localPathHandle, long attachmentHandle, short fieldId, byte value);

	public boolean setShortAttachmentField(long localPathHandle, long attachmentHandle, short fieldId, short value);

	public boolean setCharAttachmentField(long localPathHandle, long attachmentHandle, short fieldId, char value);

	public boolean setIntAttachmentField(long localPathHandle, long attachmentHandle, short fieldId, int value);

	public boolean setLongAttachmentField(long localPathHandle, long attachmentHandle, short fieldId, long value);

	public boolean setFloatAttachmentField(long localPathHandle, long attachmentHandle, short fieldId, float value);

	public boolean setDoubleAttachmentField(long localPathHandle, long attachmentHandle, short fieldId, double value);

	public boolean setByteArrayAttachmentField(long localPathHandle, long attachmentHandle, short fieldId, byte[] value);

	public boolean setUnavailableStringAttachmentField(long localPathHandle, long attachmentHandle, short fieldId);

	public boolean setStringAttachmentField(long localPathHandle, long attachmentHandle, short fieldId, String value);

	/**
	 * hash must be computed from exactly the string passed as value; AttachmentBuilder hashes
	 * after pre-truncation to twice maxSqlLength.
	 */
	public boolean setSqlStringAttachmentField(
			long localPathHandle,
			long attachmentHandle,
			short fieldId,
			String value,
			long hash,
			int maxSqlLength,
			boolean enableNormalization);

	public boolean setSqlResultSetData(long localPathHandle, int rowsFetched, int rowsSeen, int dataSizeInBytes, long localLinkHandle);

	public boolean setCachedStringAttachmentField(long localPathHandle, long attachmentHandle, short fieldId, String value,
			int maxLength);

	public boolean setStringAndHashAttachmentField(long localPathHandle, long attachmentHandle, short fieldId, long hash, String value,
			int maxLength);

	public boolean setHostnameAttachmentField(long localPathHandle, long attachmentHandle, short fieldId, String value);

	/**
	 * The overloads differ in whether a length limit or precomputed key and value hashes are
	 * supplied; NO_LINK (0) as a hash means none is given.
	 */
	public boolean addMapEntryAttachmentField(long localPathHandle, long attachmentHandle, short fieldId, String key, String value);

	public boolean addMapEntryAttachmentField(long localPathHandle, long attachmentHandle, short fieldId, String key,
			String value, int maxLength);

	public boolean addMapEntryAttachmentField(long localPathHandle, long attachmentHandle, short fieldId, long keyHash,
			long valueHash, String key, String value);

	public boolean setCurrentStackAttachmentField(long localPathHandle, long attachmentHandle, int maxDepth);

	public boolean createStackTraceAttachment(long localPathHandle, int maxDepth);

	public long createLink(long localPathHandle, boolean stateAsyncWaitNoProgress);

	/**
	 * typeId is passed as raw bytes; isTraceIdInvalid is an int flag here, while startPath takes a
	 * boolean.
	 */
	public long createCustomLink(long localPathHandle, byte[] typeId, int isTraceIdInvalid);

	public void releaseLink(long localPathHandle, long externalLinkId);

	public long deserializeLinkFromString(String linkString);

	public long deserializeLinkFromHeaders(
			String linkString,
			String headerW3cTraceParent,
			String headerDynatraceTraceInfo);
	
	/**
	 * blobLength limits how much of blob is read, so the array may be larger than the serialized
	 * link.
	 */
	public long deserializeLinkFromBlob(byte[] blob, int blobLength, boolean stateAsyncWaitNoProgress);

	public String serializeLinkToString(long linkHandle);

	/**
	 * Serializes the link as distributed tracing headers into the given array.
	 * 
	 * @param linkHandle The link to serialize as distributed tracing header
	 * @param headers the array the header data is written to.
	 */
	public boolean serializeLinkToDistributedTracingHeaders(long linkHandle, String[] headers, boolean logTracingLink);
	
	public byte[] serializeLinkToBlob(long linkHandle);

	LinkVersion getLinkVersionEnum(long linkHandle);

	public boolean setTlsStringAttachmentField(long localPathHandle, long localLinkHandle, short field);

	public boolean setReusedSqlAttachmentField(long localPathHandle, long localLinkHandle, short field, long hash, boolean enableNormalization);

	public boolean setTlsSqlStringAttachmentField(long localPathHandle, long localLinkHandle, short field, int maxSqlLength, boolean enableNormalization);

	/**
	 * Fills thread-local storage that the setTls* field setters then read, so it must be called
	 * before them on the same thread.
	 */
	public long fillTlsString(String value, int maxLength);

	public String[] createCurrentNodeResponseTaggingHeaders(long localPathHandle);

	public boolean setCurrentNodeResponseTaggingHeaders(long localPathHandle, String[] headerNames, String[] headerValues);

	public boolean addResourceAttributeToNode(long pathHandle, Attribute attribute, boolean stateAsyncWaitNoProgress, int methodId, int hashcode_this);

	public boolean addResourceAttributesToNode(long pathHandle, Attribute[] attributeArray, boolean stateAsyncWaitNoProgress, int methodId, int hashcode_this);
	
	public boolean addSpanAttributeToNode(long pathHandle, Attribute attribute, int methodId, int hashcode_this);

	/**
	 * The numeric value is what is sent for the link type; keep existing numbers unchanged when
	 * adding constants.
	 */
	public static enum CustomLinkType {
		GENERIC(0),
		IBM_MQ(1);

		private final int value;

		CustomLinkType(int value) {
			this.value = value;
		}

		int value() {
			return value;
		}
	}
}
