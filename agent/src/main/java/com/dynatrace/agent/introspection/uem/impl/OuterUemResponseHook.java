/*
 * Wraps a servlet response and intercepts its header calls. When caching is enabled, ETag values
 * are rewritten through ETagUtils with the application settings. A Last-Modified header is moved
 * one second earlier and, if no ETag has been set yet, also yields a temporary ETag built from its
 * date. Server-Timing and Timing-Allow-Origin headers are routed to a
 * ServerTimingResponseHeaderHandler, which learns of path blocking either in the constructor or
 * later through a listener. Setting Set-Cookie also re-appends the state cookie unless cookie
 * opt-out is on. The flags replaceETag and eTagSet carry state between calls, so the order in
 * which the application sets headers changes the outcome.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.ETagUtils;
import com.dynatrace.agent.introspection.uem.HttpDateFormat;
import com.dynatrace.agent.introspection.uem.ServerTimingFeatureConfig;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.UemUtils;
import com.dynatrace.agent.introspection.uem.statecookie.StateCookie;
import com.dynatrace.agent.util.Reference;
import com.dynatrace.agent.util.StringUtils;

import java.util.Date;

import javax.servlet.http.HttpServletResponse;

/**
 * The Outer UemResponseHook class replaces the ETAG and the Last-Modified header
 *
 */
public class OuterUemResponseHook extends BaseUemResponseHook {

    /** replace the existing etag with the temporary one */
    private boolean replaceETag;
    /** whether an ETag has been set explicitly */
    private boolean eTagSet;
    /** enable debug */
    private final boolean debug;
    /** switch that enables changing ETag to include agentId */
    private final boolean isCachingEnabled;
    /** reference to the current application settings */
    private final ApplicationConfiguration app;
    /** reference to the state cookie to be populated */
    private final StateCookie stateCookie;
    /** cookie domain for the state cookie */
    private final String domain;

    /** handler that handles Server-Timing response headers / configuration */
    private final ServerTimingResponseHeaderHandler serverTimingResponseHeaderHandler;

    /**
     * state.requestWrapper is dereferenced without a check, so it must be non-null when the hook
     * is built.
     */
    public OuterUemResponseHook(final HttpServletResponse response, final UemState state, final ApplicationConfiguration app, final boolean isCachingEnabled,
            final ServerTimingFeatureConfig serverTimingFeatureConfig) {
        super(response);
        this.app = app;
        this.replaceETag = false;
        this.eTagSet = false;
        final UemAttribute uemAttribute = state.requestWrapper.getUemAttribute();
        this.debug = UemIntrospectionHelper.isDebug(uemAttribute);
        this.isCachingEnabled = isCachingEnabled;
        this.stateCookie = uemAttribute.getStateCookie();
        // An empty domain becomes null before it is passed to createSetCookieResponseHeaderValue
        // for the state cookie.
        this.domain = StringUtils.emptyToNull(UemUtils.getDomain(state.requestWrapper, app, uemAttribute, this.debug));

        serverTimingResponseHeaderHandler = new ServerTimingResponseHeaderHandler(serverTimingFeatureConfig, debug);

        // If the blocking decision is already known, it is applied at once to the constructor's
        // response; otherwise the listener applies it later, to whatever getResponse() returns
        // when the value arrives.
        if (uemAttribute.pathBlocked.isPresent()) {
            serverTimingResponseHeaderHandler.handlePathBlockingDetermined(uemAttribute.pathBlocked.get(), response);
        } else {
            uemAttribute.pathBlocked.addListener(new Reference.ReferenceChangeListener<Boolean>() {
                @Override
                public void onReferenceChanged(Boolean newValue) {
                    serverTimingResponseHeaderHandler.handlePathBlockingDetermined(newValue, getResponse());
                }
            });
        }
    }

    /**
     * After a Last-Modified header has created a temporary ETag, the first explicit ETag
     * overwrites it instead of adding a second one. Later addHeader calls append. For example,
     * Last-Modified, then addHeader ETag x, then addHeader ETag y ends with two ETags, modified x
     * and modified y.
     */
    private void addETag(final String originalETagValue) {
        String valueModified = originalETagValue;

        valueModified = ETagUtils.modifyOutgoingETag(app, originalETagValue);

        if (replaceETag) {
            replaceETag = false;
            super.setHeader("ETag", valueModified);
        } else {
            super.addHeader("ETag", valueModified);
        }

        if (debug) {
            Logger.logDebugF("uem       ", "[ UemResponseHook ] " +
                    "adding ETAG response header value: %s ==> %s", originalETagValue, valueModified);
        }

        // Marking an explicit ETag stops any later Last-Modified header from creating a temporary
        // one.
        eTagSet = true;
    }

    /**
     * A set always replaces every ETag value, the temporary one included, so no replacement is
     * pending afterwards.
     */
    private void setETag(final String originalETagValue) {
        final String valueModified = ETagUtils.modifyOutgoingETag(app, originalETagValue);

        super.setHeader("ETag", valueModified);

        if (debug) {
            Logger.logDebugF("uem       ", "[ UemResponseHook ] " +
                    "setETAG('%s'): setting ETAG response header value: %s ==> %s", originalETagValue, originalETagValue, valueModified);
        }

        replaceETag = false;
        eTagSet = true;
    }

