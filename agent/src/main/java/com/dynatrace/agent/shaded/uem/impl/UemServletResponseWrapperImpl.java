/*
 * Adapts an HttpServletResponse to the agent's response-wrapper interface by routing every call
 * through an ExceptionSafeHttpServletResponseWrapper built in the constructor. Status, content
 * type and length go straight to that wrapper, while cookie, header and commit checks go through
 * HttpServletResponseUtils with the same wrapper. The class also tracks whether body output may
 * have started.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletResponseWrapperInterface;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class UemServletResponseWrapperImpl implements UemServletResponseWrapperInterface
{
    /**
     * Starts true and is cleared for good the first time a writer or output stream is requested or
     * flush is called; setting status, headers, cookies or content type leaves it true.
     */
    private boolean isFresh = true;

    private final ExceptionSafeHttpServletResponseWrapper responseWrapper;

    public UemServletResponseWrapperImpl(HttpServletResponse response)
    {
        this.responseWrapper = new ExceptionSafeHttpServletResponseWrapper(response);
    }

    public void setResponseStatus(int responseStatus)
    {
        responseWrapper.setStatus(responseStatus);
    }

    public void setResponseContentType(String contentType)
    {
        responseWrapper.setContentType(contentType);
    }

    public void setResponseContentLength(int contentLength)
    {
        responseWrapper.setContentLength(contentLength);
    }

    public PrintWriter getResponseWriter()
        throws IOException
    {
        // Cleared before the call, so it stays false even if getWriter throws.
        isFresh = false;

        return responseWrapper.getWriter();
    }

    public OutputStream getResponseOutputStream()
        throws IOException
    {
        isFresh = false;

        return responseWrapper.getOutputStream();
    }

    public void addStateCookie(ApplicationConfiguration applicationConfiguration, UemServletRequestWrapperInterface request)
    {
        HttpServletResponseUtils.addStateCookie(applicationConfiguration, request, responseWrapper);
    }

    public void flush()
        throws IOException
    {
        isFresh = false;

        responseWrapper.flushBuffer();
    }

    public boolean isFresh()
    {
        return isFresh;
    }

    public void setResponseHeader(String headerName, String headerValue)
    {
        HttpServletResponseUtils.setResponseHeader(responseWrapper, headerName, headerValue);
    }

    public boolean isResponseCommitted()
    {
        return HttpServletResponseUtils.isResponseCommitted(responseWrapper);
    }
}
