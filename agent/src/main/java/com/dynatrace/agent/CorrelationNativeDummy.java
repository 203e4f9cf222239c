/*
 * Implements CorrelationInterface entirely in Java, without any native call. Handles come from
 * three independent atomic counters, one each for paths, attachments and links. Nearly every other
 * operation returns a fixed result: true, a constant string, a freshly allocated zero-filled array
 * or one of the interface's NO_* values. The counters are the only state, and all threads using
 * one instance share them. Path handles flow from the start methods into getPathTagId,
 * getLocalPathId and isIgnoredPath, which derive their answers from the handle's bits alone. No
 * call order is enforced: ending, releasing or validating a handle never consults the counters, so
 * any handle, even one never issued, is accepted.
 */
package com.dynatrace.agent;

import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.span.config.Attribute;

import java.util.concurrent.atomic.AtomicLong;

final class CorrelationNativeDummy implements CorrelationInterface {

    /**
     * Source of path handles for startPath, startArtificialPath and startArtificialLocalPath.
     * incrementAndGet from the initial 0 makes the first handle 1, then 2, 3 and so on. Handles
     * stay distinct across threads and nothing ever decrements the counter.
     */
    private final AtomicLong nextPath = new AtomicLong();
    /**
     * Attachment handles from getAttachment, counting from 1. getAttachmentPtr hands a handle back
     * unchanged, so the pointer of attachment 3 is 3.
     */
    private final AtomicLong nextAttachment = new AtomicLong();
    /**
     * Shared by createLink, createCustomLink and the three deserialize methods, so their results
     * form one sequence: createLink then deserializeLinkFromString on a fresh instance give 1 and
     * 2.
     */
    private final AtomicLong nextLink = new AtomicLong();

    // bit that marks a path handle as ignored
    private static final long IGNORED_HANDLE_MASK = 0x80000000L;

    /**
     * Length of every array returned by addLinkAndGetBlob, getIgnoredTagBlob and
     * serializeLinkToBlob. Each call allocates a new zero-filled array, so a caller may modify it
     * without affecting later results.
     */
    private static final int RUXIT_LINK_BLOB_SIZE = 28;

    @Override
    public long registerCachedString(long hash, String string, int maxStringLength) {
        // Gives the invalid hash constant for every input, ignoring hash, string and length, so no
        // string is ever cached here.
        return Constants.STRINGHASH_INVALID;
    }

    @Override
    public int getPathTagId(long pathHandle) {
        // Narrows the handle to its low 32 bits: counter handle 5 gives 5, while the ignored
        // handle 0x80000000 becomes Integer.MIN_VALUE, -2147483648.
        return (int) pathHandle;
    }

    @Override
    public int getLocalPathId(long pathHandle) {
        return (int) pathHandle;
    }

    @Override
    public TraceIdAndSpanId getTraceIdAndSpanId(long linkHandle) {
        // Allocates a new zero-filled 16-byte trace id and 8-byte span id for any link handle;
        // nothing is looked up.
        return new TraceIdAndSpanId(new byte[16], new byte[8]);
    }

    @Override
    public TraceIdAndSpanId getTraceIdAndSpanIdOfPath(long pathHandle) {
        return new TraceIdAndSpanId(new byte[16], new byte[8]);
    }

    @Override
    public String getCurrentNodeContextInW3cTraceParentFormat(long pathHandle) {
        // NO_PATH is the only handle answered with null; since startLocalPath returns NO_PATH, a
        // handle from it yields null here.
        if (pathHandle == CorrelationInterface.NO_PATH) {
            return null;
        }
        // Every other handle, including the ignored one, gets this same constant string.
        return "00-4bf92f3577b34da6a3ce929d0e0e4736-00f067aa0ba902b7-01";
    }

    @Override
    public String getParentLinkDebugInfo(long pathHandle) {
        return null;
    }

    @Override
    public boolean isValidPath(long pathHandle) {
        // Accepts any handle, including NO_PATH and handles the counter never issued.
        return true;
    }

    @Override
    public boolean isValidAttachment(long attachmentHandle, long attachmentHash) {
        return true;
    }

    @Override
    public boolean isIgnoredPath(long pathHandle) {
        // Tests bit 31 only: startIgnoredPath's handle 0x80000000 gives true, and counter handles
        // below 2^31 give false. A handle with higher bits set but bit 31 clear, such as
        // 0x100000000, also gives false.
        return (pathHandle & IGNORED_HANDLE_MASK) != 0;
    }

    @Override
    public boolean setOptionalInfo(long pathHandle, String tagInfo) {
        return true;
    }

