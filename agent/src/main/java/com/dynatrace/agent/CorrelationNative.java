/*
 * Bridges the agent's Java code to a native library: nearly all methods are native declarations
 * that pass opaque long handles for paths, links and attachments, and the few Java bodies prepare
 * arguments before delegating to a native overload. Path calls (start, method enter, exit, suspend
 * and resume, end) create and consume path handles. Link calls create links and convert them to
 * and from strings, tracing headers and byte blobs. Attachment setters write typed fields onto a
 * path's attachment, with Java helpers that choose between the string cache, a packed short-string
 * form and plain text. The ignored tag string and blob are kept in static volatile fields, so a
 * null from native code falls back to the last value seen.
 */
package com.dynatrace.agent;

import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.span.config.Attribute;

/**
 * Native methods are bound by class name, method name and signature, so renaming, moving or
 * changing the parameters of any native method here breaks its binding.
 */
@ReferencedByNativeAgent
public final class CorrelationNative implements CorrelationInterface {
	/**
	 * Buffer sizes for the native side to fill: 16 bytes for a trace ID and 8 for a span ID,
	 * matching the W3C trace-context sizes behind the traceparent format used below.
	 */
	public static final int TRACE_ID_LENGTH = 16;
	public static final int SPAN_ID_LENGTH = 8;

	public native long registerCachedString(long pathHandle, String string, int stringId);

	/**
	 * The annotation declares -1 as this method's default result, so callers should treat -1 as
	 * "no id" rather than a real value.
	 */
	@DefaultReturnValue("-1")
	public native int getPathTagId(long pathHandle);

	@DefaultReturnValue("-1")
	public native int getLocalPathId(long pathHandle);

	/**
	 * Allocates fresh arrays on each call, lets the private native overload fill them in place,
	 * and wraps them only when it reports success; on false it returns null, so callers must
	 * null-check.
	 */
	public TraceIdAndSpanId getTraceIdAndSpanId(long linkHandle) {
		byte[] traceId = new byte[TRACE_ID_LENGTH];
		byte[] spanId = new byte[SPAN_ID_LENGTH];
		if (getTraceIdAndSpanId(linkHandle, traceId, spanId)) {
			return new TraceIdAndSpanId(traceId, spanId);
		} else {
			return null;
		}
	}

	/**
	 * Same allocate, fill and wrap sequence as the link variant, but keyed by a path handle; it
	 * also returns null when the native fill fails.
	 */
	public TraceIdAndSpanId getTraceIdAndSpanIdOfPath(long pathHandle) {
		byte[] traceId = new byte[TRACE_ID_LENGTH];
		byte[] spanId = new byte[SPAN_ID_LENGTH];
		if (getTraceIdAndSpanIdOfPath(pathHandle, traceId, spanId)) {
			return new TraceIdAndSpanId(traceId, spanId);
		} else {
			return null;
		}
	}

	/**
	 * Writes into the caller's arrays rather than returning new ones; the boolean says whether
	 * they were filled, and the public wrappers depend on it.
	 */
	private native boolean getTraceIdAndSpanId(long linkHandle, byte[] traceId, byte[] spanId);

	private native boolean getTraceIdAndSpanIdOfPath(long pathHandle, byte[] traceId, byte[] spanId);

	public native String getCurrentNodeContextInW3cTraceParentFormat(long pathHandle);

	public native String getParentLinkDebugInfo(long linkHandle);

	public native boolean isValidPath(long pathHandle);

	public native boolean isValidAttachment(long pathHandle, long attachmentHandle);

	public native boolean isIgnoredPath(long pathHandle);

	public native boolean setOptionalInfo(long pathHandle, String optionalInfo);

	/**
	 * Returns the path handle that the later path calls take as pathHandle.
	 */
	public native long startPath(int sensorType, int methodSerial, boolean sync, String className, String methodName,
                                 String methodSignature, byte[] methodSignatureBlob, int line, boolean tracedByRule, int sourceFlags,
                                 Thread pathThread, long objectHash, int handleNumber, String sensorStartName, long sensorStartId,
                                 boolean isSensorStart, boolean needsExplicitEntry);

