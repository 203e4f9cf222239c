package com.dynatrace.agent.states;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.SubPath;

import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.Constants;
import java.util.Arrays;

/**
 * Fixed-capacity buffer of up to 31 captured values kept in parallel arrays indexed by capture
 * slot. Captures past the limit are silently dropped.
 */
public final class ValueCapturingState {
	/** maximum number of values we are going to capture */
	private static final int MAX_NUM_CAPTURED_VALUES = 31;
	private int captureCount = 0;
	private final short[] captureIndex = new short[MAX_NUM_CAPTURED_VALUES]; /* the context index of the capture */
	private final byte[] captureTypes = new byte[MAX_NUM_CAPTURED_VALUES]; /* the type of the captured value */
	private final long[] capturedIntegers = new long[MAX_NUM_CAPTURED_VALUES]; /* integer values we captured */
	private final double[] capturedDoubles = new double[MAX_NUM_CAPTURED_VALUES]; /* double values we captured */
	private final String[] capturedObjects = new String[MAX_NUM_CAPTURED_VALUES]; /* string representations of the parameters we captured */

	/* drops all captured values and releases the captured strings */
	public void clearCapturedArguments() {
		Arrays.fill(capturedObjects, 0, captureCount, null);
		captureCount = 0;
	}

	/**
	 * Capture an integer which can map to boolean, char, byte, short, int and long
	 */
	public void captureInteger(short index, long value, byte kind) {
		// Type codes: 1 boolean, 2 char, 3 long-like, 4 double, 5 string, 6 null, 7 float. The
		// kind passed here must be 1, 2 or 3, or the attachment switch falls to its default.
		if (canCaptureFurtherArguments()) {
			captureIndex[captureCount] = index;
			capturedIntegers[captureCount] = value;
			captureTypes[captureCount++] = kind;
		}
	}

	/**
	 * Capture a float
	 */
	public void captureFloat(short index, float value) {
		if (canCaptureFurtherArguments()) {
			captureIndex[captureCount] = index;
			// A float is widened to double here and narrowed back in getCapturedFloat, which loses
			// nothing.
			capturedDoubles[captureCount] = value;
			captureTypes[captureCount++] = Constants.TYPE_FLOAT;
		}
	}

	/** Capture a double */
	public void captureDouble(short index, double value) {
		if (canCaptureFurtherArguments()) {
			captureIndex[captureCount] = index;
			capturedDoubles[captureCount] = value;
			captureTypes[captureCount++] = Constants.TYPE_DOUBLE;
		}
	}

	/**
	 * Capture an object, this can be string, generic java object or free-string
	 */
	public void captureObject(short index, String value, byte kind) {
		if (canCaptureFurtherArguments()) {
			captureIndex[captureCount] = index;
			capturedObjects[captureCount] = value;
			captureTypes[captureCount++] = kind;
		}
	}

	/**
	 * Capture the information that null is returned (no string representation
	 * possible)
	 */
	public void captureNull(short index) {
		if (canCaptureFurtherArguments()) {
			captureIndex[captureCount] = index;
			captureTypes[captureCount++] = Constants.TYPE_NULL;
		}
	}

	private boolean canCaptureFurtherArguments() {
		/* do we have more slots for capturing? */
		return captureCount < MAX_NUM_CAPTURED_VALUES;
	}

	public int getNumCapturedValues() {
		return captureCount;
	}

	/**
	 * Index arguments are capture slots and must be below getNumCapturedValues; the arrays hold
	 * stale data beyond that.
	 */
	public int getCaptureIndex(int index) {
		return captureIndex[index];
	}

	public int getCaptureType(int index) {
		return captureTypes[index];
	}

	public long getCapturedInteger(int index) {
		return capturedIntegers[index];
	}

	/**
	 * Get a captured float.
	 */
	public float getCapturedFloat(int index) {
		/*
		 * The float is saved in the double[] array, see captureFloat.
		 */
		return (float) capturedDoubles[index];
	}

	/**
	 * Get a captured double.
	 */
	public double getCapturedDouble(int idx) {
		return capturedDoubles[idx];
	}

	public String getCapturedObject(int index) {
		return capturedObjects[index];
	}

	/**
	 * Creates the node attachment for the captured arguments.
	 *
	 * @param serialNo on which node to attach the captured arguments
	 */
	public void createArgumentsAttachment(SubPath subPath, int serialNo) {
		createCapturedValueAttachment(subPath, serialNo, AttachmentConstants.ATTACHMENT_CAPTURED_ARGUMENT_ID);
	}