    @Override
    public long startArtificialPath(int gid, boolean fullPathDetails, String originTag, String uplinkParentTag,
        String uplinkString, byte[] bits, long tagOrigin, boolean isEntryPoint) {
        // Draws from the same counter as startPath, so artificial and regular paths never share a
        // handle on one instance.
        return nextPath.incrementAndGet();
    }

    @Override
    public long startArtificialLocalPath(int gid, long parentlinkHandle, long tagOrigin, boolean isEntryPoint) {
        return nextPath.incrementAndGet();
    }

    @Override
    public long startIgnoredPath() {
        // Returns the mask itself rather than a counter value, so every ignored path has the same
        // handle and isIgnoredPath recognises it.
        return IGNORED_HANDLE_MASK;
    }

    @Override
    public long startPath(int gid, int serverId, boolean fullDetails, String parentLink, String uplinkParentTag,
        String uplinkString, byte[] bits, int version, boolean detailedTraversalOnly, int threadObjHashCode,
        Thread threadObj, long tagOrigin, int weight, String debugString, long weightAndHash, boolean setTagPrivateId,
        boolean isEntryPoint) {
        // All the tracing parameters are ignored; only the next counter value determines the
        // result.
        return nextPath.incrementAndGet();
    }

    @Override
    public boolean endPath(long localPathHandle, boolean clearBT, int threadObjHashCode, Thread threadObj) {
        // Reports success without touching the counter, so the ended handle is never issued again.
        return true;
    }

    @Override
    public void registerPathForAutoSensors(long localPathHandle, int threadObjHashCode, Thread threadObj) {
    }

    @Override
    public void unregisterPathForAutoSensors(long localPathHandle, int threadObjHashCode, Thread threadObj) {
    }

    @Override
    public long createLocalLink(long uplink, int gid, boolean fullDetails, int maxConcurrentLocalTransfers) {
        // Returns NO_LINK instead of drawing from nextLink, unlike createLink.
        return CorrelationInterface.NO_LINK;
    }

    @Override
    public long startLocalPath(int gid, long localLink, boolean clearBT, int threadObjHashCode, Thread threadObj,
        long tagOrigin, int weight, String debugString, long weightAndHash, boolean setTagPrivateId) {
        // Returns NO_PATH whatever link is passed, unlike startPath, which returns a counter
        // value.
        return CorrelationInterface.NO_PATH;
    }

    @Override
    public boolean methodEnter(long pathHandle, int methodId, long methodIdHash, int overheadFlags, boolean traverseOnly,
        boolean ignored, boolean isExternalMethod, long timerThreadOverheadData) {
        return true;
    }

    @Override
    public boolean methodExit(long pathHandle, int overheadFlags, long timerThreadOverheadData) {
        return true;
    }

    @Override
    public boolean methodException(long pathHandle, int overheadFlags, long timerThreadOverheadData) {
        return true;
    }

    @Override
    public boolean methodSuspend(long localPathHandle, int overheadFlags, boolean clearBT, int threadObjHashCode,
        Thread threadObj, long timerThreadOverheadData) {
        return true;
    }

    @Override
    public boolean methodResume(long localPathHandle, int overheadFlags, boolean clearBT, int threadObjHashCode,
        Thread threadObj, long timerThreadOverheadData) {
        return true;
    }

    @Override
    public boolean addLink(long localPathHandle, boolean linkHeaderOnly, int gid, long linkHandle) {
        return true;
    }


    @Override
    public byte[] addLinkAndGetBlob(long pathHandle, boolean linkHeaderOnly, int maxNumDynTags) {
        // Delegates with linkIndex -1, so both overloads give the same result.
        return addLinkAndGetBlob(pathHandle, linkHeaderOnly, maxNumDynTags, -1);
    }

    @Override
    public byte[] addLinkAndGetBlob(long pathHandle, boolean linkHeaderOnly, int maxNumDynTags, int linkIndex) {
        // The path, flags and linkIndex are ignored; a new zero-filled array of
        // RUXIT_LINK_BLOB_SIZE bytes is returned.
        return new byte[RUXIT_LINK_BLOB_SIZE];
    }

    @Override
    public String addLinkAndGetString(long pathHandle, boolean linkHeaderOnly, int maxNumDynTags) {
        // Same constant as getIgnoredTagString and serializeLinkToString, so an added link and the
        // ignored tag produce equal strings.
        return "FW2;1;2;3";
    }

