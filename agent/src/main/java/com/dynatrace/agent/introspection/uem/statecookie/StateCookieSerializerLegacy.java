/*
 * Reads and writes the older cookie layout: an optional 'serverId$' prefix, then a session id or a
 * 'visitor_session' mobile pair, then optionally '|' and a list of alternating URL-encoded
 * application ids and state characters. When the constructor flag is true, serialize
 * Base64-encodes that list without padding. deserialize ignores the flag and accepts both forms,
 * taking a list that contains no '|' as encoded. For beacon and attachment output only the session
 * part is written.
 */
package com.dynatrace.agent.introspection.uem.statecookie;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.uem.MobileAdk;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.util.Base64;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.URIUtils;

import java.io.UnsupportedEncodingException;

public class StateCookieSerializerLegacy implements StateCookieSerializer {

	private final boolean applicationStateObfuscated;

	public StateCookieSerializerLegacy(boolean applicationStateObfuscated) {
		this.applicationStateObfuscated = applicationStateObfuscated;
	}

	public String serialize(StateCookie stateCookie, StateCookieSerializationPurpose purpose) throws UnsupportedEncodingException {
		if (purpose == StateCookieSerializationPurpose.BEACON || purpose == StateCookieSerializationPurpose.ATTACHMENT) {
			return getSessionOrMobile(stateCookie);
		}

		final String sessionOrMobile = getSessionOrMobile(stateCookie);

		// For a response with neither a session nor any application, null is returned.
		if (sessionOrMobile == null && stateCookie.getStateCookieApplications().isEmpty()) {
			return null;
		}

		final StringBuilder result = new StringBuilder();

		// Example: server id 7, session S and applications a ALLOWED and b BLOCKED give
		// '7$S|a|1|b|2' when the list is not encoded.
		if (stateCookie.getServerId() != Constants.ANY_SERVER_ID) {
			result.append(stateCookie.getServerId()).append('$');
		}

		result.append(getSessionOrMobile(stateCookie));

		if (!stateCookie.getStateCookieApplications().isEmpty()) {
			result.append('|');

			final String appListString = getAppListString(stateCookie);
			if (applicationStateObfuscated) {
				result.append(Base64.encodeStringNoPadding(appListString));
			} else {
				result.append(appListString);
			}
		}

		return result.toString();
	}

	/**
	 * The mobile pair is used only when both of its parts are non-empty; otherwise the plain
	 * session id is returned, which may be null.
	 */
	private static String getSessionOrMobile(StateCookie stateCookie) {
		if (!StringUtils.isNullOrEmpty(stateCookie.getMobileVisitor()) && !StringUtils.isNullOrEmpty(stateCookie.getMobileSession())) {
			return stateCookie.getMobileVisitor() + "_" + stateCookie.getMobileSession();
		}

		return stateCookie.getSession();
	}

	public void deserialize(final String value, StateCookie stateCookie) throws UnsupportedEncodingException {
		// A server id is split off only when the value splits into exactly two parts on '$'.
		// Integer.decode also accepts hex forms such as 0x1F. A non-numeric prefix sets
		// ANY_SERVER_ID, and the whole value, '$' included, is then parsed as the session part.
		String[] parts = StringUtils.split(value, '$');
		String pre = value;

		if (parts.length == 2) {
			try {
				stateCookie.setServerId(Integer.decode(parts[0]));
				pre = parts[1];
			} catch (NumberFormatException e) {
				stateCookie.setServerId(Constants.ANY_SERVER_ID);
			}
		}

		parts = StringUtils.split(pre, '|');
		// Text before the first '|' is the session part, and the rest is the application list.
		int pos = pre.indexOf('|');
		String newSession;
		if (pos < 0) {
			newSession = pre;
		} else {
			newSession = pre.substring(0, pos);
			// pre refers to programs list
			pre = pre.substring(pos + 1);
		}

		setSessionOrMobile(stateCookie, newSession);

		// An encoded list that is not valid Base64 decodes to null, and parsing ends with only the
		// session and server id set.
		if (pos >= 0) {
			// a list without separators is the obfuscated form
			if (pre.indexOf('|') < 0) {
				pre = deobfuscateApplListStr(pre);
				if (StringUtils.isNullOrEmpty(pre)) {
					return;
				}
			}

			// After the surrounding '|' are stripped, even indexes hold ids and the next element
			// holds their state; 'a|1|b' gives a ALLOWED and b NEW, since a missing state becomes
			// NEW.
			parts = StringUtils.split(StringUtils.strip(pre, '|'), '|');
			// now parts holds alternating application ids and states

			for (int i = 0; i < parts.length; i += 2) {
				// Empty ids, as produced by '||', are skipped together with the element after
				// them.
				if(parts[i].length() == 0) {
					continue;
				}

				stateCookie.addApplicationState(URIUtils.decodeURL(parts[i], false), i + 1 < parts.length ? parts[i + 1] : null);
			}
		}
	}

	/**
	 * Ids are URL-encoded here and URL-decoded again in deserialize.
	 */
	private static String getAppListString(StateCookie stateCookie) throws UnsupportedEncodingException {
		final StringBuilder buf = new StringBuilder();

		boolean first = true;
		for (StateCookieApplication app : stateCookie.getStateCookieApplications()) {
			if (first) {
				first = false;
			} else {
				buf.append('|');
			}

			buf.append(URIUtils.encodeURL(app.cookieAppId));
			buf.append('|');
			buf.append(app.appState.ch);
		}

		return buf.toString();
	}

	/**
	 * Malformed input is logged only in debug mode, and the null returned makes deserialize stop
	 * before the list is parsed.
	 */
	private static String deobfuscateApplListStr(String encoded) {
		try {
			return Base64.decodeStringNoPadding(encoded);
		} catch (IllegalArgumentException e) {
			if (UemIntrospectionHelper.isDebug()) {
				Logger.logDebug("uem       ","Malformed state cookie (invalid obfuscated string): " + encoded);
			}

			return null;
		} catch (ArrayIndexOutOfBoundsException e) {
			if (UemIntrospectionHelper.isDebug()) {
				Logger.logDebug("uem       ","Malformed state cookie (invalid obfuscated string): " + encoded);
			}

			return null;
		}
	}

	/**
	 * A value containing '_' is stored as a mobile pair only if both halves pass
	 * MobileAdk.isValidMobileVisitToken, and then the web session is cleared. If either half
	 * fails, nothing is set, so a session id containing '_' is never stored.
	 */
	private static void setSessionOrMobile(StateCookie stateCookie, String session) {
		int idx = session.indexOf('_');

		if (idx != -1) {
			String mVisitor = session.substring(0, idx);
			String mSession = session.substring(idx + 1);

			if (MobileAdk.isValidMobileVisitToken(mVisitor) && MobileAdk.isValidMobileVisitToken(mSession)) {
				stateCookie.setMobileVisitor(mVisitor);
				stateCookie.setMobileSession(mSession);
				stateCookie.clearSession();
			}
		} else {
			stateCookie.setSession(session);
		}
	}

}
