/*
 * Builds the HTML text that injects a JavaScript monitoring agent into a response and writes it to
 * an OutputStream or Writer. newBuilder gathers per-request settings into a builder. build wraps
 * the script element from buildInternal in the tag characters that a HtmlResponseParserState
 * needs, and the inject overloads emit that text. The application's injection strategy decides the
 * element's shape: inline embeds the agent code, dual adds an init script assembled from
 * per-feature modules, and other strategies use a src attribute plus data-dtconfig. Init code is
 * kept in a static LRU cache shared by all builders, with request-specific placeholders filled in
 * afterwards.
 */
package com.dynatrace.agent.introspection.uem.jsagent;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.AgentOptionsBuilder;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.HealthCheckInfo;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.introspection.uem.UemConfigurationManager;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.UemSupportAlertHandler;
import com.dynatrace.agent.introspection.uem.UemUtils;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.HtmlResponseParserState;
import com.dynatrace.agent.introspection.uem.utils.DomainUtils;
import com.dynatrace.agent.util.LRUCache;
import com.dynatrace.agent.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Map;

public class HtmlInjectionBuilder {
    /**
     * Opening and closing text of the separate init script element used by the dual strategy; like
     * the main element it omits the leading '<', and the closing part ends with '<' to open the
     * element that follows.
     */
    private static final String INIT_CODE_TAG_PATTERN_PRE = "script type=\"text/javascript\">";
    private static final String INIT_CODE_TAG_PATTERN_POST = "</script><";

    /**
     * Placeholders in the assembled init code that doCodeReplacements substitutes for each
     * response.
     */
    static final String INIT_CODE_APP = "#APP#";
    static final String INIT_CODE_CONFIGSTRING = "#CONFIGSTRING#";
    static final String INIT_CODE_DOMAIN = "#DOMAIN#";
    static final String INIT_CODE_RESPONSE_ID = "#RESPONSE_ID#";
    static final String INIT_CODE_REQUEST_ID = "#REQUEST_ID#";
    static final String INIT_CODE_AUTO = "#AUTO#";

    private static final int MAX_CAPACITY = 10;
    /**
     * Keyed by initFeatureHash and jsAgentversion and holding minified init code with its
     * placeholders still in place; being static, it is shared across builders and requests and
     * keeps at most MAX_CAPACITY entries.
     */
    private static final LRUCache<String, String> CACHE = new LRUCache<>(MAX_CAPACITY);

    private ApplicationConfiguration applicationConfiguration;
    private boolean injectDebugAgent;
    /**
     * Stays null when the candidate domain fails validation, which keeps it out of the size
     * estimate and the #DOMAIN# replacement.
     */
    private String domain;
    private boolean sendEmptyJavaScriptAgent;
    private final boolean logDebug;
    private UemConfiguration uemConfig;
    private String contextPath;
    private int requestId;
    private int responseId;

    /**
     * Empties the init-code cache shared by every builder, so the next dual-strategy build
     * reassembles modules from the native source.
     */
    public static void clear() {
        CACHE.clear();
    }

    /**
     * Reads the application, the debug-agent and empty-agent flags, the domain, the UEM
     * configuration, the context path and the ids from the state and attribute; both flags are
     * false when the state has no debuggingState.
     */
    public static HtmlInjectionBuilder newBuilder(UemState state, UemAttribute uemAttribute) {
        ApplicationConfiguration app = uemAttribute.getApplication();
        final boolean logDebug = UemIntrospectionHelper.isDebug(uemAttribute);
        return new HtmlInjectionBuilder(logDebug)
                .applicationConfiguration(app)
                .injectDebugAgent(state.debuggingState != null && state.debuggingState.shouldDeliverDebugAgent())
                .domain(UemUtils.getDomain(state.requestWrapper, app, uemAttribute, logDebug), logDebug)
                .sendEmptyJavaScriptAgent(state.debuggingState != null && state.debuggingState.isDebugSendEmptyJavaScriptAgent)
                .uemConfiguration(state.getUemConfig())
                .contextPath(uemAttribute.getContextPath())
                .requestId(uemAttribute.requestId)
                .responseId(uemAttribute.responseId);
    }

