/*
 * Propagates trace links across messages sent and received through the Tibco transport, and across
 * BusinessWorks jobs handed from a job pool to worker threads. On the send side, an enter hook
 * records a client attachment, an insert hook writes the serialized link into the message as a
 * field, and the exit hook removes that field again. On the receive side, the field is read and
 * removed, and a sub-path is started with it as uplink before a server attachment is recorded. For
 * jobs, JobPoolAddJobEnter starts a synthetic async call, stores a MonitoredTibcoJob in a field
 * injected into the job and registers a proxy listener. Dispatch then stores a local link in that
 * data, and the run and task-eval hooks start sub-paths from it. Per-tag TibcoSensorState supplies
 * entry trackers keyed by serial, and for request/reply it carries attachments from the enter hook
 * to the exit hook.
 */
package com.dynatrace.agent.introspection.messaging.tibco;

import com.dynatrace.agent.AsyncApiCallLinkAsLocalLink;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.LocalLink;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.constants.ProtobufEnum;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.messaging.MessagingConstants;
import com.dynatrace.agent.introspection.messaging.jms.support.TibcoJmsSupport;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.classvalue.FallBackMethodClassValue;
import com.dynatrace.agent.util.classvalue.MethodClassValue;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class TibcoIntrospection {

	private static final String LOG_PREFIX = "tibco     ";
	private static final String DBG_TEXT_MESSAGE_IS_NULL = "  - Message is null.";
	private static final String DT_JOB_MONITORING_DATA_FIELD_NAME = "dynatraceJobData";
	private static final String UNAVAILABLE = "unavailable";

	/**
	 * Lazily built method hash that names the synthetic async call node created for each job added
	 * to a pool in JobPoolAddJobEnter.
	 */
	private static final LazyMethodHash TIBCO_START_JOB_METHOD_HASH = new LazyMethodHash("TibcoBW", "startJob");
	static final LazyMethodHash TIBCO_JOB_CALL_PROCESS_METHOD_HASH = new LazyMethodHash("TibcoBW", "callProcess");

	/**
	 * Inserts a local link into the job's monitoring data when a job is dispatched.
	 */
	public void TibcoDispatcherDispatchInsertLink(TraceTag tag, Object job) {
		if (DebugFlags.debugTibcoIntrospectionJava) {
			Logger.logDebugF(
					LOG_PREFIX,
					Logger.Padding.INFO,
					"job=%s, job.toString()=%s",
					Reflection.getObjectId(job),
					job);
		}

		// Passing true creates monitoring data when the job has none yet, provided a workflow name
		// can be read, so a dispatched job still gets a link. The result is null when the job
		// class lacks the injected field or has no workflow name.
		MonitoredTibcoJob jobData = readOrCreateJobMonitoringData(job, true);

		if (jobData == null) {
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logDebug(LOG_PREFIX, Logger.Padding.ABORT, "failed: jobData is null");
			}
			return;
		}

		// Prefers the link of the async call made in JobPoolAddJobEnter, so the job's sub-path
		// hangs off the synthetic startJob node. Only when there is no such call or link is a
		// fresh local async link inserted from the dispatching thread's tag.
		AsyncApiCallLinkAsLocalLink asyncCall = jobData.getJobCalled();
		if (asyncCall != null && asyncCall.getLocalLink() != null) {
			jobData.setLocalLink(asyncCall.getLocalLink());

			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logDebugF(
						LOG_PREFIX,
						Logger.Padding.INFO,
						"using link of async-api call %s",
						jobData.getLocalLink());
			}
		} else {
			// The returned handle is wrapped in a LocalLink and kept in the job data, where
			// handleTibcoJobNodeForStitching later reads it on the executing thread.
			long localAsyncLinkHandle = tag.insertLocalAsyncLink(TibcoSensor.get().getSensorId(), 0);
			LocalLink serializedLink = new LocalLink(localAsyncLinkHandle, 0);
			jobData.setLocalLink(serializedLink);

			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logDebugF(
						LOG_PREFIX,
						Logger.Padding.INFO,
						"added link in dispatching a job %s",
						jobData.getLocalLink());
			}
		}
	}

	/**
	 * Enter point for running a job in the job courier.
	 */
	public IntrospectionResult TibcoJobCourierRunJobEnter(
			TraceTag tag,
			int serial,
			Object job) {
		return handleTibcoJobNodeForStitching(tag, serial, job);
	}

	/**
	 * Enter point for the message callback.
	 */
	public IntrospectionResult EnterCallbackOnMsg(TraceTag tag,
			int serial,
			Object msg) throws IllegalAccessException, InvocationTargetException {
		// When the receive tracker refuses entry for this serial, nothing is recorded. The
		// matching tryToLeave happens in ExitCallbackOnMsg.
		if (!TibcoSensor.getState(tag).receiveEntryPointTracker.tryToEnter(serial)) {
			return IntrospectionResult.OFF;
		}
		if (msg == null) {
			if (TibcoSensor.get().isDebug()) {
				Logger.logDebug(LOG_PREFIX, DBG_TEXT_MESSAGE_IS_NULL);
			}
			return IntrospectionResult.OFF;
		}

		// Extract ruxitTraceTagInfo from the message and remove it from the message.
		String link = getLinkFromMessage(msg);
		removeLinkFromMessage(msg);

		// Start the sub-path
		tag.startSubPathWithUplink(TibcoSensor.get(), serial, link);

		if (!tag.isSubPathStarted()) {
			if (TibcoSensor.get().isDebug()) {
				Logger.logDebug(LOG_PREFIX, Logger.Padding.ABORT, "Could not start sub path.");
			}
			return IntrospectionResult.OFF;
		}

		// Insert messaging attachment on the entry point node
		fillMessagingAttachment(prepareMessagingAttachment(tag, serial, true), msg, true);

		return IntrospectionResult.ON;
	}

	/**
	 * Exit point for the message callback.
	 */
	public void ExitCallbackOnMsg(TraceTag tag, int serial) {
		// The leave result is ignored because exit has no other work to guard.
		TibcoSensor.getState(tag).receiveEntryPointTracker.tryToLeave(serial);
	}

	/**
	 * Enter point for sending a message.
	 */
	public IntrospectionResult EnterTransportSend(
			TraceTag tag,
			int serial,
			Object msg) throws IllegalAccessException, InvocationTargetException {
		// The same send tracker guards send, send-request and send-reply, so a nested call of any
		// of them on the same tag is refused entry.
		if (!TibcoSensor.getState(tag).sendEntryPointTracker.tryToEnter(serial)) {
			return IntrospectionResult.OFF;
		}

		if (msg == null) {
			if (TibcoSensor.get().isDebug()) {
				Logger.logDebug(LOG_PREFIX, DBG_TEXT_MESSAGE_IS_NULL);
			}
			return IntrospectionResult.OFF;
		}

		// The client attachment is filled at once from the outgoing message, before
		// InsertLinkTransportSend adds the link field, so captured content does not contain the
		// link.
		fillMessagingAttachment(prepareMessagingAttachment(tag, serial, false), msg, false);

		return IntrospectionResult.ON;
	}

	/**
	 * Runs between the enter and exit hooks. A null link string is dropped inside
	 * setLinkOnMessage, leaving the message untouched.
	 */
	public void InsertLinkTransportSend(TraceTag tag, Object msg) {
		setLinkOnMessage(msg, tag.insertAsyncLinkAndGetString(TibcoSensor.get().getSensorId()));
	}

	/**
	 * Exit point for sending a message.
	 */
	public void ExitTransportSend(
			TraceTag tag,
			int serial,
			Object msg) {
		// Only the call that was allowed to enter removes the link. This returns the caller's
		// message object to its state without the trace property.
		if (!TibcoSensor.getState(tag).sendEntryPointTracker.tryToLeave(serial)) {
			return;
		}
		if (msg == null) {
			if (TibcoSensor.get().isDebug()) {
				Logger.logDebug(LOG_PREFIX, DBG_TEXT_MESSAGE_IS_NULL);
			}
			return;
		}

		removeLinkFromMessage(msg);
	}

	/**
	 * Enter point for sending a request.
	 */
	public IntrospectionResult EnterTransportSendRequest(
			TraceTag tag,
			int serial,
			Object request) throws IllegalAccessException, InvocationTargetException {
		TibcoSensorState state = TibcoSensor.getState(tag);
		if (!state.sendEntryPointTracker.tryToEnter(serial)) {
			return IntrospectionResult.OFF;
		}
		if (request == null) {
			if (TibcoSensor.get().isDebug()) {
				Logger.logDebug(LOG_PREFIX, DBG_TEXT_MESSAGE_IS_NULL);
			}
			return IntrospectionResult.OFF;
		}
		fillMessagingAttachment(prepareMessagingAttachment(tag, serial, false), request, false);
		// A second, server-side attachment is created now, on the current sub-path and serial, but
		// its destination is only known once the reply arrives. It waits in the per-tag state
		// until ExitTransportSendRequest fills it.
		state.sendRequestExitAttachment = prepareMessagingAttachment(tag, serial, true);
		return IntrospectionResult.ON;
	}

	public void InsertLinkTransportSendRequest(
			long sensors,
			TraceTag tag,
			int serial,
			Object request) {
		setLinkOnMessage(request, tag.insertAsyncLinkAndGetString(TibcoSensor.get().getSensorId()));
	}

	/**
	 * Exit point for sending a request.
	 */
	public void ExitTransportSendRequest(
			TraceTag tag,
			int serial,
			Object request,
			Object reply) throws IllegalAccessException, InvocationTargetException {
		TibcoSensorState state = TibcoSensor.getState(tag);
		if (!state.sendEntryPointTracker.tryToLeave(serial)) {
			return;
		}

		// The reply's link field is removed before filling, so captured content excludes it. It is
		// filled with receive set to true, which sets the received flag. The state slot is then
		// cleared so a later exit cannot reuse it.
		if (reply != null) {
			removeLinkFromMessage(reply);
			fillMessagingAttachment(state.sendRequestExitAttachment, reply, true);
			state.sendRequestExitAttachment = null;
		}
		// The request still carries the link inserted by InsertLinkTransportSendRequest, so it is
		// stripped here after the call returns.
		if (request != null) {
			removeLinkFromMessage(request);
		}
	}

	/**
	 * Enter point for sending a reply.
	 */
	public IntrospectionResult EnterTransportSendReply(
			TraceTag tag,
			int serial,
			Object request,
			Object reply) {
		TibcoSensorState state = TibcoSensor.getState(tag);
		if (!state.sendEntryPointTracker.tryToEnter(serial)) {
			return IntrospectionResult.OFF;
		}
		if (reply == null) {
			if (TibcoSensor.get().isDebug()) {
				Logger.logDebug(LOG_PREFIX, DBG_TEXT_MESSAGE_IS_NULL);
			}
			return IntrospectionResult.OFF;
		}
		// The client attachment is created on entry but filled only at exit, after the reply's
		// link field has been removed, so the captured reply content stays free of it.
		state.sendReplyExitAttachment = prepareMessagingAttachment(tag, serial, false);
		return IntrospectionResult.ON;
	}

	public void InsertLinkTransportSendReply(
			long sensors,
			TraceTag tag,
			int serial,
			Object request,
			Object reply) {
		setLinkOnMessage(reply, tag.insertAsyncLinkAndGetString(TibcoSensor.get().getSensorId()));
	}

	/**
	 * Exit point for sending a reply.
	 */
	public void ExitTransportSendReply(
			TraceTag tag,
			int serial,
			Object request,
			Object reply) throws IllegalAccessException, InvocationTargetException {
		TibcoSensorState state = TibcoSensor.getState(tag);
		if (!state.sendEntryPointTracker.tryToLeave(serial)) {
			return;
		}
		if (reply == null) {
			if (TibcoSensor.get().isDebug()) {
				Logger.logDebug(LOG_PREFIX, DBG_TEXT_MESSAGE_IS_NULL);
			}
			return;
		}
		// Removal comes before filling for the same reason as on receive: fillMessagingAttachment
		// may capture msg.toString().
		removeLinkFromMessage(reply);
		fillMessagingAttachment(state.sendReplyExitAttachment, reply, false);
		state.sendReplyExitAttachment = null;
	}

	/**
	 * Enter point for adding a job to the job pool.
	 */
	public IntrospectionResult JobPoolAddJobEnter(
			TraceTag tag,
			Object jobPool,
			Object job) {
		final TibcoSensor sensor = TibcoSensor.get();
		ReflectiveInvoker reflectiveInvoker = sensor.getReflectiveInvoker();

		// A job without a readable workflow name gets no synthetic node, no monitoring data and no
		// listener, so later stitching for it finds nothing.
		String workflowName = readWorkflowName(reflectiveInvoker, job);
		if (workflowName == null || workflowName.length() == 0) {
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logDebug(LOG_PREFIX, Logger.Padding.ABORT, "skip as workflowName is empty");
			}
			return IntrospectionResult.OFF;
		}

		String applicationName = TibcoIntrospection.readProjectName(reflectiveInvoker, jobPool);
		if (applicationName == null || applicationName.length() == 0) {
			applicationName = UNAVAILABLE;
		}

		// Builds a synthetic async node under the current tag. If prepare fails, nothing is stored
		// on the job, and dispatch later falls back to a plain local link.
		AsyncApiCallLinkAsLocalLink asyncJobCall = new AsyncApiCallLinkAsLocalLink(
				sensor,
				TIBCO_START_JOB_METHOD_HASH.get());
		if (!asyncJobCall.prepare(tag)) {
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logDebug(LOG_PREFIX, Logger.Padding.ABORT, "skip as creation of async api call returned false");
			}
			return IntrospectionResult.OFF;
		}

		// Describes the synthetic node as a top-level workflow, with isSubprocess set to false,
		// using the names read above.
		createEsbWorkflowAttachment(
				asyncJobCall.getSyntheticPath(),
				asyncJobCall.getSerialNo(),
				workflowName,
				applicationName,
				false);

		asyncJobCall.start(false);

		MonitoredTibcoJob tibcoJob;
		Tibco5JobListener jobListener;
		// The config decides whether the job data and listener track subprocesses. The listener is
		// constructed around the same data object that is stored on the job.
		final boolean isTraceBw5Subprocesses = sensor.getConfig().isTraceBw5Subprocesses();
		if (isTraceBw5Subprocesses) {
			MonitoredTibcoJobWithSubprocesses tibcoJobWithSubprocesses = new MonitoredTibcoJobWithSubprocesses(workflowName);
			tibcoJob = tibcoJobWithSubprocesses;
			jobListener = new Tibco5JobWithSubprocessesListener(tibcoJobWithSubprocesses);
		} else {
			tibcoJob = new MonitoredTibcoJob(workflowName);
			jobListener = new Tibco5JobListener(tibcoJob);
		}

		tibcoJob.setApplicationName(applicationName);
		tibcoJob.setJobCalled(asyncJobCall);

		// Storage does nothing when the job class lacks the injected field. In that case the
		// listener is still registered, but the stitching hooks will find no data.
		storeJobMonitoringData(reflectiveInvoker, job, tibcoJob);
		addJobListener(reflectiveInvoker, job, jobListener);

		return IntrospectionResult.ON;
	}

	/**
	 * Enter point for evaluating a task of a job.
	 */
	public IntrospectionResult TaskImplEvalEnter(TraceTag tag, int serial, Object job) {
		// Shares the stitching logic with TibcoJobCourierRunJobEnter, so both entry points need
		// the link that dispatch stored on the job.
		return handleTibcoJobNodeForStitching(tag, serial, job);
	}

	/**
	 * Starts a sub path with the uplink stored in the job's monitoring data, if there is one.
	 */
	private IntrospectionResult handleTibcoJobNodeForStitching(TraceTag tag, int serialNo, Object job) {
		// check that we are not already on a sub path.
		if (tag.isSubPathStarted()) {
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logDebug(
						LOG_PREFIX,
						Logger.Padding.ABORT,
						"We are already on a subpath.");
			}
			return IntrospectionResult.OFF;
		}

		// Reads only and never creates data, because only dispatch or pool insertion may set the
		// link that stitching depends on.
		MonitoredTibcoJob jobData = readJobMonitoringData(job);
		if (jobData == null) {
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logDebug(LOG_PREFIX, Logger.Padding.ABORT, "Skip: Did not find any monitoring data");
			}
			return IntrospectionResult.OFF;
		}
		// A null link means neither dispatch nor an async call supplied one, so there is no parent
		// to attach to.
		LocalLink serializedLink = jobData.currentLocalLink();

		if (serializedLink == null) {
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logDebug(LOG_PREFIX, Logger.Padding.ABORT, "Skip: Did not find an uplink");
			}
			return IntrospectionResult.OFF;
		} else {
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logDebugF(
						LOG_PREFIX,
						Logger.Padding.INFO,
						"starting subpath with link %s",
						serializedLink);
			}
		}

		// Passes the sensor's start result straight through, so a refused start yields OFF without
		// logging.
		if (!tag.startSubPathWithUplink(TibcoSensor.get(), serialNo, serializedLink)) {
			return IntrospectionResult.OFF;
		}

		return IntrospectionResult.ON;
	}

	/**
	 * The WILL_HAVE flags announce which messaging fields the node carries. Destination,
	 * temporary-queue state and content are added later by fillMessagingAttachment. Vendor and
	 * destination type are fixed values here, not read from the message.
	 */
	private static AttachmentBuilder prepareMessagingAttachment(TraceTag tag, int serial, boolean receive) {
		if (TibcoSensor.get().isDebug()) {
			Logger.logDebug(LOG_PREFIX, Logger.Padding.SUCCESS, "Preparing messaging attachment.");
		}
		AttachmentBuilder a = tag.subPath.createNodeAttachment(serial, receive ? AttachmentConstants.ATTACHMENT_MESSAGING_SERVER_ID : AttachmentConstants.ATTACHMENT_MESSAGING_CLIENT_ID);
		a.setBool(AttachmentConstants.MESSAGING_NODE_WILL_HAVE_DESTINATION_TYPE, true);
		a.setBool(AttachmentConstants.MESSAGING_NODE_WILL_HAVE_TOPOLOGY, true);
		a.setBool(AttachmentConstants.MESSAGING_NODE_WILL_HAVE_TEMPORARY_QUEUE, true);
		a.setBool(AttachmentConstants.MESSAGING_NODE_WILL_HAVE_QUEUE_VENDOR_NAME, true);
		a.setBool(AttachmentConstants.MESSAGING_NODE_WILL_HAVE_MQ_QUEUE_MANAGER_NAME, false);
		a.setByte(AttachmentConstants.MESSAGING_NODE_TYPE, Constants.TIBCO_MESSAGE);
		a.setLong(AttachmentConstants.MESSAGING_NODE_SIZE, -1L);
		// only the receiving side gets this value
		if (receive) {
			a.setInt(AttachmentConstants.MESSAGING_NODE_TRANSMISSION_TYPE, Constants.MESSAGE_TRANSMISSION_RECEIVE);
		}
		a.setCachedString(AttachmentConstants.MESSAGING_NODE_QUEUE_VENDOR, "Tibco");
		a.setCachedString(AttachmentConstants.MESSAGING_NODE_DESTINATION_TYPE, "Topic");
		a.setInt(AttachmentConstants.MESSAGING_NODE_TOPOLOGY, MessagingConstants.TOPOLOGY_EXTERNAL);
		return a;
	}

	private static void fillMessagingAttachment(
			AttachmentBuilder a,
			Object msg,
			boolean receive) throws IllegalAccessException, InvocationTargetException {
		if (TibcoSensor.get().isDebug()) {
			Logger.logDebug(LOG_PREFIX, Logger.Padding.SUCCESS, "Filling messaging attachment with " + msg + ".");
		}
		// getSendSubject is looked up reflectively for each message class and cached. A null
		// subject becomes "unavailable", which is then also what the temporary-destination check
		// is given.
		String destination = getSendSubject.invoke(msg);
		if (destination == null) {
			destination = UNAVAILABLE;
		}
		a.setCachedString(AttachmentConstants.MESSAGING_NODE_DESTINATION, destination);
		a.setBool(AttachmentConstants.MESSAGING_NODE_IS_TEMPORARY_QUEUE, TibcoJmsSupport.isTemporaryTibcoDestinationName(destination));
		// Content capture is config-gated and records the whole message text from toString.
		if (TibcoSensor.get().getConfig().isCaptureContents()) {
			a.setCachedString(AttachmentConstants.MESSAGING_NODE_MESSAGE_CONTENT, msg.toString());
		}

		if (receive) {
			a.setBool(AttachmentConstants.MESSAGING_NODE_MESSAGE_RECEIVED, true);
		}
	}

	/**
	 * Caches the no-argument getSendSubject method for each message class, so repeated messages
	 * skip the reflective lookup.
	 */
	private static final MethodClassValue<String> getSendSubject = new MethodClassValue<>("getSendSubject");

	public static void createEsbWorkflowAttachment(
			SubPathReference subPathReference,
			int serial,
			String workFlowName,
			String applicationName,
			boolean isSubprocess) {
		String appname;
		if (!StringUtils.isNullOrEmpty(applicationName)) {
			appname = applicationName;
		} else {
			appname = UNAVAILABLE;
		}

		final TibcoSensorConfig config = TibcoSensor.get().getConfig();
		// Version V2 is used only when both workflow tracing and subprocess tracing are enabled.
		// For example, workflows on with subprocesses off gives V1.
		ProtobufEnum semanticVersion = (config.isTraceBw5Workflows()
				&& config.isTraceBw5Subprocesses())
						? ProtobufEnums.ESB_WORKFLOW_ATTACHMENT_SDS_VERSION.V2
						: ProtobufEnums.ESB_WORKFLOW_ATTACHMENT_SDS_VERSION.V1;

		AttachmentBuilder a =
				subPathReference.createNodeAttachment(serial, AttachmentConstants.ATTACHMENT_ESB_WORKFLOW_ID, semanticVersion);
		// Fast access spans only the setters, and the finally block turns it off even if a setter
		// throws.
		a.enableFastAccess();
		try {
			a.setCachedString(AttachmentConstants.ESB_WORKFLOW_WORKFLOW_NAME, workFlowName);
			a.setCachedString(AttachmentConstants.ESB_WORKFLOW_APPLICATION_NAME, appname);
			a.setEnum(AttachmentConstants.ESB_WORKFLOW_TECHNOLOGY_ID, ProtobufEnums.ESB_WORKFLOW_TECHNOLOGY.TIBCO_BW);
			a.setBool(AttachmentConstants.ESB_WORKFLOW_IS_SUBPROCESS_ID, isSubprocess);
		} finally {
			a.disableFastAccess();
		}

		// Logs the raw applicationName argument, which may be null or empty, rather than the
		// substituted value.
		if (DebugFlags.debugTibcoIntrospectionJava) {
			Logger.logDebugF(
					LOG_PREFIX,
					Logger.Padding.SUCCESS,
					"added EsbWorkflowAttachment workflowName=%s, applicationName=%s, isSubprocess=%b",
					workFlowName,
					applicationName,
					isSubprocess);
		}
	}

	/**
	 * A null link, for instance when inserting the async link failed, leaves the message
	 * unchanged.
	 */
	private static void setLinkOnMessage(Object msg, String serializedLink) {
		if (serializedLink == null) {
			return;
		}

		if (TibcoSensor.get().isDebug()) {
			Logger.logDebugF(
					LOG_PREFIX,
					Logger.Padding.SUCCESS,
					"Setting link %s onto message %s.",
					serializedLink,
					Reflection.getObjectId(msg));
		}
		try {
			// add(String, Object) is resolved on the message's class. Any failure is logged as a
			// warning and swallowed, so the application's send goes ahead without a link.
			addField.invoke(msg, "ruxitTraceTagInfo", serializedLink);
		} catch (Exception t) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, LOG_PREFIX, "Unexpected exception when setting tag onto message", t);
		}
	}

	private static void removeLinkFromMessage(Object msg) {
		if (TibcoSensor.get().isDebug()) {
			Logger.logDebugF(
					LOG_PREFIX,
					Logger.Padding.SUCCESS,
					"Removing link from message. %s",
					Reflection.getObjectId(msg));
		}
		try {
			// Like setLinkOnMessage, errors are logged and swallowed, so a message class without
			// removeField does not break the send or receive path.
			removeField.invoke(msg, PROPERTY_NAME_ARGS);
		} catch (Exception t) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, LOG_PREFIX, "Unexpected exception when removing tag from message", t);
		}
	}

	private static String getLinkFromMessage(Object msg) {
		try {
			// Tries "get" first and then "getStringProperty", both taking a String. If neither
			// exists on the class, null is returned as the link, and the caller still attempts
			// removal and sub-path start.
			Method getFieldValueMethod = getFieldValue.get(msg.getClass());
			if (getFieldValueMethod == null) {
				Logger.log(Logger.LogLevel.WARNING, LOG_PREFIX, "Could not find method to get link from message in class " + msg.getClass());
				return null;
			}
			return (String) Reflection.invokeMethod(getFieldValueMethod, msg, PROPERTY_NAME_ARGS);
		} catch (Exception t) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, LOG_PREFIX, "Unexpected exception when getting tag from message", t);
			return null;
		}
	}

	/**
	 * Two reflective getters are chained. A null workflow yields null, which callers treat the
	 * same as an empty name.
	 */
	private static String readWorkflowName(ReflectiveInvoker invoker, Object job) {
		Object workflow = invoker.invokeGetter(Object.class, job, "getWorkflow");
		if (workflow == null) {
			return null;
		}
		return invoker.invokeGetter(String.class, workflow, "getName");
	}

	/**
	 * Reads the project name reachable from the job pool.
	 *
	 * @return the project name, or "unavailable" if it cannot be read
	 */
	private static String readProjectName(ReflectiveInvoker invoker, Object jobPool) {
		// Follows the field u, then repoAgent, then getProjectName. A null at any step, or an
		// empty name, ends in "unavailable", so this method never returns null or an empty string.
		FieldAccessorInterface<Object> field = invoker.getField(Object.class, jobPool, "u");
		Object processManagerIntance = field.get();
		if (processManagerIntance != null) {
			FieldAccessorInterface<Object> contextMgrField =
					invoker.getField(Object.class, processManagerIntance, "repoAgent");
			Object repositoryAccessProvider = contextMgrField.get();
			if (repositoryAccessProvider != null) {
				String projectName = invoker.invokeGetter(
						String.class,
						repositoryAccessProvider,
						"getProjectName");
				if (!StringUtils.isNullOrEmpty(projectName)) {
					return projectName;
				} else {
					if (DebugFlags.debugTibcoIntrospectionJava) {
						Logger.logDebug(
								LOG_PREFIX,
								Logger.Padding.INFO,
								"getProjectName returned empty name");
					}
				}
			} else {
				if (DebugFlags.debugTibcoIntrospectionJava) {
					Logger.logDebug(LOG_PREFIX, Logger.Padding.INFO, "_processContext variable is nuil");
				}
			}
		} else {
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logDebug(LOG_PREFIX, Logger.Padding.INFO, "getAttributes()==null");
			}
		}

		return UNAVAILABLE;
	}

	/**
	 * Caches, for each message class, the add(String, Object) method used to attach the link
	 * field.
	 */
	private static final MethodClassValue<Void> addField = new MethodClassValue<>(
			"add",
			String.class,
			Object.class);

	private static final MethodClassValue<Void> removeField = new MethodClassValue<>(
			"removeField",
			String.class);

	/**
	 * Resolves, for each class, the first of the two candidate method names that exists with a
	 * single String parameter.
	 */
	private static final FallBackMethodClassValue<String> getFieldValue = new FallBackMethodClassValue<>(
			new String[] { "get", "getStringProperty" },
			String.class);

	/**
	 * A single shared argument array naming the link property, used for both removal and lookup.
	 */
	private static final Object[] PROPERTY_NAME_ARGS = { "ruxitTraceTagInfo" };

	/**
	 * The listener interface is loaded through the job's own class loader, so the proxy implements
	 * the interface type that the job's addJobListener accepts. If the class is missing,
	 * registration is skipped and only a debug message is written.
	 */
	private void addJobListener(ReflectiveInvoker invoker, Object job, Tibco5JobListener jobListener) {
		final ClassLoader classLoader = job.getClass().getClassLoader();

		final Class<?> listenerInterface;
		try {
			listenerInterface = classLoader.loadClass("com.tibco.pe.core.JobListener");
		} catch (ClassNotFoundException e) {
			if (TibcoSensor.get().isDebug()) {
				Logger.logDebug(LOG_PREFIX, Logger.Padding.INFO, "error in loading JobListener class " + e.getMessage());
			}
			return;
		}
		// The proxy forwards every interface call to jobListener as its InvocationHandler. That is
		// how the job reports events to the MonitoredTibcoJob the listener wraps.
		Object proxyListener = Proxy.newProxyInstance(
				job.getClass().getClassLoader(),
				new Class<?>[] { listenerInterface },
				jobListener);

		// Resolves addJobListener with the loaded interface type as parameter and registers the
		// proxy on this job instance.
		invoker.getVoidMethod(job, "addJobListener", listenerInterface).invoke(proxyListener);

		if (TibcoSensor.get().isDebug()) {
			Logger.logDebugF(
					LOG_PREFIX,
					"    registered new jobListener interface %s for job=%s",
					Reflection.getObjectId(jobListener),
					Reflection.getObjectId(job));
		}
	}

	private void storeJobMonitoringData(final ReflectiveInvoker reflectiveInvoker,
			final Object job,
			final MonitoredTibcoJob jobMonitoringData) {
		FieldAccessorInterface<Object> jobMonitoringFieldAccessor = reflectiveInvoker.getField(
				Object.class,
				job,
				DT_JOB_MONITORING_DATA_FIELD_NAME);

		// The field exists only on job classes that carry the injected monitoring field. Without
		// it, storing is skipped silently.
		if (!jobMonitoringFieldAccessor.exists()) {
			return;
		}

		jobMonitoringFieldAccessor.set(jobMonitoringData);
	}

	private MonitoredTibcoJob readJobMonitoringData(final Object job) {
		return readOrCreateJobMonitoringData(job, false);
	}

	/**
	 * Returns existing data when the field holds a MonitoredTibcoJob. Any other value, including
	 * null, counts as absent. A new instance is created and stored only when createNewInstance is
	 * true and the workflow name is non-empty.
	 */
	private MonitoredTibcoJob readOrCreateJobMonitoringData(final Object job, final boolean createNewInstance) {
		FieldAccessorInterface<Object> jobMonitoringFieldAccessor = TibcoSensor.get()
				.getReflectiveInvoker()
				.getField(Object.class, job, DT_JOB_MONITORING_DATA_FIELD_NAME);

		if (!jobMonitoringFieldAccessor.exists()) {
			return null;
		}

		Object jobMonitoringData = jobMonitoringFieldAccessor.get();
		if (jobMonitoringData instanceof MonitoredTibcoJob) {
			return (MonitoredTibcoJob) jobMonitoringData;
		}

		if (createNewInstance) {
			String workflowName = TibcoIntrospection.readWorkflowName(TibcoSensor.get().getReflectiveInvoker(), job);
			if (workflowName == null || workflowName.length() == 0) {
				if (DebugFlags.debugTibcoIntrospectionJava) {
					Logger.logDebug(LOG_PREFIX, Logger.Padding.ABORT, "skip as workflowName is empty");
				}
				return null;
			}

			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logDebugF(LOG_PREFIX, Logger.Padding.INFO, "workflowName=%s", workflowName);
			}

			// Always creates the plain job type here, even when subprocess tracing is configured,
			// and registers no listener for it.
			MonitoredTibcoJob monitoredJob = new MonitoredTibcoJob(workflowName);
			jobMonitoringFieldAccessor.set(monitoredJob);

			return monitoredJob;
		}

		return null;
	}

	/**
	 * Builds the exception message from the report's parts and returns null for a null report. For
	 * example, code "E1", message "Timeout" and stack "p/q" give Error "E1 Timeout" reported by
	 * process "p/q". With all three empty, the message is Error "".
	 */
	public static OneagentTibcoArtificialProcessException createOneagentArtificialException(
			TibcoErrorReportDetails errorReport) {

		if (errorReport == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Error ");
		sb.append("\"");
		if (!StringUtils.isNullOrEmpty(errorReport.getMsgCode())) {
			sb.append(errorReport.getMsgCode());
			sb.append(" ");
		}
		if (!StringUtils.isNullOrEmpty(errorReport.getMsg())) {
			sb.append(errorReport.getMsg());
		}
		sb.append("\"");
		if (!StringUtils.isNullOrEmpty(errorReport.getProcessStack())) {
			sb.append(" reported by process \"");
			sb.append(errorReport.getProcessStack());
			sb.append("\"");
		}

		return new OneagentTibcoArtificialProcessException(sb.toString());
	}
}
