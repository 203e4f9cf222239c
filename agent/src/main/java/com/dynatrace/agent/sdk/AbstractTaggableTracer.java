/*
 * Drives the life cycle of one traced node. Start checks capture settings, opens or joins a
 * subpath on the thread's trace tag, lets the subclass write entry attachments and enters the
 * method. End, run on the same thread, writes exit attachments and exits the method with any
 * recorded error. A NodeState field tracks progress, and setters and tag getters check it first,
 * so calls made out of order are logged and ignored instead of thrown. Subclasses supply the
 * sensor, method hash, uplink and attachment steps, and may veto a new path; outgoing tags are
 * created lazily and cached per node.
 */
package com.dynatrace.agent.sdk;

import static com.dynatrace.agent.sdk.NodeState.*;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.DefaultIntrospection;

import java.lang.ref.WeakReference;

abstract class AbstractTaggableTracer {
	protected static final String CLASSNAME = "OneAgent SDK";

	/**
	 * Starts at CREATED. IGNORED makes start, end, the assert helpers and the tag getters return
	 * quietly without logging.
	 */
	private NodeState state = NodeState.CREATED;
	/**
	 * Held weakly so that a node which is never ended does not keep its thread reachable. If that
	 * thread has been collected, end refuses to run.
	 */
	private WeakReference<Thread> startThread = null;

	/**
	 * Taken from the agent's serial counter during start and passed to subpath start, method enter
	 * and exit, and both attachment steps.
	 */
	private int serial = -1; // we need to use -1 as serial if we are not even in the introspection where we create a serial

	private String internalNameCache = null;

	protected final OneAgentSdkImpl adkImpl;

	private Throwable error = null;

	/**
	 * Null until the first tag request, then holds either a String or a byte[] link. Each tag
	 * getter converts the other form on demand.
	 */
	private Object outgoingLink;

	public AbstractTaggableTracer(OneAgentSdkImpl adkImpl) {
		this.adkImpl = adkImpl;
	}

	public final void start() {
		// With global capture off the node becomes IGNORED without any log entry, so every later
		// call on it is a no-op.
		if (!Agent.getConfig().isCapture()) {
			state = NodeState.IGNORED;
			return;
		}

		// A second start, or a start from any state other than CREATED, is rejected and leaves the
		// state unchanged.
		if (state != CREATED) {
			if (adkImpl.shouldLog()) {
				logError("failed to start node, invalid state: " + state.name());
			}
			return;
		}

		SdkSensorBase sensor = getSensor();
		// A disabled sensor leaves the node in CREATED, so a later end logs an invalid state of
		// CREATED.
		if (!sensor.isCapture()) {
			if (adkImpl.shouldLog()) {
				logError("failed to start node, sensor is disabled");
			}
			return;
		}

		beforeStart();

		TraceTag tag = TraceTagStorage.getOrCreateTraceTag();

		// The serial is taken before the subpath starts because the start calls need it. It is
		// kept even if a later step fails.
		serial = Agent.getNextSerialNumber();

		Object uplink = getUplink();

		// Without a running subpath this node opens one, linked to the caller's uplink when one is
		// given. Inside an existing subpath, notifySubpathAlreadyStarted decides whether this node
		// is traced at all.
		if (!tag.isSubPathStarted()) {
			if (!shouldStartPath()) {
				state = IGNORED;
				return;
			}

			boolean started;
			if (uplink != null) {
				// Only byte[] and String uplinks are accepted; an uplink of any other type fails
				// the start with START_SUBPATH_FAILED.
				if (uplink instanceof byte[]) {
					started = tag.startSubPathWithUplink(sensor, serial, (byte[]) uplink);
				} else if (uplink instanceof String) {
					started = tag.startSubPathWithUplink(sensor, serial, (String) uplink);
				} else {
					if (adkImpl.shouldLog()) {
						logError("internal: invalid uplink: " + uplink.getClass().getName());
					}
					state = START_SUBPATH_FAILED;
					return;
				}
			} else {
				started = tag.startSubPath(sensor, serial);
			}

			if (!started) {
				if (adkImpl.shouldLog()) {
					logError("failed to start subpath with serial " + serial);
				}
				state = START_SUBPATH_FAILED;
				return;
			}
		} else {
			if (!notifySubpathAlreadyStarted()) {
				state = IGNORED;
				return;
			}
		}

		createEntryAttachments(tag, serial);

		// When method enter fails, the start thread is still recorded. End can then still run the
		// method exit on that thread, but it skips the exit attachments.
		if (!tag.subPath.methodEnter(getMethodHash(), serial, true, true, false, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE)) {
			if (adkImpl.shouldLog()) {
				logError("methodEnter failed");
			}
			startThread = new WeakReference<Thread>(Thread.currentThread());
			state = START_METHOD_ENTER_FAILED;
			return;
		}

		// Recorded after a successful start or a failed methodEnter; end() relies on it to reject
		// calls from another thread.
		startThread = new WeakReference<Thread>(Thread.currentThread());
		state = STARTED;

		if (getSensor().isDebug()) {
			debugViaAgentOnly( "node started. SerialNo(" + serial + ")");
		}
	}

