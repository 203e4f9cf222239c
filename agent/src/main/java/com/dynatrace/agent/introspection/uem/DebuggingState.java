/*
 * Decides per request which debug behaviours apply: createDebuggingState is the entry point,
 * reading the configuration's debugging-state entry and matching it against the client IP and the
 * session taken from the state cookie. On a match the flags come from the config; otherwise all
 * four are false. Both paths also record whether the request carries the debug agent cookie, which
 * shouldDeliverDebugAgent combines with the config flag.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.statecookie.StateCookie;

/**
 * Per-request debug flags taken from the config when client IP and session match it.
 */
public class DebuggingState {

    /**
     * Kept private so callers read it only through shouldDeliverDebugAgent, which also accounts
     * for the cookie.
     */
    private final boolean deliverDebugAgent;
    public final boolean debugPageEnabledOnBeaconURI;
    public final boolean isDebugSendEmptyJavaScriptAgent;
    public final boolean isDebugBeaconResponseBP4;
    /**
     * Stored apart from deliverDebugAgent, so toString shows only the config-derived delivery
     * flag.
     */
    private final boolean hasDebugAgentCookie;

    /**
     * With no request, no config, or no match, only the debug agent cookie can enable debugging.
     */
    public static DebuggingState createDebuggingState(UemServletRequestWrapperInterface request, UemConfiguration uemConfig) {
        if(request == null || uemConfig == null) {
            return new DebuggingState(request);
        }

        UemDebuggingStateConfig debuggingStateConfig = uemConfig.getUemDebuggingState();
        if(UemIntrospectionHelper.isDebug()) {
            Logger.logDebug("uem       ", "checking uemDebuggingState");
        }

        // A configuration without a debugging-state entry leaves every config flag off.
        if(debuggingStateConfig == null) {
            return new DebuggingState(request);
        }

        if(UemIntrospectionHelper.isDebug()) {
            Logger.logDebugF("uem       ", "found uemDebuggingState: %s", debuggingStateConfig);
        }

        String clientIp = request.getRemoteIP();
        // Both IP and session are passed to the config, which alone decides whether they match.
        String sessionId = getSessionId(request);
        if(debuggingStateConfig.matches(clientIp, sessionId)) {
            if(UemIntrospectionHelper.isDebug()) {
                Logger.logDebugF("uem       ", "debugging state matches clientIP '%s' and sessionId '%s'", clientIp, sessionId);
            }
            return new DebuggingState(debuggingStateConfig, request);
        }

        return new DebuggingState(request);
    }

    private static String getSessionId(UemServletRequestWrapperInterface request) {
        // A fresh StateCookie parses the raw state cookie value on each call, and only its session
        // part is returned.
        StateCookie stateCookie = new StateCookie();
        stateCookie.setCookieValue(request.getStateCookie());
        return stateCookie.getSession();
    }

    /**
     * All four config-derived flags are false; only the cookie check reads the request.
     */
    private DebuggingState(UemServletRequestWrapperInterface request) {
        this(false, false, false, false, hasDebugAgentCookie(request) );
    }

    /**
     * For example, a config with both isDebugSendEmptyJavaScriptAgent and isDebugJavaScriptAgent
     * true gives deliverDebugAgent false, though a debug agent cookie can still force delivery.
     */
    private DebuggingState(UemDebuggingStateConfig config, UemServletRequestWrapperInterface request) {
        // Sending the empty agent excludes delivering the debug agent.
        this(config.isDebugSendEmptyJavaScriptAgent ? false : config.isDebugJavaScriptAgent,
                config.isDebugPageEnabledOnBeaconURI, config.isDebugSendEmptyJavaScriptAgent,
                config.isDebugBeaconResponseBP4, hasDebugAgentCookie(request) );
    }

    /**
     * Public, so callers can set every flag directly without a request or config.
     */
    public DebuggingState(boolean deliverDebugAgent, boolean debugPageEnabledOnBeaconURI, boolean isDebugSendEmptyJavaScriptAgent, boolean isDebugBeaconResponseBP4, boolean hasDebugAgentCookieOnRequest) {
        this.deliverDebugAgent = deliverDebugAgent;
        this.debugPageEnabledOnBeaconURI = debugPageEnabledOnBeaconURI;
        this.isDebugSendEmptyJavaScriptAgent = isDebugSendEmptyJavaScriptAgent;
        this.isDebugBeaconResponseBP4 = isDebugBeaconResponseBP4;
        this.hasDebugAgentCookie = hasDebugAgentCookieOnRequest;
    }

    public boolean shouldDeliverDebugAgent() {
        // The debug agent cookie alone forces delivery, even when config does not ask for it.
        return this.deliverDebugAgent || this.hasDebugAgentCookie ;
    }

    @Override
    public String toString() {
        // The cookie flag is left out, so this can show false delivery while
        // shouldDeliverDebugAgent returns true.
        return String.format("deliverDebugAgent: %b, debugPageEnabledOnBeaconURI: %b, isDebugSendEmptyJavaScriptAgent: %b, isDebugBeaconResponseBP4: %b", deliverDebugAgent, debugPageEnabledOnBeaconURI, isDebugSendEmptyJavaScriptAgent, isDebugBeaconResponseBP4);
    }


    private static boolean hasDebugAgentCookie(UemServletRequestWrapperInterface request) {
        if(request != null) {
            // Only the value "true", in any case, counts; a null request yields false.
            final String debugCookie = request.getRequestCookies().get("dtUseDebugAgent");
            return debugCookie != null && "true".equalsIgnoreCase(debugCookie);
        }
        return false;
    }
}
