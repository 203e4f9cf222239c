/*
 * Parses the "x-dtc" correlation header into session state, page context, visitor id, referrer and
 * a mobile ADK. fromHeaders reads the header and hands it to fromHeaderValue. That method splits
 * the value into key=value pairs, skipping commas inside double quotes, and feeds known keys into
 * CorrelationHeaderBuilder. The builder strips quotes and turns empty values into null. The
 * resulting immutable object can rebuild a StateCookie to serialize the session state with an ADK,
 * or to extract the session.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;
import com.dynatrace.agent.introspection.uem.statecookie.StateCookie;
import com.dynatrace.agent.introspection.uem.statecookie.StateCookieSerializationPurpose;
import com.dynatrace.agent.util.CharMatcher;
import com.dynatrace.agent.util.SingleCharMatcher;
import com.dynatrace.agent.util.StringUtils;

public class CorrelationHeader {

    private static final String KEY_SESSION_STATE = "sn";
    private static final String KEY_PAGE_CONTEXT = "pc";
    private static final String KEY_VISITOR_ID = "v";
    private static final String KEY_REFERRER = "r";
    private static final String KEY_ADK = "adk";
    private static final CharMatcher KEY_VALUE_SEPARATOR = new SingleCharMatcher('=');
    /**
     * Shared instance returned for a missing or blank header: all string fields are null and the
     * ADK is whatever MobileAdk.parse gives for null.
     */
    private static final CorrelationHeader EMPTY = new CorrelationHeaderBuilder().build(false);

    private final String sessionState;
    private final String pageContext;
    private final String visitorId;
    private final String referrer;
    private final MobileAdk mobileAdk;

    public static CorrelationHeader fromHeaders(HeaderGetter headers, final boolean logDebug) {
        if (headers == null) {
            return EMPTY;
        }
        final String headerValue = ServletRequestWrapperUtils.getHeader(headers, "x-dtc", logDebug);
        return fromHeaderValue(headerValue, logDebug);
    }

    public static CorrelationHeader fromHeaderValue(String headerValue, final boolean logDebug) {
        // Null becomes empty and surrounding whitespace is trimmed, so a whitespace-only header
        // also yields EMPTY.
        headerValue = StringUtils.nullToEmpty(headerValue).trim();
        if (StringUtils.isNullOrEmpty(headerValue)) {
            if (logDebug) {
                Logger.logDebugF("uem       ", "RUM correlation header '%s' was null or empty. discontinue parsing", "x-dtc");
            }
            return EMPTY;
        }

        // Values may be enclosed in double quotes, which can contain commas.
        // Pairs are only split on commas outside of quotes, because tokenizeKeyValuePairs() would otherwise
        // split a quoted value; the quotes themselves are stripped when the value is sanitized.

        final CorrelationHeaderBuilder builder = new CorrelationHeaderBuilder();

        // The matcher keeps quote state between calls, so it is created fresh for each parse. For
        // sn="a,b",v=1 the comma inside the quotes is skipped and only the comma before v splits.
        final CharMatcher unquotedCommaMatcher = new CharMatcher() {
            private boolean inQuotes = false;

            public boolean matches(char c) {
                if ('"' == c) {
                    inQuotes = !inQuotes;
                }
                if (inQuotes) {
                    return false;
                }
                return ',' == c;
            }
        };

        StringUtils.tokenizeKeyValuePairs(headerValue, unquotedCommaMatcher, KEY_VALUE_SEPARATOR,
                new StringUtils.KeyValueTokenHandler() {
                    public void handle(String key, String value) {
                        // Only keys are trimmed; values go to the builder as-is, and unknown keys
                        // are ignored. A repeated key overwrites the earlier value.
                        key = key.trim();

                        if (KEY_SESSION_STATE.equals(key)) {
                            builder.sessionState(value);
                        } else if (KEY_PAGE_CONTEXT.equals(key)) {
                            builder.pageContext(value);
                        } else if (KEY_VISITOR_ID.equals(key)) {
                            builder.visitorId(value);
                        } else if (KEY_REFERRER.equals(key)) {
                            builder.referrer(value);
                        } else if (KEY_ADK.equals(key)) {
                            builder.adk(value);
                        }
                    }
                }
        );

        return builder.build(logDebug);
    }

    private CorrelationHeader(final String sessionState, final String pageContext, final String visitorId,
                              final String referrer, final MobileAdk mobileAdk) {
        this.sessionState = sessionState;
        this.pageContext = pageContext;
        this.visitorId = visitorId;
        this.referrer = referrer;
        this.mobileAdk = mobileAdk;
    }

    public boolean isValid() {
        // Valid when at least one field survived sanitizing or the ADK is valid; mobileAdk is
        // expected to be non-null because build always parses one.
        return (sessionState != null || pageContext != null || visitorId != null || referrer != null || mobileAdk.isValid());
    }

    public String getSessionState() {
        return sessionState;
    }

    public String getPageContext() {
        return pageContext;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public String getReferrer() {
        return referrer;
    }

    public MobileAdk getMobileAdk() {
        return mobileAdk;
    }

    /**
     * Returns the state cookie for attachment, including the {@link MobileAdk} of this header or, if that is not
     * valid, the one from the request.
     *
     * Note: If neither {@link MobileAdk} is valid, the unmodified {@link #sessionState} is returned.
     *
     * @param uemConfig UEM configuration
     * @param mobileAdkFromRequest mobile ADK of the request
     * @return the serialized state cookie including the mobile ADK, or the unmodified {@link #sessionState}
     */
    public String getSessionStateForAttachment(UemConfiguration uemConfig, MobileAdk mobileAdkFromRequest) {
        // The header's own ADK takes precedence, and the request's ADK is used only when the
        // header's is invalid.
        final MobileAdk adk = getMobileAdk().isValid() ? getMobileAdk() : mobileAdkFromRequest;
        if (!adk.isValid()) {
            return getSessionState();
        }

        // A fresh cookie is built from the configured format and name, so the output depends on
        // uemConfig and not only on the header.
        final StateCookie stateCookie = new StateCookie(uemConfig.getSessionStateFormat(), uemConfig.getSessionCookieName());
        stateCookie.setCookieValue(getSessionState());
        stateCookie.setMobileAdk(adk);

        return stateCookie.serialize(StateCookieSerializationPurpose.ATTACHMENT);
    }

    public String getSession(UemConfiguration uemConfig) {
        // A null or empty session state returns null without building a cookie.
        if (!StringUtils.isNullOrEmpty(sessionState)) {
            final StateCookie stateCookie = new StateCookie(uemConfig.getSessionStateFormat(), uemConfig.getSessionCookieName());
            stateCookie.setCookieValue(getSessionState());
            return stateCookie.getSession();
        }

        return null;
    }

    private static class CorrelationHeaderBuilder {
        String sessionState;
        String pageContext;
        String visitorId;
        String referrer;
        String adk;

        CorrelationHeaderBuilder sessionState(final String sessionState) {
            this.sessionState = sanitize(sessionState);
            return this;
        }

        CorrelationHeaderBuilder pageContext(final String pageContext) {
            this.pageContext = sanitize(pageContext);
            return this;
        }

        CorrelationHeaderBuilder visitorId(final String visitorId) {
            this.visitorId = sanitize(visitorId);
            return this;
        }

        CorrelationHeaderBuilder referrer(final String referrer) {
            this.referrer = sanitize(referrer);
            return this;
        }

        CorrelationHeaderBuilder adk(final String adk) {
            this.adk = sanitize(adk);
            return this;
        }

        CorrelationHeader build(final boolean logDebug) {
            if (logDebug) {
                Logger.logDebugF("uem       ", "building correlation header with sessionState '%s', pageContext '%s', visitorId '%s', referrer '%s', adk '%s'",
                        sessionState, pageContext, visitorId, referrer, adk);
            }
            return new CorrelationHeader(sessionState, pageContext, visitorId, referrer, MobileAdk.parse(adk, logDebug));
        }

        static String sanitize(String val) {
            // Strips double quotes and then maps an empty result to null: "abc" in quotes becomes
            // abc, and "" becomes null, as if the key were absent.
            return StringUtils.emptyToNull(StringUtils.strip(val, '"'));
        }
    }
}