    private HtmlInjectionBuilder(boolean logDebug) {
        this.logDebug = logDebug;
    }

    public HtmlInjectionBuilder applicationConfiguration(ApplicationConfiguration applicationConfiguration) {
        this.applicationConfiguration = applicationConfiguration;
        return this;
    }

    public HtmlInjectionBuilder injectDebugAgent(boolean injectDebugAgent) {
        this.injectDebugAgent = injectDebugAgent;
        return this;
    }

    /**
     * Logs the candidate before validation; an invalid domain leaves the field unchanged rather
     * than clearing it.
     */
    public HtmlInjectionBuilder domain(String domain, boolean logDebug) {
        if (logDebug) {
            Logger.logDebugF("uem       ", "HtmlInjectionBuilder.domain('%s')", domain);
        }
        if (DomainUtils.isValidDomain(domain, logDebug)) {
            this.domain = StringUtils.nullToEmpty(domain);
        }
        return this;
    }

    public HtmlInjectionBuilder sendEmptyJavaScriptAgent(boolean sendEmptyJavaScriptAgent) {
        this.sendEmptyJavaScriptAgent = sendEmptyJavaScriptAgent;
        return this;
    }

    public HtmlInjectionBuilder uemConfiguration(UemConfiguration uemConfiguration) {
        this.uemConfig = uemConfiguration;
        return this;
    }

    /**
     * A null or empty context path becomes "/", so the application configuration always receives a
     * path.
     */
    private HtmlInjectionBuilder contextPath(String contextPath) {
        if (!StringUtils.isNullOrEmpty(contextPath)) {
            this.contextPath = contextPath;
        } else {
            this.contextPath = "/";
        }
        return this;
    }

    public HtmlInjectionBuilder requestId(int requestId) {
        this.requestId = requestId;
        return this;
    }

    public HtmlInjectionBuilder responseId(int responseId) {
        this.responseId = responseId;
        return this;
    }

    /**
     * Returns the snippet to place at the position indicated by {@link HtmlResponseParserState}, including the
     * surrounding tag characters that this position requires. For example, for INJECT_META_BEFORE_AGENT the
     * returned string is "meta><script (...)></script></".
     */
    public String build(final HealthCheckInfo healthCheckInfo, final HtmlResponseParserState mode) {
        StringBuilder result = new StringBuilder();
        // Prefix by mode: the meta modes prepend "meta><", the after modes "><" and
        // PLAIN_INJECTION "<"; every other mode gets none, so CONTINUE or DISCARD_MARKER would
        // return the bare "script ...></script".
        switch (mode) {
            case INJECT_META_BEFORE_AGENT:
            case MARK_INJECT_META_BEFORE_AGENT:
                result.append("meta><");
                break;
            case INJECT_AGENT_AFTER:
            case MARK_INJECT_AGENT_AFTER:
            case INJECT_AGENT_AFTER_OR_AT_MARK:
                result.append("><");
                break;
            case PLAIN_INJECTION:
                result.append("<");
                break;
            default:
                break;
        }
        result.append(this.buildInternal(healthCheckInfo));
        // Suffix by mode: INJECT_AGENT yields "script ...></script><", ending with an open '<';
        // the after modes get no suffix, so INJECT_AGENT_AFTER yields "><script ...></script" with
        // no closing '>' of its own.
        switch (mode) {
            case INJECT_META_BEFORE_AGENT:
            case MARK_INJECT_META_BEFORE_AGENT:
                result.append("></");
                break;
            case PLAIN_INJECTION:
                result.append(">");
                break;
            case INJECT_AGENT:
            case MARK_INJECT_AGENT:
                result.append("><");
        }

        return result.toString();
    }

