package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONObject;

/**
 * Decides injection from the User-Agent header. As a whitelist it injects only for matching
 * browsers; as a blacklist it injects unless a browser matches.
 */
public final class BrowserInjectionSettingsV2
    extends AbstractInjectionSettings<UemServletRequestWrapperInterface> {

    private final BrowserMatcherV2[] browserMatchers;


    public BrowserInjectionSettingsV2(final BrowserMatcherV2[] browserMatchers, final boolean whitelist) {
        super(whitelist);
        // A null array is replaced with an empty one, so decideInjection can read length without a
        // null check.
        this.browserMatchers = browserMatchers == null ? new BrowserMatcherV2[0] : browserMatchers;
    }

    @Override
    protected boolean decideInjection(final boolean isDebug, final UemServletRequestWrapperInterface request) {
        // With no request, or no UA or matchers below, a whitelist refuses injection and a
        // blacklist allows it.
        if (request == null) {
            return !isWhiteList();
        }

        final String userAgent = request.getRequestHeader("user-agent");

        // early exit - no browserMatchers configured, no UA present, or both?
        if (this.browserMatchers.length == 0 || StringUtils.isNullOrEmpty(userAgent)) {
            return isWhiteList()
                ? false
                : true;
        }

        return shouldInjectBasedOnBrowserInternal(userAgent, isDebug);
    }

    private boolean shouldInjectBasedOnBrowserInternal(final String userAgent, final boolean isDebug) {
        // The first matching browser decides the result; later matchers are not checked.
        for (final BrowserMatcherV2 browserMatcher : browserMatchers) {
            if (isDebug) {
                logDebug("Checking User-Agent '" + userAgent + "' against '" + browserMatcher + "'");
            }
            if (browserMatcher.matches(userAgent, isDebug)) {
                if (isDebug) {
                    logDebug("User-Agent '" + userAgent + "' matches '" + browserMatcher + "'");
                }
                // if this is a white-list, we have found the matching browser for UA, therefore we will inject.
                // if not, the matching browser means that we will not inject
                return isWhiteList();
            }
        }

        // if no match was found, and this is a white list, we will not inject.
        // if not, there was no match found, therefore we will inject
        return isWhiteList()
            ? false
            : true;

    }

    protected void logDebug(final String msg) {
        Logger.logDebug("uem       ", msg);
    }

    /**
     * @return the browserMatchers
     */
    public BrowserMatcherV2[] getBrowserMatchers() {
        return browserMatchers;
    }

    static BrowserInjectionSettingsV2 fromJson(final JSONObject jsonObject) {
        final boolean whitelist = jsonObject.queryBoolean("browserWhitelist", false);

        final JSONObject.JSONArray browserMatchers = jsonObject.queryJSONArray("browserMatcherV2");
        // Without any browserMatcherV2 entries no settings object is created, and null is returned
        // instead of an empty whitelist/blacklist.
        if (browserMatchers == null || browserMatchers.size() == 0) {
            return null;
        }

        int cnt = 0;

        final BrowserMatcherV2[] matchers = new BrowserMatcherV2[browserMatchers.size()];
        for (final Object object : browserMatchers) {
            // Every array element must be a JSON object, otherwise the cast throws
            // ClassCastException.
            final JSONObject browserMatcherObject = (JSONObject) object;

            matchers[cnt] = BrowserMatcherV2.fromJSON(browserMatcherObject);

            ++cnt;
        }

        return new BrowserInjectionSettingsV2(matchers, whitelist);
    }

    @Override
    protected String getLoggingDescription(final UemServletRequestWrapperInterface request) {
        // The request is not null-checked here, unlike decideInjection.
        return String.format("browser : %s", request.getRequestHeader("user-agent"));
    }
}
