package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.introspection.uem.utils.DomainUtils;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.URIUtils;

/**
 * Parsed form of the X-dynaTrace-Application header. Any field may be null, and the application
 * and injection behavior are resolved against the UEM configuration at construction.
 */
public class ApplicationHeader {

    // empty instance. will be returned if header value did not yield any relevant data that could be parsed.
    private static final ApplicationHeader EMPTY = ApplicationHeaderInfoBuilder.newBuilder().build();

    private static final String INJECTION_RULE_AUTO = "auto";
    private static final String INJECTION_RULE_BEFORE = "before";
    private static final String INJECTION_RULE_AFTER = "after";

    private final ApplicationConfiguration application;
    private final String domain;
    private final InjectionBehavior injectionBehavior;

    private final Integer requestId;
    private final Integer responseId;

    private final String environment;

    public static ApplicationHeader fromHeaders(HeaderGetter headerGetter, UemConfiguration uemConfiguration, boolean logDebug) {
        if (headerGetter == null) { return EMPTY; }

        // The request wrapper already holds the parsed header, so it is returned as is instead of
        // being parsed again.
        if (headerGetter instanceof UemServletRequestWrapperInterface) {
            return ((UemServletRequestWrapperInterface) headerGetter).getApplicationHeader();
        }

        // fall-back solution for other implementations of HeaderGetter: parse the header value directly
        try {
            // Any exception while reading or parsing yields EMPTY, so callers always get a
            // non-null instance.
            return ApplicationHeader.parse(headerGetter.getHeader("X-dynaTrace-Application"), uemConfiguration, logDebug);
        } catch (Exception e) {
            if (logDebug) {
                Logger.logException(Logger.LogLevel.WARNING, "uem       ", "exception when trying to read application-header from request", e);
            }
            return EMPTY;
        }
    }

    private ApplicationHeader(String applicationId, String domain, String injectionPattern, String injectionRule,
                              Integer requestId, Integer responseId, String environment,
                              UemConfiguration uemConfiguration, boolean logDebug) {
        // The application must be resolved first, because getInjectionBehavior below validates the
        // header's behavior against it.
        this.application = findApplicationConfigurationViaApplicationId(applicationId, uemConfiguration, logDebug);
        this.domain = domain;
        this.injectionBehavior = getInjectionBehavior(injectionPattern, injectionRule, this.application, logDebug);
        this.requestId = requestId;
        this.responseId = responseId;
        this.environment = environment;
    }

    /**
     * Exact string match on the application ID. The first configuration with that ID wins, and an
     * empty or null ID or a null config yields null.
     */
    private static ApplicationConfiguration findApplicationConfigurationViaApplicationId(String applicationId, UemConfiguration uemConfig, boolean logDebug) {
        if (StringUtils.isNullOrEmpty(applicationId) || uemConfig == null) {
            if (logDebug) {
                Logger.logDebugF("uem       ", Logger.Padding.ABORT, "ApplicationHeader: did not find application via header. uemconfig or applicationId is null");
            }

            return null;
        }

        for (ApplicationConfiguration appConfig : uemConfig.getApplicationConfigurations()) {
            if (StringUtils.isEqual(appConfig.getApplicationId(), applicationId)) {
                if (logDebug) {
                    Logger.logDebugF("uem       ", Logger.Padding.SUCCESS, "ApplicationHeader: successfully found application with ID '%s'", applicationId);
                }

                return appConfig;
            }
        }

        if (logDebug) {
            Logger.logDebugF("uem       ", Logger.Padding.ABORT, "ApplicationHeader: could not find application with ID '%s'", applicationId);
        }

        return null;
    }

