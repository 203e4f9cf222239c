/*
 * Adapts an HttpServletResponse to UemServletResponseWrapperInterface by routing every call
 * through one ExceptionSafeHttpServletResponseWrapper created in the constructor. Setters go
 * straight to that wrapper, while cookie, header and commit-state calls go through
 * HttpServletResponseUtils with the wrapper as argument.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletResponseWrapperInterface;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class UemServletResponseWrapperImpl implements UemServletResponseWrapperInterface
{
    /**
     * Stays true until a writer or an output stream is requested or flush is called. Setting
     * status, content type, length, headers or cookies leaves it true, so it only shows whether
     * the body side has been touched.
     */
    private boolean                       isFresh         = true;
    private final ExceptionSafeHttpServletResponseWrapper responseWrapper;

    public UemServletResponseWrapperImpl(HttpServletResponse response)
    {
        responseWrapper = new ExceptionSafeHttpServletResponseWrapper(response);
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

    /**
     * The flag is cleared before the call, so it reads false even if getting the writer throws.
     */
    public PrintWriter getResponseWriter() throws IOException
    {
        isFresh = false;
        return responseWrapper.getWriter();
    }

    public OutputStream getResponseOutputStream() throws IOException
    {
        isFresh = false;
        return responseWrapper.getOutputStream();
    }

    public void addStateCookie(ApplicationConfiguration applicationConfiguration, UemServletRequestWrapperInterface request)
    {
        HttpServletResponseUtils.addStateCookie(applicationConfiguration, request, responseWrapper);
    }

    public void flush() throws IOException
    {
        isFresh = false;
        responseWrapper.flushBuffer();
    }

    public boolean isFresh()
    {
        return isFresh;
    }

    public void setResponseHeader(String name, String value)
    {
        HttpServletResponseUtils.setResponseHeader(responseWrapper, name, value);
    }

    public boolean isResponseCommitted()
    {
        return HttpServletResponseUtils.isResponseCommitted(responseWrapper);
    }
}
