/*
 * Splits the monitor data string of a collector request into its parts, all inside the
 * constructor. The text from the first dollar sign on becomes the query string. The text before it
 * is used in one of two ways: if it contains an ampersand, the application comes from the
 * request's "app" query parameter; otherwise it is parsed as a semicolon separated list of session
 * cookie, latency cookie, referer, application and visit id options. Null monitor data leaves
 * every field unset, and the getters then expose the results, turning null cookies into empty
 * strings.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.URIUtils;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * helper class for JSCollectorRequest to hold all values which may be given
 * with a request
 */
public class JSCollectorRequestParser {
    String monitorData;
    String sessionCookie;
    String latencyCookie;
    String referer;
    String app;
    String queryString;
    String visitId;
    /**
     * Set whenever a session cookie option appears, even with the literal value "null", so callers
     * can tell a cookie that was never sent from one sent empty.
     */
    boolean sessionCookieProvided = false;

    /**
     * simple wrapper around {@link URIUtils#decodeURL(String, boolean)}
     */
    public static String decodeParameter(String encodedParameter, boolean debug) {
        // Null input and an unsupported encoding both give null, so a failed decode looks the same
        // as an absent value.
        if (encodedParameter == null) {
            return null;
        }

        try {
            return URIUtils.decodeURL(encodedParameter, debug);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public JSCollectorRequestParser(UemServletRequestWrapperInterface request, String monitorData, UemState state, boolean debug) {

        if(monitorData == null) return;

        this.monitorData = monitorData;

        /* Split monitorData at the first dollar sign; everything from the
         * dollar sign on is kept as the query string.
         */

        String partBeforeDollar;
        // Example: "sc=abc;app=x$a=1" gives partBeforeDollar "sc=abc;app=x" and queryString
        // "$a=1"; without a dollar sign the whole string is parsed as options and the query string
        // is empty.
        final int indexOfDollar = monitorData.indexOf('$');
        if (indexOfDollar < 0) {
            partBeforeDollar = monitorData;
            queryString = "";
        } else {
            partBeforeDollar = monitorData.substring(0, indexOfDollar);
            queryString = monitorData.substring(indexOfDollar);
        }


        // an ampersand before the dollar sign means the application is given
        // as a query string parameter and the whole monitorData is the query string

        if (partBeforeDollar.indexOf('&') != -1) {
            this.app = decodeParameter(request.getQueryStringParameters().getParameter("app"), debug);
            // In this form the option parser never runs, so cookies, referer and visit id stay
            // null.
            queryString = monitorData;
            return;
        }


        /* Otherwise the part before the dollar sign is a semicolon separated list of options */
        parseCORSOptions(partBeforeDollar, state, debug);
    }

    private void parseCORSOptions(String options, UemState state, boolean debug) {
        // The prefixes include the equals sign, so an option whose name merely starts with the
        // cookie name does not match.
        final String sessionCookiePrefix = state.getUemConfig().getSessionCookieName() + "=";
        final String latencyCookiePrefix = state.getUemConfig().getLatencyCookieName() + "=";

        StringTokenizer tokenCollection = new StringTokenizer(options, ";");

        // Options are checked in order: session cookie, latency cookie, referer, app, visit id.
        // The first matching prefix wins; a repeated option overwrites the earlier value, and
        // tokens matching no prefix are ignored.
        while (tokenCollection.hasMoreTokens()) {

            String token = tokenCollection.nextToken();
            if (token.startsWith(sessionCookiePrefix)) {
                sessionCookieProvided = true;
                // The literal value "null" sets the provided flag but leaves the cookie null,
                // which getSessionCookie then returns as an empty string.
                if(!token.equals(state.getUemConfig().getSessionCookieName() + "=null")) {
                    sessionCookie = decodeParameter(token.substring(sessionCookiePrefix.length()), debug);
                }
                continue;
            }

            if (token.startsWith(latencyCookiePrefix)) {
                latencyCookie = decodeParameter(token.substring(latencyCookiePrefix.length()), debug);
                continue;
            }

            // Referer and visit id keys are matched case-insensitively, while cookie names and
            // "app" are case-sensitive.
            if (token.toLowerCase().startsWith("referer=")) {
                referer = decodeParameter(token.substring("referer=".length()), debug);
                continue;
            }

            if (token.startsWith("app")) {
                // Skips "app" plus one separator character, so "app=x" yields "x".
                app = decodeParameter(token.substring("app".length() + 1), debug);
                continue;
            }

            if (token.toLowerCase().startsWith("visitid=")) {
                visitId = decodeParameter(token.substring("visitid=".length()), debug);
                continue;
            }
        }
    }

    public String getQueryString() {
        return queryString;
    }

    public boolean hasSessionCookie() {
        return (sessionCookieProvided);
    }

    public String getSessionCookie() {
        return (sessionCookie == null) ? "" : sessionCookie;
    }

    public String getLatencyCookie() {
        return StringUtils.nullToEmpty(latencyCookie);
    }

    public String getReferer() {
        return referer;
    }

    public String getApplicationName() {
        return app;
    }
}
