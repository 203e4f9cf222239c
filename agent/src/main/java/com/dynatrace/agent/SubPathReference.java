package com.dynatrace.agent;

import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.constants.ProtobufEnum;
import com.dynatrace.agent.introspection.span.config.Attribute;
import com.dynatrace.agent.introspection.span.config.SpanEventData;
import com.dynatrace.agent.util.ExceptionHelper;
import com.dynatrace.agent.util.HexUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class SubPathReference {

	/**
	 * Handle to the native sub-path structure. It is the key for every correlation call and never
	 * changes for this instance.
	 */
	private final long pathHandle;
	private final int tagId;
	private final int localPathId;
	private boolean isIgnored = false; // only non-final because it needs to be changed after the first method was called on this sub-path.
	private boolean wasFirstMethodCalled = false;
	private final boolean hasUplink;
	private volatile boolean hasEnded;
	private boolean isInvalid;
	private int numServiceCallAttributes;
	private boolean isSpan; // is this the path for a span
	private int depth; // how deep are we; starts at 0
	private boolean isDropped;
	/**
	 * This counts every successful enter, exit or exception exit, so it only grows, while depth
	 * goes up and down.
	 */
	private int nodeTreePosition; // position in the tree, is increased with every node entered or exited (serial number like)
	private Map<String, Object> contextMap;
	private AtomicInteger nodeCount;
	
	/**
	 * Constructor
	 * 
	 * @param pathHandle
	 * @param tagId
	 * @param localPathId
	 * @param isIgnored
	 * @param hasUplink True if the path has an uplink (correlation data from upstream component was received for it) 
	 */
	public SubPathReference(final long pathHandle, final int tagId, final int localPathId, final boolean isIgnored, final boolean hasUplink)
	{
		this.pathHandle = pathHandle;
		this.tagId = tagId;		
		this.localPathId = localPathId;
		this.isIgnored = isIgnored;
		this.hasUplink = hasUplink;
		this.hasEnded = false;
	}

	/**
	 * Get handle to the native sub-path structure
	 * 
	 * @return Handle to the native sub-path structure
	 */
	public long getHandle() {
		return pathHandle;
	}

	/**
	 * Get Tag ID of this sub path
	 * 
	 * @return Tag ID of this sub path
	 */
	public int getTagId() {
		return tagId;
	}
	
	/**
	 * Get local path ID.
	 * 
	 * @return Zero if it was not a local path created through {@link SubPathReference#startArtificialPath(int, long)}, otherwise ID that identifies this path locally.
	 * @see SubPathReference#startArtificialPath(int, long)
	 */
	public int getLocalPathId() {
		return localPathId;
	}
	
	/**
	 * Get trace ID and span ID of this sub path.
	 * 
	 * @return Trace ID and span ID of this sub path.
	 */
	public TraceIdAndSpanId getTraceIdAndSpanId() {
		return Agent.getCorrelation().getTraceIdAndSpanIdOfPath(pathHandle);
	}
	
	/**
	 * Returns a string representation used as context information 'traceparent'.
	 * @return 'traceparent' according to w3c spec
	 */
	public String getCurrentNodeContextInW3cTraceParentFormat() {
		return Agent.getCorrelation().getCurrentNodeContextInW3cTraceParentFormat(pathHandle);
	}

	/**
	 * This map is a place where the sensors can store per-request data. Use for instance for passing data between several sensors.
	 * 
	 * @return A map where the sensors can store per-request data.
	 */
	public Map<String, Object> getContextMap() {
		// The map is created lazily and without synchronization. Concurrent first calls from
		// different threads could each create their own map.
		if (contextMap == null) {
			contextMap = new HashMap<String, Object>();
		}
		return contextMap;
	}
	
	/**
	 * Is this a path that was ignored?
	 * The value is refreshed after the first method was entered on this sub-path.
	 * 
	 * @return True if this is a path that was ignored
	 */
	public boolean isIgnored() {
		return isIgnored;
	}
	
	boolean isInvalid() {
		return isInvalid;
	}
	
	/**
	 * Does the path have an uplink (correlation data from upstream component was received for it)
	 * 
	 * @return True if the path has an uplink (correlation data from upstream component was received for it)
	 */
	boolean hasUplink() {
		return hasUplink;
	}
	
	private void setDropped(boolean isDropped) {
		this.isDropped = isDropped;
	}
	
	public boolean isDropped() {
		return isDropped;
	}
	
	public static SubPathReference startArtificialRootPath(final int sensorId, final boolean isEntryPoint) {
		return startArtificialPath(sensorId, isEntryPoint, (byte[])null);
	}
	
	/**
	 * Entry server: If uplink is null, then a new path will be started. If uplink is not null, then a new sub-path will be started inside the existing path.
	 * 
	 * @param sensorId
	 * @param isEntryPoint Whether to treat this sub-path as entry server
	 * @param uplink Correlation data for this sub-path
	 * @return New instance of SubPath
	 */
	public static SubPathReference startArtificialPath(final int sensorId, final boolean isEntryPoint, final byte[] uplink) {
		final AgentConfiguration config = Agent.getConfig();
		final long pathHandle = Agent.getCorrelation().startArtificialPath(sensorId, isEntryPoint, null, null, null, uplink, config.getAggregationMask(), config.isTraceContextAware(sensorId));
		
		// A zero handle means the correlation layer could not start the path. Every start method
		// then returns null, so callers must handle a null reference.
		if (pathHandle != CorrelationInterface.NO_PATH) {
			final int tagId = Agent.getCorrelation().getPathTagId(pathHandle);
			final boolean isIgnored = Agent.getCorrelation().isIgnoredPath(pathHandle);
			final int localPathId = 0;
			// For byte-array and string uplinks, hasUplink reflects whether correlation data was
			// passed at all. The tracing-header and local variants always pass true.
			return new SubPathReference(pathHandle, tagId, localPathId, isIgnored, uplink != null);
		} else {
			if(DebugFlags.debugStrictCorrelationChecksJava)
				Logger.log(Logger.LogLevel.WARNING, "agent     ", "Could not start path. " + ExceptionHelper.getBacktrace());
		}
		
		return null;
	}

	/**
	 * Entry server: If uplink is null, then a new path will be started. If uplink is not null, then a new sub-path will be started inside the existing path.
	 * 
	 * @param sensorId
	 * @param isEntryPoint Whether to treat this sub-path as entry server
	 * @param uplink Correlation data for this sub-path
	 * @return New instance of SubPath
	 */
	public static SubPathReference startArtificialPath(final int sensorId, final boolean isEntryPoint, final String uplink) {
		final AgentConfiguration config = Agent.getConfig();
		final long pathHandle = Agent.getCorrelation().startArtificialPath(sensorId, isEntryPoint, uplink, null, null, null, config.getAggregationMask(), config.isTraceContextAware(sensorId));
		
		if (pathHandle != CorrelationInterface.NO_PATH) {
			final int tagId = Agent.getCorrelation().getPathTagId(pathHandle);
			final boolean isIgnored = Agent.getCorrelation().isIgnoredPath(pathHandle);
			final int localPathId = 0;
			return new SubPathReference(pathHandle, tagId, localPathId, isIgnored, uplink != null);
		}
		else {
			if(DebugFlags.debugStrictCorrelationChecksJava)
				Logger.log(Logger.LogLevel.WARNING, "agent     ", "Could not start path. " + ExceptionHelper.getBacktrace());
		}
		
		return null;
	}

	/**
	 * Entry server: Starts a sub-path using the given distributed tracing headers as correlation data.
	 * 
	 * @param sensorId
	 * @param isEntryPoint Whether to treat this sub-path as entry server
	 * @param tracingHeaders Correlation data for this sub-path
	 * @return New instance of SubPath
	 */
	public static SubPathReference startArtificialPath(final int sensorId, final boolean isEntryPoint, final DistributedTracingHeaders tracingHeaders) {
		final AgentConfiguration config = Agent.getConfig();
		final long pathHandle = Agent.getCorrelation().startArtificialPath(sensorId, isEntryPoint, tracingHeaders.dynatrace, tracingHeaders.w3cTraceParent, tracingHeaders.w3cTraceState, null, config.getAggregationMask(), config.isTraceContextAware(sensorId));
		
		if (pathHandle != CorrelationInterface.NO_PATH) {
			final int tagId = Agent.getCorrelation().getPathTagId(pathHandle);
			final boolean isIgnored = Agent.getCorrelation().isIgnoredPath(pathHandle);
			final int localPathId = 0;
			return new SubPathReference(pathHandle, tagId, localPathId, isIgnored, true);
		}
		else {
			if(DebugFlags.debugStrictCorrelationChecksJava)
				Logger.log(Logger.LogLevel.WARNING, "agent     ", "Could not start path. " + ExceptionHelper.getBacktrace());
		}
		
		return null;
	}
	
	/**
	 * Start a local sub-path for the given local path link handle.
	 *
	 * @param sensorId
	 * @param localPathLinkHandle
	 * @return New instance of SubPath
	 */
	public static SubPathReference startArtificialPath(final int sensorId, final long localPathLinkHandle) {
		final boolean isTraceContextAware = Agent.getConfig().isTraceContextAware(sensorId);
		final long pathHandle = Agent.getCorrelation().startArtificialLocalPath(sensorId, localPathLinkHandle, Agent.getConfig().getAggregationMask(), isTraceContextAware);
		
		if (pathHandle != CorrelationInterface.NO_PATH) {
			final int tagId = Agent.getCorrelation().getPathTagId(pathHandle);
			final int localPathId = Agent.getCorrelation().getLocalPathId(pathHandle);
			final boolean isIgnored = Agent.getCorrelation().isIgnoredPath(pathHandle);
			return new SubPathReference(pathHandle, tagId, localPathId, isIgnored, true);
		}
		else {
			if(DebugFlags.debugStrictCorrelationChecksJava)
				Logger.log(Logger.LogLevel.WARNING, "agent     ", "Could not start path. " + ExceptionHelper.getBacktrace());
		}
		
		return null;
	}
	
	/**
	 * Convenience method. See {@link #startArtificialPath(int, long)}
	 * @param sensorId
	 * @param isEntryPoint
	 * @param localLink
	 * @return New instance of SubPath
	 * 
	 * @see #startArtificialPath(int, long)
	 */
	public static SubPathReference startArtificialPath(final int sensorId, final boolean isEntryPoint, final LocalLink localLink) {
		if (localLink != null) {
			// Bit 0x4000 of the local link handle is tested after the path starts. The path is
			// only marked as dropped if starting it succeeded; a null result is returned
			// unchanged.
			final SubPathReference result = startArtificialPath(sensorId, localLink.localLinkHandle);
			// 0x4000 marks the link as dropped
			if (result != null
					&& (localLink.localLinkHandle & CorrelationInterface.DROPPED_LOCAL_HANDLE_MASK) != 0 ) {
				result.setDropped(true);
			}
			return result;
		} else {
			// Without a local link this falls back to starting a root path, with no uplink.
			return startArtificialRootPath(sensorId, isEntryPoint);
		}
	}
	
	/**
	 * Start an ignored path. Its tag ID and local path ID are -1.
	 * 
	 * @return New instance of SubPath
	 */
	public static SubPathReference startIgnoredPath() {
		final long pathHandle = Agent.getCorrelation().startIgnoredPath();
		if (pathHandle != CorrelationInterface.NO_PATH) {
			// Ignored paths are given -1 for both tag ID and local path ID, and are marked ignored
			// and with uplink from the start.
			return new SubPathReference(pathHandle, -1, -1, true, true);
		} else {
		    if(DebugFlags.debugStrictCorrelationChecksJava)
		        Logger.log(Logger.LogLevel.WARNING, "agent     ", "Could not start path. " + ExceptionHelper.getBacktrace());
		}

		return null;
	}

	/**
	 * Start server sub-path
	 * 
	 * @param sensorId
	 * @param serverId
	 * @param isEntryPoint
	 * @param uplinkString
	 * @param w3cTraceParent
	 * @param w3cTraceState
	 * @param uplinkByteArray
	 * @param customLinkType
	 * @param enableAutoSensors
	 * @param threadIdentityHashCode See {@link System#identityHashCode(Object)}
	 * @param thread Pass this if you already have the instance of the current thread at hand. Otherwise pass null.
	 * @param featureMask
	 * @param threadId
	 * @param threadName
	 * @param threadNameHash
	 * @param enableSubPathSampling
	 * @return New instance of SubPath, null if the path could not be started
	 */
	public static SubPathReference startPath(
			final int sensorId,
			final int serverId,
			
			final boolean isEntryPoint, 
			final String uplinkString, 
			final String w3cTraceParent,
			final String w3cTraceState,
			final byte[] uplinkByteArray, 
			final CorrelationInterface.CustomLinkType customLinkType,
			
			final boolean enableAutoSensors,
			final int threadIdentityHashCode,
			final Thread thread,
			final long featureMask,
			final int threadId,
			final String threadName,
			final long threadNameHash,
			final boolean enableSubPathSampling)
	{
		final boolean isTraceContextAware = Agent.getConfig().isTraceContextAware(sensorId);
		final long pathHandle = Agent.getCorrelation().startPath(
				sensorId,
				serverId,
			
				isEntryPoint, 
				uplinkString, 
				w3cTraceParent,
				w3cTraceState,
				uplinkByteArray, 
				customLinkType != null ? customLinkType.value() : -1,
				
				enableAutoSensors,
				threadIdentityHashCode,
				thread,
				featureMask,
				threadId,
				threadName,
				threadNameHash,
				isTraceContextAware,
				enableSubPathSampling);
		
		if (pathHandle != CorrelationInterface.NO_PATH) {
			final int localPathId = 0;
			final int tagId = Agent.getCorrelation().getPathTagId(pathHandle);
			final boolean isIgnored = Agent.getCorrelation().isIgnoredPath(pathHandle);
			// The uplink counts as present if either the string or the byte-array form was given.
			// The W3C headers alone do not set hasUplink.
			return new SubPathReference(pathHandle, tagId, localPathId, isIgnored, uplinkString != null || uplinkByteArray != null);
		} else {
		    if(DebugFlags.debugStrictCorrelationChecksJava)
		        Logger.log(Logger.LogLevel.WARNING, "agent     ", "Could not start path. " + ExceptionHelper.getBacktrace());
		}

		return null;
	}

	/**
	 * Start local sub-path
	 * 
	 * @param sensorId
	 * @param localPathLinkHandle
	 * @param enableAutoSensors
	 * @param threadIdentityHashCode See {@link System#identityHashCode(Object)}
	 * @param thread Pass this if you already have the instance of the current thread at hand. Otherwise pass null.
	 * @param threadId
	 * @param threadName
	 * @param threadNameHash
	 * @return New instance of SubPath, null if the path could not be started
	 */
	public static SubPathReference startLocalPath(
			final int sensorId,
			final long localPathLinkHandle,
			
			final boolean enableAutoSensors,
			final int threadIdentityHashCode,
			final Thread thread,
			final int threadId,
			final String threadName,
			final long threadNameHash)
	{
		final boolean isTraceContextAware = Agent.getConfig().isTraceContextAware(sensorId);
		final long pathHandle = Agent.getCorrelation().startLocalPath(
				sensorId, 
				localPathLinkHandle, 
				enableAutoSensors,
				threadIdentityHashCode,
				thread,
				Agent.getConfig().getAggregationMask(),
				threadId,
				threadName,
				threadNameHash, 
				isTraceContextAware);
		
		if (pathHandle != CorrelationInterface.NO_PATH) {
			final int tagId = Agent.getCorrelation().getPathTagId(pathHandle);
			final int localPathId = Agent.getCorrelation().getLocalPathId(pathHandle);
			final boolean isIgnored = Agent.getCorrelation().isIgnoredPath(pathHandle);
			return new SubPathReference(pathHandle, tagId, localPathId, isIgnored, true);
		} else {
		    if(DebugFlags.debugStrictCorrelationChecksJava)
                Logger.log(Logger.LogLevel.WARNING, "agent     ", "Could not start path. " + ExceptionHelper.getBacktrace());
		}

		return null;
	}

	/**
	 * Get parent link debug information.
	 * @return null for ignored or invalid paths
	 */
	public String getParentLinkDebugInfo() {
		if (isIgnored) return null;
		if(isInvalid) return null;
		checkState();
		
		return Agent.getCorrelation().getParentLinkDebugInfo(pathHandle);
	}
	
	/**
	 * Sets the tag info for this path.
	 * 
	 * @param tagInfo
	 * @return false if the path is invalid
	 */
	public boolean setTagInfo(final String tagInfo) {
		return Agent.getCorrelation().setOptionalInfo(pathHandle, tagInfo);
	}

	/**
	 * End sub-path.
	 *
	 * @param threadIdentityHashCode See {@link System#identityHashCode(Object)}
	 * @param currentThread Pass this if you already have the instance of the current thread at hand. Otherwise pass null.
	 * @return False if the path is invalid or could not be found
	 */
	public boolean endPath(final int threadIdentityHashCode, final Thread currentThread) {
		// hasEnded is set before the native call, so it is set even if ending fails. Later calls
		// will then trigger checkState warnings. It is volatile, so other threads observe the end.
		hasEnded = true;
		return Agent.getCorrelation().endPath(pathHandle, true, threadIdentityHashCode, currentThread);
	}

	/**
	 * End sub-path without auto-sensors.
	 * @return False if the path is invalid or could not be found
	 */
	public boolean endPathNoAutoSensors() {
		hasEnded = true;
		final boolean res = Agent.getCorrelation().endPath(pathHandle, false, 0, null);
		checkResultOfApiCall(res);
		return res;
	}

	/**
	 * Enter sub-path on server
	 * 
	 * @param methodHashId
	 * @param serialNo
	 * @param methodCategory
	 * @param isArtificial Whether it's an artificial method.
	 * @param isSdk Whether it is generated with the SDK method enter or called directly.
	 * @param allowDropping If true, methodEnter may decide to return false.
	 * @param threadAllocatedMemory
	 * @return False if the path is invalid or could not be found
	 */
	public boolean methodEnter(final long methodHashId, final int serialNo, final int methodCategory, final boolean isArtificial, final boolean isSdk, final boolean allowDropping, final long threadAllocatedMemory) {
		if (isIgnored)
			return true; // Ignored path handle was created
		if(isInvalid)
			return false;
		checkState();
		final boolean res = Agent.getCorrelation().methodEnter(pathHandle, serialNo, methodHashId, methodCategory, isArtificial, isSdk, allowDropping, threadAllocatedMemory);
		checkResultOfApiCall(res);
		// The ignored flag passed to the constructor is provisional. It is re-read from the
		// correlation layer once, right after the first method enter, because that is when the
		// path's ignore decision is known. This is why isIgnored is not final.
		if (!wasFirstMethodCalled) {
			wasFirstMethodCalled = true;
			isIgnored = Agent.getCorrelation().isIgnoredPath(pathHandle);
		}
		// Depth and node tree position only advance when the correlation layer accepted the enter.
		// A rejected enter, for example one dropped when allowDropping is true, must not unbalance
		// the later exit.
		if (res) {
			depth++;
			nodeTreePosition++;
		}
		return res;
	}
	
	/**
	 * Leave sub-path on server
	 * 
	 * @param serialNo
	 * @param threadAllocatedMemory
	 * @return False if the path is invalid or could not be found
	 */
	public boolean methodExit(final int serialNo, final long threadAllocatedMemory) {
		if (isIgnored) {
			return true;
		}
		if(isInvalid) {
			return false;
		}
		checkState();
		final boolean res = Agent.getCorrelation().methodExit(pathHandle, serialNo, threadAllocatedMemory);
		checkResultOfApiCall(res);
		// This mirrors methodEnter: a successful exit decrements depth but still increments
		// nodeTreePosition. For example, enter, enter, exit gives depth 1 and position 3.
		if (res) {
			depth--;
			nodeTreePosition++;
		}
		return res;
	}

	/**
	 * Set the SQL result set data for the node with the given serial number.
	 * 
	 * @param serialNo
	 * @param rowCount
	 * @param fetchSize
	 * @param durationMicros
	 * 
	 * @return False if the path is invalid or could not be found
	 */
	public boolean setResultSetData(final int serialNo, final int rowCount, final int fetchSize, long durationMicros) {
		return Agent.getCorrelation().setSqlResultSetData(pathHandle, serialNo, rowCount, fetchSize, durationMicros);
	}
	
	/**
	 * Suspend the method with the given serial number
	 * 
	 * @param serialNo
	 * @param threadAllocatedMemory
	 * @return False if the path is invalid or could not be found
	 */
	public boolean methodSuspend(final int serialNo, final int threadIdentityHashCode, final Thread thread, final long threadAllocatedMemory) {
		return methodSuspend (serialNo, true, threadIdentityHashCode, thread, threadAllocatedMemory);
	}
	
	/**
	 * Suspend the method with the given serial number without auto-sensors
	 * 
	 * @param serialNo
	 * @return False if the path is invalid or could not be found
	 */
	public boolean methodSuspendNoAutoSensor(final int serialNo) {
		// -1 is passed as the allocated-memory value when auto-sensors are off, and no thread is
		// passed.
		return methodSuspend (serialNo, false, 0, null, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
	}

	/**
	 * @param serialNo
	 * @param enableAutoSensors
	 * @param threadIdentityHashCode See {@link System#identityHashCode(Object)}
	 * @param thread Pass this if you already have the instance of the current thread at hand. Otherwise pass null.
	 * @param threadAllocatedMemory
	 * @return False if the path is invalid or could not be found
	 */
	private boolean methodSuspend(final int serialNo, final boolean enableAutoSensors, final int threadIdentityHashCode, final Thread thread, final long threadAllocatedMemory) {
		if (isIgnored) {
			return true;
		}
		if(isInvalid) {
			return false;
		}
		checkState();
		final boolean res = Agent.getCorrelation().methodSuspend(pathHandle, serialNo, enableAutoSensors, threadIdentityHashCode, thread, threadAllocatedMemory);
		checkResultOfApiCall(res);
		return res;
	}

	/**
	 * Resume the method with the given serial number
	 * 
	 * @param serialNo
	 * @param threadAllocatedMemory
	 * @return False if the path is invalid or could not be found
	 */
	public boolean methodResume(final int serialNo, final int threadIdentityHashCode, final Thread currentThread, final long threadAllocatedMemory) {
		return methodResume (serialNo, true, threadIdentityHashCode, currentThread, threadAllocatedMemory);
	}
	
	/**
	 * Resume the method with the given serial number without auto-sensors
	 * 
	 * @param serialNo
	 * @return False if the path is invalid or could not be found
	 */
	public boolean methodResumeNoAutoSensor(final int serialNo) {
		return methodResume (serialNo, false, 0, null, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
	}
	
	/**
	 * @param serialNo
	 * @param enableAutoSensors
	 * @param threadIdentityHashCode See {@link System#identityHashCode(Object)}
	 * @param currentThread Pass this if you already have the instance of the current thread at hand. Otherwise pass null.
	 * @param threadAllocatedMemory
	 * @return False if the path is invalid or could not be found
	 */
	private boolean methodResume(final int serialNo, final boolean enableAutoSensors, final int threadIdentityHashCode, final Thread currentThread, final long threadAllocatedMemory) {
		if (isIgnored) {
			return true; // Ignored path handle was created
		}
		if(isInvalid) {
			return false;
		}
		checkState();
		final boolean res = Agent.getCorrelation().methodResume(pathHandle, serialNo, enableAutoSensors, threadIdentityHashCode, currentThread, threadAllocatedMemory);
		checkResultOfApiCall(res);
		return res;
	}
	
	/**
	 * Leave the method with the given serial number with an exception.
	 * 
	 * @param serialNo
	 * @param threadAllocatedMemory
	 * @return False if the path is invalid or could not be found
	 */
	public boolean methodException(final int serialNo, final long threadAllocatedMemory) {
		if (isIgnored) {
			return true;
		}
		if(isInvalid) {
			return false;
		}
		checkState();
		final boolean res = Agent.getCorrelation().methodException(pathHandle, serialNo, threadAllocatedMemory);
		checkResultOfApiCall(res);
		// An exception exit unwinds one level just like a normal exit, so depth and position
		// change the same way as in methodExit.
		if (res) {
			depth--;
			nodeTreePosition++;
		}
		return res;
	}
	
	/**
	 * Append a link to the current path. For ignored or invalid paths the link is released.
	 * 
	 * @param isSyncLink
	 * @param sensorId
	 * @param linkHandle
	 * @return False if the path is invalid or could not be found
	 */
	public boolean addLink(final boolean isSyncLink, final int sensorId, final long linkHandle) {
		// The link handle is released on the ignored and invalid branches so it is not left
		// unreferenced. Ignored paths report success, while invalid paths report failure.
		if (isIgnored) {
			Agent.getCorrelation().releaseLink(pathHandle, linkHandle);
			return true; // Ignored path handle was created
		}
		if(isInvalid) {
			Agent.getCorrelation().releaseLink(pathHandle, linkHandle);
			return false;
		}
		checkState();
		final boolean res = Agent.getCorrelation().addLink(pathHandle, isSyncLink, sensorId, linkHandle);
		checkResultOfApiCall(res);
		return res;
	}
	
	/**
	 * Append a link (pathHandle relation) to the current path.
	 * The blob will be returned.
	 * 
	 * @param isSyncLink
	 * @param sensorId
	 * @return null for invalid path.
	 */
	public byte[] addLinkAndGetBlob(final boolean isSyncLink, final int sensorId) {
		if(isInvalid) {
			return null;
		}
		checkState();
		// checkState runs before the ignored check here, unlike methodEnter and the other callers.
		// An ignored path still returns the ignored tag blob, so downstream components stay
		// correlated as ignored. An invalid path returns null.
		if (isIgnored) {
			return Agent.getCorrelation().getIgnoredTagBlob();
		}
		return Agent.getCorrelation().addLinkAndGetBlob(pathHandle, isSyncLink, sensorId);
	}
	
	/**
	 * Append a link (pathHandle relation) to the current path.
	 * The blob will be returned (max maxSize bytes in blob).
	 * 
	 * @param isSyncLink
	 * @param sensorId
	 * @param maxSize
	 * @return null for invalid path.
	 */
	public byte[] addLinkAndGetBlob(final boolean isSyncLink, final int sensorId, final int maxSize) {
		if(isInvalid) {
			return null;
		}
		checkState();
		if (isIgnored) {
			return Agent.getCorrelation().getIgnoredTagBlob();
		}
		return Agent.getCorrelation().addLinkAndGetBlob(pathHandle, isSyncLink, sensorId, maxSize);
	}
	
	
	/**
	 * Append a link (pathHandle relation) to the current path.
	 * The string will be returned.
	 * 
	 * @param isSyncLink
	 * @param sensorId
	 * @return null for invalid path.
	 */
	public String addLinkAndGetString(final boolean isSyncLink, final int sensorId) {
		if(isInvalid) {
			return null;
		}
		checkState();
		if (isIgnored) {
			return Agent.getCorrelation().getIgnoredTagString();
		}
		return Agent.getCorrelation().addLinkAndGetString(pathHandle, isSyncLink, sensorId);
	}

	public DistributedTracingHeaders addLinkAndGetDistributedTracingHeaders(final boolean isSyncLink, final int sensorId) {
		if(isInvalid) {
			return null;
		}
		checkState();
		// An ignored path whose sensor is not trace-context aware gets only the ignored tag
		// string. For trace-context aware sensors the correlation layer is asked even for ignored
		// paths, so W3C headers can still be produced.
		if (isIgnored && !Agent.getConfig().isTraceContextAware(sensorId)) {
			return new DistributedTracingHeaders(Agent.getCorrelation().getIgnoredTagString(), null, null);
		}
		// The three slots are filled by the correlation call. Slot 0 is the tag string, slot 1 the
		// W3C traceparent, and slot 2 the W3C tracestate, matching the constructor order used in
		// the ignored branch.
		final String[] result = new String[3];
		final boolean res = Agent.getCorrelation().addLinkAndGetDistributedTracingHeaders(pathHandle, isSyncLink, sensorId, result, true);
		// The result here is not passed to checkResultOfApiCall, so a failure does not mark the
		// path invalid.
		if (!res) return null;
		return new DistributedTracingHeaders(result[0], result[1], result[2]);
	}

	/**
	 * Append a local-link to the current path. The local link handle will be returned, {@code 0} for an invalid path.
	 */
	public long addLocalLinkHandle(final int sensorId, final boolean isSyncLink, final int numAllowedLocalPaths) {
		if(isInvalid) {
			return Links.NO_LINK;
		}
		checkState();
		return Agent.getCorrelation().createLocalLink(pathHandle, sensorId, isSyncLink, numAllowedLocalPaths);
	}
	
	/** Wraps the returned local link handle in a {@link LocalLink} instance. */
	public LocalLink addLocalLink(final int sensorId, final boolean isSyncLink, final int numAllowedLocalPaths) {
		final long localLinkHandle = addLocalLinkHandle(sensorId, isSyncLink, numAllowedLocalPaths);
		// The handle is wrapped even when it is 0, which happens for an invalid path. Callers get
		// a LocalLink holding a zero handle, not null.
		return new LocalLink(localLinkHandle, 1);
	}
	
	/**
	 * Add an exception event to the current path.
	 * 
	 */
	public boolean addExceptionEvent(final int serialNo, final long methodHashId) {
		if (isIgnored) {
			return true; // Ignored path handle was created
		}
		if(isInvalid) {
			return false;
		}
		checkState();
		final boolean res = Agent.getCorrelation().exceptionEvent(pathHandle, serialNo, methodHashId);
		checkResultOfApiCall(res);
		return res;
	}
	
	/**
	 * Add a logging event to the current path.
	 * 
	 */
	public boolean addLogEvent(final int serialNo, final long methodHashId) {
		if (isIgnored) {
			return true; // Ignored path handle was created
		}
		if(isInvalid) {
			return false;
		}
		checkState();
		final boolean res = Agent.getCorrelation().loggingEvent(pathHandle, serialNo, methodHashId);
		checkResultOfApiCall(res);
		return res;
	}
	
	/**
	 * Sets a custom service for the next node.
	 * The name is cached; if caching succeeds only its hash is passed on, otherwise the string itself.
	 * 
	 * @param customServiceName
	 * @return False if the path is invalid or could not be found
	 */
	public boolean setNextNodeCustomService(final String customServiceName) {
		if (isIgnored) {
			return true; // Ignored path handle was created
		}
		if(isInvalid) {
			return false;
		}
		checkState();
		// A non-zero hash means the name was cached, so only the hash is sent. A zero hash means
		// caching failed, so the string itself is passed and the hash stays 0.
		long customServiceNameHash = Agent.cacheString(customServiceName, Agent.getConfig().getStringTruncationLimit());
		String customServiceNameString = customServiceName;
		if (Constants.STRINGHASH_INVALID != customServiceNameHash) {
			customServiceNameString = null;
		}
		final boolean res = Agent.getCorrelation().setNextNodeCustomService(pathHandle, customServiceNameHash, customServiceNameString);
		checkResultOfApiCall(res);
		return res;
	}

	/**
	 * Create an attachment which will be added to the next node created after creating the attachment.
	 * 
	 * @param serialNo Sequence number of the originating method
	 * @param type Type of attachment
	 * 
	 * @return AttachmentBuilder which can be used to write the attachment to the core
	 */
	public AttachmentBuilder createNodeAttachment(final int serialNo, final byte type) {
		// Target type 1 attaches to the next node created. Current-node attachments use target
		// type 2, and a serial number of 0 in that variant means no originating method is given.
		checkState();
		// target type 1: next node
		return createNodeAttachmentInternal(serialNo, type, AttachmentConstants.ATTACHMENT_TARGET_NEXTNODEEVENT, 0);
	}

	public AttachmentBuilder createNodeAttachment(final int serialNo, final byte type, ProtobufEnum semanticVersion) 	{
		checkState();
		return createNodeAttachmentInternal(serialNo, type, AttachmentConstants.ATTACHMENT_TARGET_NEXTNODEEVENT, semanticVersion.getNumericValue());
	}

	/**
	 * Creates or reuses an attachment identified by an id.
	 * 
	 * @param type Type of attachment
	 * @param id 
	 * 
	 * @return AttachmentBuilder which can be used to write the attachment to the core
	 */
	public AttachmentBuilder createOrReuseNodeAttachment(final byte type, long id) {
		checkState();
		return createOrReuseNodeAttachmentInternal(type, id, 0);
	}

	public AttachmentBuilder createOrReuseNodeAttachment(final byte type, long id, ProtobufEnum semanticVersion) {
		checkState();
		return createOrReuseNodeAttachmentInternal(type, id, semanticVersion.getNumericValue());
	}

	/**
	 * Create an attachment which will be added to the current node.
	 * 
	 * @param type Type of attachment
	 * 
	 * @return AttachmentBuilder which can be used to write the attachment to the core
	 */
	public AttachmentBuilder createNodeAttachmentForCurrentNode(final byte type) {
		checkState();
		// target type 2: current node
		return createNodeAttachmentInternal(CorrelationInterface.INVALID_SERIAL_NO, type, AttachmentConstants.ATTACHMENT_TARGET_CURRENTNODE, 0);
	}
		
	public AttachmentBuilder createNodeAttachmentForCurrentNode(final int serialNo, final byte type) {
		checkState();
		return createNodeAttachmentInternal(serialNo, type, AttachmentConstants.ATTACHMENT_TARGET_CURRENTNODE, 0);
	}
	
	private AttachmentBuilder createNodeAttachmentInternal(final int serialNo, final byte type, final byte target, int semanticVersion) {
		// Ignored or invalid paths, and a zero attachment handle from the correlation layer, all
		// yield the shared no-op builder. Callers can therefore write attachments unconditionally
		// without checking for null.
		if (isIgnored || isInvalid) {
			return AttachmentBuilder.DEV_NULL_ATTACHMENT_BUILDER;
		}
		final long attachmentHandle = Agent.getCorrelation().getAttachment(pathHandle, serialNo, type, target, semanticVersion);
		if (attachmentHandle == CorrelationInterface.NO_ATTACHMENT) { // Checked and will be treated as ignored.
		    return AttachmentBuilder.DEV_NULL_ATTACHMENT_BUILDER;
		}
		return new AttachmentBuilder(pathHandle, attachmentHandle);
	}

    private AttachmentBuilder createOrReuseNodeAttachmentInternal(final byte type, final long id, int semanticVersion) {
        if (isIgnored || isInvalid) {
            return AttachmentBuilder.DEV_NULL_ATTACHMENT_BUILDER;
        }
        final long attachmentHandle = Agent.getCorrelation().reuseAttachment(pathHandle, type, id, semanticVersion );
        if (attachmentHandle == CorrelationInterface.NO_ATTACHMENT) { // Checked and will be treated as ignored.
            return AttachmentBuilder.DEV_NULL_ATTACHMENT_BUILDER;
        }
        return new AttachmentBuilder(pathHandle, attachmentHandle);
    }
    
    private final static AtomicInteger numErrors = new AtomicInteger();
	private final static int STATE_STARTED = 1;
	private final static int STATE_ENDED = 2;
	private final static int STATE_ASYNC_ACTIVE = 3;
	private final static int STATE_ASYNC_SUSPENDED = 4;
	
	/**
	 * checkState only logs, and the call proceeds anyway. The static counter caps warning-level
	 * logging at four messages per process across all sub-paths. Debug logging is not capped.
	 */
	private void checkState() {
		if (hasEnded) {
			if (DebugFlags.debugAgentCoreJava) {
				Logger.logDebug("agent     ", String.format("Calling method on SubPath %s after it already ended: %s", this, ExceptionHelper.getBacktrace()));
			}
			if (numErrors.incrementAndGet() < 5) {
				Logger.log(Logger.LogLevel.WARNING, "agent     ", 
						String.format("Calling method on SubPath %s after it already ended: %s", this, ExceptionHelper.getBacktrace()));
			}
		}
	}
	
	private void checkResultOfApiCall(final boolean res) {
		if (!res) {
		    // isInvalid is sticky: once set it stays true, and later calls return early without
		    // reaching the correlation layer. Validity is only queried after a failed call, so
		    // successful calls cost no extra native lookup.
		    isInvalid = isInvalid || !Agent.getCorrelation().isValidPath(pathHandle); // validity is only queried after a failed call
		    if (DebugFlags.debugStrictCorrelationChecksJava) {
		        Logger.log(Logger.LogLevel.WARNING, "agent     ", "Correlation API returned false. pathHandle " + HexUtil.formatHexFixedWidth(pathHandle) + " is " + (isInvalid ? "invalid" : "valid") + " (tagId "+ tagId + "). " + ExceptionHelper.getBacktrace());
		    }
		    else if (isInvalid && !Agent.isInShutdown()) {
		        if (DebugFlags.debugAgentCoreJava) {
		            Logger.logDebug("agent     ", "Correlation API returned false and pathHandle " + HexUtil.formatHexFixedWidth(pathHandle) + " is not valid anymore (tagId " + tagId + "). Ignore further API calls.");
		        }
                // This rate limit is keyed to this source location, so at most one such warning
                // per day is written. Failures during agent shutdown are not logged here at all.
                if (Logger.isLoggingAllowedAtThisSourceCodeLocation(86_400_000L)) {
                    Logger.log(Logger.LogLevel.WARNING, "agent     ", "Correlation API returned with failure and pathHandle " + HexUtil.formatHexFixedWidth(pathHandle) + " is not valid anymore (tagId " + tagId + "). Ignore further API calls. " + ExceptionHelper.getBacktrace());
                }
		    }
		}
	}

	// for async handling
	private int state = STATE_STARTED;
	private int entrySerialNo;
	
	/**
	 * Mark the sub-path as async active.
	 * @param entrySerialNo The serial number of the originating method.
	 */
	public void
	markAsync(final int entrySerialNo) {
		state = STATE_ASYNC_ACTIVE;
		this.entrySerialNo = entrySerialNo;
	}
	
	/**
	 * Finish the async handling. If the sub-path was only marked async, it returns to the started state.
	 * If it was suspended, the originating method is resumed, exited (with an exception on error) and the path is ended.
	 *
	 * @param isError Whether the async operation failed
	 * @param throwable The captured exception, may be null
	 */
	public void
	finishAsync(final boolean isError, final Throwable throwable) {
		// Only marked as async without being suspended: the async work finished on the originating
		// thread, so the path simply returns to normal started state.
		if (state == STATE_ASYNC_ACTIVE) {
			
			state = STATE_STARTED;
			
		} else if (state == STATE_ASYNC_SUSPENDED) {
			
			// A suspended originating method must be resumed before it can be exited. The captured
			// exception is written as an attachment before methodException, so it lands on the
			// still-open node. Then the path is ended.
			methodResumeNoAutoSensor(entrySerialNo);
			if (isError) {
				if (throwable != null) {
					// The throwable is only attached when one was captured. Otherwise the error is
					// recorded by methodException alone.
					ExceptionAttachmentWriter.writeCapturedException(this, entrySerialNo, throwable, 5);
				}
				methodException(entrySerialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
			} else {
				methodExit(entrySerialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
			}
			endPathNoAutoSensors();
			state = STATE_ENDED;
			
		}
	}
	
	public boolean isAsyncActive() {
		return state == STATE_ASYNC_ACTIVE;
	}
	
	/**
	 * Mark the originating sub-path as async-suspended, if it is async active.
	 */
	public void markAsyncSuspended() {
		// Suspension only applies after markAsync. In any other state this call has no effect, so
		// finishAsync will not attempt a resume for a path that was never marked.
		if (state == STATE_ASYNC_ACTIVE) {
			state = STATE_ASYNC_SUSPENDED;
		}
	}
	
	/**
	 * Whether the agent can add a service call attribute (tag) for this sub path.
	 * 
	 * @return True if the agent can add a service call attribute (tag) for this sub path
	 */
	public boolean canAddServiceCallAttribute() {
		return numServiceCallAttributes < AgentOptions.optionMaxServiceCallAttributesPerSubPathJava;
	}
	
	/**
	 * Try to increase counter if the agent can add another service call attribute (tag)
	 * 
	 * @return True if the agent was able to add a service call attribute (tag) for this sub path
	 */
	public boolean tryAddServiceCallAttribute() {
		// The limit comes from AgentOptions and is checked before incrementing. With a limit of 3,
		// the fourth call returns false and the counter stays at 3.
		if (!canAddServiceCallAttribute()) {
			return false;
		} 
		numServiceCallAttributes++;
		return true;
	}
	
	/**
	 * Create a stack trace attachment for the given serial number
	 * 
	 * @param serialNo
	 * @return False if the call failed
	 */
	public boolean createStackTraceAttachment(int serialNo) {
	    checkState();
	    boolean res = Agent.getCorrelation().createStackTraceAttachment(pathHandle, serialNo);
	    checkResultOfApiCall(res);
		return res;
	}
	
	@Override
	public String toString(){
		// Paths not started as local paths carry localPathId 0, and ignored ones carry -1. Only
		// positive IDs are printed.
		if (localPathId > 0) {
			return String.format("[subPathRef: tagId=%d, localPathId=%d, pathHandle=%s]", tagId, localPathId, HexUtil.formatHexFixedWidth(pathHandle));
		}
		
		return String.format("[subPathRef: tagId=%d, pathHandle=%s]", tagId, HexUtil.formatHexFixedWidth(pathHandle));
	}
	
    /**
     * Mark this sub-path as being a Span.
     * Relevant for OpenTelemetry tracing.
     */
    public void markAsSpanPath() 
    {
        isSpan = true;
    }
    
    /**
     * Check if this sub-path is a Span.
     * Relevant for OpenTelemetry tracing.
     * 
     * @return true if this sub-path belongs to a Span
     */
    public boolean isSpanPath() 
    {
        return this.isSpan;
    }
    
    /**
     * Check if this node is a Span, i.e. is root node of a sub-path that is a span.
     * Relevant for OpenTelemetry tracing.
     * 
     * @return true if this sub-path is a span
     */
    public boolean isSpanNode() 
    {
        // This is true only while the outermost node of a span sub-path is executing. Depth is 1
        // after the first successful methodEnter and returns to 0 after its exit.
        return this.isSpan && this.depth == 1;
    }
    
    /**
     * Get the current depth (tree hight) of execution.
     * Relevant for OpenTelemetry tracing.
     * 
     * @return the hight of the currently executed tree
     */
    public int getDepth() 
    {
        return this.depth;
    }
    
    /**
     * Adds an event on this node 
     * @param eventData
     * @return false iff an error has occured
     */
    public boolean addSpanEvent(SpanEventData eventData) 
    {
    	if (isIgnored) return true;
		if(isInvalid) return false;
		checkState();
		final AgentConfiguration config = Agent.getConfig();
		final boolean res = Agent.getCorrelation().appendCurrentNodeSpanEvent(pathHandle, eventData.getName(), eventData.getAttributes(), 
				config.getStringTruncationLimit(), config.getStringTruncationLimitSpanAttribute());
		checkResultOfApiCall(res);
		return res;
    }
    
    /** Returns the current nodes position in the nodetree (starts at 0) */
    public int getNodeTreePosition() 
    {
        return this.nodeTreePosition;
    }
    
    /** Checks whether this subpath has ended */
    public boolean hasEnded()
    {
    	return this.hasEnded;
    }

	/**
	 * Returns the response tagging header values of the current node.
	 * @return null for ignored or invalid paths or in case of errors
	 */
	public String[] createCurrentNodeResponseTaggingHeaders() {
		if (isIgnored) return null;
		if(isInvalid) return null;
		checkState();
		return Agent.getCorrelation().createCurrentNodeResponseTaggingHeaders(pathHandle);
	}

	/**
	 * Sets the current node's response tagging headers.
	 * @param traceResponseHeaderValues
	 * @param xdtTraceStateHeaderValues
	 * @return false for ignored or invalid paths or in case of errors
	 */
	public boolean setCurrentNodeResponseTaggingHeaders(String[] traceResponseHeaderValues, String[] xdtTraceStateHeaderValues) {
		// Unlike the method enter, exit and event calls, these node-attribute and header calls
		// return false for ignored paths, and they skip checkResultOfApiCall.
		if (isIgnored) return false;
		if(isInvalid) return false;
		checkState();
		return Agent.getCorrelation().setCurrentNodeResponseTaggingHeaders(pathHandle, traceResponseHeaderValues, xdtTraceStateHeaderValues);
	}

	/**
	 * @param attribute
	 * @param addToCurrentNode whether to set it on the current node or the next node
	 * @return false in case of an error
	 */
	public boolean addResourceAttributeToNode(Attribute attribute, boolean addToCurrentNode) {
		if (isIgnored) return false;
		if(isInvalid) return false;
		checkState();
		AgentConfiguration config = Agent.getConfig();
		return Agent.getCorrelation().addResourceAttributeToNode(pathHandle, attribute, addToCurrentNode, config.getStringTruncationLimit(), config.getStringTruncationLimitSpanAttribute());
	}

	/**
	 * @param attribute
	 * @return false in case of an error
	 */
	public boolean addSpanAttributeToNode(Attribute attribute) 
	{
		if (isIgnored) return false;
		if (isInvalid) return false;
		checkState();
		AgentConfiguration config = Agent.getConfig();
		return Agent.getCorrelation().addSpanAttributeToNode(pathHandle, attribute, config.getStringTruncationLimit(), config.getStringTruncationLimitSpanAttribute());
	}

	public AtomicInteger getNodeCount() {
		return nodeCount;
	}

	public void setNodeCount(AtomicInteger nodeCount) {
		this.nodeCount = nodeCount;
	}
}
