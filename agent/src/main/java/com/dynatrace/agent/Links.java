package com.dynatrace.agent;

import com.dynatrace.agent.util.ExceptionHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Class for working with links. Link handles are created here or passed as arguments.
 */
public final class Links {
	public final static long NO_LINK = 0;
	private static final String STRING_PREFIX = "FW";
	private static final String MOBILE_TAG_PREFIX = "MT";

	private Links() {
		// prevent instantiation
	}

	/**
	 * Creates a new LinkHandle for the given subPath.
	 * 
	 * @param subPathRef
	 *            handle of the subPath where the ExitLink leads to
	 * @return a <code>LinkHandle</code>, or {@link Links#NO_LINK} if <code>subPathRef</code> is invalid 
	 */
	public static long create(SubPathReference subPathRef) {
		if (subPathRef.isInvalid()) {
			return NO_LINK;
		}
		return Agent.getCorrelation().createLink(subPathRef.getHandle(), false);
	}

	/**
	 * Creates a LinkHandle with a new span id for the given subPath.
	 * 
	 * @param subPathRef
	 *            handle of the subPath where this span id leads to
	 * @return a new <code>LinkHandle</code>, or {@link Links#NO_LINK} if <code>subPathRef</code> is invalid
	 */
	public static long createLinkWithNewSpanID(SubPathReference subPathRef) {
		if (subPathRef.isInvalid()) {
			return NO_LINK;
		}
		return Agent.getCorrelation().createLink(subPathRef.getHandle(), true);
	}
	
	/**
	 * Wrapper around non-DTAG {@code byte[]} in order to distinguish between the different links
	 */
	public static interface CustomLink {
		
		/**
		 * returns the byte array 
		 */
		byte[] getBytes();
		
		/**
		 * returns the type of the custom link
		 */
		CorrelationInterface.CustomLinkType getType();
	}

	/**
	 * Creates a {@link CustomLink} object from a {@code byte[]}
	 */
	public static CustomLink createCustom(CorrelationInterface.CustomLinkType type, byte[] customLink) {
		return new CustomLinkImpl(type, customLink);
	}

	/**
	 * Creates a LinkHandle for a custom link of the given subPath.
	 * It should be freed with method {@link #release(SubPathReference, long)}
	 */
	static long createCustom(SubPathReference subPathRef, byte[] customLink, CorrelationInterface.CustomLinkType customLinkType) {
		if (subPathRef.isInvalid()) {
			return NO_LINK;
		}
		return Agent.getCorrelation().createCustomLink(subPathRef.getHandle(), customLink, customLinkType.value());
	}

	/**
	 * Releases a link handle.
	 * 
	 * @param subPathRef
	 *            handle of the subPath the link belongs to, may be null
	 * @param linkHandle
	 *            the <code>LinkHandle</code> to release
	 */
	public static void release(SubPathReference subPathRef, long linkHandle) {
		// A null subPathRef is passed as subpath handle 0.
		Agent.getCorrelation().releaseLink(subPathRef == null ? CorrelationInterface.NO_PATH : subPathRef.getHandle(), linkHandle);
	}

	/**
	 * Deserializes a textually serialized link.
	 * 
	 * @param str
	 *            the textually serialized link artifact
	 * @param sensorId the sensor id of the sensor that calls this method
	 * 
	 * @return a <code>LinkHandle</code>, or -2 if the link is ignored
	 */
	static long deserializeFromString(String str, int sensorId) {
		// Trace-context-aware sensors always deserialize, even links that would be ignored; -2 is
		// returned only when both conditions fail.
		if (Agent.getConfig().isTraceContextAware(sensorId) || !Links.isIgnoredLink(str)) {
			return Agent.getCorrelation().deserializeLinkFromString(str);
		}
		return CorrelationInterface.IGNORED_LINK;
	}

	static long deserializeFromHeaders(String serializedDtTag, String serializedW3cTraceParent, String serializedW3cTraceState) {
		return Agent.getCorrelation().deserializeLinkFromHeaders(serializedDtTag, serializedW3cTraceParent, serializedW3cTraceState);
	}

