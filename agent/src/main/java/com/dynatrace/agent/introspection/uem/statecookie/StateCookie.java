/*
 * Holds the parsed contents of the session state cookie: a session id or a mobile visitor and
 * session pair, a server id, per-application states, percentage and overload data,
 * resource-capturing states and unrecognized key-value entries. setCookieValue resets the identity
 * data and lets the serializer chosen by the incoming value's prefix fill the object through its
 * public setters and add methods. serialize and createSetCookieResponseHeaderValue write the
 * contents back in the format fixed at construction, which can differ from the one detected on
 * input. A flag read by shouldBePutOntoResponse is raised when the formats differ, when a new
 * application or a changed server id is recorded, or when percentage and overload data are first
 * filled, telling callers to send the cookie again. Nothing here is synchronized, and the list
 * getters return the internal lists themselves.
 */
package com.dynatrace.agent.introspection.uem.statecookie;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.MobileAdk;
import com.dynatrace.agent.introspection.uem.OverloadState;
import com.dynatrace.agent.introspection.uem.ResourceCapturingSettings;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class StateCookie {

	public StateCookie() {
		this(SessionStateFormat.getFallback(), "dtCookie");
	}

	public StateCookie(SessionStateFormat sessionStateFormat, String sessionCookieName) {
		this.sessionStateFormat = sessionStateFormat;
		this.sessionCookieName = sessionCookieName;
	}

	/**
	 * Resets identity and application data only; percentage, overload state, multiplicity, unknown
	 * entries and resource-capturing states keep their values across a later setCookieValue call.
	 */
	private void clear() {
		session = null;
		mobileVisitor = null;
		mobileSession = null;
		apps.clear();
		serverId = Constants.ANY_SERVER_ID;
	}

	public void setCookieValue(String value) {
		setCookieValue(value, true);
	}

	/**
	 * With preserveExistingSession true, a non-empty session id held before the call wins over the
	 * one in the cookie. A null or empty value returns right after clear, so even the old session
	 * id is dropped and the response flag is left as it was. Otherwise the flag is assigned at the
	 * end, so a flag raised while parsing, for example by setServerId, ends up false when the
	 * detected and configured formats match.
	 */
	public void setCookieValue(String value, boolean preserveExistingSession) {
		final String oldSessionId = session;
		clear();

		if (StringUtils.isNullOrEmpty(value)) {
			return;
		}

		final SessionStateFormat currentFormat = SessionStateFormat.fromCookieValue(value);
		try {
			// The serializer calls back into this object; setSession ignores ids rejected by
			// StateCookieUtils.isValidSession.
			currentFormat.getSerializer().deserialize(value, this);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available
		}

		// preserve existing session
		if (!StringUtils.isNullOrEmpty(oldSessionId) && preserveExistingSession) {
			session = oldSessionId;
		}

		shouldBePutOntoResponse = (currentFormat != sessionStateFormat);
	}

	/**
	 * Used while parsing: empty names are skipped and a missing or unknown state string becomes
	 * NEW. Unlike addApplicationInfo it appends duplicates and does not raise the response flag.
	 */
	public void addApplicationState(String name, String stateString) {
		if (name.length() == 0) {
			return;
		}

		apps.add(new StateCookieApplication(name, ApplicationSessionState.fromString(stateString)));
	}

	/**
	 * Any UnsupportedEncodingException from the serializer makes this return an empty string.
	 */
	public String serialize(StateCookieSerializationPurpose purpose) {
		try {
			return StateCookieUtils.validate(getSessionStateFormat().getSerializer().serialize(this, purpose));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available
		}

		return "";
	}

	private String session;
	private String mobileVisitor;
	private String mobileSession;
	/**
	 * Null means no percentage has been set yet; meanwhile getPercentageMilliperc reports 100000,
	 * that is 100 percent in milliperc, and havePercentage reports false.
	 */
	private Long adaptiveVisitPercentageMilliperc = null;
	/**
	 * UNKNOWN marks overload data as not yet filled; prepareForPercentage fills it only in that
	 * state.
	 */
	private OverloadState overloadState = OverloadState.UNKNOWN;
	/**
	 * Zero stands for unset, and getMultiplicity returns this value as it is, 0 included.
	 */
	private long multiplicity = 0;

	/**
	 * Application entries in insertion order; addApplicationInfo keeps one entry per id,
	 * addApplicationState does not.
	 */
	private final List<StateCookieApplication> apps = new ArrayList<StateCookieApplication>();
	/**
	 * The first value stored for a key wins; later values for the same key are ignored.
	 */
	private final List<StateCookieEntry> unknowns = new ArrayList<StateCookieEntry>();
	private final List<StateCookieResourceCapturingState> resourceCapturingStates = new ArrayList<StateCookieResourceCapturingState>();

	/**
	 * ANY_SERVER_ID means no server id, and the legacy serializer then writes no 'id$' prefix.
	 */
	private int serverId = Constants.ANY_SERVER_ID;

	private boolean shouldBePutOntoResponse = false;

	/**
	 * Fixed at construction; this format, not the one detected on input, decides how serialize
	 * writes the cookie.
	 */
	private final SessionStateFormat sessionStateFormat;
	private final String sessionCookieName;

	/**
	 * An invalid id is ignored and the previous value stays, which may be null after clear.
	 */
	public void setSession(String session) {
		if (StateCookieUtils.isValidSession(session)) {
			this.session = session;
		}
	}

	public void clearSession() {
		this.session = null;
	}

	public String getSession() {
		return session;
	}

	/**
	 * Raises the response flag only on an actual change: 5 to 5 leaves it alone, 5 to 7 sets it.
	 */
	public void setServerId(int newServerId) {
		if (newServerId != serverId) {
			putOntoResponse();
		}

		serverId = newServerId;
	}

	public int getServerId() {
		return serverId;
	}

	/**
	 * Both mobile fields are replaced together, and only when MobileAdk.isValid reports true.
	 */
	public void setMobileAdk(MobileAdk mobileAdk) {
		if (mobileAdk.isValid()) {
			this.mobileVisitor = mobileAdk.getMobileVisitor();
			this.mobileSession = mobileAdk.getMobileSession();
		}
	}

	/**
	 * A mobile visitor without a mobile session does not count as a session.
	 */
	public boolean hasAnySession() {
		return !StringUtils.isNullOrEmpty(mobileSession) || !StringUtils.isNullOrEmpty(session);
	}

	public boolean havePercentage() {
		return adaptiveVisitPercentageMilliperc != null;
	}

	public long getPercentageMilliperc() {
		if (adaptiveVisitPercentageMilliperc != null) {
			return adaptiveVisitPercentageMilliperc;
		} else {
			return 100000L;
		}
	}

	public void setPercentageMilliperc(long value) {
		adaptiveVisitPercentageMilliperc = Long.valueOf(value);
	}

	public OverloadState getOverloadState() {
		return overloadState;
	}

	public void setOverloadState(OverloadState overloadState) {
		this.overloadState = overloadState;
	}

	public long getMultiplicity() {
		if (multiplicity != 0) {
			return multiplicity;
		} else {
			return 0L;
		}
	}

	public void setMultiplicity(long value) {
		multiplicity = Long.valueOf(value);
	}

	/**
	 * Uses the HTTP response form, so for the legacy formats the text includes the server id and
	 * the application list.
	 */
	@Override
	public String toString() {
		return serialize(StateCookieSerializationPurpose.HTTPRESPONSE);
	}

	public SessionStateFormat getSessionStateFormat() {
		return sessionStateFormat;
	}

	public String getSessionCookieName() {
		return sessionCookieName;
	}

	/**
	 * Returns the internal list, so changes made by callers alter what gets serialized.
	 */
	public List<StateCookieApplication> getStateCookieApplications() {
		return apps;
	}

	public String getMobileVisitor() {
		return mobileVisitor;
	}

	public String getMobileSession() {
		return mobileSession;
	}

	public void setMobileVisitor(String mobileVisitor) {
		this.mobileVisitor = mobileVisitor;
	}

	public void setMobileSession(String mobileSession) {
		this.mobileSession = mobileSession;
	}

	public List<StateCookieEntry> getUnknownEntries() {
		return unknowns;
	}

	/**
	 * Keys are compared with StringUtils.isEqual; a repeated key does not overwrite the stored
	 * value.
	 */
	public void addUnknownEntry(String key, String value) {
		for (StateCookieEntry entry : unknowns) {
			if (StringUtils.isEqual(key, entry.key)) {
				return;
			}
		}

		unknowns.add(new StateCookieEntry(key, value));
	}

	public List<StateCookieResourceCapturingState> getResourceCapturingStates() {
		return resourceCapturingStates;
	}

	/**
	 * Linear search by key; returns null when no entry matches.
	 */
	public StateCookieResourceCapturingState getResourceCapturingState(String key) {
		for (StateCookieResourceCapturingState entry : resourceCapturingStates) {
			if (StringUtils.isEqual(key, entry.key)) {
				return entry;
			}
		}

		return null;
	}

	/**
	 * Null or empty states are dropped and an existing key keeps its first state; no path here
	 * raises the response flag.
	 */
	public void addResourceCapturingState(String key, String state) {
		if (StringUtils.isNullOrEmpty(state)) {
			return;
		}

		for (StateCookieResourceCapturingState entry : resourceCapturingStates) {
			if (StringUtils.isEqual(key, entry.key)) {
				return;
			}
		}

		resourceCapturingStates.add(new StateCookieResourceCapturingState(key, state));
	}

	public void addApplicationInfo(ApplicationConfiguration applicationConfiguration, ApplicationSessionState newState, boolean debug) {
		if(applicationConfiguration == null) throw new IllegalArgumentException("null is not allowed as applicationConfiguration!");
		addApplicationInfo(applicationConfiguration.getApplicationIdForCookie(debug), newState, debug);
	}

	/**
	 * An existing entry is updated in place without raising the response flag; only a new entry
	 * triggers putOntoResponse. A null cookieAppId never equals a stored id, so it reaches the
	 * StateCookieApplication constructor, which throws IllegalArgumentException.
	 */
	public void addApplicationInfo(String cookieAppId, ApplicationSessionState newState, boolean debug) {
		for (StateCookieApplication app : apps) {
			if (app.cookieAppId.equals(cookieAppId)) {
				// Existing Entry
				app.appState = newState;
				return;
			}
		}

		if (debug) {
			Logger.logDebugF("uem       ", "adding application state '%s' with value '%s' to stateCookie", cookieAppId, newState);
		}

		// not found, thus add it
		apps.add(new StateCookieApplication(cookieAppId, newState));

		putOntoResponse();
	}


	/**
	 * Returns NEW when the configuration yields no cookie id or no entry matches, so an
	 * application seen for the first time reads as NEW, which isBlockingInjection counts as
	 * blocking.
	 */
	public ApplicationSessionState getApplicationInfo(ApplicationConfiguration applicationConfiguration, boolean debug) {
		if(applicationConfiguration == null) throw new IllegalArgumentException("null is not allowed as applicationConfiguration!");

		final String cookieAppId = applicationConfiguration.getApplicationIdForCookie(debug);
		if (debug) Logger.logDebugF("uem       ","getApplicationInfocookie appId: %s", cookieAppId);

		if (cookieAppId == null) {
			return ApplicationSessionState.NEW;
		}

		for (StateCookieApplication app : apps) {
			if (app.cookieAppId.equals(cookieAppId)) {
				return app.appState;
			}
		}

		return ApplicationSessionState.NEW;
	}


	/**
	 * Returns null when serialization yields null or empty text. Otherwise it builds name=value;
	 * Path=/ and appends Domain with a leading dot, SameSite and secure only as given, SameSite
	 * and secure coming from the application configuration. Example: name dtCookie, value abc,
	 * domain host and secure set give 'dtCookie=abc; Path=/; Domain=.host; secure'.
	 */
	public String createSetCookieResponseHeaderValue(ApplicationConfiguration app, String domain) {
		final String cookieValue = serialize(StateCookieSerializationPurpose.HTTPRESPONSE);
		if (StringUtils.isNullOrEmpty(cookieValue)) return null;

		domain = (!StringUtils.isNullOrEmpty(domain)) ? "." + domain : null;

		final StringBuilder builder = new StringBuilder(sessionCookieName + "=" + cookieValue + "; Path=/");
		if (domain!=null) builder.append("; Domain=" + domain);
		SerializationConstants.SameSiteCookieAttribute sameSiteCookieAttribute = app != null ? app.sameSiteCookieAttribute : null;
		if (sameSiteCookieAttribute != null) builder.append("; SameSite=").append(sameSiteCookieAttribute.getCookieAttributeValue());
		boolean secureStateCookie = app != null ? app.secureStateCookie : false;
		if (secureStateCookie) builder.append("; secure");

		return builder.toString();
	}

	/**
	 * triggers the Statecookie to be put onto the response (again)
	 * this is reasonable, if the values of the StateCookie have been changed and therefore the client should be informed, as well
	 *
	 * note: it is OK to call this method multiple times
	 */
	public void putOntoResponse() {
		shouldBePutOntoResponse = true;
	}

	public boolean shouldBePutOntoResponse() {
		return shouldBePutOntoResponse;
	}

	/**
	 * Fills percentage and overload data only for formats that hold key-value pairs and only when
	 * an application is given; values already set are left untouched, and each fill raises the
	 * response flag.
	 */
	public void prepareForPercentage(UemConfiguration uemConfig, ApplicationConfiguration app, boolean debug) {
	    if(debug) Logger.logDebugF("uem       ","UemUtils.prepareSessionStateForPercentage(app: %s)", app);
		if (!sessionStateFormat.isCapableOfStoringKeyValuePairs() || app == null) {
		    if(debug) Logger.logDebug("uem       ","UemUtils.prepareSessionStateForPercentage - discontinuing, since either no percentage-carrying cookie-format is in place, or application is null");
			return;
		}

		if (!havePercentage()) {
			setPercentageMilliperc(app.getOverloadPrevention(uemConfig).getPercentageMilliperc());
			putOntoResponse();

		}
		// A verdict of -1 sets only the overload state; any other verdict is also stored as the
		// multiplicity, so verdict 3 gives multiplicity 3.
		if (getOverloadState() == OverloadState.UNKNOWN) {
			final int verdict = app.getOverloadPrevention(uemConfig).getVerdict();
			setOverloadState(OverloadState.fromVerdict(verdict));
			if (verdict != -1) {
				setMultiplicity(verdict);
			}

			putOntoResponse();
		}
	}

	/**
	 * Adds a state for each configured resource-capturing key that the cookie lacks, taking the
	 * state from the settings, while existing keys keep theirs. It returns early when no settings
	 * exist for the application or the format cannot hold key-value pairs, and it never raises the
	 * response flag.
	 */
	public void prepareForResourceCapturing(UemConfiguration uemConfig, String applicationId, boolean debug) {
		final ResourceCapturingSettings resourceCapturingSettings = uemConfig.getUemVolatileSettings().getResourceCapturingSettings(applicationId, debug);
		if(resourceCapturingSettings == null) {
			if(debug) Logger.logDebugF("uem       ","UemUtils.prepareSessionStateForResourceCapturing - discontinuing, since no resource capturing is available");
			return;
		}
		if (!sessionStateFormat.isCapableOfStoringKeyValuePairs()) {
		    if(debug) Logger.logDebugF("uem       ","UemUtils.prepareSessionStateForResourceCapturing - discontinuing, since session state format '%s' is not capable of storing key-value pairs", sessionStateFormat);
			return;
		}

		for(String key : resourceCapturingSettings.getKeys()) {
			if(getResourceCapturingState(key) != null) continue;			
			final String newState = resourceCapturingSettings.getNewState(key);
			
			if(debug) Logger.logDebugF("uem       ","UemUtils.prepareSessionStateForResourceCapturing + adding resource capturing key '%s' with value %s to statecookie", key, newState);
			addResourceCapturingState(key, newState);
		}

	}
}
