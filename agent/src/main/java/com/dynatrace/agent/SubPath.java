package com.dynatrace.agent;

import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.constants.ProtobufEnum;
import com.dynatrace.agent.introspection.span.SpanSubPath;
import com.dynatrace.agent.introspection.span.config.Attribute;
import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.util.ExceptionHelper;

/**
 * Represents a thread-local subpath in the Dynatrace Agent Native Library.
 */
public final class SubPath {

	/**
	 * Keeps track of the entry point into the subpath, which is the first thin
	 * agent code encountered for a subpath.
	 */
	private final EntryPointTracker subPathEntryPointTracker = new EntryPointTracker();

	/**
	 * Keeps track of the current entry point method for which the thin agent
	 * acts as agent for the Native/JNI API.
	 * <p>
	 * After a started with TraceStart, the tracker is initialized with the id
	 * of the TraceStart-call. If the Agent receives nested MethodEntry-calls,
	 * only this outermost entry point will result in the node of the subpath.
	 * All child nodes are only reported as long as the outermost entry point is
	 * active.
	 * <p>
	 * The thin agent receives sub paths both from manually instrumented API
	 * calls (with the entry point being the first TraceStart call) and through
	 * auto instrumentation of Tomcat/..., through e.g. a Tomcat adapter, after
	 * the thread has been attached to the thin agent.
	 */
	private final EntryPointTracker entryPointMethodTracker = new EntryPointTracker();

	/**
	 * Information about the current ThreadInfo.
	 */
	private ThreadInfo threadInfo;

	/**
	 * References the currently active sub path (the root node) or null, if no
	 * sub path is active.
	 * <p>
	 * It is set, if a new sub path is started via
	 * {@link #startSubPath(Sensor, String, String, String, byte[], CorrelationInterface.CustomLinkType, int)} and reset to null, if
	 * the sub path is closed via {@link #endPath(int)}.
	 */
	private SubPathReference subPathRef;

	/**
	 * Flag that is set if the sub path should also capture allocated memory
	 * for custom services. It is reset when the path ends.
	 */
	private boolean isCaptureAllocatedMemoryForCustomServices;

	/**
	 * Flag to check if the current thread has logged a start.
	 */
	public boolean hasLoggedStart;

	/**
	 * the active (span) subpath
	 */
	public SpanSubPath activeSpanSubPath;

	/**
	 * Returns the information about the current thread, creating it on first use.
	 */
	public ThreadInfo getThreadInfo() {
		// This is created lazily on first use. The SubPath belongs to one thread, so the
		// ThreadInfo captures whichever thread calls first.
		if (threadInfo == null) {
			threadInfo = new ThreadInfo();
		}
		return threadInfo;
	}

	/**
	 * Returns <code>true</code> if the subpath has been started via
	 * {@link #startSubPath(Sensor, String, String, String, byte[], CorrelationInterface.CustomLinkType, int)}
	 */
	public boolean isStarted() {
		return subPathRef != null;
	}

	/**
	 * Returns <code>true</code> if the active sub path is an ignored path.
	 */
	public boolean isIgnored() {
		return subPathRef != null && subPathRef.isIgnored();
	}

	/**
	 * Returns a reference to the currently active sub path or null, if no sub
	 * path is active.
	 */
	public SubPathReference getSubPathRef() {
		return subPathRef;
	}

	/**
	 * Returns <code>true</code> if the given <code>serialNo</code> is the entry
	 * serialNo of the active sub path.
	 */
	public boolean isSubPathEntryPoint(int serialNo) {
		return subPathEntryPointTracker.wasEnteredBy(serialNo);
	}

	/**
	 * Trying to set the <code>serialNo</code> as the entry point {@link #subPathEntryPointTracker} of this sub path.
	 * It may fail, if an entry point method has already been set.
	 */
	private void tryToEnterSubPathEntryPoint(int serialNo) {
		// The entry point succeeds only when the tracker is free. A failure is logged as an
		// invalid call, and the existing entry point is kept.
		if (subPathEntryPointTracker.tryToEnter(serialNo)) {
			if (DebugFlags.debugAgentCoreJava) {
				Logger.logDebug("agent     ", Logger.Padding.INFO, "Setting subpath entry point to serialNo " + serialNo);
			}
		} else {
			logInvalidApiCall("Not setting subpath entry point to serialNo " + serialNo + " (entry point is already set)");
		}
	}