    /**
     * <p>
     * will try to read the applicationheader's injection pattern and injection rule, and validate them
     * against the injection settings that are specified in the given application configuration applicationConfig.
     * if this validation succeeds (in case that the injection mode required by the header is actually active on the
     * given application), the injection rule object will be returned. otherwise - e.g. if the injection pattern or
     * rule are null or empty, or the specified injection rule is not active for the application - <code>null</code>
     * will be returned.
     * </p>
     *
     * @return {@link InjectionBehavior} if all parameters were present and valid, <code>null</code> otherwise.
     */
    private static InjectionBehavior getInjectionBehavior(String injectionPattern, String injectionRule, ApplicationConfiguration appConfig, boolean logDebug) {
        // if we cannot find an application matching to the given application ID, then we cannot determine injection behaviour
        if (appConfig == null) {
            if (logDebug) {
                Logger.logDebugF("uem       ", Logger.Padding.ABORT,
                        "ApplicationHeader.getInjectionBehavior - will not apply injection pattern '%s' and injectionRule '%s', as no application is available",
                        injectionPattern, injectionRule);
            }

            return null;
        }

        // A missing rule, or a non-auto rule without a pattern, yields null here, so no behavior
        // is kept.
        InjectionBehavior behaviorFromHeader = readInjectionBehavior(injectionPattern, injectionRule);

        if (behaviorFromHeader == null) {
            return null;
        }

        if (logDebug) {
            Logger.logDebugF("uem       ", Logger.Padding.INFO,
                    "ApplicationHeader.getInjectionBehavior - found behavior '%s' on application-header. Will valididate if this behavior is present on given application '%s'.",
                    behaviorFromHeader, appConfig.getApplicationId());
        }

        // now check if injectionbehaviour is present on the application
        if (appConfig.getInjectionSettings() == null) { // empty injectionsettings -> no injection
            if (logDebug) {
                Logger.logDebugF("uem       ", Logger.Padding.ABORT,
                        "ApplicationHeader.getInjectionBehavior - application '%s' does not have any injection settings specified; behavior '%s' will be discarded",
                        appConfig.getApplicationId(), behaviorFromHeader);
            }

            return null;
        }

        // The header may only choose a behavior the application already allows. Anything else is
        // discarded rather than applied.
        if (appConfig.getInjectionSettings().containsBehavior(behaviorFromHeader)) {
            if (logDebug) {
                Logger.logDebugF("uem       ", Logger.Padding.SUCCESS,
                        "ApplicationHeader.getInjectionBehavior - behavior '%s' was successfully validated for application '%s'",
                        behaviorFromHeader, appConfig.getApplicationId());
            }

            return behaviorFromHeader;

        } else {
            if (logDebug) {
                Logger.logDebugF("uem       ", Logger.Padding.ABORT,
                        "ApplicationHeader.getInjectionBehavior - rejected behavior '%s', as it was not found on application '%s'",
                        behaviorFromHeader, appConfig.getApplicationId());
            }
        }

        return null;
    }

    private static InjectionBehavior readInjectionBehavior(String injectionPattern, String injectionRule) {
        // this is a special case. injectionRule 'auto' means to use automatic injection, and ignore
        // the pattern.
        // therefore we must only check the injection pattern if injectionRule is NOT 'auto'.
        if (StringUtils.isEqual(injectionRule, INJECTION_RULE_AUTO)) {
            return new InjectionBehavior(SerializationConstants.InjectionUriSpecificRule.Automatic);
        }

        // if injectionRule is not auto, both injectionPattern and injectionRule have to be present
        if (StringUtils.isNullOrEmpty(injectionPattern) || StringUtils.isNullOrEmpty(injectionRule)) {
            return null;
        }

        SerializationConstants.InjectionUriSpecificRule rule;

        // for any other rule than the special case 'auto', the parameter injectionrule can have the
        // values 'before' and 'after' for injection to that spot, and will do 'no injection' for
        // all other values.
        if (StringUtils.isEqual(injectionRule, INJECTION_RULE_BEFORE)) {
            rule = SerializationConstants.InjectionUriSpecificRule.BeforeSpecificHtml;
        } else if (StringUtils.isEqual(injectionRule, INJECTION_RULE_AFTER)) {
            rule = SerializationConstants.InjectionUriSpecificRule.AfterSpecificHtml;
        } else {
            // for all other cases, there will be no injection
            rule = SerializationConstants.InjectionUriSpecificRule.DoNotInject;
        }

        return new InjectionBehavior(rule, injectionPattern);
    }

