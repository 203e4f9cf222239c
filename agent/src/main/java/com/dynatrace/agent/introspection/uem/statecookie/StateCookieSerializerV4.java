/*
 * Writes and reads the v4 state cookie text, "v_4" followed by "_key_value" pairs. Each key and
 * value is dash-encoded, so '_' inside them cannot break the pairing. serialize writes the same
 * fields as v3 in the same order. deserialize hands each decoded pair to an anonymous handler that
 * sets the matching StateCookie field.
 */
package com.dynatrace.agent.introspection.uem.statecookie;

import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.uem.MobileAdk;
import com.dynatrace.agent.introspection.uem.OverloadState;
import com.dynatrace.agent.util.DashEncoding;
import com.dynatrace.agent.util.LongUtils;
import com.dynatrace.agent.util.StringUtils;

import java.io.UnsupportedEncodingException;

/**
 * State cookie (de)serializer that implements v4.
 */
public class StateCookieSerializerV4 implements StateCookieSerializer {

    @Override
    public String serialize(final StateCookie stateCookie, final StateCookieSerializationPurpose purpose)
        throws UnsupportedEncodingException {
        // The "v_4" prefix is itself a pair, key "v" and value "4", which deserialize skips.
        // Because of that, an empty cookie needs no padding, unlike v3.
        final StringBuilder result = new StringBuilder("v_4");

        if (stateCookie.getServerId() != Constants.ANY_SERVER_ID) {
            appendV4(result, "srv", Integer.toString(stateCookie.getServerId()));
        }

        appendV4IfNotEmpty(result, "sn", stateCookie.getSession());

        appendV4IfNotEmpty(result, "mvisitor", stateCookie.getMobileVisitor());

        appendV4IfNotEmpty(result, "msn", stateCookie.getMobileSession());

        if (stateCookie.havePercentage()) {
            appendV4(result, "perc", "" + stateCookie.getPercentageMilliperc());
        }

        if ((stateCookie.getOverloadState() != OverloadState.UNKNOWN)
                && (stateCookie.getOverloadState() != null)) {
            appendV4(result, "ol", stateCookie.getOverloadState().getCookieVal());
        }

        if (stateCookie.getMultiplicity() != 0) {
            appendV4(result, "mul", "" + stateCookie.getMultiplicity());
        }

        for (final StateCookieApplication app : stateCookie.getStateCookieApplications()) {
            // The "app:" prefix is encoded together with the id as one key. This is why
            // deserialize decodes the whole key before testing startsWith("app:").
            result.append('_').append(DashEncoding.encode("app:" + app.cookieAppId)).append('_')
                .append(app.appState.ch);
        }

        for (final StateCookieResourceCapturingState rcs : stateCookie.getResourceCapturingStates()) {
            result.append('_').append(DashEncoding.encode("rcs:" + rcs.key)).append('_').append(rcs.state);
        }

        for (final StateCookieEntry unknown : stateCookie.getUnknownEntries()) {
            appendV4(result, unknown.key, unknown.value);
        }

        return result.toString();
    }

    @Override
    public void deserialize(final String input, final StateCookie stateCookie)
        throws UnsupportedEncodingException {
        // The prefix check does not require a following '_'. It only guards against input of
        // another version, and the tokenizer then parses the whole string.
        if (!input.startsWith("v_4")) {
            // not v4?
            return;
        }
        StringUtils.tokenizeKeyValuePairs(input, '_', '_', new StringUtils.KeyValueTokenHandler() {

            @Override
            public void handle(String key, String value) {
                // Keys and values are decoded before dispatch, so the key comparisons and the
                // substring(4) calls below work on the plain text.
                key = DashEncoding.decode(key);
                value = DashEncoding.decode(value);

                if ("v".equals(key)) {
                    // ignore the version token
                } else if ("srv".equals(key)) {
                    try {
                        stateCookie.setServerId(Integer.parseInt(value));
                    } catch (final NumberFormatException e) {
                        // ignore invalid value
                    }
                } else if ("sn".equals(key)) {
                    stateCookie.setSession(value);
                } else if ("mvisitor".equals(key)) {
                    if (MobileAdk.isValidMobileVisitToken(value)) {
                        stateCookie.setMobileVisitor(value);
                    }
                } else if ("msn".equals(key)) {
                    if (MobileAdk.isValidMobileVisitToken(value)) {
                        stateCookie.setMobileSession(value);
                    }
                } else if (key.equals("perc")) {
                    stateCookie.setPercentageMilliperc(
                        LongUtils.tryParse(value, stateCookie.getPercentageMilliperc()));
                } else if (key.equals("ol")) {
                    stateCookie.setOverloadState(OverloadState.fromString(value));
                } else if (key.equals("mul")) {
                    // As with "perc", the current multiplicity is the fallback, so a bad number
                    // keeps the earlier value.
                    stateCookie.setMultiplicity(LongUtils.tryParse(value, stateCookie.getMultiplicity()));
                } else if (key.startsWith("app:")) {
                    stateCookie.addApplicationState(key.substring(4), value);
                } else if (key.startsWith("rcs:")) {
                    stateCookie.addResourceCapturingState(key.substring(4), value);
                } else if (StateCookieUtils.isValidKey(key)) {
                    stateCookie.addUnknownEntry(key, value);
                }

            }
        });
    }

    private static void appendV4(final StringBuilder buf, final String key, final String value)
        throws UnsupportedEncodingException {
        buf.append('_').append(DashEncoding.encode(key)).append('_').append(DashEncoding.encode(value));
    }

    private static void appendV4IfNotEmpty(final StringBuilder buf, final String token, final String value)
        throws UnsupportedEncodingException {
        // Unlike v3, both null and empty values are skipped, so an empty session is not written to
        // the v4 cookie.
        if (!StringUtils.isNullOrEmpty(value)) {
            appendV4(buf, token, value);
        }
    }

}
