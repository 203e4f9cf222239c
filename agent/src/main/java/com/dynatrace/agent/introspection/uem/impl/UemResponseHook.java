/*
 * Declares what a response hook handles: the HttpServletResponse header, content-type, length and
 * status setters, buffer reset and flush, commit state, and access to the output stream or writer,
 * each of those two taking a Class argument. setResponse and getResponse replace and expose the
 * wrapped response.
 */
package com.dynatrace.agent.introspection.uem.impl;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public interface UemResponseHook
{
    void setResponse(HttpServletResponse response);

    void addHeader(String name, String value);

    void addIntHeader(String name, int value);

    void addDateHeader(String name, long date);

    void setHeader(String name, String value);

    void setIntHeader(String name, int value);

    void setDateHeader(String name, long date);

    void setContentType(String type);

    void setContentLength(int length);

    void setContentLengthLong(long length);

    void setStatus(int status);

    void reset();

    void resetBuffer();

    void flushBuffer() throws IOException;

    ServletOutputStream getOutputStream(Class<?> app) throws IOException;

    PrintWriter getWriter(Class<?> app) throws IOException;

    boolean isCommitted();

    HttpServletResponse getResponse();

    void ensureContentLength() throws IOException;
}
