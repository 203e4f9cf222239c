package com.dynatrace.agent.introspection.uem.impl;

/**
 * used for setting the content length header using one of the header functions of {@link javax.servlet.http.HttpServletResponse}
 *
 */
public enum ContentLengthHandler {
	SET_HEADER,
	ADD_HEADER,
	SET_INT_HEADER,
	ADD_INT_HEADER,
	SET_CONTENT_LENGTH,
	SET_CONTENT_LENGTH_LONG;
	
	/**
	 * @param responseHook the HttpServletResponse wrapper impl
	 * @param length the new length for the content length
	 */
	public void setContentLength(UemResponseHook responseHook, long length) {
		// The int variants cast the length, so values above Integer.MAX_VALUE wrap; the string and
		// long variants keep the full value.
		switch (this) {
			case ADD_HEADER:
				responseHook.addHeader("Content-Length", String.valueOf(length));
				break;
			case ADD_INT_HEADER:
				responseHook.addIntHeader("Content-Length", (int)length);
				break;
			case SET_CONTENT_LENGTH:
				responseHook.setContentLength((int)length);
				break;
			case SET_CONTENT_LENGTH_LONG:
				responseHook.setContentLengthLong(length);
				break;
			case SET_HEADER:
				responseHook.setHeader("Content-Length", String.valueOf(length));
				break;
			case SET_INT_HEADER:
				responseHook.setIntHeader("Content-Length", (int)length);
				break;
			default:
				throw new IllegalArgumentException("unknown content-length handling: " + name());
		}
	}
}
