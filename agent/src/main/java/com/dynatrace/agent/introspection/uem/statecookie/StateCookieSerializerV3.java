/*
 * Writes and reads the v3 state cookie text, a "=3" marker followed by "=key=value" pairs.
 * serialize emits the server id, session, mobile tokens, percentage, overload state and
 * multiplicity, then the application, resource-capturing and unknown entries. Values go through
 * URL encoding. deserialize splits on '=' and walks the pairs, dispatching each known key to a
 * StateCookie setter, so one encoding has to match the other for a round trip.
 */
package com.dynatrace.agent.introspection.uem.statecookie;

import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.uem.MobileAdk;
import com.dynatrace.agent.introspection.uem.OverloadState;
import com.dynatrace.agent.util.LongUtils;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.URIUtils;

import java.io.UnsupportedEncodingException;

/**
 * State cookie (de)serializer that implements v3.
 */
public class StateCookieSerializerV3 implements StateCookieSerializer {

    @Override
    public String serialize(final StateCookie stateCookie, final StateCookieSerializationPurpose purpose)
        throws UnsupportedEncodingException {
        // Every entry adds '=' before its key and before its value, so the '=' after "3" belongs
        // to the first entry.
        final StringBuilder result = new StringBuilder("=3");

        // The server id is written only when it differs from the ANY_SERVER_ID wildcard, so a
        // missing "srv" reads back as no specific server.
        if (stateCookie.getServerId() != Constants.ANY_SERVER_ID) {
            appendV3(result, "srv", Integer.toString(stateCookie.getServerId()));
        }

        appendV3IfNotEmpty(result, "sn", stateCookie.getSession());

        appendV3IfNotEmpty(result, "mvisitor", stateCookie.getMobileVisitor());

        appendV3IfNotEmpty(result, "msn", stateCookie.getMobileSession());

        if (stateCookie.havePercentage()) {
            appendV3(result, "perc", "" + stateCookie.getPercentageMilliperc());
        }

        if ((stateCookie.getOverloadState() != OverloadState.UNKNOWN)
                && (stateCookie.getOverloadState() != null)) {
            appendV3(result, "ol", stateCookie.getOverloadState().getCookieVal());
        }

        if (stateCookie.getMultiplicity() != 0) {
            appendV3(result, "mul", "" + stateCookie.getMultiplicity());
        }

        // Only the application id is URL-encoded here; appState.ch is written as is.
        for (final StateCookieApplication app : stateCookie.getStateCookieApplications()) {
            result.append("=app:");
            result.append(URIUtils.encodeURL(app.cookieAppId));
            result.append('=');
            result.append(app.appState.ch);
        }

        for (final StateCookieResourceCapturingState rcs : stateCookie.getResourceCapturingStates()) {
            result.append("=rcs:");
            result.append(URIUtils.encodeURL(rcs.key));
            result.append('=');
            result.append(rcs.state);
        }

        // Unknown entries go through appendV3, which URL-encodes the value but not the key.
        for (final StateCookieEntry unknown : stateCookie.getUnknownEntries()) {
            appendV3(result, unknown.key, unknown.value);
        }

        // An empty cookie would be just "=3", which deserialize rejects because it requires the
        // "=3=" prefix. Appending '=' makes it "=3=" so it still reads back as v3.
        if (result.length() == 2) { // we have only the "=3" parameter, no entry with at least a single '=' char
            result.append('=');
        }

        return result.toString();
    }

    @Override
    public void deserialize(final String input, final StateCookie stateCookie) throws UnsupportedEncodingException {
        if (!input.startsWith("=3=")) {
            // not v3?
            return;
        }
        // Tokens 0 and 1 hold the part before the first '=' and the version, so pairs start at
        // index 2. The bound tokens.length - 1 drops a trailing key that has no value.
        final String[] tokens = StringUtils.split(input, '=');
        for (int i = 2; i < tokens.length - 1; i += 2) {
            final String key = tokens[i];
            final String value = URIUtils.decodeURL(tokens[i + 1]);

            if (key.equals("srv")) {
                try {
                    stateCookie.setServerId(Integer.parseInt(value));
                } catch (final NumberFormatException e) {
                    // ignore invalid value
                }
            } else if (key.equals("sn")) {
                stateCookie.setSession(value);
            } else if (key.equals("mvisitor")) {
                if (MobileAdk.isValidMobileVisitToken(value)) {
                    stateCookie.setMobileVisitor(value);
                }
            } else if (key.equals("msn")) {
                if (MobileAdk.isValidMobileVisitToken(value)) {
                    stateCookie.setMobileSession(value);
                }
            } else if (key.equals("perc")) {
                // The current value is passed as the fallback to tryParse, so an unparsable "perc"
                // or "mul" leaves the earlier value in place.
                stateCookie.setPercentageMilliperc(
                    LongUtils.tryParse(value, stateCookie.getPercentageMilliperc()));
            } else if (key.equals("ol")) {
                stateCookie.setOverloadState(OverloadState.fromString(value));
            } else if (key.equals("mul")) {
                stateCookie.setMultiplicity(LongUtils.tryParse(value, stateCookie.getMultiplicity()));
            } else if (key.startsWith("app:")) {
                // The key token was not decoded with the value, so the id after "app:" is
                // URL-decoded here. This mirrors the encoding in serialize.
                final String app = URIUtils.decodeURL(key.substring(4));
                stateCookie.addApplicationState(app, value);
            } else if (key.startsWith("rcs:")) {
                final String resourceKey = URIUtils.decodeURL(key.substring(4));
                stateCookie.addResourceCapturingState(resourceKey, value);
            } else if (StateCookieUtils.isValidKey(key)) {
                stateCookie.addUnknownEntry(URIUtils.decodeURL(key), value);
            }
        }
    }

    private static void appendV3(final StringBuilder buf, final String key, final String value)
        throws UnsupportedEncodingException {
        buf.append('=');
        buf.append(key);
        buf.append('=');
        buf.append(URIUtils.encodeURL(value));
    }

    private static void appendV3IfNotEmpty(final StringBuilder buf, final String key, final String value)
        throws UnsupportedEncodingException {
        // Only null is skipped. An empty string is still written as a key with an empty value.
        if (value != null) {
            appendV3(buf, key, value);
        }
    }

}