    @Override
    public boolean addLinkAndGetDistributedTracingHeaders(long pathHandle, boolean ensureAtLeastDefaultDash, int linkIndex,
        String[] tracingHeaders, boolean traceStateSpecMode) {
        // Writes only slot 0 of the caller's array and leaves any other slots as they were. The
        // array must be non-null with at least one element, otherwise NullPointerException or
        // ArrayIndexOutOfBoundsException is thrown instead of returning true.
        tracingHeaders[0] = "FW2;1;2;3";
        return true;
    }

    @Override
    public String getIgnoredTagString() {
        return "FW2;1;2;3";
    }

    @Override
    public byte[] getIgnoredTagBlob() {
        return new byte[RUXIT_LINK_BLOB_SIZE];
    }

    @Override
    public boolean loggingEvent(long pathHandle, int overheadFlags, long timeStamp) {
        return true;
    }

    @Override
    public boolean exceptionEvent(long pathHandle, int overheadFlags, long timeStamp) {
        return true;
    }

    @Override
    public boolean setNextNodeCustomService(long pathHandle, long csHash, String csType) {
        return true;
    }

    @Override
    public long getAttachment(long pathHandle, int overheadFlags, byte group, byte attachment, int attachmentVersion) {
        // Group, attachment id and version are ignored; three calls on a fresh instance yield 1, 2
        // and 3.
        return nextAttachment.incrementAndGet();
    }

    @Override
    public boolean setBoolAttachmentField(long pathHandle, long attachmentHandle, short fieldNum, boolean value) {
        // Like every set and addMapEntry attachment method here, accepts any handle pair and
        // discards the value without reading it.
        return true;
    }

    @Override
    public boolean setByteAttachmentField(long pathHandle, long attachmentHandle, short fieldNum, byte value) {
        return true;
    }

    @Override
    public boolean setShortAttachmentField(long pathHandle, long attachmentHandle, short fieldNum, short value) {
        return true;
    }

    @Override
    public boolean setCharAttachmentField(long pathHandle, long attachmentHandle, short fieldNum, char value) {
        return true;
    }

    @Override
    public boolean setIntAttachmentField(long pathHandle, long attachmentHandle, short fieldNum, int value) {
        return true;
    }

    @Override
    public boolean setLongAttachmentField(long pathHandle, long attachmentHandle, short fieldNum, long value) {
        return true;
    }

    @Override
    public boolean setFloatAttachmentField(long pathHandle, long attachmentHandle, short fieldNum, float value) {
        return true;
    }

    @Override
    public boolean setDoubleAttachmentField(long pathHandle, long attachmentHandle, short fieldNum, double value) {
        return true;
    }

    @Override
    public boolean setByteArrayAttachmentField(long pathHandle, long attachmentHandle, short fieldNum, byte[] array) {
        return true;
    }

    @Override
    public boolean setUnavailableStringAttachmentField(long pathHandle, long attachmentHandle, short fieldNum) {
        return true;
    }

    @Override
    public boolean setStringAttachmentField(long pathHandle, long attachmentHandle, short fieldNum, String value) {
        return true;
    }

    @Override
    public boolean setSqlStringAttachmentField(long pathHandle, long attachmentHandle, short fieldNum, String value,
        long gid, int limit, boolean normalizeTrivialSql) {
        return true;
    }

    @Override
    public boolean setSqlResultSetData(long pathHandle, int overheadFlags, int rowCount, int fetchSize, long nanos) {
        return true;
    }

    @Override
    public boolean setCachedStringAttachmentField(long pathHandle, long attachmentHandle, short fieldNum, String value,
        int limit) {
        return true;
    }

    @Override
    public boolean setStringAndHashAttachmentField(long pathHandle, long attachmentHandle, short fieldNum,
        long stringHash, String value, int limit) {
        return true;
    }

    @Override
    public boolean setHostnameAttachmentField(long pathHandle, long attachmentHandle, short fieldNum, String value) {
        return true;
    }

    @Override
    public boolean addMapEntryAttachmentField(long pathHandle, long attachmentHandle, short fieldNum, String key,
        String value) {
        return true;
    }

    @Override
    public boolean addMapEntryAttachmentField(long pathHandle, long attachmentHandle, short fieldNum, String key,
        String value, int limit) {
        return true;
    }

    @Override
    public boolean addMapEntryAttachmentField(long pathHandle, long attachmentHandle, short fieldNum, long keyHash,
        long valueHash, String key, String value) {
        return true;
    }

    @Override
    public boolean setCurrentStackAttachmentField(long pathHandle, long attachmentHandle, int flags) {
        return true;
    }

