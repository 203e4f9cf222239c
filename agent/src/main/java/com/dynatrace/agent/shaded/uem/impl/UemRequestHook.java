/*
 * Wraps a servlet request so that its conditional-caching headers (If-None-Match,
 * If-Modified-Since, If-Match, If-Unmodified-Since, If-Range) read differently from what the
 * client sent. The constructor reads those five headers once and derives final flags through
 * ETagUtils. Each getter then fetches the real value from the wrapped request and uses those flags
 * to pass it through, hide it, reduce an ETag to its plain part, or shift a date by one second.
 * Every public getter delegates to a private Internal method and only adds verbose logging.
 * Attributes come from a separate servlet request reference that setRequest can replace.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.ETagUtils;
import com.dynatrace.agent.introspection.uem.HttpDateFormat;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.util.Reflection;

import jakarta.servlet.ServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class UemRequestHook
{
    private final boolean debug;              //Flag to determine whether debug output is generated

    //Derived attributes for request behavior
    private final boolean isRequestForSameAgent;        //Determines whether request is for the same agent
    /**
     * Always the negation of isRequestForSameAgent, so exactly one of the two holds; a request
     * with no conditional headers at all counts as being for a different agent.
     */
    private final boolean isRequestForDifferentAgent;   //Determines whether request is for a different agent
    private final boolean isETagCreated;      //Determines whether ETag in this request was created
    private final boolean isPlainRequest;     //Determines whether request is considered a "plain request"
    /**
     * When false, every header getter returns the wrapped request's values unchanged, and a
     * failing date lookup always rethrows.
     */
    private final boolean isCachingEnabled;   //Determines whether caching is enabled

    private final ApplicationConfiguration applicationConfiguration;
    private final UemServletRequestWrapperInterface uemRequest;

    /**
     * Used only by getAttribute; it starts as the wrapped request's accessed object and can be
     * swapped by setRequest, while header lookups always go through uemRequest.
     */
    private ServletRequest servletRequest = null; //servlet request

    public UemRequestHook(UemServletRequestWrapperInterface uemRequest,
                          ApplicationConfiguration applicationConfiguration,
                          boolean isCachingEnabled,
                          boolean debug
    )
    {
        // The accessed object must be a ServletRequest, otherwise the cast throws
        // ClassCastException during construction.
        this.servletRequest = (ServletRequest)uemRequest.getAccessedObject();
        this.isCachingEnabled = isCachingEnabled;
        this.debug = debug;
        this.uemRequest = uemRequest;

        if (debug) Logger.logDebugF("uem       ",
                "%s.<init> ",
                new Object[]{Reflection.getObjectId(uemRequest.getAccessedObject())}
        );

        //Extract caching headers
        String ifNoneMatchHeaderValue       = uemRequest.getRequestHeader("If-None-Match");
        // The headers are read only here, and the flags computed from them are final, so later
        // header changes on the request do not alter any decision.
        String ifModifiedSinceHeaderValue   = uemRequest.getRequestHeader("If-Modified-Since");
        String ifMatchHeaderValue           = uemRequest.getRequestHeader("If-Match");
        String ifUnmodifiedSinceHeaderValue = uemRequest.getRequestHeader("If-Unmodified-Since");
        String ifRangeHeaderValue           = uemRequest.getRequestHeader("If-Range");

        // isETagCreated below needs a full pair to be present and accepted by
        // ETagUtils.wasETagCreated: If-None-Match with If-Modified-Since, or If-Match with
        // If-Unmodified-Since; a lone ETag header never sets it. isRequestForSameAgent needs just
        // one of If-None-Match, If-Match or If-Range whose value ETagUtils.wasETagModified
        // accepts.
        this.applicationConfiguration = applicationConfiguration;

        // prepare failsafe decisions for IF_NONE_MATCH/IF_MODIFIED_SINCE and IF_MATCH/IF_UNMODIFIED_SINCE
        isETagCreated =
                ( ifNoneMatchHeaderValue != null && ifModifiedSinceHeaderValue != null
                        && ETagUtils.wasETagCreated(applicationConfiguration, ifNoneMatchHeaderValue, ifModifiedSinceHeaderValue) )
                        ||
                        ( ifMatchHeaderValue != null && ifUnmodifiedSinceHeaderValue != null
                                && ETagUtils.wasETagCreated(applicationConfiguration, ifMatchHeaderValue, ifUnmodifiedSinceHeaderValue) );

        // prepare failsafe decisions for IF_NONE_MATCH,IF_MATCH,IF_RANGE
        isRequestForSameAgent =
                ( ifNoneMatchHeaderValue != null && ETagUtils.wasETagModified(applicationConfiguration, ifNoneMatchHeaderValue) ) || //ifNone
                        ( ifMatchHeaderValue != null && ETagUtils.wasETagModified(applicationConfiguration, ifMatchHeaderValue) )   || //if
                        ( ifRangeHeaderValue != null && ETagUtils.wasETagModified(applicationConfiguration, ifRangeHeaderValue) );     //ifRange

        // The plain-request test that follows is true only when If-Match is present,
        // If-None-Match, If-Modified-Since and If-Range are absent, and ETagUtils.isETagged
        // rejects the If-Match value; If-Unmodified-Since may be present or absent.
        isRequestForDifferentAgent = ! isRequestForSameAgent;

        //Check header combinations for "plain requests" detection
        isPlainRequest =
                ( ( ( ifNoneMatchHeaderValue == null ) && ( ifModifiedSinceHeaderValue == null ) && ( ifMatchHeaderValue != null ) && ( ifUnmodifiedSinceHeaderValue == null ) && ( ifRangeHeaderValue == null ) ) ||
                        ( ( ifNoneMatchHeaderValue == null ) && ( ifModifiedSinceHeaderValue == null ) && ( ifMatchHeaderValue != null ) && ( ifUnmodifiedSinceHeaderValue != null ) && ( ifRangeHeaderValue == null ) )
                ) && ! ETagUtils.isETagged(applicationConfiguration, ifMatchHeaderValue);

        //Trace internal ambiguity state
        if (debug)
        {
            Logger.logDebug("uem       ","CacheHookingRequestWrapper:");
            Logger.logDebugF("uem       ","\t%s : %s", new Object[]{"If-None-Match", ifNoneMatchHeaderValue});
            Logger.logDebugF("uem       ","\t%s : %s", new Object[]{"If-Modified-Since", ifModifiedSinceHeaderValue});
            Logger.logDebugF("uem       ","\t%s : %s", new Object[]{"If-Match", ifMatchHeaderValue});
            Logger.logDebugF("uem       ","\t%s : %s", new Object[]{"If-Unmodified-Since", ifUnmodifiedSinceHeaderValue});
            Logger.logDebugF("uem       ","\t%s : %s", new Object[]{"If-Range", ifRangeHeaderValue});

            Logger.logDebugF("uem       ","\tisETagCreated : %b", new Object[]{isETagCreated});
            Logger.logDebugF("uem       ","\tisRequestForSameAgent : %b", new Object[]{isRequestForSameAgent});
            Logger.logDebugF("uem       ","\tisPlainRequest : %b", new Object[]{isPlainRequest});
        }

    }

    /**
     * The result is exactly what getHeaderInternal returns; only verbose logging is added.
     */
    public String getHeader(String key)
    {
        String ret = getHeaderInternal(key);
        if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ","UemRequestHook.getHeader('%s') -> %s", new Object[]{key, ret});
        return ret;
    }

    /**
     * Absent headers stay null. The two agent flags are exclusive, so at most one agent branch
     * applies; anything they do not catch is returned unchanged, except If-Range, which goes
     * through HttpDateFormat.addOneSec. Example: with caching on, If-None-Match holding a modified
     * ETag and no If-Modified-Since, isETagCreated is false and isRequestForSameAgent is true, so
     * getHeader("If-None-Match") returns the plain ETag from modifyIncomingETag, or null if that
     * is empty.
     */
    private String getHeaderInternal(String key)
    {
        String res = uemRequest.getRequestHeader(key);

        if (res != null)
        {
            if (isPlainRequest || !isCachingEnabled)
            {
                //If-..-headers are known to be plain, just leave them
                return res;
            }

            // For a different agent only If-None-Match and If-Modified-Since are hidden; If-Match,
            // If-Unmodified-Since and If-Range continue below.
            if (isRequestForDifferentAgent)
            {
                if (
                        "If-None-Match".equalsIgnoreCase(key) ||
                                "If-Modified-Since".equalsIgnoreCase(key)
                )
                {
                    //Request for a different agent, so we must clear any checks on content age.
                    return null;
                }

            }

            if (isRequestForSameAgent)
            {
                // The value itself must be a modified ETag to be rewritten; an If-Range value that
                // fails this test is handled as a date at the If-Range step below.
                if (
                        (
                                "If-None-Match".equalsIgnoreCase(key) ||
                                        "If-Match".equalsIgnoreCase(key) ||
                                        "If-Range".equalsIgnoreCase(key)
                        ) && ETagUtils.wasETagModified(applicationConfiguration, res)
                )
                {
                    //If-(None-)Match, If-Range headers: deliver "plain" ETag part of the request header
                    if (isETagCreated)
                    {
                        // Once a created ETag pair was detected, these ETag headers read as absent
                        // altogether.
                        return null;
                    }

                    res = ETagUtils.modifyIncomingETag(applicationConfiguration, res); //returns "plain" ETag
                    // An empty plain part is reported as absent rather than as an empty string.
                    if (res.length() == 0)
                    {
                        return null;
                    }
                    return res;
                }
                if (
                        "If-Modified-Since".equalsIgnoreCase(key) ||
                                "If-Unmodified-Since".equalsIgnoreCase(key)
                )
                {
                    //If-(Un)Modified headers: shift timestamp by 1s
                    return HttpDateFormat.addOneSec(res);
                }
            }
            if ("If-Range".equalsIgnoreCase(key))
            {
                //If-Range can either be an ETag, handled above, or a time stamp, handled here
                return HttpDateFormat.addOneSec(res);
            }
        }

        return res;
    }

    /**
     * Logging reads the enumeration to its end, so it is rebuilt from the collected values;
     * without that, callers would get an exhausted enumeration whenever verbose logging is on.
     */
    public Enumeration getHeaders(String key)
    {
        Enumeration headers = getHeadersInternal(key);

        if (DebugFlags.debugUemIntrospectionVerboseJava)
        {
            if (headers != null)
            {
                StringBuilder b = new StringBuilder();
                List<String> headerValues = new ArrayList<String>();
                while (headers.hasMoreElements())
                {
                    String next = headers.nextElement().toString();
                    headerValues.add(next);
                    b.append(next).append(", ");
                }
                Logger.logDebugF("uem       ","UemRequestHook.getHeaders('%s') -> %s", new Object[]{key, b.toString()});
                headers = Collections.enumeration(headerValues);
            }
        }

        return headers;
    }

    /**
     * Multi-value counterpart of getHeaderInternal with the same rules, except that a hidden
     * header yields an empty enumeration instead of null, and the caching check comes before the
     * null check.
     */
    private Enumeration getHeadersInternal(String key)
    {

        Enumeration res = uemRequest.getRequestHeaders(key);

        if (!isCachingEnabled)
        {
            return res;
        }

        if (res != null)
        {
            if (isPlainRequest)
            {
                return res;
            }
            else
            {
                if (isRequestForDifferentAgent)
                {
                    if (
                            "If-None-Match".equalsIgnoreCase(key) ||
                                    "If-Modified-Since".equalsIgnoreCase(key)
                    )
                    {
                        //Request for a different agent, so we must clear any checks on content age.
                        return Collections.enumeration(new ArrayList());
                    }
                }

                if (isRequestForSameAgent)
                {
                    if (
                            "If-None-Match".equalsIgnoreCase(key) ||
                                    "If-Match".equalsIgnoreCase(key) ||
                                    "If-Range".equalsIgnoreCase(key)
                    )
                    {
                        // Each value is filtered on its own: with no created ETag pair, a modified
                        // ETag is kept as its non-empty plain part, and other non-null values are
                        // dropped, so two values of which only one is modified give a one-element
                        // enumeration.
                        List headers = new ArrayList();
                        while (res.hasMoreElements())
                        {
                            String header = (String) res.nextElement();
                            if (null != header)
                            {
                                //only modified ETags are kept, reduced to their "plain" part
                                if (!isETagCreated && ETagUtils.wasETagModified(applicationConfiguration, header))
                                {
                                    header = ETagUtils.modifyIncomingETag(applicationConfiguration, header);
                                    if (header.length() != 0)
                                    {
                                        headers.add(header);
                                    }
                                }
                            }
                            else
                            {
                                headers.add(header);
                            }
                        }
                        return Collections.enumeration(headers);
                    }
                    else if (
                            "If-Modified-Since".equalsIgnoreCase(key) ||
                                    "If-Unmodified-Since".equalsIgnoreCase(key)
                    )
                    {
                        // Every non-null date value is shifted by one second; the order and count
                        // of values are kept.
                        List headers = new ArrayList();
                        while (res.hasMoreElements())
                        {
                            String header = (String) res.nextElement();
                            if (null != header)
                            {
                                header = HttpDateFormat.addOneSec(header);
                            }
                            headers.add(header);
                        }
                        return Collections.enumeration(headers);
                    }
                }
                // Reached for If-Range only when the request is not for the same agent, so every
                // value is handled as a date.
                if ("If-Range".equalsIgnoreCase(key))
                {
                    List headers = new ArrayList();
                    while (res.hasMoreElements())
                    {
                        String header = (String) res.nextElement();
                        if (null != header)
                        {
                            header = HttpDateFormat.addOneSec(header);
                        }
                        headers.add(header);
                    }
                    return Collections.enumeration(headers);
                }
            }
        }
        return res;
    }

    /**
     * Same rebuild as in getHeaders, so that logging does not consume the names handed to the
     * caller.
     */
    public Enumeration getHeaderNames()
    {
        Enumeration ret = getHeaderNamesInternal();

        if (DebugFlags.debugUemIntrospectionVerboseJava)
        {
            if (ret != null)
            {
                StringBuilder b = new StringBuilder();
                List<String> headerValues = new ArrayList<String>();
                while (ret.hasMoreElements())
                {
                    String next = ret.nextElement().toString();
                    headerValues.add(next);
                    b.append(next).append(", ");
                }
                Logger.logDebugF("uem       ","UemRequestHook.getHeaderNames() -> %s", new Object[]{b.toString()});
                ret = Collections.enumeration(headerValues);
            }
        }

        return ret;
    }



    /**
     * Keeps the name list in line with the header getters: with caching on and no plain request,
     * If-None-Match, and If-Match for same-agent requests, are listed only while no created ETag
     * pair exists and getHeaders returns non-null, and If-Modified-Since is left out for a
     * different agent.
     */
    private Enumeration getHeaderNamesInternal()
    {

        Enumeration headerNames = uemRequest.getRequestHeaderNames();
        if ( null == headerNames ) return null;

        if ( isPlainRequest || !isCachingEnabled )
        {
            return headerNames;
        }
        else
        {
            //Copy header names, dropping those that are hidden for this request
            List headers = new ArrayList();
            while (headerNames.hasMoreElements())
            {
                String header = (String) headerNames.nextElement();
                if (
                        "If-None-Match".equalsIgnoreCase(header) ||
                                (
                                        isRequestForSameAgent &&
                                                "If-Match".equalsIgnoreCase(header)
                                )
                )
                {
                    // This goes through the public getHeaders, so with verbose logging on each
                    // such name also logs its values.
                    if (!isETagCreated && (getHeaders(header) != null))
                    {
                        headers.add(header);
                    }
                }
                else if (isRequestForDifferentAgent && "If-Modified-Since".equalsIgnoreCase(header))
                {
                    //Ignore since different agent
                }
                else
                {
                    headers.add(header);
                }
            }

            return Collections.enumeration(headers);
        }
    }

    public long getDateHeader(String key)
    {
        long ret = getDateHeaderInternal(key);
        if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ","UemRequestHook.getDateHeader('%s') -> %d", new Object[]{key, ret});
        return ret;
    }

    /**
     * A result of -1 is treated as an absent header and returned as is. For same-agent requests
     * If-Modified-Since and If-Unmodified-Since get one second added via HttpDateFormat.addOneSec.
     */
    private long getDateHeaderInternal(String key)
    {
        long res = -1;
        try
        {
            res = uemRequest.getRequestDateHeader(key);
        }
        catch (RuntimeException ex)
        {
            // The exception is swallowed only where the header would be hidden anyway, for
            // If-Modified-Since on a different-agent request with caching on; every other case
            // rethrows the same exception.
            if (isCachingEnabled)
            {
                if (isRequestForDifferentAgent && "If-Modified-Since".equalsIgnoreCase(key))
                {
                    return -1; //Ignore since different agent
                }
            }
            throw ex;
        }

        if (!isCachingEnabled)
        {
            return res;
        }

        // Unlike getHeader, If-Range is not shifted here; only the If-(Un)Modified-Since pair is
        // adjusted.
        if (res != -1)
        {
            if (isRequestForDifferentAgent)
            {
                if ("If-Modified-Since".equalsIgnoreCase(key))
                {
                    return -1; //Ignore since different agent
                }
            }

            if (isRequestForSameAgent)
            {
                if (
                        "If-Modified-Since".equalsIgnoreCase(key) ||
                                "If-Unmodified-Since".equalsIgnoreCase(key)
                )
                {
                    //If-(Un)Modified headers: shift timestamp by 1s
                    return HttpDateFormat.addOneSec(res);
                }
            }
        }

        return res;
    }

    public Object getAttribute(String key)
    {
        Object ret = getAttributeInternal(key);
        if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ","UemRequestHook.getAttribute('%s') -> %s", new Object[]{key, ret});
        return ret;
    }

    /**
     * Reads from servletRequest rather than uemRequest, so a request set through setRequest takes
     * effect here. Any exception, including one from a null servletRequest, is logged in debug
     * mode and turned into null.
     */
    private Object getAttributeInternal(String key)
    {
        try
        {
            Object val = this.servletRequest.getAttribute(key);

            // The sendfile-support attribute is hidden only when the content is probably HTML and
            // the debug flag enabling it is off; its value is read first so it can be logged.
            if (!DebugFlags.debugEnableTomcatSendfileSupportJava && uemRequest.isProbablyHtml() && "org.apache.tomcat.sendfile.support".equals(key))
            {
                // hides Tomcat's sendfile support attribute for probable HTML responses
                if (debug) Logger.logDebugF("uem       ","requested attribute '%s' (w/ value '%s') will not be returned", new Object[]{key, val});
                return null;
            }

            return val;
        }
        catch (Exception ex)
        {
            if (debug) Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING,"uem       ","Exception during UemRequestWrapper.getAttribute('" + key + "')",ex);
            return null;
        }
    }

    /**
     * Replaces only the attribute source; header decisions stay bound to uemRequest and to the
     * flags fixed at construction.
     */
    public void setRequest(ServletRequest request)
    {
        if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ","UemRequestHook.setRequest(%s)", new Object[]{request});
        this.servletRequest = request;
    }
}