    /**
     * Collects parsed header fields. logDebug should be set first, since the setters below check
     * it before logging.
     */
    private static class ApplicationHeaderInfoBuilder {

        String applicationId = null;
        String domain = null;
        String pattern = null;
        String injectionRule = null;
        boolean logDebug;
        Integer requestId;
        Integer responseId;
        String environment;
        UemConfiguration uemConfiguration;

        static ApplicationHeaderInfoBuilder newBuilder() {
            return new ApplicationHeaderInfoBuilder();
        }

        ApplicationHeader build() {
            if (logDebug) {
                Logger.logDebugF("uem       ", "ApplicationHeaderInfo.<init>(applicationId: %s, domain: %s, pattern: %s, injectionRule: %s, requestId: %s, responseId: %s, environment: %s",
                        applicationId, domain, pattern, injectionRule, requestId, responseId, environment);
            }

            return new ApplicationHeader(applicationId, domain, pattern, injectionRule, requestId, responseId, environment, uemConfiguration, logDebug);
        }

        ApplicationHeaderInfoBuilder logDebug(boolean logDebug) {
            this.logDebug = logDebug;

            return this;
        }

        ApplicationHeaderInfoBuilder uemConfiguration(UemConfiguration uemConfiguration) {
            this.uemConfiguration = uemConfiguration;

            return this;
        }

        ApplicationHeaderInfoBuilder applicationId(String newApplicationId) {
            if (logDebug) {
                Logger.logDebugF("uem       ", "ApplicationHeaderInfoBuilder.applicationId(%s)", newApplicationId);
            }

            applicationId = newApplicationId;

            return this;
        }

        ApplicationHeaderInfoBuilder domain(String newDomain) {
            if (logDebug) {
                Logger.logDebugF("uem       ", "ApplicationHeaderInfoBuilder.domain(%s)", newDomain);
            }

            // Invalid domains are dropped silently, which leaves the field null (or its earlier
            // value) and makes hasDomain() false.
            if (DomainUtils.isValidDomain(newDomain, logDebug)) {
                domain = newDomain;
            }

            return this;
        }

        ApplicationHeaderInfoBuilder pattern(String newPattern) {
            if (logDebug) {
                Logger.logDebugF("uem       ", "ApplicationHeaderInfoBuilder.pattern(%s)", newPattern);
            }

            pattern = newPattern;

            return this;
        }

        ApplicationHeaderInfoBuilder injectionRule(String newInjectionRule) {
            if (logDebug) {
                Logger.logDebugF("uem       ", "ApplicationHeaderInfoBuilder.injectionRule(%s)", newInjectionRule);
            }

            injectionRule = newInjectionRule;

            return this;
        }

        ApplicationHeaderInfoBuilder requestId(String requestId) {
            if (logDebug) {
                Logger.logDebugF("uem       ", "ApplicationHeaderInfoBuilder.requestId(%s)", requestId);
            }

            this.requestId = parseInt(requestId, logDebug);

            return this;
        }

        ApplicationHeaderInfoBuilder responseId(String responseId) {
            if (logDebug) {
                Logger.logDebugF("uem       ", "ApplicationHeaderInfoBuilder.responseId(%s)", responseId);
            }

            this.responseId = parseInt(responseId, logDebug);

            return this;
        }

        ApplicationHeaderInfoBuilder environment(String environment) {
            if (logDebug) {
                Logger.logDebugF("uem       ", "ApplicationHeaderInfoBuilder.environment(%s)", environment);
            }

            this.environment = environment;

            return this;
        }