    /**
     * Produces the script element without its leading '<' and final '>', e.g. script
     * type="text/javascript" src="..." data-dtconfig="..."></script. Under the dual strategy the
     * init element comes first.
     */
    private String buildInternal(final HealthCheckInfo healthCheckInfo) {
        String src = applicationConfiguration.getSource(injectDebugAgent, uemConfig, contextPath, healthCheckInfo);
        AgentOptionsBuilder agentOptionsBuilder = applicationConfiguration.getAgentOptions(injectDebugAgent, uemConfig, contextPath, healthCheckInfo)
                .requestId(requestId)
                .responseId(responseId)
                .domain(this.domain);
        final SerializationConstants.InjectionStrategy injectionStrategy = applicationConfiguration
                .getInjectionSettings().getInjectionStrategy();
        // Only a capacity estimate, made from a sum of fixed constants plus the lengths of the
        // source, the options and the domain (the domain adds 8 more when set); the StringBuilder
        // grows if the estimate is too small.
        int initialStringBuilderSize = 45 + src.length() + 17 + 4 + 4 + 10 + 6 + 10 + agentOptionsBuilder.getStringSize() + (domain != null ? domain.length() + 8 : 0) + 11 + 20;

        String inlineJavaScriptAgent = null;
        // The inline strategy fetches the agent code for the configured version and feature hash,
        // decodes it as UTF-8 and adds its length to the capacity estimate.
        if (SerializationConstants.InjectionStrategy.inline.equals(injectionStrategy)) {
            try {
                inlineJavaScriptAgent = new String(
                        UemConfigurationManager.instance().getJavaScriptAgentHandler().getJavaScriptAgent(
                                applicationConfiguration.jsAgentversion,
                                applicationConfiguration.featureHash, !injectDebugAgent, false, healthCheckInfo, applicationConfiguration, uemConfig), "UTF-8");
                initialStringBuilderSize += inlineJavaScriptAgent.length();
            } catch (UnsupportedEncodingException e) {
                if (Logger.isLoggable(Logger.LogLevel.WARNING)) {
                    Logger.log(Logger.LogLevel.WARNING, "uem inject", "Agent will not be injected. Problem when creating inline js injection: " + e.getMessage());
                }
                UemSupportAlertHandler.reportInstrumentationProblem("exception when inlining js agent: " + e.getMessage(), 5, logDebug);
                // On a decoding failure nothing is built here, so build returns just the wrapper
                // characters for the mode.
                return "";
            }
        }

        StringBuilder config = new StringBuilder(initialStringBuilderSize);

        // Dual strategy: an init element carrying the filled-in init code comes first. It is also
        // emitted, empty, when sendEmptyJavaScriptAgent is set, because getInitCode then returns
        // "".
        if (SerializationConstants.InjectionStrategy.dual.equals(injectionStrategy)) {
            String initCode = getInitCode(healthCheckInfo);
            if (!StringUtils.isNullOrEmpty(initCode) || sendEmptyJavaScriptAgent) {
                config.append(INIT_CODE_TAG_PATTERN_PRE)
                        .append(initCode)
                        .append(INIT_CODE_TAG_PATTERN_POST);
            }
        }

        String type = "text/javascript";
        // A "type" entry in additionalTagAttributes replaces the default script type.
        if (applicationConfiguration.additionalTagAttributes != null && applicationConfiguration.additionalTagAttributes.containsKey("type")) {
            type = applicationConfiguration.additionalTagAttributes.get("type");
        }

        config.append("script type=\"").append(type).append("\"");

        // Inline agents carry their code in the element body, so only non-inline elements get a
        // src attribute.
        if (inlineJavaScriptAgent == null) {
            config.append(" ").append("src").append("=\"");
            config.append(src);
            config.append("\"");
        }
        // The dual strategy passes configuration through #CONFIGSTRING# in the init code, so only
        // other strategies get data-dtconfig. Its value comes from additionalTagAttributes when
        // present, otherwise from the agent options.
        if (!SerializationConstants.InjectionStrategy.dual.equals(injectionStrategy)) {
            config.append(" ").append("data-dtconfig").append("=\"");
            if (applicationConfiguration.additionalTagAttributes != null && applicationConfiguration.additionalTagAttributes.containsKey("data-dtconfig")) {
                config.append(applicationConfiguration.additionalTagAttributes.get("data-dtconfig"));
            } else {
                config.append(agentOptionsBuilder.toString());
            }
            config.append("\"");
        }
        if (applicationConfiguration.additionalTagAttributes != null) {
            for (Map.Entry<String, String> entry : applicationConfiguration.additionalTagAttributes.entrySet()) {
                // skip DtConfig, src and type
                if (!"data-dtconfig".equals(entry.getKey()) && !"src".equals(entry.getKey()) && !"type".equals(entry.getKey())) {
                    config.append(" ").append(entry.getKey());
                    // An empty value produces a bare attribute name, e.g. key "async" with value
                    // "" yields " async".
                    if (entry.getValue().length() > 0) {
                        config.append("=\"").append(entry.getValue()).append("\"");
                    }
                }
            }
        }
        config.append(">");
        // With sendEmptyJavaScriptAgent set, the inline element is emitted with an empty body.
        if (inlineJavaScriptAgent != null && !sendEmptyJavaScriptAgent) {
            config.append(inlineJavaScriptAgent);
        }
        // The closing tag is left without '>'; build appends "><" or ">" for some modes.
        config.append("</").append("script");

        return config.toString();
    }

