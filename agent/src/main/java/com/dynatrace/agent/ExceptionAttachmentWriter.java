/*
 * Writes a captured throwable and its cause chain into a node attachment on a subpath.
 * writeCapturedException picks the slow path, which writes every frame as separate fields, or the
 * fast path, which writes one serialized stack string. The fast path falls back to the slow one
 * when the serialized text is too long. Each writer brackets its writes between enableFastAccess
 * and disableFastAccess, using finally so disable runs even when writing throws.
 */
package com.dynatrace.agent;

import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.util.StackTraceSerialization;
import com.dynatrace.agent.util.URIUtils;

/**
 * Utility class to write exceptions to attachments.
 */
public final class ExceptionAttachmentWriter {

	/**
	 * Values for the kind argument, stored unchanged as EXCEPTION_KIND.
	 */
	public static final int KIND_UNKNOWN = 0;
	public static final int KIND_CONSTRUCTOR = 1;
	public static final int KIND_EXIT_BY_EXCEPTION = 2;
	public static final int KIND_INNER_EXIT_BY_EXCEPTION = 3;
	public static final int KIND_ERROR_INDICATING_API_CALL = 4;
	public static final int KIND_ERROR_CALLBACK = 5;
	// maximum number of caused-by levels written
	public static final int MAX_EXCEPTION_LEVEL = 10;
	// maximum length of a serialized stacktrace written in one piece
	public static final int MAX_SERIALIZED_STACKTRACE_SIZE = 65536;

	private ExceptionAttachmentWriter() {
	}

	public static void writeCapturedException(TraceTag tag, int serialNo, Throwable capturedExitException, int kind) {
		writeCapturedException(tag.subPath.getSubPathRef(), serialNo, capturedExitException, kind);
	}

	/**
	 * With the debug flag set, the slow path is always used; otherwise the fast path runs and may
	 * still fall back to the slow one.
	 */
	public static void writeCapturedException(SubPathReference subPathReference, int serialNo,
											  Throwable capturedExitException, int kind) {
		if (DebugFlags.debugSendStackTracesAsListJava) {
			writeCapturedExceptionSlow(subPathReference, serialNo, capturedExitException, kind);
		} else {
			writeCapturedExceptionFast(subPathReference, serialNo, capturedExitException, kind);
		}
	}

