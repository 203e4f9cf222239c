package com.dynatrace.agent.states;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPath;
import com.dynatrace.agent.util.IntStack;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Per-SubPath record of which tagging sensor may insert a link. Two parallel stacks are kept:
 * sensor ids and the serial numbers that started each entry, so both must always be pushed and
 * popped together.
 */
public final class LinkInsertionArea {

	private final SubPath subPath;

	/*
	 * Stack with Ids of sensors, which are allowed to insert an incomming call in
	 * the dynamic call graph the current stack frame. The top of stack value
	 * represents the current sensor which can insert a link. You can push marker
	 * values (-2) on top, which will prevent a link insertion as long as the marker
	 * value is on top.
	 */
	private IntStack linkInsertingSensorIdStack;
	/**
	 * Parallel to linkInsertingSensorIdStack, and always the same depth. Both stacks are created
	 * lazily with room for 4.
	 */
	private IntStack serialNoStack;

	// ---------------------------------------------------
	// Constructors
	// ---------------------------------------------------

	public LinkInsertionArea(SubPath subPath) {
		this.subPath = subPath;
	}

	// ---------------------------------------------------
	// Start and end link insertion areas
	// ---------------------------------------------------

	/** Start the link insertion area. Return true on success. */
	public boolean start(int taggingSensorId, int serialNo) {
		// If we the method Id provided is not valid for a link insertion area
		if (taggingSensorId == -1)
			return false;

		// -1 means "no active area"; -2 is the force-events marker.
		IntStack stack = getLinkInsertionStack();

		int lastLinkInsertingTaggingSensorId = (stack.isEmpty()) ? -1 : stack.peek();

		// If there is already a link insertion area
		if (lastLinkInsertingTaggingSensorId != -1) {
			// Under a force-events marker any sensor may open a nested area. The same sensor
			// nesting again is pushed too, so its later end() pops one level, but it returns false
			// so only the outermost start counts as the real start.
			if (lastLinkInsertingTaggingSensorId == -2 || taggingSensorId == lastLinkInsertingTaggingSensorId) {
				stack.push(taggingSensorId);
				getSerialNoStack().push(serialNo);
				if (taggingSensorId == lastLinkInsertingTaggingSensorId) {
					if (DebugFlags.debugLinkInsertionAreaJava) {
						Logger.logDebug("linkinsert", Logger.Padding.ABORT,
								"Start Link Insertion Area (FALSE) - " + format(taggingSensorId, subPath.getTagId(),
										subPath.getLocalPathId(), serialNo));
						dumpLinkInsertionStack();
					}
					return false;
				}
			} else {
				// a wrapper method is taking care of the the link tagging
				if (DebugFlags.debugLinkInsertionAreaJava) {
					Logger.logDebug("linkinsert", Logger.Padding.ABORT,
							"Start Link Insertion Area (FALSE) - " + format(taggingSensorId, subPath.getTagId(),
									subPath.getLocalPathId(), serialNo));
					dumpLinkInsertionStack();
				}
				// A different sensor already owns the area; nothing is pushed, so this caller must
				// not call end() expecting to pop.
				return false;
			}
		} else {
			// no wrapper available for tagging. Taking this tagging sensor as main sensor
			stack.push(taggingSensorId);
			getSerialNoStack().push(serialNo);
		}

		if (DebugFlags.debugLinkInsertionAreaJava) {
			Logger.logDebug("linkinsert", Logger.Padding.SUCCESS,
					"Start Link Insertion Area (TRUE) - "
							+ format(taggingSensorId, subPath.getTagId(), subPath.getLocalPathId(), serialNo));
			dumpLinkInsertionStack();
		}

		return true;
	}