    private String getInitCodeForApplication(final HealthCheckInfo healthCheckInfo) {
        // The debug agent's init code is assembled non-minified on every call and bypasses the
        // cache.
        if (this.injectDebugAgent) {
            return doCodeReplacements(assembleInitCode(applicationConfiguration.jsAgentversion, applicationConfiguration.initFeatureHash, false), healthCheckInfo);
        } else {
            // Otherwise the minified code is looked up by key, and on a miss it is assembled and
            // stored. Per-request values are only replaced afterwards, so the cached text stays
            // reusable across requests.
            String ret = CACHE.get(key(applicationConfiguration));
            if (ret == null) {
                ret = assembleInitCode(applicationConfiguration.jsAgentversion, applicationConfiguration.initFeatureHash, true);
                CACHE.put(key(applicationConfiguration), ret);
                if (this.logDebug) {
                    Logger.logDebugF("uem       ", "cached JS initcode for initFeatureHash '%s'", applicationConfiguration.initFeatureHash);
                }
            }
            return doCodeReplacements(ret, healthCheckInfo);
        }
    }

    /**
     * E.g. initFeatureHash "9ms" with version 10 gives "9ms_10".
     */
    private static String key(ApplicationConfiguration app) {
        return app.initFeatureHash + "_" + app.jsAgentversion;
    }

    /**
     * Returns "" when sendEmptyJavaScriptAgent is set, when initFeatureHash is null or empty, or
     * when the strategy is not dual; only the dual case assembles code.
     */
    public final String getInitCode(final HealthCheckInfo healthCheckInfo) {
        if (this.sendEmptyJavaScriptAgent) {
            if (this.logDebug) {
                Logger.logDebug("uem       ", "returning empty initCode. isDebugSendEmptyJavaScriptAgent is true");
            }
            return "";
        }
        if (StringUtils.isNullOrEmpty(applicationConfiguration.initFeatureHash)) {
            if (this.logDebug) {
                Logger.logDebugF("uem       ", "returning empty initCode. initFeatureHash is empty for application '%s'", applicationConfiguration.getApplicationId());
            }
            return "";
        }
        final SerializationConstants.InjectionStrategy injectionStrategy = applicationConfiguration
                .getInjectionSettings().getInjectionStrategy();
        if (SerializationConstants.InjectionStrategy.dual.equals(injectionStrategy)) {
            return getInitCodeForApplication(healthCheckInfo);
        } else {
            if (this.logDebug) {
                Logger.logDebugF("uem       ", "returning empty initCode. injectionStrategy '%s' found for application '%s'", injectionStrategy.toString(), applicationConfiguration.getApplicationId());
            }
        }
        return "";
    }