	public static void writeCapturedExceptionSlow(SubPathReference subPathReference, int serialNo,
												  Throwable capturedExitException, int kind) {
		AttachmentBuilder attachment = subPathReference.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_EXCEPTION_ID);
		attachment.enableFastAccess();
		try {
			writeCaptureExceptionToAttachment(capturedExitException, kind, attachment);
		} finally {
			attachment.disableFastAccess();
		}
	}

	public static void writeCaptureExceptionToAttachment(
			Throwable capturedExitException, int kind, AttachmentBuilder attachment) {
		// With a null throwable only the kind is written, because the message-field helper and the
		// cause loop both skip null.
		Throwable rootCause = capturedExitException;
		int causedByExceptionLevel = 0;
		attachment.setInt(AttachmentConstants.EXCEPTION_KIND, kind);
		setExceptionAttachmentMessageFields(attachment, rootCause);

		if (rootCause != null && !DebugFlags.debugDisableCollectRootCauseExceptionsOnMethodExceptionJava) {
			// The level starts at 1 for the first cause and the loop runs while it is at most 10,
			// so at most 10 causes follow the top exception. That is the same count as the fast
			// path, which starts at 0 and uses a strict less-than.
			causedByExceptionLevel++;
			rootCause = rootCause.getCause();
			for (; rootCause != null && causedByExceptionLevel <= MAX_EXCEPTION_LEVEL; causedByExceptionLevel++, rootCause = rootCause
					.getCause()) {
				attachment.setInt(AttachmentConstants.EXCEPTION_NEXT_CAUSE, 0);
				setExceptionAttachmentMessageFields(attachment, rootCause);
			}
		}
	}

	private static void setExceptionAttachmentMessageFields(AttachmentBuilder attachment, Throwable throwable) {
		if (throwable == null) return;
		// Uses the identity hash rather than hashCode, so an overridden hashCode on the throwable
		// has no effect on the id.
		attachment.setLong(AttachmentConstants.EXCEPTION_OBJECT_ID, System.identityHashCode(throwable));
		String className = throwable.getClass().getName();
		attachment.setCachedString(AttachmentConstants.EXCEPTION_THROWABLE, className);
		String message = getMessage(throwable);
		attachment.setCachedString(AttachmentConstants.EXCEPTION_MESSAGE, message);
		appendStacktraceFrames(attachment, throwable.getStackTrace());
	}

	private static void appendStacktraceFrames(AttachmentBuilder attachment, StackTraceElement[] stackTrace) {
		for (int i = 0; i < stackTrace.length; i++) {
			// Each frame opens with a NEXT_LINE marker of 0, followed by method, class, file and
			// line fields. The file name may be null, and the line number may be negative when it
			// is unknown or the frame is native.
			attachment.setInt(AttachmentConstants.EXCEPTION_STACKTRACE_NEXT_LINE, 0);
			attachment.setCachedString(AttachmentConstants.EXCEPTION_STACKTRACE_METHOD, stackTrace[i].getMethodName());
			attachment.setCachedString(AttachmentConstants.EXCEPTION_STACKTRACE_CLASS, stackTrace[i].getClassName());
			attachment.setCachedString(AttachmentConstants.EXCEPTION_STACKTRACE_FILE, stackTrace[i].getFileName());
			attachment.setInt(AttachmentConstants.EXCEPTION_STACKTRACE_LINE_NUMBER, stackTrace[i].getLineNumber());
		}
	}

	/**
	 * Writes only the throwable name, the masked message and the frames, with no kind, object id
	 * or causes. traceElements must not be null, or the frame loop throws.
	 */
	public static void writeAttachmentWithoutException(TraceTag tag, int serialNo, String throwableClassName,
													   String message, StackTraceElement[] traceElements) {
		AttachmentBuilder attachment = tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_EXCEPTION_ID);
		attachment.enableFastAccess();
		try {
			attachment.setCachedString(AttachmentConstants.EXCEPTION_THROWABLE, throwableClassName);

			// mask URI parameters inside the message with ***
			final String maskedMessage = URIUtils.maskParametersInsideString(message, "***");
			attachment.setCachedString(AttachmentConstants.EXCEPTION_MESSAGE, maskedMessage);

			appendStacktraceFrames(attachment, traceElements);
		} finally {
			attachment.disableFastAccess();
		}
	}

	public static void writeCapturedExceptionFast(SubPathReference subPathReference, int serialNo,
												  Throwable capturedExitException, int kind) {
		// Unlike the slow path, a null throwable creates no attachment at all.
		if (capturedExitException == null) return;
		long maxStackTraceSize = MAX_SERIALIZED_STACKTRACE_SIZE + 1; // return something bigger than max size

		String stacktrace = StackTraceSerialization.serialize(capturedExitException, MAX_EXCEPTION_LEVEL,
				maxStackTraceSize);

		// A length of exactly 65536 still goes in one piece, while 65537 triggers the slow writer.
		// That writer creates its own attachment, so this method returns before creating one.
		if (stacktrace.length() > MAX_SERIALIZED_STACKTRACE_SIZE) {
			// too large for one piece, write the frames one by one instead
			writeCapturedExceptionSlow(subPathReference, serialNo, capturedExitException, kind);
			return;
		}
		AttachmentBuilder attachment = subPathReference.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_EXCEPTION_ID);
		attachment.enableFastAccess();
		try {
			writeCaptureExceptionToAttachmentFast(capturedExitException, kind, stacktrace, attachment);
		} finally {
			attachment.disableFastAccess();
		}
	}

	/**
	 * The throwable must not be null, since getCause is called on it without a check;
	 * writeCapturedExceptionFast guarantees this. The serialized stack covers every frame, so
	 * causes written here carry only their id, class and message.
	 */
	public static void writeCaptureExceptionToAttachmentFast(Throwable capturedExitException, int kind,
															 String stacktrace, AttachmentBuilder attachment) {
		Throwable rootCause = capturedExitException;
		int causedByExceptionLevel = 0;
		setExceptionAttachmentMessageFieldsFast(attachment, rootCause);
		attachment.setInt(AttachmentConstants.EXCEPTION_KIND, kind);
		rootCause = rootCause.getCause();
		if (DebugFlags.debugDisableCollectRootCauseExceptionsOnMethodExceptionJava) return;
		for (; rootCause != null && causedByExceptionLevel < MAX_EXCEPTION_LEVEL; ++causedByExceptionLevel, rootCause = rootCause
				.getCause()) {
			attachment.setInt(AttachmentConstants.EXCEPTION_NEXT_CAUSE, 0);
			setExceptionAttachmentMessageFieldsFast(attachment, rootCause);
		}
		attachment.setLargeCachedString(AttachmentConstants.EXCEPTION_STACKTRACE_SERIALIZED, stacktrace);
	}

	private static void setExceptionAttachmentMessageFieldsFast(AttachmentBuilder attachment, Throwable throwable) {
		attachment.setLong(AttachmentConstants.EXCEPTION_OBJECT_ID, System.identityHashCode(throwable));
		String className = throwable.getClass().getName();
		attachment.setCachedString(AttachmentConstants.EXCEPTION_THROWABLE, className);

		String message = getMessage(throwable);
		// A null message is stored as the text "null", while the slow path passes null through
		// unchanged.
		attachment.setCachedString(AttachmentConstants.EXCEPTION_MESSAGE, null == message ? "null" : message);
	}

	/**
	 * Invokes the throwable's getMessage method and masks URI parameters inside the message with ***.
	 * Returns null if getMessage throws.
	 */
	private static String getMessage(Throwable throwable) {
		// Only Exception is caught, so an Error thrown from an overridden getMessage still
		// propagates to the writer.
		String message;
		try {
			message = throwable.getMessage();
		} catch (Exception e) {
			return null;
		}
		//mask all params inside the message.
		return URIUtils.maskParametersInsideString(message, "***");
	}
}