	/**
	 * this method is called before the subpath is started
	 */
	protected void beforeStart() {
		// controlled by subclasses
	}

	protected abstract void createEntryAttachments(TraceTag tag, int serial);

	protected abstract boolean notifySubpathAlreadyStarted();

	protected abstract long getMethodHash();

	protected abstract Object getUplink();

	protected boolean shouldStartPath() {
		return true;
	}

	public final void end() {
		if (state == IGNORED) {
			return;
		}

		// Only STARTED and START_METHOD_ENTER_FAILED may end. CREATED, a failed subpath start and
		// the ended states are logged and ignored.
		if (state != STARTED && state != START_METHOD_ENTER_FAILED) {
			if (adkImpl.shouldLog()) {
				logError("end failed, invalid state: " + state.name());
			}
			return;
		}

		Thread t = null;
		if (startThread != null) {
			t = startThread.get();
		}
		if (t == null || Thread.currentThread() != t) {
			if (adkImpl.shouldLog()) {
				logError("end failed: start and end called from different threads.");
			}
			return;
		}
		TraceTag tag = TraceTagStorage.getTraceTag();
		if (tag == null) {
			if (adkImpl.shouldLog()) {
				logError("end failed: not on path.");
			}
			return;
		}

		// exit attachments are skipped if method enter failed; method exit is still handled
		if (state != START_METHOD_ENTER_FAILED) {
			createExitAttachments(tag, serial);
		}

		// A recorded error is passed as the throwable and flags the exit as erroneous. A failed
		// exit sets END_METHOD_EXIT_FAILED whether or not there was an error. After a failed
		// enter, a successful exit keeps START_METHOD_ENTER_FAILED as the state.
		if (!DefaultIntrospection.handleMethodExit(0, serial, error != null, error, tag)) {
			state = END_METHOD_EXIT_FAILED;
		} else {
			if (state != START_METHOD_ENTER_FAILED) {
				state = error != null ? ENDED_WITH_ERROR : ENDED_NORMAL;
			}
		}
		if (getSensor().isDebug()) {
			debugViaAgentOnly( "node ended. SerialNo(" + serial + ") State(" + state.name() + ")");
		}

	}

	/**
	 * Only the first error is kept, whether it is given as a message or as a throwable; a message
	 * is wrapped in a SyntheticException. There is no state check, so an error can be recorded
	 * before start.
	 */
	public final void error(String message) {
		if (error != null) {
			if (adkImpl.shouldLog()) {
				logError("error called before, call with message '" + message + "' is ignored.");
			}
			return;
		}
		error = new SyntheticException(message);
	}

	public final void error(Throwable throwable) {
		if (error != null) {
			if (adkImpl.shouldLog()) {
				logError("error called before, call with throwable '" + throwable + "' is ignored.");
			}
			return;
		}
		error = throwable;
	}

	protected abstract void createExitAttachments(TraceTag tag, int serial);

	protected void debugViaAgentOnly(String msg) {
		SdkSensorBase sensor = getSensor();
		sensor.logDebug(internalName() + " " + msg);
	}

	protected void logWarn(String msg) {
		adkImpl.logWarn(getSensor(), internalName() + " " + msg);
	}

	protected void logError(String msg) {
		adkImpl.logError(getSensor(), internalName() + " " + msg);
	}

	protected void logError(SdkSensorBase sensor, String msg) {
		adkImpl.logError(sensor, internalName() + " " + msg);
	}

	/**
	 * Built from the identity hash in hex, so a hash of 255 gives "[ff]". It is computed once and
	 * prefixed to every log line of this node.
	 */
	protected String internalName() {
		if (this.internalNameCache == null) {
			this.internalNameCache = "[" + Integer.toHexString(System.identityHashCode(this)) + "]";
		}
		return this.internalNameCache;
	}

