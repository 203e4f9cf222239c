/*
 * Declares the response-side hook operations: setters that mirror the servlet header,
 * content-type, content-length and status calls, buffer control, output stream and writer access
 * keyed by a Class argument, swapping and reading the underlying HttpServletResponse, and
 * ensureContentLength. No behavior is defined here; implementations decide how each call reaches
 * the wrapped response.
 */
package com.dynatrace.agent.shaded.uem.impl;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

public interface UemResponseHook
{
	void setResponse(HttpServletResponse resp);

	void addHeader(String key, String val);

	void addIntHeader(String key, int val);

	void addDateHeader(String key, long val);

	void setHeader(String key, String val);

	void setIntHeader(String key, int val);

	void setDateHeader(String key, long val);

	void setContentType(String type);

	void setContentLength(int len);

	void setContentLengthLong(long len);

	void setStatus(int status);

	void reset();

	void resetBuffer();

	void flushBuffer() throws IOException;

	ServletOutputStream getOutputStream(Class<?> theClass) throws IOException;

	PrintWriter getWriter(Class<?> theClass) throws IOException;

	boolean isCommitted();

	HttpServletResponse getResponse();

	void ensureContentLength() throws IOException;
}