	public native long startArtificialPath(int sensorId, boolean sync, String className, String methodName,
                                           String signature, byte[] signatureBlob, long artificialLocation, boolean linkManaged);

	/**
	 * Takes both a local and a remote link handle, unlike startLocalPath, which takes only the
	 * local one.
	 */
	public native long startArtificialLocalPath(int localPathId, long localLinkHandle, long remoteLinkHandle,
                                                boolean sync);

	public native long startIgnoredPath();

	public native boolean endPath(long pathHandle, boolean managedSensor, int sourceFlags, Thread pathThread);

	public native void registerPathForAutoSensors(long pathHandle, int serialNumber, Thread pathThread);

	public native void unregisterPathForAutoSensors(long pathHandle, int serialNumber, Thread pathThread);

	public native long createLocalLink(long link, int sensorId, boolean managedSensor, int serialNo);

	public native long startLocalPath(int remoteSensorId, long localLink, boolean managedSensor, int serialNo,
                                      Thread pathThread, long objectHash, int handleNumber, String sensorStartName, long sensorStartId,
                                      boolean autoLink);

	private native boolean methodEnter(long pathHandle, int serialNo, long methodId, int line,
                                       long threadAllocatedMemory);

	public boolean methodEnter(long pathHandle, int serialNumber, long methodID, int line, boolean tracedByRule,
                               boolean isHostMethod, boolean topTransitive, long threadAllocatedMemory) {
		int tracedFlags = line;
		tracedFlags |= tracedByRule ? CorrelationInterface.METHOD_PROPERTY_ARTIFICIAL_BIT : 0;
		tracedFlags |= isHostMethod ? CorrelationInterface.METHOD_PROPERTY_CREATOR_ONEAGENT_SDK_MASK : 0;
		tracedFlags |= topTransitive ? CorrelationInterface.METHOD_PROPERTY_ALLOW_DROPPING : 0;

		return methodEnter(pathHandle, serialNumber, methodID, tracedFlags, threadAllocatedMemory);
	}

	public native boolean methodExit(long pathHandle, int serialNumber, long methodID);

	public native boolean methodException(long pathHandle, int serialNumber, long methodID);

	public native boolean methodSuspend(long pathHandle, int serialNumber, boolean managedSensor, int sourceFlags,
                                        Thread pathThread, long threadAllocatedMemory);

	public native boolean methodResume(long pathHandle, int serialNumber, boolean managedSensor, int sourceFlags,
                                       Thread pathThread, long threadAllocatedMemory);

	public native boolean addLink(long linkSource, boolean managedSensor, int sensorId, long linkTarget);

	/**
	 * Convenience overload that passes -1 as maxLinkBlobSize instead of a caller-chosen limit.
	 */
	public byte[] addLinkAndGetBlob(long linkSource, boolean managedSensor, int sensorId) {
		return addLinkAndGetBlob(linkSource, managedSensor, sensorId, -1);
	}

	public native byte[] addLinkAndGetBlob(long linkSource, boolean managedSensor, int sensorId, int maxLinkBlobSize);

	public native String addLinkAndGetString(long linkSource, boolean managedSensor, int sensorId);

	public native boolean addLinkAndGetDistributedTracingHeaders(long linkSource, boolean managedSensor, int sensorId,
                                                                 String[] headerNames, boolean includeMetadata);

	/**
	 * Static, so it is shared by every instance. Volatile, so a value written by one thread is
	 * visible to all threads calling getIgnoredTagString.
	 */
	private static volatile String currentIgnoredTagString;

	/**
	 * Queries native code on every call. A non-null result replaces the remembered string, and a
	 * null result returns the previous one, which stays null until the first non-null answer.
	 */
	public String getIgnoredTagString() {
		String newIgnoredTag = getIgnoredTagStringInternal();
		if (newIgnoredTag != null) {
			currentIgnoredTagString = newIgnoredTag;
			return newIgnoredTag;
		} else {
			return currentIgnoredTagString;
		}
	}

