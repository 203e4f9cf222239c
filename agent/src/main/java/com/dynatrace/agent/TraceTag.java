package com.dynatrace.agent;

import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.states.LinkInsertionArea;
import com.dynatrace.agent.states.SensorStates;
import com.dynatrace.agent.states.ValueCapturingState;

public final class TraceTag {
	// =========================================================================
	// instance variables
	// =========================================================================

	public final SubPath subPath = new SubPath();

	public final LinkInsertionArea linkInsertionArea = new LinkInsertionArea(subPath);

	public final SensorStates sensorStates = new SensorStates();

	public final ValueCapturingState valueCapturingState = new ValueCapturingState();

	private boolean isIntrospecting;
	/**
	 * -1 means no delegation group is set.
	 */
	private int currentDelegationGroupId = -1;

	public static TraceTag createDummyTraceTag() {
		TraceTag dummyTag = new TraceTag();
		// Lets the dummy tag report a started subpath without going through the normal start
		// logic.
		dummyTag.subPath.setSubPathForTest(new SubPathReference(CorrelationInterface.NO_PATH, 0, -1, true, false));

		return dummyTag;
	}

	public boolean isIntrospecting() {
		return isIntrospecting;
	}

	public void setIntrospecting(final boolean isIntrospecting) {
		this.isIntrospecting = isIntrospecting;
	}

	/**
	 * Returns false when introspection is already running, so only the caller that got true should
	 * call endIntrospection.
	 */
	public boolean beginIntrospection() {
		if (isIntrospecting) {
			return false;
		}

		setIntrospecting(true);
		return true;
	}

	public void endIntrospection() {
		setIntrospecting(false);
	}

	public int getCurrentDelegationGroupId() {
		return currentDelegationGroupId;
	}

	public void setCurrentDelegationGroupId(int currentDelegationGroupId) {
		this.currentDelegationGroupId = currentDelegationGroupId;
	}

	// =========================================================================
	// subpath management
	// =========================================================================

	public boolean isSubPathStarted() {
		return subPath.isStarted();
	}

	/**
	 * If the subpath is not started yet, starts a root path.
	 * If the subpath was started its left as is
	 * @param sensor the sensor to use for logging and sensor configuration access.
	 * @param serialNo the serialNo to use
	 * @return true if a new path was started or it was already started
	 */
	public boolean ensureSubPathIsStarted(Sensor sensor, int serialNo) {
		// Returns true both for a path that was already started and for one started just now;
		// startSubPath returns false in the first case.
		if (isSubPathStarted()) {
			return true;
		} else {
			// start new root path - try to start root path
			return tryToStartRootPath(sensor, serialNo, Constants.ANY_SERVER_ID);
		}
	}

	public boolean startSubPath(Sensor sensor, int serialNo) {
		if (isSubPathStarted()) {
			return false;
		}

		return tryToStartRootPath(sensor, serialNo, Constants.ANY_SERVER_ID);
	}

	public boolean startSubPathForSpecificServer(Sensor sensor, int serialNo, int serverId) {
		if (isSubPathStarted()) {
			return false;
		}

		return tryToStartRootPath(sensor, serialNo, serverId);
	}

	public boolean ensureSubPathWithUplinkIsStarted(Sensor sensor, int serialNo, String serializedUplink) {
		return ensureSubPathWithUplinkIsStartedInternal(sensor, serialNo, serializedUplink);
	}

	public boolean ensureSubPathWithUplinkIsStarted(Sensor sensor, int serialNo, byte[] serializedUplink) {
		return ensureSubPathWithUplinkIsStartedInternal(sensor, serialNo, serializedUplink);
	}

	public boolean ensureSubPathWithUplinkIsStarted(Sensor sensor, int serialNo, Links.CustomLink serializedUplink) {
		return ensureSubPathWithUplinkIsStartedInternal(sensor, serialNo, serializedUplink);
	}

	public boolean ensureSubPathWithUplinkIsStarted(Sensor sensor, int serialNo, DistributedTracingHeaders tracingHeaders) {
		return ensureSubPathWithUplinkIsStartedInternal(sensor, serialNo, tracingHeaders);
	}