    /**
     * Create Temporary Etag ...
     *
     * @param lastModifiedLong
     */
    private void setTemporaryETag(long lastModifiedLong) {
        // Skipped when the application already chose an ETag or the date is negative; -1 is
        // parseDate's failure value. addDateHeader and setDateHeader pass their raw long here, so
        // a negative date there is ignored too.
        if (!eTagSet && lastModifiedLong >= 0) {
            final String headerValue = ETagUtils.createOutgoingETagFromDate(app, lastModifiedLong);

            super.setHeader("ETag", headerValue);
            // Makes the next addETag replace this temporary value rather than append next to it.
            replaceETag = true;

            if (debug) {
                Logger.logDebugF("uem       ", "[ UemResponseHook ] " +
                        "setTemporaryETag('%d'): setting responseHeader %s to value '%s'", lastModifiedLong, "ETag", headerValue);
            }
        }

    }

    @Override
    public void addHeader(final String name, final String value) {
        if ("ETag".equalsIgnoreCase(name) && isCachingEnabled) {
            addETag(value);
        } else if ("Last-Modified".equalsIgnoreCase(name) && isCachingEnabled) {
            final long date = parseDate(value);
            // An unparseable value is passed through unchanged, with neither a temporary ETag nor
            // the one-second shift.
            if (date >= 0) {
                setTemporaryETag(date);

                // Remove one second from Last-Modified Header
                super.addHeader(name, HttpDateFormat.subtractOneSec(value));
            } else {
                super.addHeader(name, value);
            }
        } else if ("Timing-Allow-Origin".equalsIgnoreCase(name)) {
            serverTimingResponseHeaderHandler.addTimingAllowOrigin(value, getResponse());
        } else if ("Server-Timing".equalsIgnoreCase(name)) {
            serverTimingResponseHeaderHandler.addServerTiming(value, getResponse());
        } else {
            super.addHeader(name, value);
        }
    }

    /**
     * Returns epoch milliseconds, or -1 for null or unparseable input. A parsed time of exactly -1
     * is treated the same as a failure.
     */
    private long parseDate(String value) {
        if (value != null) {
            Date date = HttpDateFormat.parseDate(value);
            if (date != null && date.getTime() != -1) {
                return date.getTime();
            }
        }
        return -1;
    }

    @Override
    public void addIntHeader(final String name, final int value) {
        // An integer ETag is turned into its decimal string so it goes through the same rewriting
        // as a string ETag.
        if ("ETag".equalsIgnoreCase(name) && isCachingEnabled) {
            addETag(String.valueOf(value));
        } else {
            super.addIntHeader(name, value);
        }
    }

    @Override
    public void addDateHeader(final String name, final long date) {
        // Unlike the string variants, the date is not parsed here, so the one-second shift is
        // applied whatever the value.
        if ("Last-Modified".equalsIgnoreCase(name) && isCachingEnabled) {
            setTemporaryETag(date);
            // Remove one second from Last-Modified date
            super.addDateHeader(name, HttpDateFormat.subtractOneSec(date));
        } else {
            super.addDateHeader(name, date);
        }
    }

    @Override
    public void setHeader(final String name, final String value) {
        if ("ETag".equalsIgnoreCase(name) && isCachingEnabled) {
            setETag(value);
        } else if ("Last-Modified".equalsIgnoreCase(name) && isCachingEnabled) {
            final long date = parseDate(value);
            if (date >= 0) {
                setTemporaryETag(date);
                // Remove one second from Last-Modified Header
                super.setHeader(name, HttpDateFormat.subtractOneSec(value));
            } else {
                super.setHeader(name, value);
            }
        } else if ("Set-Cookie".equalsIgnoreCase(name)) {
            // setHeader replaces every earlier Set-Cookie value, which can include a state cookie
            // added before, so the state cookie is appended again after the application's cookie.
            super.setHeader(name, value);
            // Without an application configuration, opt-out counts as disabled.
            final boolean cookieOptOutEnabled = app != null ? app.cookieOptOutEnabled : false;
            if (stateCookie.shouldBePutOntoResponse() && !cookieOptOutEnabled) {
                final String val = stateCookie.createSetCookieResponseHeaderValue(app, domain);
                // The boolean result is not used; a failure to add the cookie is only logged when
                // debug is on.
                HttpServletResponseUtils.addCookieSafe(getResponse(), val, debug);
            }
        } else if ("Server-Timing".equalsIgnoreCase(name)) {
            // set replaces Server-Timing values, while addHeader routes to addServerTiming to
            // append them.
            serverTimingResponseHeaderHandler.setServerTiming(value, getResponse());
        } else if ("Timing-Allow-Origin".equalsIgnoreCase(name)) {
            serverTimingResponseHeaderHandler.setTimingAllowOrigin(value, getResponse());
        } else {
            super.setHeader(name, value);
        }
    }



    @Override
    public void setIntHeader(final String name, final int value) {
        if ("ETag".equalsIgnoreCase(name) && isCachingEnabled) {
            setETag(String.valueOf(value));
        } else {
            super.setIntHeader(name, value);
        }
    }

    /**
     * The same Last-Modified handling as addDateHeader, except the shifted date replaces existing
     * values instead of adding one.
     */
    @Override
    public void setDateHeader(final String name, final long date) {
        if ("Last-Modified".equalsIgnoreCase(name) && isCachingEnabled) {
            setTemporaryETag(date);
            // Remove one second from Last-Modified date
            super.setDateHeader(name, HttpDateFormat.subtractOneSec(date));
        } else {
            super.setDateHeader(name, date);
        }
    }

}
