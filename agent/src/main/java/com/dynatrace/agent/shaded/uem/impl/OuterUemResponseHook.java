/*
 * Sits in front of a response and intercepts header writes, to rewrite caching headers, re-add the
 * state cookie and reroute server-timing headers. With caching enabled, ETag values go through
 * ETagUtils, and a parsable Last-Modified first plants a temporary ETag made from its date before
 * being written through HttpDateFormat.subtractOneSec. A later added ETag replaces the temporary
 * one, while an ETag already set or added stops any further temporary one. The replaceETag and
 * eTagSet flags carry this state between calls on one instance. Server-Timing and
 * Timing-Allow-Origin go to a handler, which is told now, or later through a listener, whether the
 * path is blocked.
 */
package com.dynatrace.agent.shaded.uem.impl;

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

import jakarta.servlet.http.HttpServletResponse;

import java.util.Date;

public class OuterUemResponseHook extends BaseUemResponseHook {

    /**
     * true only while the current ETag header is a temporary one derived from Last-Modified.
     */
    private boolean replaceETag;
    /**
     * Becomes true once a real ETag has been added or set, and from then on blocks temporary
     * ETags.
     */
    private boolean eTagSet;
    private final boolean debug;
    private final boolean isCachingEnabled;
    private final ApplicationConfiguration app;
    private final StateCookie stateCookie;
    private final String domain;
    private final ServerTimingResponseHeaderHandler serverTimingResponseHeaderHandler;

