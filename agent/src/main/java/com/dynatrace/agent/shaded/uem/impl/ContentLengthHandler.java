/*
 * Each constant names a response call that can carry a content length, and setContentLength
 * replays a length through a UemResponseHook using that same call.
 */
package com.dynatrace.agent.shaded.uem.impl;

public enum ContentLengthHandler {
	SET_HEADER, ADD_HEADER, SET_INT_HEADER, ADD_INT_HEADER, SET_CONTENT_LENGTH, SET_CONTENT_LENGTH_LONG;

	public void setContentLength(UemResponseHook hook, long contentLength) {
		switch (this) {
		case ADD_HEADER:
			hook.addHeader("Content-Length", String.valueOf(contentLength));
			break;
		case ADD_INT_HEADER:
			// The int variants narrow the long to its low 32 bits: 3,000,000,000 becomes
			// -1,294,967,296.
			hook.addIntHeader("Content-Length", (int) contentLength);
			break;
		case SET_CONTENT_LENGTH:
			hook.setContentLength((int) contentLength);
			break;
		case SET_CONTENT_LENGTH_LONG:
			hook.setContentLengthLong(contentLength);
			break;
		case SET_HEADER:
			hook.setHeader("Content-Length", String.valueOf(contentLength));
			break;
		case SET_INT_HEADER:
			hook.setIntHeader("Content-Length", (int) contentLength);
			break;
		// Every constant has a case, so this branch is not reached.
		default:
			throw new IllegalArgumentException("unknown content-length handling: " + this.name());
		}
	}
}