	/**
	 * Creates the node attachment for the captured ret val.
	 *
	 * @param serialNo on which node to attach the captured ret val
	 */
	public void createReturnValueAttachment(SubPath subPath, int serialNo) {
		createCapturedValueAttachment(subPath, serialNo, AttachmentConstants.ATTACHMENT_CAPTURED_RETURN_VALUE_ID);
	}

	/**
	 * Creates the node attachment.
	 *
	 * @param serialNo       on which node to attach the captured data
	 * @param attachmentType type of the attachment (0 arguments, 1 return value)
	 */
	private void createCapturedValueAttachment(SubPath subPath, int serialNo, byte attachmentType) {
		// With no captures, no attachment is created at all.
		int argCount = getNumCapturedValues();
		if (argCount == 0)
			return;

		AttachmentBuilder attachment = subPath.createNodeAttachment(serialNo, attachmentType);

		// Fast access is enabled only for more than one value. The finally block disables it under
		// the same condition, even if writing a value throws.
		if (argCount > 1)
			attachment.enableFastAccess();

		try {
			for (int i = 0; i < argCount; ++i) {
				createCapturedArgumentAttachment(i, attachment);
			}

			if (attachmentType == AttachmentConstants.ATTACHMENT_CAPTURED_ARGUMENT_ID) {
				// Only argument attachments get field 0 set to true; return-value attachments do
				// not.
				attachment.setBool(AttachmentConstants.CAPTURED_ARG_END_OF_VALUES, true);
			}
		} finally {
			if (argCount > 1)
				attachment.disableFastAccess();
		}
	}


	private void createCapturedArgumentAttachment(int index, AttachmentBuilder attachment) {
		/* add the index in the case we have a descriptor for the argument */
		if (captureIndex[index] >= 0) {
			attachment.setInt(AttachmentConstants.CAPTURED_ARG_INDEX, captureIndex[index]);
		}

		/* add the actual value with the fitting schema */
		switch (getCaptureType(index)) {
			case Constants.TYPE_BOOL:
				// Only the value 1 counts as true here, while getCapturedAnyAsString treats any
				// non-zero value as true.
				attachment.setBool(AttachmentConstants.CAPTURED_ARG_BOOL, getCapturedInteger(index) == 1);
				break;
			case Constants.TYPE_CHARACTER:
				attachment.setChar(AttachmentConstants.CAPTURED_ARG_CHARACTER, (char) getCapturedInteger(index));
				break;
			case Constants.TYPE_INTEGER:
				attachment.setLong(AttachmentConstants.CAPTURED_ARG_INTEGER, getCapturedInteger(index));
				break;
			case Constants.TYPE_FLOAT:
				attachment.setFloat(AttachmentConstants.CAPTURED_ARG_FLOAT, getCapturedFloat(index));
				break;
			case Constants.TYPE_DOUBLE:
				attachment.setDouble(AttachmentConstants.CAPTURED_ARG_DOUBLE, getCapturedDouble(index));
				break;
			case Constants.TYPE_STRING:
				attachment.setCachedString(AttachmentConstants.CAPTURED_ARG_STRING, getCapturedObject(index));
				break;
			case Constants.TYPE_NULL:
				/* we know this one is null, so we tell the server -> strings are not of interest */
				attachment.setUnavailableString(AttachmentConstants.CAPTURED_ARG_NULL);
				break;
			default:
				assert (false);
				break;
		}
	}

	/**
	 * Returns the first slot captured for that argument index, or -1 if there is none.
	 */
	public int findCaptureIndex(int argumentIndex) {
		for (int i = 0; i < captureCount; i++) {
			if (captureIndex[i] == argumentIndex) {
				return i;
			}
		}

		return -1;
	}

	public String getCapturedAnyAsString(int index) {
		switch (getCaptureType(index)) {
			case Constants.TYPE_BOOL:
				return getCapturedInteger(index) != 0 ? "true" : "false";
			case Constants.TYPE_CHARACTER:
				return String.valueOf((char) getCapturedInteger(index));
			case Constants.TYPE_INTEGER:
				return String.valueOf(getCapturedInteger(index));
			case Constants.TYPE_FLOAT:
				return String.valueOf(getCapturedFloat(index));
			case Constants.TYPE_DOUBLE:
				return String.valueOf(getCapturedDouble(index));
			case Constants.TYPE_STRING:
				return getCapturedObject(index);
			case Constants.TYPE_NULL:
				return "null";
			default:
				assert (false);
				break;
		}

		// Reached only for an unknown type code when assertions are disabled.
		return "";
	}
}