	/**
	 * Setters that must run before start pass only in CREATED. IGNORED refuses without a warning;
	 * any other state refuses with an optional warning.
	 */
	protected boolean assertBeforeStart(String fieldName) {
		if (state == IGNORED) {
			return false;
		}
		if (state != CREATED) {
			if (adkImpl.shouldLog()) {
				logWarn("can't set fieldname '" + fieldName + "': must be done before node is being started.");
			}
			return false;
		}
		return true;
	}

	protected boolean assertBeforeEnd(String fieldName) {
		if (state == IGNORED) {
			return false;
		}
		// Relies on the NodeState declaration order: every state declared at or after ENDED_NORMAL
		// counts as ended.
		if (state.ordinal() >= ENDED_NORMAL.ordinal()) { // has ended already?
			// yes
			if (adkImpl.shouldLog()) {
				logWarn("can't set field '" + fieldName + "': node already ended.");
			}
			return false;
		}
		return true;
	}

	protected boolean assertStarted(String fieldName) {
		if (state == IGNORED) {
			return false;
		}
		if (state != STARTED) {
			if (adkImpl.shouldLog()) {
				logWarn("can't set field '" + fieldName + "': node not started, current state: " + state.name());
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns an empty string whenever the node is not STARTED. The first call inserts a link into
	 * the current trace tag and caches it, so repeated calls return the same tag. A failed insert
	 * caches an empty string, so it is not retried.
	 */
	protected final String getCachedOutgoingTaggableStringTag() {
		if (state == IGNORED) {
			return "";
		}
		if (state != STARTED) {
			if (adkImpl.shouldLog()) {
				logError("getDynatraceStringTag: node state invalid: " + state.name());
			}
			return "";
		}

		if (outgoingLink == null) { // init
			TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
			outgoingLink = tag.insertLinkAndGetString(getSensor().getSensorId(), shouldInsertSyncLinks());
			if (outgoingLink == null) {
				if (adkImpl.shouldLog()) {
					adkImpl.logWarn(getSensor(), "node started, but failed to create/insert link. tagging will fail.");
				}
				outgoingLink = "";
			}
		}

		// A cached byte[] link is converted again on each call, and the converted string is not
		// stored.
		if (outgoingLink instanceof String) { // cache hit
			return (String) outgoingLink;
		} else if (outgoingLink instanceof byte[]) { // always return String
			String ret = Links.convertByteArrayLinkToString((byte[]) outgoingLink);
			if (ret == null) {
				if (adkImpl.shouldLog()) {
					logError("getDynatraceStringTag: failed to convert link to string");
				}
				return "";
			}
			return ret;
		}

		return "";
	}

	/**
	 * Mirrors the string getter, returning NO_TAG_BLOB where that one returns an empty string. A
	 * failed insert caches NO_TAG_BLOB as the link.
	 */
	protected final byte[] getCachedOutgoingTaggableByteTag() {
		if (state == IGNORED) {
			return SdkConstants.NO_TAG_BLOB;
		}
		if (state != STARTED) {
			if (adkImpl.shouldLog()) {
				logError("getDynatraceByteTag: node state invalid: " + state.name());
			}
			return SdkConstants.NO_TAG_BLOB;
		}

		if (outgoingLink == null) { // init
			TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
			outgoingLink = tag.insertLinkAndGetString(getSensor().getSensorId(), shouldInsertSyncLinks());
			if (outgoingLink == null) {
				if (adkImpl.shouldLog()) {
					adkImpl.logWarn(getSensor(), "node started, but failed to create/insert link. tagging will fail.");
				}
				outgoingLink = SdkConstants.NO_TAG_BLOB;
			}
		}

		if (outgoingLink instanceof byte[]) { // cache hit
			return (byte[]) outgoingLink;
		} else if (outgoingLink instanceof String) {
			byte[] ret = Links.convertStringLinkToByteArray((String) outgoingLink, getSensor().getSensorId());
			if (ret == null) {
				if (adkImpl.shouldLog()) {
					logError("getDynatraceByteTag: failed to convert link to byte array");
				}
				return SdkConstants.NO_TAG_BLOB;
			}
			return ret;
		}

		return SdkConstants.NO_TAG_BLOB;
	}

	protected abstract SdkSensorBase getSensor();

	/**
	 * Defaults to true; the value is passed to insertLinkAndGetString when the outgoing link is
	 * first created.
	 */
	protected boolean shouldInsertSyncLinks() {
		return true;
	}

	protected final int getSerial() {
		return serial;
	}
}