    @Override
    public long createLink(long pathHandle, boolean fullCreation) {
        // fullCreation and the path are ignored; the handle comes from nextLink.
        return nextLink.incrementAndGet();
    }

    @Override
    public long createCustomLink(long pathHandle, byte[] bytes, int numDynamicTags) {
        return nextLink.incrementAndGet();
    }

    /**
     * Nothing to free, and released handles are not recycled by nextLink.
     */
    @Override
    public void releaseLink(long pathHandle, long linkHandle) {
    }

    @Override
    public long deserializeLinkFromString(String data) {
        // The input is never read, so even a null or malformed string yields a new handle.
        return nextLink.incrementAndGet();
    }

    @Override
    public long deserializeLinkFromHeaders(String FW, String traceparent, String tracestate) {
        return nextLink.incrementAndGet();
    }

    @Override
    public long deserializeLinkFromBlob(byte[] bytes, int cLdef, boolean clSet) {
        return nextLink.incrementAndGet();
    }

    @Override
    public String serializeLinkToString(long linkHandle) {
        return "FW2;1;2;3";
    }

    @Override
    public boolean serializeLinkToDistributedTracingHeaders(long linkHandle, String[] tracingHeaders, boolean traceStateSpecMode) {
        // Same contract as addLinkAndGetDistributedTracingHeaders: only slot 0 is written, and the
        // array needs at least one element.
        tracingHeaders[0] = "FW2;1;2;3";
        return true;
    }

    @Override
    public byte[] serializeLinkToBlob(long linkHandle) {
        return new byte[RUXIT_LINK_BLOB_SIZE];
    }

    @Override
    public boolean createStackTraceAttachment(long pathHandle, int overheadFlags) {
        // The only boolean operation here that reports failure.
        return false;
    }

    @Override
    public long getAttachmentPtr(long pathHandle, long attachmentHandle) {
        // Identity mapping: the pointer equals the handle, and releaseAttachmentPtr has nothing to
        // free.
        return attachmentHandle;
    }

    @Override
    public boolean releaseAttachmentPtr(long attachmentHandle) {
        return true;
    }

    @Override
    public long reuseAttachment(long pathHandle, byte group, long extendedAttachments,
        int attachmentVersion) {
        // Returns NO_ATTACHMENT rather than drawing from nextAttachment.
        return CorrelationInterface.NO_ATTACHMENT;
    }

    @Override
    public boolean setTlsStringAttachmentField(long pathHandle, long attachmentHandle,
        short targetOrdinal) {
        return true;
    }

    @Override
    public boolean setReusedSqlAttachmentField(long pathHandle, long attachmentHandle, short targetOrdinal,
        long statementHash, boolean sqlChanged) {
        return true;
    }

    @Override
    public boolean setTlsSqlStringAttachmentField(long pathHandle, long attachmentHandle, short targetOrdinal,
        int maxBufferLength,
        boolean sqlChanged) {
        return true;
    }

    @Override
    public long fillTlsString(String value, int maxLength) {
        // NO_BUFFER for any string and length; value is never read.
        return CorrelationInterface.NO_BUFFER;
    }

    @Override
    public LinkVersion getLinkVersionEnum(long linkHandle) {
        // Reports NO_LINK even for handles issued by createLink or the deserialize methods.
        return LinkVersion.NO_LINK;
    }

    @Override
    public boolean appendCurrentNodeSpanEvent(long pathHandle, String name, Attribute[] attributes,
        int attributeStringLimit, int maxTraceStateValueLength) {
            return true;
    }

    @Override
    public String[] createCurrentNodeResponseTaggingHeaders(long linkHandle) {
        // Null, not an empty array, for every link handle, so callers must handle null.
        return null;
    }

    @Override
    public boolean setCurrentNodeResponseTaggingHeaders(long linkHandle, String[] tracingResultValues,
        String[] intermediaryTraceStateValues) {
        return true;
    }

    @Override
    public boolean addResourceAttributeToNode(long currentPathHandle, Attribute resourceAttribute, boolean assertStringInstance, int valueLimit, int xdtTraceStateEntryLimit) {
        return true;
    }

    @Override
    public boolean addResourceAttributesToNode(long currentPathHandle, Attribute[] resourceAttributes, boolean assertStringInstance, int valueLimit, int xdtTraceStateEntryLimit) {
        // Attributes are neither read nor checked, so a null array is accepted and true is still
        // returned.
        return true;
    }

    @Override
    public boolean addSpanAttributeToNode(long currentPathHandle, Attribute spanAttribute, int valueLimit, int xdtTraceStateEntryLimit) {
        return true;
    }
}