        /**
         * Null, empty or non-numeric text becomes null rather than failing, so
         * hasRequestId()/hasResponseId() report whether a usable number was sent.
         */
        private static Integer parseInt(String id, boolean logDebug) {
            if (StringUtils.isNullOrEmpty(id)){
                return null;
            }

            try {
                return Integer.parseInt(id);
            } catch (NumberFormatException nfe) {
                if (logDebug) {
                    Logger.logDebugF("uem       ", "unable to parse value '%s' to integer; falling back to null.", id);
                }
                return null;
            }
        }
    }

    /**
     * factory method to create a new instance of ApplicationHeader, given the application header value
     */
    public static ApplicationHeader parse(String applicationHeaderValue, UemConfiguration uemConfiguration, final boolean logDebug) {
        if (logDebug) {
            Logger.logDebugF("uem       ", "creating new ApplicationHeaderInfo from header value '%s'", applicationHeaderValue);
        }

        // if header is null or empty, give up.
        if (StringUtils.isNullOrEmpty(applicationHeaderValue)) {
            return EMPTY;
        }

        // first, we need to URL-decode the application-header value
        applicationHeaderValue = URIUtils.decodeURLOrNull(applicationHeaderValue, logDebug);
        if (applicationHeaderValue == null) {
            return EMPTY;
        }

        // Version 1 form is "1;<mode>;<appId>[;...]". For "1;2;myApp;x" the ID is "myApp", taken
        // from index 4 up to the next semicolon.
        if (applicationHeaderValue.startsWith("1;")) {  // protocol v1

            // only ID modes '1' and '2' are handled; for any other, return the EMPTY instance, and not null.
            if (!applicationHeaderValue.startsWith("1;1;") && !applicationHeaderValue.startsWith("1;2;")) {
                return EMPTY;
            }

            String appId = StringUtils.nullToEmpty(URIUtils.decodeURLOrNull(applicationHeaderValue.substring(4), logDebug));

            int semicolonIdx = appId.indexOf(';');
            if (semicolonIdx > -1) {
                appId = appId.substring(0, semicolonIdx);
            }

            return ApplicationHeaderInfoBuilder.newBuilder()
                    .logDebug(logDebug)
                    .uemConfiguration(uemConfiguration)
                    .applicationId(appId)
                    .build();

        } else if (applicationHeaderValue.startsWith("v=2;")) { // protocol v2


            // this one looks like this: "v=2;<param1>=<value1>;<param2>=<value2>;...".
            // recognized params:
            // appId= the applicationId
            // rid=   the request ID
            // rpid=  response id
            // cookieDomain= the domain, as sent in the cookie
            // injectionRule= one of before, after, auto
            // injectionPattern= pattern for the point of injection
            // en=    the environment string


            // start parsing:
            final ApplicationHeaderInfoBuilder builder = ApplicationHeaderInfoBuilder.newBuilder()
                    .logDebug(logDebug)
                    .uemConfiguration(uemConfiguration);

            // The leading "v=2" pair is passed to the handler too but matches no known key, so it
            // is ignored. For a repeated key the last value wins, although an invalid cookieDomain
            // does not replace an earlier valid one.
            StringUtils.tokenizeKeyValuePairs(applicationHeaderValue, ';', '=', new StringUtils.KeyValueTokenHandler() {

                @Override
                public void handle(String key, String value) {
                    // A value that fails to decode becomes null, and the matching builder field is
                    // then null.
                    value = URIUtils.decodeURLOrNull(value, logDebug);

                    if (StringUtils.isEqual(key, "appId")) {
                        builder.applicationId(value);
                    } else if (StringUtils.isEqual(key, "cookieDomain")) {
                        builder.domain(value);
                    } else if (StringUtils.isEqual(key, "injectionRule")) {
                        builder.injectionRule(value);
                    } else if (StringUtils.isEqual(key, "injectionPattern")) {
                        builder.pattern(value);
                    } else if (StringUtils.isEqual(key, "rid")) {
                        builder.requestId(value);
                    } else if (StringUtils.isEqual(key, "rpid")) {
                        builder.responseId(value);
                    } else if (StringUtils.isEqual(key, "en")) {
                        builder.environment(value);
                    }
                    // in case of other keys, do nothing.
                }
            });

            return builder.build();

        } else {

            // if none of the above cases applies, the payload is a clear-text application ID.
            return ApplicationHeaderInfoBuilder.newBuilder()
                    .logDebug(logDebug)
                    .uemConfiguration(uemConfiguration)
                    .applicationId(URIUtils.decodeURLOrNull(applicationHeaderValue, logDebug))
                    .build();
        }
    }