	/**
	 * Deserialization from byte stream.
	 * 
	 * @return a <code>LinkHandle</code>
	 */
	static long deserializeFromBlob(byte[] nullterminatedBuffer) {
		return Agent.getCorrelation().deserializeLinkFromBlob(nullterminatedBuffer, 0, false);
	}

	/**
	 * Deserializes a CustomLink to a LinkHandle.
	 * The LinkHandle should be freed with method {@link #release(SubPathReference, long)}
	 */
	public static long deserializeFromCustomLink(CustomLink data) {
		return Agent.getCorrelation().deserializeLinkFromBlob(data.getBytes(), 0, true);
	}

	/**
	 * Serialization to textual string.
	 * 
	 * @param linkHandle
	 *            a <code>LinkHandle</code> handle of the artefact to be exported.
	 * @return link artifact as textual string or null at failure.
	 */
	public static String serializeToString(long linkHandle) {
		String res = Agent.getCorrelation().serializeLinkToString(linkHandle);
		// An empty result is treated like null so callers only ever need to check for null.
		if (res == null || res.length() == 0) {
			// Outside debug mode the warning is throttled to once per day per call site, so
			// repeated failures do not flood the log.
			if (DebugFlags.debugAgentCoreJava || Logger.isLoggingAllowedAtThisSourceCodeLocation(1000 * 60 * 60 * 24)) {
				String logMsg = "Failed to serialize link with handle " + linkHandle + "\n" + ExceptionHelper.getBacktrace();
				Logger.log(Logger.LogLevel.WARNING, "agent     ", logMsg);
			}
			return null;
		}
		return res;
	}

	/**
	 * Serialization to distributed tracing headers.
	 * 
	 * @param linkHandle a <code>LinkHandle</code> handle of the artefact to be exported.
	 * @return {@link DistributedTracingHeaders}
	 */
	public static DistributedTracingHeaders serializeToDistributedTracingHeaders(long linkHandle) {
		return serializeToDistributedTracingHeaders(linkHandle, false);
	}

	/**
	 * Serialization to distributed tracing headers.
	 * 
	 * @param linkHandle a <code>LinkHandle</code> handle of the artefact to be exported.
	 * @param ensureTraceIdInTraceState whether the trace id has to be contained in the trace state
	 * @return {@link DistributedTracingHeaders} or null at failure
	 */
	public static DistributedTracingHeaders serializeToDistributedTracingHeaders(long linkHandle, boolean ensureTraceIdInTraceState) {
		String[] result = new String[3];
		boolean res = Agent.getCorrelation().serializeLinkToDistributedTracingHeaders(linkHandle, result, ensureTraceIdInTraceState);
		if (!res) {
			return null;
		}
		return new DistributedTracingHeaders(result[0], result[1], result[2]);
	}

	/**
	 * Serialization to binary blob.
	 * 
	 * @return link artifact as blob or null at failure.
	 */
	public static byte[] serializeToBlob(long linkHandle) {
		byte[] res = Agent.getCorrelation().serializeLinkToBlob(linkHandle);
		// Unlike serializeToString, the null is still returned after logging; callers must check
		// it.
		if (res == null) {
			if (DebugFlags.debugAgentCoreJava || Logger.isLoggingAllowedAtThisSourceCodeLocation(1000 * 60 * 60 * 24)) {
				String logMsg = "Failed to serialize link with handle " + linkHandle + "\n" + ExceptionHelper.getBacktrace();
				Logger.log(Logger.LogLevel.WARNING, "agent     ", logMsg);
			}
		}
		return res;
	}

	/**
	 * Gets the link version of the respective link.
	 */
	static LinkVersion getLinkVersion(long linkHandle) {
		if (linkHandle == Links.NO_LINK) {
			return LinkVersion.NO_LINK;
		}
		return Agent.getCorrelation().getLinkVersionEnum(linkHandle);
	}

	public static boolean isPossibleLinkString(String str) {
		return str != null && str.startsWith(STRING_PREFIX);
	}

	/**
	 * returns true if this is a dynatrace mobile tag
	 */
	public static boolean isPossibleMobileTag(String str) {
		return str != null && str.startsWith(MOBILE_TAG_PREFIX);
	}

