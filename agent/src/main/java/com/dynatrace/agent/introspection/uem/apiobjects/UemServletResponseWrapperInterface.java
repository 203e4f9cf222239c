/*
 * Declares what a wrapped servlet response must offer the monitoring code: setting status, content
 * type, length and headers, getting the writer or output stream, adding a state cookie built from
 * the application configuration and the request wrapper, checking commit state, flushing, and
 * reporting isFresh.
 */
package com.dynatrace.agent.introspection.uem.apiobjects;

import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * This interface defines all required methods to be called for a valid response.
 *
 */
public interface UemServletResponseWrapperInterface {

	void setResponseStatus(int status);

	void setResponseContentType(String contentType);

	void setResponseContentLength(int length);

	PrintWriter getResponseWriter() throws IOException;

	OutputStream getResponseOutputStream() throws IOException;

	void addStateCookie(ApplicationConfiguration appConfig, UemServletRequestWrapperInterface requestInterface);

	void setResponseHeader(String name, String value);

	boolean isResponseCommitted();

	void flush() throws IOException;

	boolean isFresh();

}
