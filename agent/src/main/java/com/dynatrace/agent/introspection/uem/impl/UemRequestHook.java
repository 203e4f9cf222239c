/*
 * Wraps a servlet request so that the application sees the conditional headers If-None-Match,
 * If-Modified-Since, If-Match, If-Unmodified-Since and If-Range rewritten or hidden, as decided by
 * ETagUtils and the ApplicationConfiguration. The constructor reads those five headers once
 * through the UemServletRequestWrapperInterface and fixes the flags that the getters then consult.
 * Each getter reads the current underlying value again and passes it through the same decision
 * chain. Single values, value enumerations, header names and date headers each run that chain
 * separately, and each public getter only adds verbose logging around its private counterpart.
 * Attributes come from a separate ServletRequest that setRequest can replace.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.ETagUtils;
import com.dynatrace.agent.introspection.uem.HttpDateFormat;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.util.Reflection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletRequest;

public class UemRequestHook
{
    private static final String IfNoneMatchHeaderName = "If-None-Match";
    private static final String IfModifiedSinceHeaderName = "If-Modified-Since";
    private static final String IfMatchHeaderName = "If-Match";
    private static final String IfUnmodifiedSinceHeaderName = "If-Unmodified-Since";
    private static final String IfRangeHeaderName = "If-Range";

    private final boolean debug;

    /**
     * Set when any of If-None-Match, If-Match or If-Range has a value that
     * ETagUtils.wasETagModified accepts. Its complement is stored in isRequestForDifferentAgent,
     * so exactly one of the two is always true.
     */
    private final boolean isRequestForSameAgent;
    private final boolean isRequestForDifferentAgent;
    /**
     * Set when a validator is paired with its date header (If-None-Match with If-Modified-Since,
     * or If-Match with If-Unmodified-Since) and ETagUtils.wasETagCreated accepts the pair. When it
     * is set, recognised ETags are withheld from the application instead of being rewritten.
     */
    private final boolean isETagCreated;
    /**
     * When set, every header read returns the underlying value with no rewrite, the same as when
     * caching is disabled.
     */
    private final boolean isPlainRequest;

    private final ApplicationConfiguration applicationConfiguration;

    private final UemServletRequestWrapperInterface uemRequest;

    private final boolean isCachingEnabled;

    /**
     * Only getAttribute reads this field; header reads always go through uemRequest, so replacing
     * it with setRequest does not change what the header getters return.
     */
    private ServletRequest servletRequest = null;

    /**
     * The flags are computed here from the headers present at construction and are never
     * recomputed, so later header reads are rewritten using these flags.
     */
    public UemRequestHook(UemServletRequestWrapperInterface uemRequest, ApplicationConfiguration applicationConfiguration, boolean isCachingEnabled, boolean debug)
    {
        this.servletRequest = (ServletRequest)uemRequest.getAccessedObject();
        this.isCachingEnabled = isCachingEnabled;
        this.debug = debug;
        this.uemRequest = uemRequest;
        if (debug)
        {
            Logger.logDebugF("uem       ", "%s.<init> ", Reflection.getObjectId(uemRequest.getAccessedObject()));
        }

        String noneMatch = uemRequest.getRequestHeader(IfNoneMatchHeaderName);
        String modifiedSince = uemRequest.getRequestHeader(IfModifiedSinceHeaderName);

        String match = uemRequest.getRequestHeader(IfMatchHeaderName);
        String unmodifiedSince = uemRequest.getRequestHeader(IfUnmodifiedSinceHeaderName);

        String range = uemRequest.getRequestHeader(IfRangeHeaderName);

        this.applicationConfiguration = applicationConfiguration;

        // Both halves of a pair are needed. Example: If-None-Match plus If-Modified-Since accepted
        // by wasETagCreated gives true, while If-None-Match alone gives false whatever its value.
        isETagCreated =
              noneMatch != null && modifiedSince != null && ETagUtils.wasETagCreated(applicationConfiguration, noneMatch, modifiedSince) ||
              match != null && unmodifiedSince != null && ETagUtils.wasETagCreated(applicationConfiguration, match, unmodifiedSince);

        isRequestForSameAgent =
              noneMatch != null && ETagUtils.wasETagModified(applicationConfiguration, noneMatch) ||
              match != null && ETagUtils.wasETagModified(applicationConfiguration, match) ||
              range != null && ETagUtils.wasETagModified(applicationConfiguration, range);

        isRequestForDifferentAgent = !isRequestForSameAgent;

        // The two alternatives differ only in unmodifiedSince, so together they mean: If-Match is
        // present, If-Unmodified-Since is optional, the other three headers are absent, and
        // ETagUtils.isETagged rejects the If-Match value. Example: a lone If-Match with an
        // unrecognised value gives true; adding If-Range gives false.
        isPlainRequest =
              (noneMatch == null && modifiedSince == null && match != null && unmodifiedSince == null && range == null ||
              noneMatch == null && modifiedSince == null && match != null && unmodifiedSince != null && range == null)
              && !ETagUtils.isETagged(applicationConfiguration, match);

        if (debug)
        {
            Logger.logDebug("uem       ", "CacheHookingRequestWrapper:");
            Logger.logDebugF("uem       ", "\t%s : %s", IfNoneMatchHeaderName, noneMatch);
            Logger.logDebugF("uem       ", "\t%s : %s", IfModifiedSinceHeaderName, modifiedSince);
            Logger.logDebugF("uem       ", "\t%s : %s", IfMatchHeaderName, match);
            Logger.logDebugF("uem       ", "\t%s : %s", IfUnmodifiedSinceHeaderName, unmodifiedSince);
            Logger.logDebugF("uem       ", "\t%s : %s", IfRangeHeaderName, range);
            Logger.logDebugF("uem       ", "\tisETagCreated : %b", isETagCreated);
            Logger.logDebugF("uem       ", "\tisRequestForSameAgent : %b", isRequestForSameAgent);
            Logger.logDebugF("uem       ", "\tisPlainRequest : %b", isPlainRequest);
        }

    }

    public String getHeader(String name)
    {
        String ret = getHeaderInternal(name);
        if (DebugFlags.debugUemIntrospectionVerboseJava)
        {
            Logger.logDebugF("uem       ", "UemRequestHook.getHeader('%s') -> %s", name, ret);
        }
        return ret;
    }

    private String getHeaderInternal(String name)
    {
        String res = uemRequest.getRequestHeader(name);

        // An absent header stays absent in every mode, and returning first keeps null away from
        // the ETagUtils and HttpDateFormat calls below.
        if (res == null)
        {
            return res;
        }

        if (isPlainRequest || !isCachingEnabled)
        {
            return res;
        }

        // For a request from a different agent, these two validators are reported as absent, so
        // the application does not see them at all.
        if (isRequestForDifferentAgent && (IfNoneMatchHeaderName.equalsIgnoreCase(name) || IfModifiedSinceHeaderName.equalsIgnoreCase(name)))
        {
            return null;
        }

        // Validators this agent rewrote are either withheld when isETagCreated is set or passed
        // through modifyIncomingETag. An empty result is reported as no header.
        if (isRequestForSameAgent &&
            (IfNoneMatchHeaderName.equalsIgnoreCase(name) || IfMatchHeaderName.equalsIgnoreCase(name) || IfRangeHeaderName.equalsIgnoreCase(name)) &&
            ETagUtils.wasETagModified(applicationConfiguration, res))
        {
            if (isETagCreated)
            {
                return null;
            }
            res = ETagUtils.modifyIncomingETag(applicationConfiguration, res);
            if (res.length() == 0)
            {
                return null;
            }
        }

        else if (
            (isRequestForSameAgent &&
             (IfModifiedSinceHeaderName.equalsIgnoreCase(name) || IfUnmodifiedSinceHeaderName.equalsIgnoreCase(name)) ||
             IfRangeHeaderName.equalsIgnoreCase(name)))
        {
            // This branch is reached for the two date headers of a same-agent request. It is also
            // reached for If-Range whenever the first branch did not apply, because the || binds
            // outside the &&, so If-Range gets the date shift whatever the agent flag is.
            res = HttpDateFormat.addOneSec(res);
        }

        return res;
    }

    public Enumeration getHeaders(String name)
    {
        Enumeration headers = getHeadersInternal(name);

        if (DebugFlags.debugUemIntrospectionVerboseJava && headers != null)
        {
            StringBuilder b = new StringBuilder();
            List<String> headerValues = new ArrayList<>();
            while (headers.hasMoreElements())
            {
                String next = headers.nextElement().toString();
                headerValues.add(next);
                b.append(next).append(", ");
            }
            Logger.logDebugF("uem       ", "UemRequestHook.getHeaders('%s') -> %s", name, b.toString());
            // An Enumeration can be read only once, so after it is drained for the log line the
            // values are returned in a fresh enumeration.
            return Collections.enumeration(headerValues);
        }

        return headers;
    }

    private Enumeration getHeadersInternal(String name)
    {
        Enumeration res = uemRequest.getRequestHeaders(name);

        if (!isCachingEnabled)
        {
            return res;
        }

        if (res == null)
        {
            return res;
        }

        if (isPlainRequest)
        {
            return res;
        }

        if (isRequestForDifferentAgent && (IfNoneMatchHeaderName.equalsIgnoreCase(name) || IfModifiedSinceHeaderName.equalsIgnoreCase(name)))
        {
            // The result is an empty enumeration rather than null, so a caller that iterates it
            // sees no values.
            return Collections.enumeration(new ArrayList());
        }

        if (isRequestForSameAgent && (IfNoneMatchHeaderName.equalsIgnoreCase(name) || IfMatchHeaderName.equalsIgnoreCase(name) || IfRangeHeaderName.equalsIgnoreCase(name)))
        {
            // Null entries are kept as they are. A non-null entry survives only if isETagCreated
            // is false, wasETagModified accepts it and modifyIncomingETag leaves a non-empty
            // result. So with isETagCreated set, every non-null value is dropped, and values this
            // agent did not rewrite are dropped here even though getHeaderInternal keeps them.
            List headers = new ArrayList();
            while (res.hasMoreElements())
            {
                String header = (String)res.nextElement();

                if (header == null)
                {
                    headers.add(header);
                    continue;
                }

                if (!isETagCreated && ETagUtils.wasETagModified(applicationConfiguration, header))
                {
                    header = ETagUtils.modifyIncomingETag(applicationConfiguration, header);
                    if (header.length() != 0)
                    {
                        headers.add(header);
                    }
                }
            }
            return Collections.enumeration(headers);
        }

        else if (
            (isRequestForSameAgent &&
             (IfModifiedSinceHeaderName.equalsIgnoreCase(name) || IfUnmodifiedSinceHeaderName.equalsIgnoreCase(name)) ||
             IfRangeHeaderName.equalsIgnoreCase(name)))
        {
            // The precedence is the same as in getHeaderInternal: same-agent date headers, and
            // If-Range in any remaining case, have each non-null value passed through
            // HttpDateFormat.addOneSec.
            List headers = new ArrayList();
            while (res.hasMoreElements())
            {
                String header = (String)res.nextElement();

                if (header == null)
                {
                    headers.add(header);
                    continue;
                }

                headers.add(HttpDateFormat.addOneSec(header));
            }
            return Collections.enumeration(headers);

        }

        return res;
    }

    public Enumeration getHeaderNames()
    {
        Enumeration ret = getHeaderNamesInternal();

        if (DebugFlags.debugUemIntrospectionVerboseJava && ret != null)
        {
            StringBuilder b = new StringBuilder();
            List<String> headerValues = new ArrayList<>();
            while (ret.hasMoreElements())
            {
                String next = ret.nextElement().toString();
                headerValues.add(next);
                b.append(next).append(", ");
            }
            Logger.logDebugF("uem       ", "UemRequestHook.getHeaderNames() -> %s", b.toString());
            return Collections.enumeration(headerValues);

        }

        return ret;
    }

    private Enumeration getHeaderNamesInternal()
    {
        Enumeration headerNames = uemRequest.getRequestHeaderNames();
        if (headerNames == null)
        {
            return null;
        }

        if (isPlainRequest || !isCachingEnabled)
        {
            return headerNames;
        }

        List headers = new ArrayList();
        while (headerNames.hasMoreElements())
        {
            String header = (String)headerNames.nextElement();
            // This reads as follows. For If-None-Match, or for If-Match on a same-agent request,
            // the name is hidden if isETagCreated is set or getHeaders returns null. Any other
            // name is hidden only if it is If-Modified-Since on a different-agent request.
            // getHeaders returns null only when the underlying request gives no enumeration, so a
            // name whose values were all filtered out stays listed.
            if ((IfNoneMatchHeaderName.equalsIgnoreCase(header) || (isRequestForSameAgent && IfMatchHeaderName.equalsIgnoreCase(header)) ? isETagCreated || getHeaders(header) == null : isRequestForDifferentAgent && IfModifiedSinceHeaderName.equalsIgnoreCase(header)))
            {
                // header is hidden from the application
            }
            else
            {
                headers.add(header);
            }
        }

        return Collections.enumeration(headers);
    }

    public long getDateHeader(String name)
    {
        long ret = getDateHeaderInternal(name);
        if (DebugFlags.debugUemIntrospectionVerboseJava)
        {
            Logger.logDebugF("uem       ", "UemRequestHook.getDateHeader('%s') -> %d", name, ret);
        }
        return ret;
    }

    private long getDateHeaderInternal(String name)
    {
        long res = -1;

        try
        {
            res = uemRequest.getRequestDateHeader(name);
        }
        catch (RuntimeException e)
        {
            // A failure is absorbed, as -1, only for If-Modified-Since on a different-agent
            // request with caching on. For every other header the exception reaches the caller
            // unchanged.
            if (!isCachingEnabled || !isRequestForDifferentAgent || !IfModifiedSinceHeaderName.equalsIgnoreCase(name))
            {
                throw e;
            }

            res = -1;
        }

        if (!isCachingEnabled)
        {
            return res;
        }

        // -1 is the servlet value for an absent date header, so it is returned untouched and never
        // shifted.
        if (res == -1)
        {
            return res;
        }

        if (isRequestForDifferentAgent && IfModifiedSinceHeaderName.equalsIgnoreCase(name))
        {
            res = -1;
        }

        else if (
            isRequestForSameAgent &&
            (IfModifiedSinceHeaderName.equalsIgnoreCase(name) || IfUnmodifiedSinceHeaderName.equalsIgnoreCase(name)))
        {
            // Unlike the string getters, this path never shifts If-Range; only the two
            // modified-since dates of a same-agent request are changed.
            res = HttpDateFormat.addOneSec(res);
        }

        return res;
    }

    public Object getAttribute(String name)
    {
        Object ret = getAttributeInternal(name);
        if (DebugFlags.debugUemIntrospectionVerboseJava)
        {
            Logger.logDebugF("uem       ", "UemRequestHook.getAttribute('%s') -> %s", name, ret);
        }
        return ret;
    }

    private Object getAttributeInternal(String name)
    {
        try
        {
            // Any exception from the wrapped request or from isProbablyHtml ends in null instead
            // of propagating.
            Object val = servletRequest.getAttribute(name);
            // see if we must return this attribute
            if (
                !DebugFlags.debugEnableTomcatSendfileSupportJava &&
                uemRequest.isProbablyHtml() &&
                "org.apache.tomcat.sendfile.support".equals(name)
                )
            {
                if (debug)
                {
                    Logger.logDebugF("uem       ", "requested attribute '%s' (w/ value '%s') will not be returned", name, val);
                }
                // The caller is told the attribute is unset even when val holds a value; setting
                // the debug flag lets the real value through.
                return null;
            }
            return val;
        }
        catch (Exception ex)
        {
            if (debug)
            {
                Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "uem       ", "Exception during UemRequestWrapper.getAttribute('" + name + "')", ex);
            }
            return null;
        }
    }

    public void setRequest(ServletRequest request)
    {
        if (DebugFlags.debugUemIntrospectionVerboseJava)
        {
            Logger.logDebugF("uem       ", "UemRequestHook.setRequest(%s)", request);
        }
        this.servletRequest = request;
    }
}