	/**
	 * Keeps the byte array as given and returns it from getBytes, so later changes by the caller
	 * are visible through this object.
	 */
	public static final class CustomLinkImpl implements CustomLink {

		private final CorrelationInterface.CustomLinkType type;
		private final byte[] customLink;

		private CustomLinkImpl(CorrelationInterface.CustomLinkType type, byte[] customLink) {
			this.type = type;
			this.customLink = customLink;
		}

		public byte[] getBytes() {
			return customLink;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("CustomLink [customLink=");
			builder.append(Arrays.toString(customLink));
			builder.append("]");
			return builder.toString();
		}

		public CorrelationInterface.CustomLinkType getType() {
			return type;
		}

	}

	static boolean isIgnoredLink(String str) {
		if (str == null) {
			return false;
		}
		// The 4-character prefix is checked here so the scanner below can start at index 4 without
		// re-validating it.
		if (str.startsWith("FW2;") || str.startsWith("FW3;") || str.startsWith("FW4;")) {
			return isIgnoredV3V4Link(str);
		}
		return false;
	}
	
	/**
	 * Walks the string once counting ';' separators instead of splitting it. A link is ignored
	 * only if the field after the 4th separator starts with '-' and the field between the 5th and
	 * 6th separators parses to this agent's tenant id.
	 */
	private static boolean isIgnoredV3V4Link(String str) {
		// Detect ignored links of this tenant without splitting the string

		// number of ';' separators seen so far
		int part = 0;
		boolean isLocalLink = false;
		int tenantIdStart = -1;
		int tenantIdEnd = -1;
		
		// start behind the 4 character prefix
		for (int i = 4; i < str.length(); i++) {
			char sym = str.charAt(i);
			if (sym == ';') {
				part++;

				// a '-' after the 4th separator marks a local link
				if (part == 4) {
					// A 4th field not starting with '-' ends the scan at once; the rest of the
					// string is never examined.
					if ((i + 1) < str.length() && str.charAt(i + 1) == '-') {
						isLocalLink = true;
					} else {
						return false;
					}
				}
				// the tenant id starts after the 5th separator
				if (part == 5) {
					tenantIdStart = i + 1;
				}
				// 6th is end of the tenant id
				if (part == 6) {
					tenantIdEnd = i;
				}
			}
		}

		if (isLocalLink) {
			if (tenantIdStart != -1) {
				// With no 6th separator the tenant id runs to the end of the string; otherwise it
				// stops at that separator.
				String tenantIdStr;

				if (tenantIdEnd == -1) {
					tenantIdStr = str.substring(tenantIdStart);
				} else {
					tenantIdStr = str.substring(tenantIdStart, tenantIdEnd);
				}
				
				try {
					int currentTenantId = Integer.parseInt(tenantIdStr);
					if (Agent.getTenantId() == currentTenantId) {
						return true;
					}
				} catch (NumberFormatException e) {
					return false;
				}
			}
		}

		return false;
	}

	static boolean isIgnoredLink(byte[] blob) {
		if (blob == null) {
			return false;
		}
		// Reads are big-endian ints at offsets 0 (version), 12 (linkId) and 24 (tenant id); 24
		// plus 4 bytes gives the 28-byte minimum, so shorter blobs cannot be checked and count as
		// not ignored.
		if (blob.length < 28) {
			// too short to include a linkId and tenant id -> return early
			return false;
		}
		ByteBuffer byteBuffer = ByteBuffer.wrap(blob);
		int version = byteBuffer.getInt(0);
		if (version != 2 && version != 3 && version != 4) {
			return false;
		}
		int linkId = byteBuffer.getInt(12);
		// Only a negative linkId can mark an ignored link; zero or positive means the link is
		// processed normally.
		if (linkId >= 0) {
			return false;
		}
		int linkIdTenantId = byteBuffer.getInt(24);
		// A negative linkId alone is not enough: the blob must also carry this agent's tenant id
		// to be ignored.
		if (linkIdTenantId != Agent.getTenantId()) {
			return false;
		}
		return true;
	}

	/**
	 * Helper for logging from LinkHandle objects.
	 */
	public static String formatFromString(String linkHandleAsString) {
		if (null == linkHandleAsString) {
			return "<null-tag>";
		}
		return linkHandleAsString;
	}