	private native String getIgnoredTagStringInternal();

	/**
	 * Blob counterpart of currentIgnoredTagString, with the same sharing and visibility rules.
	 */
	private static volatile byte[] currentIgnoredTagBlob;

	/**
	 * Same refresh-or-fallback logic as getIgnoredTagString, applied to the blob form. It returns
	 * the remembered array itself, not a copy.
	 */
	public byte[] getIgnoredTagBlob() {
		byte[] newIgnoredTag = getIgnoredTagBlobInternal();
		if (newIgnoredTag != null) {
			currentIgnoredTagBlob = newIgnoredTag;
			return newIgnoredTag;
		} else {
			return currentIgnoredTagBlob;
		}
	}

	private native byte[] getIgnoredTagBlobInternal();

	public native boolean loggingEvent(long pathHandle, int serialNumber, long methodID);

	public native boolean exceptionEvent(long pathHandle, int serialNumber, long methodID);

	public native boolean setNextNodeCustomService(long pathHandle, long nodeSerial, String serviceName);

	public native boolean appendCurrentNodeSpanEvent(long pathHandle, String name, Attribute[] attributes,
                                                     int serialNumber, int sensorId);

	public native long getAttachment(long pathHandle, int methodSerial, byte sensorId, byte sensorSerialFrom,
                                     int sensorSerialIndex);

	public native long getAttachmentPtr(long pathHandle, long attachmentHandle);

	public native boolean releaseAttachmentPtr(long attachmentPtr);

	public native long reuseAttachment(long pathHandle, byte attachmentSensorId, long attachmentMethodId,
                                       int sensorId);

	public native boolean setBoolAttachmentField(long pathHandle, long attachmentHandle, short fieldId, boolean value);

	public native boolean setByteAttachmentField(long pathHandle, long attachmentHandle, short fieldId, byte value);

	public native boolean setCharAttachmentField(long pathHandle, long attachmentHandle, short fieldId, char value);

	public native boolean setShortAttachmentField(long pathHandle, long attachmentHandle, short fieldId, short value);

	public native boolean setIntAttachmentField(long pathHandle, long attachmentHandle, short fieldId, int value);

	public native boolean setLongAttachmentField(long pathHandle, long attachmentHandle, short fieldId, long value);

	public native boolean setFloatAttachmentField(long pathHandle, long attachmentHandle, short fieldId, float value);

	public native boolean setDoubleAttachmentField(long pathHandle, long attachmentHandle, short fieldId,
                                                   double value);

	public native boolean setByteArrayAttachmentField(long pathHandle, long attachmentHandle, short fieldId,
                                                      byte[] value);

	public native boolean setUnavailableStringAttachmentField(long pathHandle, long attachmentHandle, short fieldId);

	public native boolean setStringAttachmentField(long pathHandle, long attachmentHandle, short fieldId,
                                                   String value);

	/**
	 * Native end of the short-string route: it gets the original length plus four ints, each
	 * holding two UTF-16 chars built by the overload below.
	 */
	public native boolean setShortStringAttachmentField(long pathHandle, long attachmentHandle, short fieldId,
                                                        int length, int first2chars, int next2chars, int next2chars2, int last2chars);

	/**
	 * Accepts up to 8 chars and returns false for longer text without calling native code. value
	 * must be non-null, because length() is read first.
	 */
	public boolean setShortStringAttachmentField(long pathHandle, long attachmentHandle, short fieldId,
                                                 String value) {
		int valueLen = value.length();
		if (valueLen > 8) {
			return false;
		}

		// pack two chars per int, the first of each pair in the upper 16 bits
		int params01 = 0x0;
		int params23 = 0x0;
		int params45 = 0x0;
		int params67 = 0x0;
		// No case breaks before 0, so entering at the string's length fills that pair and every
		// earlier one. For "abc" (length 3), params23 = 'c' << 16, params01 = ('a' << 16) | 'b',
		// and params45 and params67 stay 0.
		switch (valueLen) {
			case 8:
				params67 = value.charAt(7);
			case 7:
				params67 |= value.charAt(6) << 16;
			case 6:
				params45 = value.charAt(5);
			case 5:
				params45 |= value.charAt(4) << 16;
			case 4:
				params23 = value.charAt(3);
			case 3:
				params23 |= value.charAt(2) << 16;
			case 2:
				params01 = value.charAt(1);
			case 1:
				params01 |= value.charAt(0) << 16;
			case 0:
				break;
		}

		return setShortStringAttachmentField(pathHandle, attachmentHandle, fieldId, valueLen, params01, params23,
				params45, params67);
	}