	/**
	 * Returns true only when the outermost entry of this sensor with this serial number is popped.
	 * Other outcomes return false, but some of them still pop entries first.
	 */
	public boolean end(int taggingSensorId, int serialNo) {
		// the force-events marker cannot end a link insertion area
		if (taggingSensorId == -2) {
			Logger.log(Logger.LogLevel.WARNING, "linkinsert",
					"End Link Insertion Area (FALSE) - "
							+ format(taggingSensorId, subPath.getTagId(), subPath.getLocalPathId(), serialNo)
							+ " - Invalid sensor type for ending link insertion.");
			return false;
		}

		IntStack stack = getLinkInsertionStack();
		IntStack serialNoStack = getSerialNoStack();

		if (stack.isEmpty()) {
			if (DebugFlags.debugLinkInsertionAreaJava) {
				Logger.logDebug("linkinsert", Logger.Padding.ABORT,
						"End Link Insertion Area (FALSE) - "
								+ format(taggingSensorId, subPath.getTagId(), subPath.getLocalPathId(), serialNo)
								+ " - The sensor has not started link insertion before... ");
				dumpLinkInsertionStack();
			}
			return false;
		}

		// skip over potentially leaked link insertion starts
		restoreStackToSerialNo(stack, serialNoStack, serialNo);

		int currentLinkInsertingTaggingSensorId = stack.peek();
		// Any force-events markers still open above this area are dropped before it ends. peek
		// must not hit an empty stack here; this relies on a real sensor entry lying below every
		// marker.
		while (currentLinkInsertingTaggingSensorId == -2) {
			Logger.log(Logger.LogLevel.WARNING, "linkinsert",
					"End Link Insertion Area (FALSE) - "
							+ format(taggingSensorId, subPath.getTagId(), subPath.getLocalPathId(), serialNo)
							+ " - There is still a started force events area, we should end this area before ending the whole link insertion area. Current "
							+ formatLinkInsertionStack());

			if (DebugFlags.debugLinkInsertionAreaJava) {
				dumpLinkInsertionStack();
			}
			stack.pop();
			serialNoStack.pop();

			currentLinkInsertingTaggingSensorId = stack.peek();
		}

		if (currentLinkInsertingTaggingSensorId != taggingSensorId) {
			if (DebugFlags.debugLinkInsertionAreaJava) {
				Logger.logDebug("linkinsert", Logger.Padding.ABORT,
						"End Link Insertion Area (FALSE) - "
								+ format(taggingSensorId, subPath.getTagId(), subPath.getLocalPathId(), serialNo)
								+ " - There is currently another sensor inserting a link (id: "
								+ currentLinkInsertingTaggingSensorId + "). Suppressing end link insertion.");
				dumpLinkInsertionStack();
			}
			return false;
		}
		/* check, if this tagging sensor is the one who started the link insertion area */
		int startSerialNo = serialNoStack.peek();
		if (startSerialNo != serialNo) {
			if (DebugFlags.debugLinkInsertionAreaJava) {
				Logger.logDebug("linkinsert", Logger.Padding.ABORT,
						"End Link Insertion Area (FALSE) - "
								+ format(taggingSensorId, subPath.getTagId(), subPath.getLocalPathId(), serialNo)
								+ " - Cannot end link insertion area. SerialNo does not match");
				dumpLinkInsertionStack();
			}
			return false;
		}
		stack.pop();
		serialNoStack.pop();


		// The same sensor is still underneath, so the area stays open for the wrapping call. For
		// example, with stack [5 5] the inner end pops to [5] and returns false.
		if (stack.size() > 0 && stack.peek(0) == currentLinkInsertingTaggingSensorId) {
			if (DebugFlags.debugLinkInsertionAreaJava) {
				Logger.logDebug("linkinsert", Logger.Padding.ABORT,
						"End Link Insertion Area (FALSE) - "
								+ format(taggingSensorId, subPath.getTagId(), subPath.getLocalPathId(), serialNo)
								+ " - This sensor has already started link insertion before in a wrapping method. Supressing end link insertion.");
				dumpLinkInsertionStack();
			}
			return false;
		}

		if (DebugFlags.debugLinkInsertionAreaJava) {
			Logger.logDebug("linkinsert", Logger.Padding.SUCCESS,
					"End Link Insertion Area (TRUE) - "
							+ format(taggingSensorId, subPath.getTagId(), subPath.getLocalPathId(), serialNo));
			dumpLinkInsertionStack();
		}

		return true;
	}