	/**
	 * Helper for logging from LinkHandle objects.
	 */
	public static String formatFromBlob(byte[] blob) {
		// The handle is created only for formatting, so it is released in finally even if
		// serialization fails.
		long linkHandle = deserializeFromBlob(blob);
		try {
			return formatFromString(serializeToString(linkHandle));
		} finally {
			release(null, linkHandle);
		}
	}

	/**
	 * Helper for logging from LinkHandle objects.
	 */
	public static String formatFromLong(long l) {
		return formatFromString(serializeToString(l));
	}

	/**
	 * Helper for logging from LinkHandle objects.
	 */
	public static String formatFromCustomLink(CustomLink customLink) {
		StringBuilder sb = new StringBuilder();
		sb.append("{CustomLink: ");
		for (byte b : customLink.getBytes()) {
			sb.append(String.format("%02X ", b));
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Helper for logging from LinkHandle objects.
	 */
	public static String formatFromObject(Object tag) {
		// A null tag goes the String path and prints as "<null-tag>"; any other non-null type is
		// reported by class name.
		if (null == tag || tag instanceof String) {
			return formatFromString((String) tag);
		} else if (tag instanceof byte[]) {
			return formatFromBlob((byte[]) tag);
		} else if (tag instanceof CustomLink) {
			return formatFromCustomLink((CustomLink) tag);
		}
		return "<invalid tag: " + tag.getClass().getName() + ">";
	}

	/**
	 * Converts a binary link into its textual form.
	 * 
	 * @return textual link or null if the given byte[] could not be handled.
	 */
	public static String convertByteArrayLinkToString(byte[] tag) {
		if(null == tag)
			return null;
		
		long lnk = deserializeFromBlob(tag);
		// Zero is NO_LINK, meaning deserialization failed; nothing was allocated, so no release is
		// needed.
		if (NO_LINK == lnk)
			return null;
		try {
			return serializeToString(lnk);
		} finally {
			release(null, lnk);
		}
	}

	/**
	 * Converts a textual link into its binary form.
	 * 
	 * @return binary link or null if the given string could not be handled.
	 */
	public static byte[] convertStringLinkToByteArray(String tag, int sensorId) {
		if(null == tag)
			return null;
		
		long lnk = deserializeFromString(tag, sensorId);
		if (NO_LINK == lnk)
			return null;
		try {
			return serializeToBlob(lnk);
		} finally {
			release(null, lnk);
		}
	}

	/**
	 * Get trace id & span id for a link
	 */
	public static TraceIdAndSpanId getTraceIdAndSpanId(long linkHandle) {
		if (linkHandle == Links.NO_LINK) {
			return null;
		}
		return Agent.getCorrelation().getTraceIdAndSpanId(linkHandle);
	}

	/**
	 * Convenience method to extract the trace and span id from HTTP headers
	 * 
	 * @param headers the headers that possibly contain the trace and span id - may be {@code null} 
	 * @return the extracted trace and span id or {@code null} if no trace and span id was extracted. 
	 */
	public static TraceIdAndSpanId tryExtractSpanId(DistributedTracingHeaders headers) {
		if (headers == null) {
			return null;
		}
		
		// The handle may be NO_LINK; getTraceIdAndSpanId then returns null, and release still runs
		// in finally.
		long linkHandle = Links.deserializeFromHeaders(headers.dynatrace, headers.w3cTraceParent, headers.w3cTraceState);
		try {
			return getTraceIdAndSpanId(linkHandle);
		} finally {
			Links.release(null, linkHandle);
		}
	}
	
	/**
	 * Convenience method to extract the trace and span id from a byte blob
	 * 
	 * @param blob the blob that possibly contains the trace and span id
	 * @return the extracted trace and span id or {@code null} if no trace and span id was extracted. 
	 */
	public static TraceIdAndSpanId tryExtractSpanId(byte[] blob) {
		long linkHandle = Links.deserializeFromBlob(blob);
		try {
			return getTraceIdAndSpanId(linkHandle);
		} finally {
			Links.release(null, linkHandle);
		}
	}
	
}