	/**
	 * Clears the entry point {@link #subPathEntryPointTracker} if it is set to the given <code>serialNo</code>.
	 */
	private boolean tryToLeaveSubPathEntryPoint(int serialNo) {
		// This returns true only for the serialNo that entered. Callers rely on that to decide
		// whether the path really ends.
		if (subPathEntryPointTracker.tryToLeave(serialNo)) {
			if (DebugFlags.debugAgentCoreJava) {
				Logger.logDebug("agent     ", Logger.Padding.INFO, "Cleared subpath entry point tracker");
			}
			return true;
		} else {
			logInvalidApiCall("Not clearing subpath entry point tracker (serialNo did not match)");
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if the thin agent should report all sub calls
	 * to an entry point method.
	 */
	public boolean hasEntryPointMethod() {
		return entryPointMethodTracker.isEntered();
	}

	/**
	 * Trying to set the <code>serialNo</code> as the entry point {@link #entryPointMethodTracker} of this sub path.
	 * It may fail, if an entry point method has already been set.
	 */
	private void tryToEnterEntryPointMethod(int serialNo) {
		if (entryPointMethodTracker.tryToEnter(serialNo)) {
			if (DebugFlags.debugAgentCoreJava) {
				Logger.logDebug("agent     ", Logger.Padding.INFO, "Setting entry point method to serialNo " + serialNo);
			}
		}
	}

	/**
	 * Clears the entry point {@link #entryPointMethodTracker} if it is set to the given <code>serialNo</code>.
	 */
	private void tryToLeaveEntryPointMethod(int serialNo) {
		if (entryPointMethodTracker.tryToLeave(serialNo)) {
			if (DebugFlags.debugAgentCoreJava) {
				Logger.logDebug("agent     ", Logger.Padding.INFO, "Cleared entry point method tracker");
			}
		}
	}

	/**
	 * Starts the given, thread-local root path.
	 *
	 * @param sensor
	 *            The sensor details for the associated sensorId
	 * @param serialNo
	 *            The serialNo of TraceStart - used to associate subsequent
	 *            MethodEnterExit calls with the subpath
	 * @param hostId
	 *            Host Id used for node headers.
	 * @return <code>true</code> if the path was started and <code>false</code>
	 *         if the path was already started or the serialNo was
	 *         -1 (invalid).
	 */
	boolean startRootPath(Sensor sensor, int serialNo, int hostId) {
		return startPathInternal(sensor, null, null, null, null, null, serialNo, hostId);
	}

	/**
	 * Starts the given, thread-local sub path. The sub path will be collected
	 * together with the up-link relation - which points to a different sub path
	 * (or when using multiple Agents to a parent sub path on another agent).
	 * <p>
	 * Notes:
	 * <ul>
	 * <li>The uplinkData is - if multiple Agents are involved - read from the
	 * outside, e.g. from the request-parameters of a servlet.</li>
	 * </ul>
	 *
	 * @param sensor
	 *            The sensor details for the associated sensorId
	 * @param uplinkString
	 *            The up-link data in the form of a String
	 * @param uplinkByteArray
	 *            The up-link data in the form of a byte array. either this or
	 *            the uplinkString is used
	 * @param serialNo
	 *            The serialNo of TraceStart - used to associate subsequent
	 *            MethodEnterExit calls with the subpath
	 * @return <code>true</code> if the sub path was started and <code>false</code> if
	 *         the path was already started, the serialNo was -1 (invalid) or
	 *         the uplink was invalid.
	 */
	boolean startSubPath(Sensor sensor, String uplinkString, String w3cTraceParent, String w3cTraceState, byte[] uplinkByteArray,
						 CorrelationInterface.CustomLinkType customLinkType, int serialNo) {
		return startPathInternal(sensor, uplinkString, w3cTraceParent, w3cTraceState, uplinkByteArray, customLinkType, serialNo, Constants.ANY_SERVER_ID);
	}

	boolean startSubPath(Sensor sensor, String uplinkString, String w3cTraceParent, String w3cTraceState, byte[] uplinkByteArray,
						 CorrelationInterface.CustomLinkType customLinkType, int serialNo, int hostId) {
		return startPathInternal(sensor, uplinkString, w3cTraceParent, w3cTraceState, uplinkByteArray, customLinkType, serialNo, hostId);
	}

	/**
	 * Starts a path (root or sub path) on the current thread. An ignored uplink
	 * starts an ignored path, unless the sensor is trace context aware.
	 */
	private boolean startPathInternal(Sensor sensor, String uplinkString, String w3cTraceParent, String w3cTraceState,
									  byte[] uplinkByteArray, CorrelationInterface.CustomLinkType customLinkType, int serialNo, int hostId) {
		// Only one path per thread may be active. A second start is rejected and the running path
		// is left untouched.
		if (isStarted()) {
			logInvalidApiCall("Path already started"); // we are defensively ignoring this call..
			return false;
		} else if (serialNo == -1) {
			logInvalidApiCall("SerialNo was -1");
			return false;
		}
		// When the sensor is not trace context aware, this condition is true if either no W3C
		// headers are present and the uplink string is an ignored link, or the uplink byte array
		// is an ignored link. The byte-array check applies even when W3C headers are present.
		if (!Agent.getConfig().isTraceContextAware(sensor) && (w3cTraceParent == null && w3cTraceState == null && Links.isIgnoredLink(uplinkString)
				|| Links.isIgnoredLink(uplinkByteArray))) {
			// The path is marked ignored but still counts as started, so later calls pass the
			// isStarted() checks. If the ignored path cannot be created (null), execution falls
			// through and a normal path is started instead.
			subPathRef = SubPathReference.startIgnoredPath();
			if (subPathRef != null) {
				// The TraceStart serialNo becomes the subpath entry point. Only endPath or
				// methodSuspend with this same serialNo will later release the path.
				tryToEnterSubPathEntryPoint(serialNo);
				return true;
			}
		}

		final ThreadInfo thread = getThreadInfo();
		// The Java thread id is narrowed to int. Ids above Integer.MAX_VALUE wrap, for example
		// 2147483648 becomes -2147483648.
		final int threadId = (int) thread.getCurrentThread().getId();
		// With thread name reporting disabled, a null name and a hash of 0 are sent together, so
		// the two values stay consistent.
		final String threadName = DebugFlags.debugDisableThreadNameReportingJava ? null : thread.getThreadName();
		final long threadNameHash = DebugFlags.debugDisableThreadNameReportingJava ? Constants.STRINGHASH_INVALID : thread.getThreadNameHash();
		final int aggregationMask = Agent.getConfig().getAggregationMask();
		// The sub path is started with the flag value true. Sampling follows the sensor's setting.
		subPathRef = SubPathReference.startPath(sensor.getSensorId(), hostId, sensor.isEntryPoint(), uplinkString, w3cTraceParent, w3cTraceState,
				uplinkByteArray, customLinkType, true, thread.getIdentityHashCode(), thread.getCurrentThread(), aggregationMask, threadId,
				threadName, threadNameHash, sensor.isSubPathSamplingEnabled());
		// A null reference means the path could not be started. subPathRef stays null, isStarted()
		// stays false, and no entry point is recorded.
		if (subPathRef != null) {
			tryToEnterSubPathEntryPoint(serialNo);
			return true;
		}

		return false;
	}

	/**
	 * Starts the given, thread-local sub path. The sub path will be only
	 * associated with the localPathLinkHandle.
	 *
	 * @param sensor
	 *            The sensor details for the associated sensorId
	 * @param serialNo
	 *            The serialNo of TraceStart - used to associate subsequent
	 *            MethodEnterExit calls with the sub path
	 * @param localPathLinkHandle
	 *            The local path link handle to link the paths
	 * @return <code>true</code> if the path was started and <code>false</code>
	 *         if the path was already ongoing or the localPathLinkHandle was
	 *         invalid.
	 */
	boolean startLocalPath(Sensor sensor, int serialNo, long localPathLinkHandle) {
		// Like startPathInternal, a second start is rejected and the running path is left
		// untouched. Unlike it, this performs no serialNo == -1 check.
		if (isStarted()) {
			logInvalidApiCall("Path already started");
			return false;
		}
		final ThreadInfo thread = getThreadInfo();
		final int threadId = (int) thread.getCurrentThread().getId();
		final String threadName = DebugFlags.debugDisableThreadNameReportingJava ? null : thread.getThreadName();
		final long threadNameHash = DebugFlags.debugDisableThreadNameReportingJava ? Constants.STRINGHASH_INVALID : thread.getThreadNameHash();
		subPathRef = SubPathReference.startLocalPath(sensor.getSensorId(), localPathLinkHandle, true, thread.getIdentityHashCode(),
				thread.getCurrentThread(), threadId, threadName, threadNameHash);
		// If the start fails, subPathRef stays null and no entry point is recorded.
		if (subPathRef != null) {
			tryToEnterSubPathEntryPoint(serialNo);
			return true;
		}

		return false;
	}

	public String getParentLinkDebugInfo() {
		if (!isStarted()) {
			logPathNotYetStarted();
			return null;
		}
		return subPathRef.getParentLinkDebugInfo();
	}

	/**
	 * Ends a started sub path.
	 *
	 * @return <code>true</code> if the subPath could be ended. Note there are
	 *         also cases in which the subPath is not actually sent (e.g.
	 *         filtering) and returns false, even though there was no actual
	 *         error.
	 */
	public boolean endPath(int serialNo) {
		if (!isStarted()) {
			logPathNotYetStarted(); // defensive action - we might have forgotten to call startSubPath()
			return false;
		} else if (hasEntryPointMethod()) {
			// this sub path is still bound to an entry point -> force reset (a stale thread-local)
			logInvalidApiCall("Ending path with active entry point method");
			entryPointMethodTracker.forceReset();
		}

		// The path is ended only if serialNo equals the TraceStart serialNo that opened it. A
		// nested or foreign serialNo leaves the path running and returns false.
		if (tryToLeaveSubPathEntryPoint(serialNo)) {
			final ThreadInfo thread = getThreadInfo();
			final boolean res = subPathRef.endPath(thread.getIdentityHashCode(), thread.getCurrentThread());
			// All per-path state is reset here so the next path on this thread starts from
			// scratch. That state is the reference, the allocated-memory flag and the start-logged
			// flag.
			subPathRef = null;
			isCaptureAllocatedMemoryForCustomServices = false;
			hasLoggedStart = false;
			return res;
		}

		return false;
	}

	public boolean setTagInfo(String tagInfo) {
		if (!isStarted()) {
			logPathNotYetStarted(); // again defensive
			return false;
		}
		return subPathRef.setTagInfo(tagInfo);
	}

	/**
	 * Method entered.
	 *
	 * @param methodHashId
	 *            The method hash id of the method that has been called.
	 * @param serialNo
	 *            The serialNo of MethodEnter.
	 * @param threadAllocatedMemory
	 *            thread allocated memory value, 0L if allocated memory is not to be saved
	 * @return <code>true</code> if the call was processed as a sub path node
	 *         event<br>
	 *         <code>false</code> if the call was ignored, since an entry point
	 *         is already set in {@link #entryPointMethodTracker} (i.e. we have
	 *         nested MethodEnterExit calls)
	 */
	public boolean methodEnter(long methodHashId, int serialNo, long threadAllocatedMemory) {
		return methodEnter(methodHashId, serialNo, false, false, false, threadAllocatedMemory);
	}

	/**
	 * Method entered.
	 *
	 * @param methodHashId
	 *            The method hash id of the method that has been called.
	 * @param serialNo
	 *            The serialNo of MethodEnter.
	 * @param isArtificial
	 *            True if the method is artificial, false otherwise.
	 * @param isSdk
	 *            True if the method belongs to an SDK sensor (like Mobile, WebRequest, ...)
	 * @param allowDropping
	 *            True if timers for the method allow dropping
	 * @param threadAllocatedMemory
	 *            thread allocated memory value, 0L if allocated memory is not to be saved
	 * @return <code>true</code> if the call was processed as a sub path node
	 *         event<br>
	 *         <code>false</code> if the call was ignored, since an entry point
	 *         is already set in {@link #entryPointMethodTracker} (i.e. we have
	 *         nested MethodEnterExit calls)
	 */
	public boolean methodEnter(long methodHashId, int serialNo, boolean isArtificial, boolean isSdk, boolean allowDropping,
							   long threadAllocatedMemory) {
		if (!isStarted()) {
			logPathNotYetStarted(); // again defensive action
			return false;
		}

		// The depth argument is always 0 here. The entry point method is recorded only after the
		// sub path accepted the node, so a rejected enter cannot block later entries.
		final boolean res = subPathRef.methodEnter(methodHashId, serialNo, CorrelationInterface.METHOD_CATEGORY_NONE, isArtificial, isSdk, allowDropping, threadAllocatedMemory);
		if (res) {
			// Only the first accepted enter becomes the entry point method. Nested enters fail in
			// tryToEnter, and their failure is not logged.
			tryToEnterEntryPointMethod(serialNo);
		}
		return res;
	}

	/**
	 * Method exited.
	 *
	 * @param serialNo
	 *            The serialNo of MethodExit.
	 * @param threadAllocatedMemory
	 *            thread allocated memory value, 0L if allocated memory is not to be saved
	 * @return <code>true</code> if the call was processed as a sub path node
	 *         event<br>
	 *         <code>false</code> if the call was ignored, since an entry point
	 *         is already set in {@link #entryPointMethodTracker} (i.e. we have
	 *         nested MethodEnterExit calls)
	 */
	public boolean methodExit(int serialNo, long threadAllocatedMemory) {
		if (!isStarted()) {
			logPathNotYetStarted(); // again defensive action
			return false;
		}

		if (DebugFlags.debugAddStacktraceAttachmentToEveryNodeJava) {
			createStackTraceAttachment(serialNo);
		}

		// methodExit() is forwarded to the SubPath for any serialNo (including non-matching serialNos):
		// - if the serialNo does not match, the entry point will be kept
		// - if the serialNo does match, the entry point will be reset
		//
		tryToLeaveEntryPointMethod(serialNo);
		return subPathRef.methodExit(serialNo, threadAllocatedMemory);
	}

	/**
	 * Method exit with exception.
	 *
	 * @param serialNo
	 *            The serialNo of MethodException.
	 * @param threadAllocatedMemory
	 *            thread allocated memory value, 0L if allocated memory is not to be saved
	 * @return <code>true</code> if the call was processed as a sub path node
	 *         event<br>
	 *         <code>false</code> if the call was ignored, since an entry point
	 *         is already set in {@link #entryPointMethodTracker} (i.e. we have
	 *         nested MethodEnterExit calls)
	 */
	public boolean methodException(int serialNo, long threadAllocatedMemory) {
		if (!isStarted()) {
			logPathNotYetStarted(); // again defensive action
			return false;
		}

		// note: see comment in methodExit() for details about correct handling of the entry point and the SubPath
		tryToLeaveEntryPointMethod(serialNo);
		return subPathRef.methodException(serialNo, threadAllocatedMemory);
	}

	/**
	 * Suspends a sub path.<br>
	 * A suspended sub path is not attached to the current call stack, but can
	 * be resumed again with {@link #methodResume(SubPathReference, int, int, long)} (possible
	 * on another thread!).
	 *
	 * @param serialNo
	 *            The serialNo of MethodSuspend.
	 * @param threadAllocatedMemory
	 *            thread allocated memory value, 0L if allocated memory is not to be saved
	 * @return <code>true</code> if the sub path could be suspended and
	 *         <code>false</code> otherwise.
	 */
	public boolean methodSuspend(int serialNo, long threadAllocatedMemory) {
		if (!isStarted()) {
			logPathNotYetStarted(); // this is an invalid call - but the application might not have checked the return value
			return false;
		}

		final ThreadInfo thread = getThreadInfo();
		// Suspending detaches the path from this thread. subPathRef is cleared whatever the
		// suspend result is, so the thread counts as not started afterwards.
		final boolean res = subPathRef.methodSuspend(serialNo, thread.getIdentityHashCode(), thread.getCurrentThread(),
				threadAllocatedMemory);
		subPathRef = null;
		// Both trackers are released only if they hold this serialNo. When the suspend serialNo
		// differs from the entry serialNos, they stay set, and a later methodResume on this thread
		// cannot enter them.
		tryToLeaveEntryPointMethod(serialNo);
		tryToLeaveSubPathEntryPoint(serialNo);

		return res;
	}

	/**
	 * Resumes a sub path.<br>
	 * A suspended sub path is not attached to the current call stack, but can
	 * be resumed again with {@link #methodResume(SubPathReference, int, int, long)}, possible on another
	 * thread.
	 * <p>
	 * Use this method if you have manually instrumented code that uses paths
	 * across threads. Be sure to use the same sub path in both
	 * {@link #methodSuspend(int, long)} and {@link #methodResume(SubPathReference, int, int, long)}.
	 *
	 * @param subPathRef
	 *            The sub path reference.
	 * @param subPathEntrySerialNo
	 *            The serialNo that started this sub path.
	 * @param serialNo
	 *            The serialNo of MethodResume.
	 * @param threadAllocatedMemory
	 *            thread allocated memory value, 0L if allocated memory is not to be saved
	 * @return <code>true</code> if the sub path could be resumed and
	 *         <code>false</code> otherwise.
	 */
	public boolean methodResume(SubPathReference subPathRef, int subPathEntrySerialNo, int serialNo, long threadAllocatedMemory) {
		// Resuming is allowed only when no path is active on this thread. Otherwise the active
		// path would be replaced and lost.
		if (isStarted()) {
			logPathNotYetStarted(); // this is an invalid call - but the application might not have checked the return value
			return false;
		}

		final ThreadInfo thread = getThreadInfo();
		// The reference is attached only after a successful resume. On failure this thread stays
		// without a path.
		if (subPathRef.methodResume(serialNo, thread.getIdentityHashCode(), thread.getCurrentThread(), threadAllocatedMemory)) {
			// On the resuming thread, the original TraceStart serialNo is restored as both entry
			// points, so the matching endPath can later close the path here.
			tryToEnterSubPathEntryPoint(subPathEntrySerialNo);
			tryToEnterEntryPointMethod(subPathEntrySerialNo);
			this.subPathRef = subPathRef;
			return true;
		}

		return false;
	}

	/**
	 * Set custom service name for next sub path node.
	 *
	 * @param customServiceName
	 *            The service name.
	 * @return True on success, otherwise false.
	 */
	public boolean setNextNodeCustomService(String customServiceName) {
		if (!isStarted()) {
			logPathNotYetStarted(); // technically no error, but we might have forgotten to call our startSubPath()
			return false;
		}
		return subPathRef.setNextNodeCustomService(customServiceName);
	}

	/**
	 * Creates a node attachment for the node that has been entered with the
	 * given serialNo.
	 *
	 * @param serialNo
	 *            The serialNo of the method that is about to be created somehow.
	 * @param attachmentType
	 *            The id of the attachment type.
	 * @return A AttachmentBuilder to write the attachment data to.
	 */
	public AttachmentBuilder createNodeAttachment(int serialNo, byte attachmentType) {
		if (!isStarted()) {
			logPathNotYetStarted(); // again defensive action
			return AttachmentBuilder.DEV_NULL_ATTACHMENT_BUILDER;
		}
		return subPathRef.createNodeAttachment(serialNo, attachmentType);
	}

	/**
	 * Creates a node attachment for the node that has been entered with the
	 * given serialNo.
	 *
	 * @param serialNo
	 *            The serialNo of the method that is about to be created somehow.
	 * @param attachmentType
	 *            The id of the attachment type.
	 * @return A AttachmentBuilder to write the attachment data to.
	 */
	public AttachmentBuilder createNodeAttachment(int serialNo, byte attachmentType, ProtobufEnum semanticVersion) {
		if (!isStarted()) {
			logPathNotYetStarted(); // again defensive action
			return AttachmentBuilder.DEV_NULL_ATTACHMENT_BUILDER;
		}
		return subPathRef.createNodeAttachment(serialNo, attachmentType, semanticVersion);
	}

	/**
	 * Creates or reuses a node attachment for the current node. If
	 * attachmentHash is non-negative, then a reused attachment is created.
	 *
	 * @param attachmentType
	 *            The id of the attachment type.
	 * @param attachmentHash
	 *            The hash of the attachment used to identify the attachment
	 *            during reuse.
	 * @return A AttachmentBuilder to write the attachment data to.
	 */
	public AttachmentBuilder createOrReuseNodeAttachment(byte attachmentType, long attachmentHash) {
		if (!isStarted()) {
			logPathNotYetStarted(); // again defensive action
			return AttachmentBuilder.DEV_NULL_ATTACHMENT_BUILDER;
		}

		return subPathRef.createOrReuseNodeAttachment(attachmentType, attachmentHash);
	}

	/**
	 * Creates or reuses a node attachment for the current node. If
	 * attachmentHash is non-negative, then a reused attachment is created.
	 *
	 * @param attachmentType
	 *            The id of the attachment type.
	 * @param attachmentHash
	 *            The hash of the attachment used to identify the attachment
	 *            during reuse.
	 * @return A AttachmentBuilder to write the attachment data to.
	 */
	public AttachmentBuilder createOrReuseNodeAttachment(byte attachmentType, long attachmentHash, ProtobufEnum semanticVersion) {
		if (!isStarted()) {
			logPathNotYetStarted(); // again defensive action
			return AttachmentBuilder.DEV_NULL_ATTACHMENT_BUILDER;
		}

		return subPathRef.createOrReuseNodeAttachment(attachmentType, attachmentHash, semanticVersion);
	}

	/**
	 * Creates a globally reused attachment, using the placeholder hash -4.
	 */
	public AttachmentBuilder createGlobalReusedAttachment(byte attachmentType) {
		if (!isStarted()) {
			logPathNotYetStarted(); // again defensive action
			return AttachmentBuilder.DEV_NULL_ATTACHMENT_BUILDER;
		}

		// For the SensorData reuse call, the node id is the only valid
		// identification. Use a placeholder -4.
		return subPathRef.createOrReuseNodeAttachment(attachmentType, CorrelationInterface.USE_GLOBAL_ATTACHMENT);
	}

	public AttachmentBuilder createGlobalReusedAttachment(byte attachmentType, ProtobufEnum semanticVersion) {
		if (!isStarted()) {
			logPathNotYetStarted(); // again defensive action
			return AttachmentBuilder.DEV_NULL_ATTACHMENT_BUILDER;
		}

		// For the SensorData reuse call, the node id is the only valid
		// identification. Use a placeholder -4.
		return subPathRef.createOrReuseNodeAttachment(attachmentType, CorrelationInterface.USE_GLOBAL_ATTACHMENT, semanticVersion);
	}

	/**
	 * Creates a node attachment for the currently created (left-most, top of
	 * stack) node. Use other variants to create attachments for previously
	 * created nodes.
	 *
	 * @param attachmentType
	 *            The id of the attachment type.
	 * @return A AttachmentBuilder to write the attachment data to.
	 */
	public AttachmentBuilder createNodeAttachmentForCurrentNode(byte attachmentType) {
		if (!isStarted()) {
			logPathNotYetStarted();
			return AttachmentBuilder.DEV_NULL_ATTACHMENT_BUILDER;
		}
		return subPathRef.createNodeAttachmentForCurrentNode(attachmentType);
	}

	/**
	 * Stores a link on the SubPath.
	 *
	 * @param isSyncLink
	 *            False if sensorData calls on the correlation. True otherwise.
	 * @param sensorId
	 *            Sensor identifier
	 * @param linkHandle
	 *            The link handle.
	 * @return True if the link handle was added. False otherwise.
	 */
	boolean addLink(boolean isSyncLink, int sensorId, long linkHandle) {
		if (!isStarted()) {
			logPathNotYetStarted();
			return false;
		}
		return subPathRef.addLink(isSyncLink, sensorId, linkHandle);
	}

	/**
	 * Creates and stores a link on the SubPath.
	 *
	 * @param isSyncLink
	 *            False if sensorData calls on the correlation. True otherwise.
	 * @param sensorId
	 *            Sensor identifier
	 * @return The uplink blob. Returns null in case of an error.
	 */
	public byte[] addLinkAndGetBlob(boolean isSyncLink, int sensorId) {
		if (!isStarted()) {
			logPathNotYetStarted();
			return null;
		}
		return subPathRef.addLinkAndGetBlob(isSyncLink, sensorId);
	}

	public byte[] addLinkAndGetBlob(boolean isSyncLink, int sensorId, int maxSize) {
		if (!isStarted()) {
			logPathNotYetStarted();
			return null;
		}
		return subPathRef.addLinkAndGetBlob(isSyncLink, sensorId, maxSize);
	}

	/**
	 * Creates and stores a link on the SubPath.
	 * The uplink is returned as encoded string.
	 *
	 * @param isSyncLink
	 *            False if sensorData calls on the correlation. True otherwise.
	 * @param sensorId
	 *            Sensor identifier
	 * @return Link as string. Returns null in case of an error.
	 */
	public String addLinkAndGetString(boolean isSyncLink, int sensorId) {
		if (!isStarted()) {
			logPathNotYetStarted();
			return null;
		}
		return subPathRef.addLinkAndGetString(isSyncLink, sensorId);
	}

	/**
	 * Creates and stores a link on the SubPath.
	 * The uplink is returned as encoded distributed tracing headers.
	 *
	 * @param isSyncLink
	 *            False if sensorData calls on the correlation. True otherwise.
	 * @param sensorId
	 *            Sensor identifier
	 * @return Link as distributed tracing headers. Returns <code>null</code> if
	 *            an error happened
	 */
	public DistributedTracingHeaders addLinkAndGetDistributedTracingHeaders(boolean isSyncLink, int sensorId) {
		if (!isStarted()) {
			logPathNotYetStarted();
			return null;
		}
		return subPathRef.addLinkAndGetDistributedTracingHeaders(isSyncLink, sensorId);
	}

	/**
	 * Stores a local link on the SubPath.
	 *
	 * @param sensorId
	 *            Sensor identifier
	 * @param isSyncLink
	 *            False if sensorData calls on the correlation. True otherwise.
	 * @param numAllowedLocalPaths
	 *            The number of local paths allowed for this link.
	 *
	 * @return The local path link handle.
	 */
	public long addLocalLink(int sensorId, boolean isSyncLink, int numAllowedLocalPaths) {
		if (!isStarted()) {
			logPathNotYetStarted();
			// 0 is returned as the link handle when no path is active.
			return Links.NO_LINK;
		}
		return subPathRef.addLocalLinkHandle(sensorId, isSyncLink, numAllowedLocalPaths);
	}

	public LocalLink addLocalLinkTag(int sensorId, boolean isSyncLink, int numAllowedLocalPaths) {
		if (!isStarted()) {
			logPathNotYetStarted();
			return null;
		}
		return subPathRef.addLocalLink(sensorId, isSyncLink, numAllowedLocalPaths);
	}

	/**
	 * Creates a SubPathExceptionEvent for the exception with the given
	 * serialNo.
	 *
	 * @param serialNo
	 *            The serial number.
	 * @param exceptionHash
	 *            The exception hash.
	 * @return True if the SubPathExceptionEvent was successfully created. False
	 *         otherwise.
	 */
	public boolean addExceptionEvent(int serialNo, long exceptionHash) {
		if (!isStarted()) {
			logPathNotYetStarted();
			return false;
		}
		return subPathRef.addExceptionEvent(serialNo, exceptionHash);
	}

	/**
	 * Creates a SubPathLogEvent for the log event with the given serialNo.
	 *
	 * @param serialNo
	 *            The serial number.
	 * @param logHash
	 *            The hash of the log message.
	 * @return True if the SubPathLogEvent was successfully created. False
	 *         otherwise.
	 */
	public boolean addLogEvent(int serialNo, long logHash) {
		if (!isStarted()) {
			logPathNotYetStarted();
			return false;
		}
		return subPathRef.addLogEvent(serialNo, logHash);
	}

	public String getDebugInfo() {
		return getDebugInfo(null, null);
	}

	public String getDebugInfo(String prefix, String appendix) {
		try {
			final StringBuilder sb = new StringBuilder();
			if (prefix != null) {
				sb.append(prefix).append(", ");
			}
			sb.append("AgentId: ").append(Agent.getAgentIdString());
			if (subPathRef != null) {
				sb.append(", TagId: ").append(subPathRef.getTagId());
				// LocalPathId is printed only for positive ids, so paths that are not local leave
				// it out.
				if (subPathRef.getLocalPathId() > 0) {
					sb.append(", LocalPathId: ").append(subPathRef.getLocalPathId());
				}
			}
			if (appendix != null) {
				sb.append(", ").append(appendix);
			}
			return sb.toString();
		} catch (Exception e) {
			return "getDebugInfo failed with Exception " + e.getMessage();
		}
	}

	public int getTagId() {
		if (subPathRef == null) {
			// -1 signals that no path is active. Callers must not treat it as a tag id.
			return -1;
		}
		return subPathRef.getTagId();
	}

	public int getLocalPathId() {
		if (subPathRef == null) {
			return -1;
		}
		return subPathRef.getLocalPathId();
	}

	private static void logPathNotYetStarted() {
		logInvalidApiCall("Path not yet started");
	}

	private static void logInvalidApiCall(String msg) {
		// Unless core debugging is on, each call site logs at most once per 24 hours (24 * 60 * 60
		// * 1000 = 86,400,000 ms).
		if (DebugFlags.debugAgentCoreJava || Logger.isLoggingAllowedAtThisSourceCodeLocation(24L * 60 * 60 * 1000)) {
			Logger.log(Logger.LogLevel.WARNING, "agent     ",
					"Invalid call to SubPath API: " + msg + "\n" + ExceptionHelper.getBacktrace());
		}
	}

	public int getEntrySerialNo() {
		// This is the serialNo of the entry point method, not of the subpath entry point.
		return entryPointMethodTracker.getEntryId();
	}

	public boolean hasUplink() {
		return subPathRef != null && subPathRef.hasUplink();
	}

	public boolean createStackTraceAttachment(int serialNo) {
		if (!isStarted()) {
			logPathNotYetStarted();
			return false;
		}

		return subPathRef.createStackTraceAttachment(serialNo);
	}

	public boolean setResultSetData(int serialNo, int rowCount, int fetchSize, long timeWaited) {
		if (!isStarted()) {
			logPathNotYetStarted();
			return false;
		}

		return subPathRef.setResultSetData(serialNo, rowCount, fetchSize, timeWaited);
	}

	public boolean isCaptureAllocatedMemoryForCustomServices() {
		return isCaptureAllocatedMemoryForCustomServices;
	}

	/**
	 * The flag stays set until endPath clears it. Suspending does not clear it.
	 */
	public void captureAllocatedMemoryForCustomServices() {
		isCaptureAllocatedMemoryForCustomServices = true;
	}

	/**
	 * NOTE: use for tests only!
	 */
	public void setSubPathForTest(SubPathReference newSubPathRef) {
		// This replaces the reference directly, without touching either entry point tracker.
		subPathRef = newSubPathRef;
	}

	/**
	 * For auto sensors only.
	 *
	 * @param newSubPathRef
	 *            The SubPathReference to switch to.
	 */
	public void switchToSubPath(SubPathReference newSubPathRef) {
		ThreadInfo thread = getThreadInfo();

		// register the new handle for auto sensors, or unregister the current one
		if (newSubPathRef != null) {
			Agent.getCorrelation().registerPathForAutoSensors(newSubPathRef.getHandle(), thread.getIdentityHashCode(),
					thread.getCurrentThread());
		} else if (subPathRef != null) {
			Agent.getCorrelation().unregisterPathForAutoSensors(subPathRef.getHandle(), thread.getIdentityHashCode(),
					thread.getCurrentThread());
		}

		// suspend the handle before switching to the new one
		if (subPathRef != null) {
			// -2 is used as the serialNo for both suspend and resume during switching. Neither
			// entry point tracker is changed by it.
			subPathRef.methodSuspendNoAutoSensor(CorrelationInterface.ANY_SERIAL_NO);
		}

		// A path that has already ended is not resumed. The thread is left with no active path
		// instead.
		if (newSubPathRef != null && !newSubPathRef.hasEnded()) {
			newSubPathRef.methodResumeNoAutoSensor(CorrelationInterface.ANY_SERIAL_NO);
			subPathRef = newSubPathRef;
		} else {
			subPathRef = null;
		}
	}

	public String[] createCurrentNodeResponseTaggingHeaders() {
		if (!isStarted()) {
			logPathNotYetStarted();
			return null;
		}
		return subPathRef.createCurrentNodeResponseTaggingHeaders();
	}

	public boolean setCurrentNodeResponseTaggingHeaders(String[] traceResponseHeaderValues, String[] xdtTraceStateHeaderValues) {
		if (!isStarted()) {
			logPathNotYetStarted();
			return false;
		}

		return subPathRef.setCurrentNodeResponseTaggingHeaders(traceResponseHeaderValues, xdtTraceStateHeaderValues);
	}

	public boolean addResourceAttributeToNode(Attribute attribute, boolean addToCurrentNode) {
		if (!isStarted()) {
			logPathNotYetStarted();
			return false;
		}

		return subPathRef.addResourceAttributeToNode(attribute, addToCurrentNode);
	}

	public boolean addSpanAttributeToNode(Attribute attribute) {
		if (!isStarted()) {
			logPathNotYetStarted();
			return false;
		}

		return subPathRef.addSpanAttributeToNode(attribute);
	}
}