	/**
	 * Shared by all instances, so the cleanup warning is logged once per process, not once per
	 * area.
	 */
	private static final AtomicBoolean firstViolation = new AtomicBoolean();

	/**
	 * Searches from the top (peek(i) counts down from the top) for the first entry carrying
	 * serialNo and pops the i entries above it. With serials [3 7 9] and serialNo 7, only 9 is
	 * popped. If serialNo is not found, nothing is popped. The loop bound uses the id stack's
	 * size, which relies on both stacks having equal depth.
	 */
	private void restoreStackToSerialNo(IntStack stack, IntStack serialNoStack, int serialNo) {
		// skip over potentially leaked link insertion starts
		for (int i = 0; i < stack.size(); ++i) {
			if (serialNoStack.peek(i) == serialNo) {
				// all leaked values are peaks on the stack -> pop them
				for (int j = 0; j < i; ++j) {
					if (DebugFlags.debugLinkInsertionAreaJava) {
						Logger.logDebug("linkinsert", Logger.Padding.INFO, "Pop leftover values from link insertion area stack");
					}
					if (firstViolation.compareAndSet(false, true)) {
						Logger.log(Logger.LogLevel.WARNING, "linkinsert", "Link insertion area cleaned up leftover value from sensor " + stack.peek() + " and serialNo " + serialNoStack.peek());
					}
					stack.pop();
					serialNoStack.pop();
				}
				break;
			}
		}
	}

	// ---------------------------------------------------
	// Start and end force event firing during link insertion
	// ---------------------------------------------------

	public void startForceEventsDuringLinkInsertion(int taggingSensorId, int serialNo) {
		IntStack stack = getLinkInsertionStack();

		if (stack.isEmpty()) {
			if (DebugFlags.debugLinkInsertionAreaJava) {
				Logger.logDebug("linkinsert", Logger.Padding.ABORT,
						"Start force events (FALSE) - "
								+ format(taggingSensorId, subPath.getTagId(), subPath.getLocalPathId(), serialNo)
								+ " - Cannot force events during link insertion as link insertion has not been started");
			}
			return;
		}

		int latestLinkInsertingTaggingSensorId = stack.peek();
		stack.push(-2);
		getSerialNoStack().push(serialNo);

		if (latestLinkInsertingTaggingSensorId == -2) {
			if (DebugFlags.debugLinkInsertionAreaJava) {
				Logger.logDebug("linkinsert", Logger.Padding.ABORT,
						"Start force events (FALSE). Resetting link insertion started by Sensor "
								+ latestLinkInsertingTaggingSensorId + " not required, already done.");
				dumpLinkInsertionStack();
			}
			return;
		}

		if (DebugFlags.debugLinkInsertionAreaJava) {
			Logger.logDebug("linkinsert", Logger.Padding.SUCCESS,
					"Start force events (TRUE). Resetted link insertion started by Sensor "
							+ latestLinkInsertingTaggingSensorId);
			dumpLinkInsertionStack();
		}
	}

	/**
	 * Pops the -2 marker that was pushed with this serialNo and restores the sensor below it as
	 * the link inserter. Leftover entries above that marker are discarded first.
	 */
	public boolean endForceEventsDuringLinkInsertion(int taggingSensorId, int serialNo) {

		IntStack stack = getLinkInsertionStack();

		if (stack.isEmpty()) {
			if (DebugFlags.debugLinkInsertionAreaJava) {
				Logger.logDebug("linkinsert", Logger.Padding.ABORT, "End force events (FALSE). "
						+ "Cannot restore link insertion area as we are not within a link insertion area");
			}
			return false;
		}

		IntStack serialNoStack = getSerialNoStack();

		// skip over potentially leaked link insertion starts
		restoreStackToSerialNo(stack, serialNoStack, serialNo);

		int latestLinkInsertingTaggingSensorId = stack.peek();

		if (latestLinkInsertingTaggingSensorId != -2) {
			if (DebugFlags.debugLinkInsertionAreaJava) {
				Logger.logDebug("linkinsert", Logger.Padding.ABORT, "End force events (FALSE). "
						+ "Cannot restore link insertion area as we are not not within a link insertion area where events are forced");
				dumpLinkInsertionStack();
			}
			return false;
		}

		/* check, if this tagging sensor is the one who started the link insertion area */
		int startSerialNo = serialNoStack.peek();
		if (startSerialNo != serialNo) {
			if (DebugFlags.debugLinkInsertionAreaJava) {
				Logger.logDebug("linkinsert", Logger.Padding.ABORT,
						"End force events (FALSE). Cannot restore link insertion area. SerialNo does not match");
				dumpLinkInsertionStack();
			}
			return false;
		}
		stack.pop();
		serialNoStack.pop();

		if (DebugFlags.debugLinkInsertionAreaJava) {
			Logger.logDebug("linkinsert", Logger.Padding.SUCCESS,
					"End force events (TRUE). Restored link insertion started by Sensor " + stack.peek());
			dumpLinkInsertionStack();
		}

		return true;
	}