	public native boolean setSqlStringAttachmentField(long pathHandle, long attachmentHandle, short fieldId, String sql,
                                                      long sqlHash, int sqlLocalHash, boolean mobileSQLObfuscation);

	public native boolean setSqlResultSetData(long pathHandle, int sensorId, int rows, int columns,
                                              long resultHandle);

	/**
	 * Returns false on null. Text at or above the configured minimum length is first offered to
	 * the string cache, and a valid hash is stored instead of the text. Anything not cached goes
	 * to the packed short-string route if it has at most 8 chars, or otherwise is cut to
	 * maxStringLength and stored as plain text.
	 */
	public boolean setCachedStringAttachmentField(long pathHandle, long attachmentHandle, short fieldId, String value,
                                                  int maxStringLength) {
		if (value == null) {
			return false;
		}

		int cachedStringMinimumLength = Agent.getConfig().getCachedStringMinimumLength();
		// check cached string minimum length - measure length before substring() below
		int stringLength = value.length();
		// Example: with a minimum of 10, "hello" skips the cache and is packed as a short string.
		// A 20-char string whose caching fails, with maxStringLength 16, is stored as its first 16
		// chars.
		if (stringLength >= cachedStringMinimumLength) {
			long retHash = Agent.cacheString(value, maxStringLength);
			if (retHash != Constants.STRINGHASH_INVALID) {
				return setCachedStringAttachmentField(pathHandle, attachmentHandle, fieldId, retHash);
			}
		}
		// might have exceeded cached string minimum length, but not been cached successfully
		// check against short string length limit
		if (stringLength <= 8) {
			// Because stringLength is at most 8 here, the short-string overload never reaches its
			// own length rejection.
			return setShortStringAttachmentField(pathHandle, attachmentHandle, fieldId, value);
		} else {
			if (value.length() > maxStringLength) {
				value = value.substring(0, maxStringLength);
			}
			return setStringAttachmentField(pathHandle, attachmentHandle, fieldId, value);
		}
	}

	/**
	 * Stores the cache hash in place of the text, so the string must already have been cached
	 * through Agent.cacheString.
	 */
	private native boolean setCachedStringAttachmentField(long pathHandle, long attachmentHandle, short fieldId,
                                                          long value);

	public native boolean setStringAndHashAttachmentField(long pathHandle, long attachmentHandle, short fieldId,
                                                          long value, String str, int maxStringLength);

	/**
	 * Uses the configured string truncation limit as maxStringLength.
	 */
	public boolean addMapEntryAttachmentField(long pathHandle, long attachmentHandle, short fieldId, String key,
                                              String value) {
		return addMapEntryAttachmentField(pathHandle, attachmentHandle, fieldId, key, value,
				Agent.getConfig().getStringTruncationLimit());
	}