    /**
     * checks if an <code>ApplicationConfiguration</code> is present.
     *
     * @return <code>true</code> if <code>ApplicationHeaderInfo</code> contains a non-<code>null</code> <code>ApplicationConfiguration</code>, <code>false</code> otherwise.
     */
    public boolean hasApplication() {
        return application != null;
    }

    /**
     * Will return the reference to the found <code>ApplicationConfiguration</code> from the config that was given at the construction of this instance (found by exactly matching the application-ID).
     * Will yield <code>null</code> if no application was found.
     *
     * @return the application configuration or <code>null</code>.
     */
    public ApplicationConfiguration getApplication() {
        return application;
    }

    /**
     * Will return <code>true</code> if and only if a non-null, non-empty domain entry was defined in the <code>ApplicationHeaderInfo</code> that this instance was built from.
     * Note that this particular entry can be present even if no application with the given ID could be found.
     *
     * @return <code>true</code> if a non-empty domain was parsed from the header, <code>false</code> otherwise.
     */
    public boolean hasDomain() {
        return !StringUtils.isNullOrEmpty(domain);
    }

    /**
     * Will return the domain that was given in the application header.
     * Caution: this may be different from the domain in the application configuration, especially in those cases in which the application could not be found via application header.
     * If this method is invoked when no application header was present, then this will yield <code>null</code>.
     *
     * @return the domain that was given in the application header or <code>null</code>.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Will return <code>true</code> if and only if a non-null injection behaviour definition has been found in the <code>ApplicationHeaderInfo</code> that this instance was built from.
     * <p>
     * If no application header was present, or if the application given in the application header could not be found or a different injection rule/pattern combination than the one given via ApplicationHeader is active on that application, this will yield <code>false</code>.
     *
     * @return <code>true</code> iff. a non-null injection rule has been found in the application-header, <code>false</code> otherwise.
     */
    public boolean hasInjectionBehavior() {
        return injectionBehavior != null;
    }

    /**
     * Will return the effective injection behaviour in the form of an <code>InjectionBehaviour</code> object - if the behaviour could be found on the application configation that is matched by the ApplicationHeader.
     * <p>
     * If no application header was present, or if the application given in the application header could not be found or a different injection rule/pattern combination than the one given via ApplicationHeader is active on that application, this will yield <code>null</code>.
     *
     * @return an object defining injection behaviour for the given application or <code>null</code>.
     */
    public InjectionBehavior getInjectionBehavior() {
        return injectionBehavior;
    }

    public boolean hasRequestId() {
        return requestId != null;
    }

    public boolean hasResponseId() {
        return responseId != null;
    }

    /**
     * These throw NullPointerException on unboxing when the ID is absent, so
     * hasRequestId()/hasResponseId() must be checked first.
     */
    public int getRequestId() {
        return requestId;
    }

    public int getResponseId() {
        return responseId;
    }

    public boolean hasEnvironment() {
        return !StringUtils.isNullOrEmpty(environment);
    }

    public String getEnvironment() {
        return environment;
    }
}