    public OuterUemResponseHook(HttpServletResponse response, UemState state, ApplicationConfiguration app,
            boolean isCachingEnabled, ServerTimingFeatureConfig serverTimingFeatureConfig) {
        super(response);
        this.app = app;
        this.replaceETag = false;
        this.eTagSet = false;
        // The state's request wrapper is dereferenced here, so it must be non-null.
        UemAttribute uemAttribute = state.requestWrapper.getUemAttribute();
        this.debug = UemIntrospectionHelper.isDebug(uemAttribute);
        this.isCachingEnabled = isCachingEnabled;
        this.stateCookie = uemAttribute.getStateCookie();
        // Computed once and reused for every state cookie re-added in setHeader.
        this.domain = StringUtils.emptyToNull(UemUtils.getDomain(state.requestWrapper, app, uemAttribute, this.debug));

        this.serverTimingResponseHeaderHandler = new ServerTimingResponseHeaderHandler(serverTimingFeatureConfig, debug);
        // If the path-blocking result is already known, the handler is told at once; otherwise the
        // listener tells it later and passes getResponse() as it is at that moment.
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
     * Adds the given value as etag header. If a temporary etag was set before, it is replaced by this value instead.
     */
    private void addETag(String value) {
        String valueModified = value;
        valueModified = ETagUtils.modifyOutgoingETag(app, value);
        // A temporary ETag is overwritten with setHeader so only one ETag remains; otherwise
        // addHeader appends another value.
        if (replaceETag) {
            replaceETag = false;
            super.setHeader("ETag", valueModified);
        } else {
            super.addHeader("ETag", valueModified);
        }

        if (debug) {
            Logger.logDebugF("uem       ", "[ UemResponseHook ] adding ETAG response header value: %s ==> %s", value, valueModified);
        }
        eTagSet = true;
    }

    /**
     * Sets a new etag header value. This stops <code>temporaryETag</code> replacement.
     *
     * @param value The new etag value to set
     */
    private void setETag(String value) {
        String valueModified = ETagUtils.modifyOutgoingETag(app, value);
        super.setHeader("ETag", valueModified);

        if (debug) {
            Logger.logDebugF("uem       ", "[ UemResponseHook ] setETAG('%s'): setting ETAG response header value: %s ==> %s", value, value, valueModified);
        }
        // After an explicit set, a later addETag appends instead of replacing, and Last-Modified
        // no longer plants a temporary ETag.
        replaceETag = false;
        eTagSet = true;
    }

    /**
     * Sets a temporary etag header value derived from the last-modified date, unless an etag has already been set.
     * The temporary etag will be replaced, when an <code>addETag()</code> call has been detected.
     *
     * @param lastModifiedLong
     */
    private void setTemporaryETag(long lastModifiedLong) {
        // A negative date, including the -1 that parseDate uses for failure, plants no temporary
        // ETag.
        if (!eTagSet && lastModifiedLong >= 0) {
            String headerValue = ETagUtils.createOutgoingETagFromDate(app, lastModifiedLong);
            super.setHeader("ETag", headerValue);
            replaceETag = true;

            if (debug) {
                Logger.logDebugF("uem       ", "[ UemResponseHook ] setTemporaryETag('%d'): setting responseHeader %s to value '%s'", lastModifiedLong, "ETag", headerValue);
            }
        }
    }

    @Override
    public void addHeader(String name, String value) {
        // Names match case-insensitively, so "etag" is caught too; with caching off, ETag and
        // Last-Modified pass straight through.
        if ("ETag".equalsIgnoreCase(name) && isCachingEnabled) {
            addETag(value);
        } else if ("Last-Modified".equalsIgnoreCase(name) && isCachingEnabled) {
            // For example, a parsable value plants a temporary ETag and is written through
            // subtractOneSec, while an unparsable one is written unchanged and plants none.
            long date = parseDate(value);
            if (date >= 0) {
                setTemporaryETag(date);

                super.addHeader(name, HttpDateFormat.subtractOneSec(value));
            } else {
                super.addHeader(name, value);
            }
        } else if ("Timing-Allow-Origin".equalsIgnoreCase(name)) {
            // These headers are not written here; the handler receives the value and the wrapped
            // response.
            serverTimingResponseHeaderHandler.addTimingAllowOrigin(value, getResponse());
        } else if ("Server-Timing".equalsIgnoreCase(name)) {
            serverTimingResponseHeaderHandler.addServerTiming(value, getResponse());
        } else {
            super.addHeader(name, value);
        }
    }

    private long parseDate(String value) {
        if (value != null) {
            Date date = HttpDateFormat.parseDate(value);
            // -1 marks failure, so a date that parses to exactly -1 ms is treated as unparsable.
            if (date != null && date.getTime() != -1) {
                return date.getTime();
            }
        }
        return -1;
    }

    @Override
    public void addIntHeader(String name, int value) {
        if ("ETag".equalsIgnoreCase(name) && isCachingEnabled) {
            // An integer ETag is turned into its decimal string (42 becomes "42") before the
            // outgoing rewrite.
            addETag(String.valueOf(value));
        } else {
            super.addIntHeader(name, value);
        }
    }

    @Override
    public void addDateHeader(String name, long date) {
        if ("Last-Modified".equalsIgnoreCase(name) && isCachingEnabled) {
            // Date headers skip parsing; setTemporaryETag ignores negative dates, but the
            // one-second adjustment is always applied.
            setTemporaryETag(date);

            super.addDateHeader(name, HttpDateFormat.subtractOneSec(date));
        } else {
            super.addDateHeader(name, date);
        }
    }

    @Override
    public void setHeader(String name, String value) {
        if ("ETag".equalsIgnoreCase(name) && isCachingEnabled) {
            setETag(value);
        } else if ("Last-Modified".equalsIgnoreCase(name) && isCachingEnabled) {
            long date = parseDate(value);
            if (date >= 0) {
                setTemporaryETag(date);

                super.setHeader(name, HttpDateFormat.subtractOneSec(value));
            } else {
                super.setHeader(name, value);
            }
        } else if ("Set-Cookie".equalsIgnoreCase(name)) {
            // setHeader replaces every earlier Set-Cookie, including the agent's state cookie, so
            // the cookie is added again afterwards unless the state cookie declines or opt-out is
            // enabled. A null app counts as opt-out off.
            super.setHeader(name, value);
            boolean cookieOptOutEnabled = this.app != null ? this.app.cookieOptOutEnabled : false;
            if (stateCookie.shouldBePutOntoResponse() && !cookieOptOutEnabled) {
                String val = stateCookie.createSetCookieResponseHeaderValue(this.app, domain);
                HttpServletResponseUtils.addCookieSafe(getResponse(), val, debug);
            }
        } else if ("Server-Timing".equalsIgnoreCase(name)) {
            serverTimingResponseHeaderHandler.setServerTiming(value, getResponse());
        } else if ("Timing-Allow-Origin".equalsIgnoreCase(name)) {
            serverTimingResponseHeaderHandler.setTimingAllowOrigin(value, getResponse());
        } else {
            super.setHeader(name, value);
        }
    }

    @Override
    public void setIntHeader(String name, int value) {
        if ("ETag".equalsIgnoreCase(name) && isCachingEnabled) {
            setETag(String.valueOf(value));
        } else {
            super.setIntHeader(name, value);
        }
    }

    @Override
    public void setDateHeader(String name, long date) {
        if ("Last-Modified".equalsIgnoreCase(name) && isCachingEnabled) {
            setTemporaryETag(date);

            super.setDateHeader(name, HttpDateFormat.subtractOneSec(date));
        } else {
            super.setDateHeader(name, date);
        }
    }
}