	/**
	 * Handles key and value independently. A cached string is replaced by its id and set to null.
	 * An uncached one keeps STRINGHASH_INVALID as its id and is sent as text, cut to
	 * maxStringLength. Example: a long cached key and the value "x" arrive as (keyHash,
	 * STRINGHASH_INVALID, null, "x").
	 */
	public boolean addMapEntryAttachmentField(long pathHandle, long attachmentHandle, short fieldId, String key,
                                              String value, int maxStringLength) {
		long keyId = Constants.STRINGHASH_INVALID;
		long valueId = Constants.STRINGHASH_INVALID;
		int cachedStringMinimumLength = Agent.getConfig().getCachedStringMinimumLength();
		// check cached string minimum length - measure length before substring() below
		if ((key != null) && (key.length() >= cachedStringMinimumLength)) {
			keyId = Agent.cacheString(key, maxStringLength);
			if (Constants.STRINGHASH_INVALID != keyId) {
				key = null;
			}
		}
		// check cached string minimum length - measure length before substring() below
		if ((value != null) && (value.length() >= cachedStringMinimumLength)) {
			valueId = Agent.cacheString(value, maxStringLength);
			if (Constants.STRINGHASH_INVALID != valueId) {
				value = null;
			}
		}
		// check key string length limit
		if (key != null) {
			if (key.length() > maxStringLength) {
				key = key.substring(0, maxStringLength);
			}
		}
		// check value string length limit
		if (value != null) {
			if (value.length() > maxStringLength) {
				value = value.substring(0, maxStringLength);
			}
		}
		return addMapEntryAttachmentField(pathHandle, attachmentHandle, fieldId, keyId, valueId, key, value);
	}

	public native boolean addMapEntryAttachmentField(long pathHandle, long attachmentHandle, short fieldId, long keyId,
                                                     long valueId, String key, String value);

	public native boolean setCurrentStackAttachmentField(long pathHandle, long attachmentHandle, int stackDepth);

	/**
	 * Returns false on null. When caching succeeds, both the hash and the full text are sent,
	 * together with the truncation limit. Otherwise the untruncated text goes to the plain string
	 * setter.
	 */
	public boolean setHostnameAttachmentField(long pathHandle, long attachmentHandle, short fieldId, String value) {
		if (value == null) {
			return false;
		}
		int cachedStringMinimumLength = Agent.getConfig().getCachedStringMinimumLength();
		if (value.length() >= cachedStringMinimumLength) {
			int stringTruncationLimit = Agent.getConfig().getStringTruncationLimit();
			long retHash = Agent.cacheString(value, stringTruncationLimit);
			if (retHash != Constants.STRINGHASH_INVALID) {
				return setStringAndHashAttachmentField(pathHandle, attachmentHandle, fieldId, retHash, value,
						stringTruncationLimit);
			}
		}
		return setStringAttachmentField(pathHandle, attachmentHandle, fieldId, value);
	}

	public native boolean createStackTraceAttachment(long pathHandle, int stackTraceSize);

	public native long createLink(long pathHandle, boolean distributedCall);

	public native long createCustomLink(long pathHandle, byte[] data, int size);

	public native void releaseLink(long pathHandle, long linkHandle);

	/**
	 * The three deserialize methods accept the forms the serialize methods produce: a string, W3C
	 * and tag headers, or a blob of a given size. Each returns a link handle.
	 */
	public native long deserializeLinkFromString(String linkString);

	public native long deserializeLinkFromHeaders(String traceparent, String tracestate, String dynatraceTag);

	public native long deserializeLinkFromBlob(byte[] blob, int size, boolean idRequired);

	public native String serializeLinkToString(long linkHandle);

	public native boolean serializeLinkToDistributedTracingHeaders(long linkHandle, String[] headerNames,
                                                                   boolean oneAgentTagFirst);

	public native byte[] serializeLinkToBlob(long linkHandle);

	public native boolean setTlsStringAttachmentField(long pathHandle, long attachmentHandle, short fieldId);

	public native boolean setReusedSqlAttachmentField(long pathHandle, long attachmentHandle, short fieldId,
                                                      long sqlHash, boolean usedObfuscation);

	public native boolean setTlsSqlStringAttachmentField(long pathHandle, long attachmentHandle, short fieldId,
                                                         int length, boolean usedObfuscation);

	private native int getLinkVersion(long handle);

	/**
	 * Maps the raw native int to a LinkVersion through LinkVersion.fromNativeValue.
	 */
	public LinkVersion getLinkVersionEnum(long handle) {
		return LinkVersion.fromNativeValue(getLinkVersion(handle));
	}