    private String doCodeReplacements(String initCode, final HealthCheckInfo healthCheckInfo) {
        if (this.logDebug) {
            StringBuilder log = new StringBuilder("performing code replacements init JS initcode:\n");
            log.append("\t ").append(INIT_CODE_AUTO).append(" ==> ").append(1).append("\n");
            log.append("\t ").append(INIT_CODE_REQUEST_ID).append(" ==> ").append(requestId).append("\n");
            log.append("\t ").append(INIT_CODE_RESPONSE_ID).append(" ==> ").append(responseId).append("\n");
            log.append("\t ").append(INIT_CODE_DOMAIN).append(" ==> ").append(domain).append("\n");
            // The debug log builds its own agent options, apart from the one used in the
            // replacement below.
            log.append("\t ").append(INIT_CODE_CONFIGSTRING).append(" ==> ").append(applicationConfiguration.getAgentOptions(injectDebugAgent, uemConfig, contextPath, healthCheckInfo)).append("\n");
            log.append("\t ").append(INIT_CODE_APP).append(" ==> ").append(applicationConfiguration.bootstrapId).append("\n");
            Logger.logDebug("uem       ", log.toString());
        }
        // #AUTO# is always set to "1", the ids are written as decimal strings, and #CONFIGSTRING#
        // gets a freshly built agent options string.
        initCode = StringUtils.replace(initCode, INIT_CODE_AUTO, "1");
        initCode = StringUtils.replace(initCode, INIT_CODE_REQUEST_ID, String.valueOf(requestId));
        initCode = StringUtils.replace(initCode, INIT_CODE_RESPONSE_ID, String.valueOf(responseId));
        initCode = StringUtils.replace(initCode, INIT_CODE_CONFIGSTRING, applicationConfiguration.getAgentOptions(injectDebugAgent, uemConfig, contextPath, healthCheckInfo).toString());
        // #DOMAIN# and #APP# stay literally in the code when the domain or bootstrapId is null or
        // empty.
        if (!StringUtils.isNullOrEmpty(domain)) {
            initCode = StringUtils.replace(initCode, INIT_CODE_DOMAIN, domain);
        }

        if (!StringUtils.isNullOrEmpty(applicationConfiguration.bootstrapId)) {
            initCode = StringUtils.replace(initCode, INIT_CODE_APP, applicationConfiguration.bootstrapId);
        }

        return initCode;
    }

    /**
     * Assembles the initCode from the native JS agent modules of the given features.
     *
     * @param version the javascript agent version
     * @param featureHash feature hash
     * @param minified whether the minified modules are fetched
     * @return the concatenated module code
     */
    private String assembleInitCode(long version, String featureHash, boolean minified) {
        if (this.logDebug) {
            Logger.logDebugF("uem       ", "assembling JS initcode with initFeatureHash '%s'; minified: %b", featureHash, minified);
        }
        StringBuilder code = new StringBuilder(1024);

        // loop over every feature in featureHash (e.g. 9ms) and get the corresponding module out of uemNative.
        // concatenate those modules to produce the initCode
        for (char hash : featureHash.toCharArray()) {
            final byte[] javaScriptAgentModule = Agent.getUemNative().getJavaScriptAgentModuleMulti(version, hash, minified);

            // Features whose module is null, or whose bytes fail to decode, add nothing; the rest
            // are appended in the order of the hash characters.
            if (javaScriptAgentModule != null) {
                try {
                    final String javaScriptAgentModuleCode = new String(javaScriptAgentModule, "UTF-8");
                    if (this.logDebug) {
                        Logger.logDebugF("uem       ", "fetched module '%s' from native. minified: %b, code: %s", String.valueOf(hash), minified, javaScriptAgentModuleCode);
                    }
                    code.append(javaScriptAgentModuleCode);
                } catch (UnsupportedEncodingException ex) {
                    // the module is skipped
                }
            }

        }

        return code.toString();
    }

    /**
     * Performs actual injection into the given OutputStream.
     */
    public void inject(final OutputStream out, byte[] bytes) throws IOException {
        // A null array writes nothing.
        if (bytes != null) {
            out.write(bytes);
        }
    }

    public void inject(final OutputStream out, final HealthCheckInfo healthCheckInfo, final HtmlResponseParserState mode) throws IOException {
        // String.getBytes() encodes with the platform default charset.
        this.inject(out, this.build(healthCheckInfo, mode).getBytes());
    }

    /**
     * Performs actual injection into the given Writer.
     */
    public void inject(final Writer out, String snippet) throws IOException {
        if (null != snippet) {
            out.write(snippet);
        }
    }

    /**
     * Holds this builder's monitor while building and writing; the OutputStream overload does not.
     */
    public synchronized void inject(final Writer out, final HealthCheckInfo healthCheckInfo, final HtmlResponseParserState mode) throws IOException {
        this.inject(out, this.build(healthCheckInfo, mode));
    }
}