	// ---------------------------------------------------
	// Query
	// ---------------------------------------------------

	public boolean isActive() {
		int currentLinkInsertingTaggingSensorId = getCurrentLinkInsertingTaggingSensorId();
		if (currentLinkInsertingTaggingSensorId == -1)
			return false; // none active
		else if (currentLinkInsertingTaggingSensorId == -2)
			return false; // link insertion is manually suppressed
		else
			return true; // yes, active
	}

	/**
	 * A sensorId of -1 always passes, as do the "no area" and "forced" states; otherwise only the
	 * owning sensor may insert.
	 */
	public boolean canInsertLink(int sensorId) {
		int currentLinkInsertingTaggingSensorId = getCurrentLinkInsertingTaggingSensorId();

		if (currentLinkInsertingTaggingSensorId == -1)
			return true; // none active
		else if (currentLinkInsertingTaggingSensorId == -2)
			return true; // the current link insertion is unconditionally allowed
		else if (sensorId == -1)
			return true; // sensor who wants to do link-insertion is marked as unconditionally allowed
		else if (currentLinkInsertingTaggingSensorId == sensorId)
			return true; // the sensor is already allowed to tag link-events
		else
			return false; // sensor is not allowed to tag link events
	}

	// ---------------------------------------------------
	// Private utilities
	// ---------------------------------------------------

	private IntStack getLinkInsertionStack() {
		if (linkInsertingSensorIdStack == null)
			linkInsertingSensorIdStack = new IntStack(4);
		return linkInsertingSensorIdStack;
	}

	private IntStack getSerialNoStack() {
		if (serialNoStack == null)
			serialNoStack = new IntStack(4);
		return serialNoStack;
	}

	private int getCurrentLinkInsertingTaggingSensorId() {
		if (linkInsertingSensorIdStack == null || linkInsertingSensorIdStack.isEmpty())
			return -1;
		else
			return linkInsertingSensorIdStack.peek();
	}

	private void dumpLinkInsertionStack() {
		Logger.logDebug("linkinsert", Logger.Padding.INFO, "  " + formatLinkInsertionStack());
	}

	private String formatLinkInsertionStack() {
		IntStack stack = getLinkInsertionStack();
		IntStack serialNoStack = getSerialNoStack();

		StringBuilder sb = new StringBuilder();
		sb.append("Link Insertion Stack: [");
		for (int i = 0; i < stack.size(); ++i) {
			if (i > 0)
				sb.append(" ");
			sb.append(stack.get(i));
		}
		sb.append("], SerialNo Stack: [");
		for (int i = 0; i < serialNoStack.size(); ++i) {
			if (i > 0)
				sb.append(" ");
			sb.append(serialNoStack.get(i));
		}
		sb.append("]");

		return sb.toString();
	}

	/**
	 * The local path id is omitted when it is 0 or negative.
	 */
	private static String format(int taggingSensorId, int tagId, int localPathId, int serialNo) {
		StringBuilder sb = new StringBuilder();
		sb.append("Tagging Sensor ").append(taggingSensorId);
		sb.append(", Tag ID ").append(tagId);
		if (localPathId > 0) {
			sb.append(", Local path ID ").append(localPathId);
		}
		sb.append(", SerialNo ").append(serialNo);

		return sb.toString();
	}
}