	/**
	 * Get the current end address of the native buffer.
	 */
	private native long getTlsString();

	/**
	 * Writes one chunk of up to 8 packed chars at buffer and returns the position for the next
	 * chunk.
	 */
	private native long streamTlsString(long buffer, int numCharsToStream, int params0Str, int params1Str,
                                        int params2Str, int params3Str);

	/**
	 * Fills the provided input string into the native (TLS-) buffer
	 *
	 * @param str         The input string to stream into the native buffer.
	 * @param truncateLen Not used when streaming.
	 * @return Pointer to the start of the StringBuffer.
	 */
	public long fillTlsString(String str, int truncateLen) {
		// Eight chars per native call: four int parameters with two UTF-16 chars each.
		final int numCharsAtOnce = 4 * 2;

		// The start address is kept separately, because currentPtr advances with every chunk and
		// the caller needs the beginning.
		long startBuffer = getTlsString();
		long currentPtr = startBuffer;

		final int strLen = str.length();
		int numCharsLeft;
		int currentNumCharsToStream;
		int currentStringPos = 0;

		int params0Str;
		int params1Str;
		int params2Str;
		int params3Str;
		// Example: a 19-char string streams chunks of 8, 8 and 3 chars in three native calls. An
		// empty string makes no stream call and returns the start address untouched.
		while (currentStringPos < strLen) {
			numCharsLeft = strLen - currentStringPos;
			currentNumCharsToStream = (numCharsLeft > numCharsAtOnce) ? numCharsAtOnce : numCharsLeft;

			params0Str = 0x0;
			params1Str = 0x0;
			params2Str = 0x0;
			params3Str = 0x0;
			// Walks the chunk backwards from its last char, which yields the same layout as the
			// short-string packing. For a 3-char chunk c0 c1 c2, params1Str = c2 << 16 and
			// params0Str = (c0 << 16) | c1.
			int strPos = currentNumCharsToStream - 1;
			switch (currentNumCharsToStream) {
				case 8:
					params3Str = str.charAt(currentStringPos + strPos--);
				case 7:
					params3Str |= str.charAt(currentStringPos + strPos--) << 16;
				case 6:
					params2Str = str.charAt(currentStringPos + strPos--);
				case 5:
					params2Str |= str.charAt(currentStringPos + strPos--) << 16;
				case 4:
					params1Str = str.charAt(currentStringPos + strPos--);
				case 3:
					params1Str |= str.charAt(currentStringPos + strPos--) << 16;
				case 2:
					params0Str = str.charAt(currentStringPos + strPos--);
				case 1:
					// The last read needs no decrement, because strPos has reached 0.
					params0Str |= str.charAt(currentStringPos + strPos) << 16;
				// Never reached, because inside the loop the chunk size is always between 1 and 8.
				default:
					break;
			}

			// Each call must start at the pointer returned by the previous one, so chunks have to
			// be streamed in order.
			currentPtr = streamTlsString(currentPtr, currentNumCharsToStream, params0Str, params1Str, params2Str
					, params3Str);

			currentStringPos += currentNumCharsToStream;
		}

		return startBuffer;
	}

	public native String[] createCurrentNodeResponseTaggingHeaders(long pathHandle);

	public native boolean setCurrentNodeResponseTaggingHeaders(long pathHandle, String[] headerNames,
                                                               String[] headerValues);


	/**
	 * Single-attribute form. isLocalPathHandle tells native code what kind of handle pathHandle
	 * is.
	 */
	public native boolean addResourceAttributeToNode(long pathHandle, Attribute attribute, boolean isLocalPathHandle,
                                                     int sensorId, int serialNumber);

	/**
	 * Array form of addResourceAttributeToNode, taking the same handle flag, sensor and serial
	 * number.
	 */
	public native boolean addResourceAttributesToNode(long pathHandle, Attribute[] attributes,
                                                      boolean isLocalPathHandle, int sensorId, int serialNumber);

	public native boolean addSpanAttributeToNode(long pathHandle, Attribute attribute, int sensorId, int serialNumber);

}