	/**
	 * An uplink is dropped silently when a subpath already exists, and this still returns true.
	 */
	private boolean ensureSubPathWithUplinkIsStartedInternal(Sensor sensor, int serialNo, Object serializedUplink) {
		if (isSubPathStarted()) {
			if (sensor.isDebug() && serializedUplink != null) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Uplink will be ignored because subpath was already started before");
			}

			return true;
		} else {
			// start new path with uplink
			return tryToStartSubPathWithUplink(sensor, serialNo, serializedUplink);
		}
	}

	public boolean startSubPathWithUplink(Sensor sensor, int serialNo, byte[] serializedUplink) {
		return startSubPathWithUplinkInternal(sensor, serialNo, serializedUplink);
	}

	public boolean startSubPathWithUplink(Sensor sensor, int serialNo, String serializedUplink) {
		return startSubPathWithUplinkInternal(sensor, serialNo, serializedUplink);
	}

	public boolean startSubPathWithUplink(Sensor sensor, int serialNo, DistributedTracingHeaders serializedUplink) {
		return startSubPathWithUplinkInternal(sensor, serialNo, serializedUplink);
	}

	public boolean startSubPathWithUplink(Sensor sensor, int serialNo, LocalLink serializedUplink) {
		// A nonzero local handle attaches straight to that local path and skips serialized uplink
		// handling.
		if (serializedUplink.localLinkHandle != Links.NO_LINK) {
			// attach the local path with that link directly
			return startLocalPath(sensor, serialNo, serializedUplink.localLinkHandle);
		}

		// A zero handle has no usable uplink, so passing null falls back to starting a root path.
		return startSubPathWithUplinkInternal(sensor, serialNo, null);
	}

	/**
	 * Unlike the ensure variants, this returns false when a subpath already exists, so the uplink
	 * is never merged in.
	 */
	boolean startSubPathWithUplinkInternal(Sensor sensor, int serialNo, Object serializedUplink) {
		if (isSubPathStarted()) {
			// A subpath is already started. Do not accept an uplink.
			return false;
		} else {
			// start new path with uplink
			return tryToStartSubPathWithUplink(sensor, serialNo, serializedUplink);
		}
	}

	private boolean tryToStartSubPathWithUplink(Sensor sensor, int serialNo, Object serializedUplink) {
		// Without an uplink this becomes a root path, which needs an entry-point sensor.
		if (serializedUplink == null) {
			return tryToStartRootPath(sensor, serialNo, Constants.ANY_SERVER_ID);
		}

		// if capture are disabled then don't start the subpath
		if (!Agent.getConfig().isCapture()) {
			return false;
		}

		String serializedUplinkString = null;
		String w3cTraceParent = null;
		String w3cTraceState = null;
		byte[] serializedUplinkByteArray = null;
		CorrelationInterface.CustomLinkType customLinkType = null;
		int serverId = Constants.ANY_SERVER_ID;

		if (serializedUplink instanceof byte[]) {
			serializedUplinkByteArray = (byte[]) serializedUplink;
		} else if (serializedUplink instanceof String) {
			serializedUplinkString = (String) serializedUplink;
		} else if (serializedUplink instanceof Links.CustomLink) {
			Links.CustomLink customLink = (Links.CustomLink) serializedUplink;
			serializedUplinkByteArray = customLink.getBytes();
			customLinkType = customLink.getType();
		} else if (serializedUplink instanceof DistributedTracingHeaders) {
			DistributedTracingHeaders tracingHeaders = (DistributedTracingHeaders) serializedUplink;
			serializedUplinkString = tracingHeaders.dynatrace;
			w3cTraceParent = tracingHeaders.w3cTraceParent;
			w3cTraceState = tracingHeaders.w3cTraceState;
			// Header uplinks also carry the server id; every other uplink type keeps 0.
			serverId = tracingHeaders.getServerId();
		} else {
			// For an unknown type all fields stay null, and startSubPath is still called with
			// them.
			if (Logger.isLoggable(Logger.LogLevel.WARNING)) {
				Logger.log(Logger.LogLevel.WARNING, sensor.getLoggingPrefix(), "invalid type of uplink, class = " + serializedUplink.getClass().getName() + ", discarding uplink");
			}
		}

		// try to start subpath with uplink
		final boolean hasStartedPath = subPath.startSubPath(sensor, serializedUplinkString, w3cTraceParent, w3cTraceState, serializedUplinkByteArray, customLinkType, serialNo,
				serverId);
		if (hasStartedPath) {
			if (sensor.isDebug()) {
				String parentLinkDebugInfo = subPath.getParentLinkDebugInfo();
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Started subpath (tagId = " + subPath.getTagId() + ") with parent " + parentLinkDebugInfo);
				// Marks the start as already logged so it is not logged a second time.
				subPath.hasLoggedStart = true;
			} else if (DebugFlags.debugAgentCoreJava) {
				Logger.logDebug(sensor.getLoggingPrefix(), "tryToStartSubPathWithUplink (TraceTag)");
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Started subpath with uplink (tagId = " + subPath.getTagId() + ")");
				String parentLinkDebugInfo = subPath.getParentLinkDebugInfo();
				if (parentLinkDebugInfo != null) {
					Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.INFO, parentLinkDebugInfo);
				}
			}
			return true;
		} else {
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Could not start subpath");
			}
			return false;
		}
	}

	/**
	 * The serverId is passed unchanged to the subpath; callers use 0 when no particular server is
	 * meant.
	 */
	private boolean tryToStartRootPath(Sensor sensor, int serialNo, int serverId) {
		// if capture are disabled then don't start the subpath
		if (!Agent.getConfig().isCapture()) {
			return false;
		}

		final boolean isDebug = sensor.isDebug();

		// check if the sensor is allowed to start a root path
		if (sensor.isEntryPoint()) {

			final boolean hasStartedPath = subPath.startRootPath(sensor, serialNo, serverId);
			if (hasStartedPath) {
				if (isDebug) {
					Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Started root path (tagId = " + subPath.getTagId() + ")");
					subPath.hasLoggedStart = true;
				} else if (DebugFlags.debugAgentCoreJava) {
					Logger.logDebug(sensor.getLoggingPrefix(), "tryToStartRootPath (TraceTag)");
					Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Started root path (tagId = " + subPath.getTagId() + ")");
				}
				return true;
			}

			if (isDebug) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Could not start root path");
			}
		} else {
			if (isDebug) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Sensor isn't allowed to start root path");
			}
		}
		return false;
	}

	public boolean startLocalPath(Sensor sensor, int serialNo, long localPathLinkHandle) {
		if (isSubPathStarted()) {
			return false;
		}

		// Handle 0 means no local link, so no local path is attempted.
		if (localPathLinkHandle == Links.NO_LINK) {
			return false;
		}

		// if capture are disabled then don't start the subpath
		if (!Agent.getConfig().isCapture()) {
			return false;
		}

		final boolean hasStartedPath = subPath.startLocalPath(sensor, serialNo, localPathLinkHandle);
		if (hasStartedPath) {
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS,
						"Started local path (tagId = " + subPath.getTagId() + ", localPathId = " + subPath.getLocalPathId() + ")");
				subPath.hasLoggedStart = true;
			} else if (DebugFlags.debugAgentCoreJava) {
				Logger.logDebug(sensor.getLoggingPrefix(), "startLocalPath (TraceTag)");
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS,
						"Started local path with uplink (tagId = " + subPath.getTagId() + ", localPathId = " + subPath.getLocalPathId() + ")");
			}
			return true;
		} else {
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Could not start local path");
			}
			return false;
		}
	}

	/**
	 * Starts a link insertion area.
	 * @param sensor sensor to use for logging
	 * @param serialNo serialNo of request
	 * @return true if link insertion area was started otherwise returns false.
	 */
	public boolean startLinkInsertionArea(Sensor sensor, int serialNo) {
		if (linkInsertionArea.start(sensor.getSensorId(), serialNo)) {
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Started link insertion area");
			}
			return true;
		}

		if (sensor.isDebug()) {
			Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Cannot start link insertion area");
		}

		return false;
	}

	/**
	 * Ends a link insertion area.
	 * @param sensor sensor to use for logging
	 * @param serialNo serialNo of request
	 * @return true if link insertion area was ended otherwise returns false.
	 */
	public boolean endLinkInsertionArea(Sensor sensor, int serialNo) {
		if (linkInsertionArea.end(sensor.getSensorId(), serialNo)) {
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Finished link insertion area");
			}
			return true;
		}

		if (sensor.isDebug()) {
			Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Cannot finish link insertion area");
		}

		return false;
	}

	// =========================================================================
	// adding links
	// =========================================================================

	/**
	 * Creates a sync link and returns the string representing it
	 * @param sensorId the sensorId of the sensor which wants to create the link
	 * @return the string representation of the newly created link or null if the link could not be created.
	 */
	public String insertSyncLinkAndGetString(int sensorId) {
		// Returns null when no subpath is started, because there is no path for the link to hang
		// off.
		return insertLinkAndGetString(sensorId, true);
	}


	/**
	 * Creates a async link and returns the string representing it
	 * @param sensorId the sensorId of the sensor which wants to create the link
	 * @return the string representation of the newly created link or null if the link could not be created.
	 */
	public String insertAsyncLinkAndGetString(int sensorId) {
		return insertLinkAndGetString(sensorId, false);
	}

	public String insertLinkAndGetString(int sensorId, boolean isSyncLink) {
		if (!isSubPathStarted()) {
			return null;
		}

		return subPath.addLinkAndGetString(isSyncLink, sensorId);
	}

	/**
	 * Creates a sync link for the given sensorId and returns it in the form of the DistributedTracingHeaders.
	 * @param sensorId the sensor id of the sensor which wants to create the link to be encoded into the distributed tracing headers
	 * @return the newly filled distributed tracing headers or null if the link could not be created.
	 */
	public DistributedTracingHeaders insertSyncLinkAndGetDistributedTracingHeaders(int sensorId) {
		return insertLinkAndGetDistributedTracingHeaders(sensorId, true);
	}

	/**
	 * Creates a async link for the given sensorId and returns it in the form of the DistributedTracingHeaders.
	 * @param sensorId the sensor id of the sensor which wants to create the link to be encoded into the distributed tracing headers
	 * @return the newly filled distributed tracing headers or null if the link could not be created.
	 */
	public DistributedTracingHeaders insertAsyncLinkAndGetDistributedTracingHeaders(int sensorId) {
		return  insertLinkAndGetDistributedTracingHeaders(sensorId, false);
	}

	public DistributedTracingHeaders insertLinkAndGetDistributedTracingHeaders(int sensorId, boolean isSyncLink) {
		if (!isSubPathStarted()) {
			return null;
		}

		return subPath.addLinkAndGetDistributedTracingHeaders(isSyncLink, sensorId);
	}

	public byte[] insertSyncLinkAndGetBlob(int sensorId) {
		return internalInsertLinkAndGetBlob(sensorId, true);
	}

	public byte[] insertAsyncLinkAndGetBlob(int sensorId) {
		return internalInsertLinkAndGetBlob(sensorId, false);
	}

	private byte[] internalInsertLinkAndGetBlob(int sensorId, boolean isSyncLink) {
		if (!isSubPathStarted()) {
			return null;
		}

		return subPath.addLinkAndGetBlob(isSyncLink, sensorId);
	}

	public byte[] insertSyncLinkAndGetBlob(int sensorId, int maxSize) {
		return internalInsertLinkAndGetBlob(sensorId, true, maxSize);
	}

	private byte[] internalInsertLinkAndGetBlob(int sensorId, boolean isSyncLink, int maxSize) {
		if (!isSubPathStarted()) {
			return null;
		}

		return subPath.addLinkAndGetBlob(isSyncLink, sensorId, maxSize);
	}

	/**
	 * Unlike the other insert methods, this does not check for a started subpath first; it relies
	 * on the subPath itself.
	 */
	public long insertLocalSyncLink(int sensorId, int numAllowedLocalPaths) {
		return subPath.addLocalLink(sensorId, true, numAllowedLocalPaths);
	}

	public long insertLocalAsyncLink(int sensorId, int numAllowedLocalPaths) {
		return subPath.addLocalLink(sensorId, false, numAllowedLocalPaths);
	}

	public void insertSyncLinkWithHandle(int sensorId, long linkHandle) {
		insertLink(sensorId, linkHandle, true);
	}

	// =========================================================================
	// adding custom links
	// =========================================================================

	public boolean insertSyncCustomLink(int sensorId, byte[] customLink, CorrelationInterface.CustomLinkType customLinkType) {
		return insertCustomLink(sensorId, customLink, customLinkType, true);
	}

	public boolean insertAsyncCustomLink(int sensorId, byte[] customLink, CorrelationInterface.CustomLinkType customLinkType) {
		return insertCustomLink(sensorId, customLink, customLinkType, false);
	}

	/**
	 * Fails with false when no subpath is started or the custom link cannot be created, which is
	 * signalled by handle 0.
	 */
	private boolean insertCustomLink(int sensorId, byte[] customLink, CorrelationInterface.CustomLinkType customLinkType, boolean isSyncLink) {
		if (!isSubPathStarted()) {
			return false;
		}

		// create the new custom link
		final long linkHandle = Links.createCustom(subPath.getSubPathRef(), customLink, customLinkType);
		if (linkHandle == Links.NO_LINK) {
			return false;
		}

		// insert the link
		return insertLink(sensorId, linkHandle, isSyncLink);
	}

	// =========================================================================
	// adding links - helper functions
	// =========================================================================

	/**
	 * Insert link that associated with a subpath handle.
	 *
	 * @param sensorId id of the sensor inserting the link.
	 * @param linkHandle handle to link
	 * @param isSyncLink whether the link is synchronous.
	 * @return true if link was added otherwise false
	 */
	boolean insertLink(final int sensorId, final long linkHandle, final boolean isSyncLink) {
		return subPath.addLink(isSyncLink, sensorId, linkHandle);
	}

	@Override
	public String toString() {
		return "TraceTag[" + subPath.getDebugInfo() + "]";
	}

}
