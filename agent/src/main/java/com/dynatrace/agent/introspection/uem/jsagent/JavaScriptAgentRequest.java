package com.dynatrace.agent.introspection.uem.jsagent;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.DetectedApplication;
import com.dynatrace.agent.introspection.uem.Referrer;
import com.dynatrace.agent.introspection.uem.RequestURL;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.util.LongUtils;
import com.dynatrace.agent.util.Reference;
import com.dynatrace.agent.util.StringUtils;

/**
 * Parsed form of a JavaScript agent file request: flags taken from the file name, plus the feature
 * hash and version embedded in it. Instances come only from fromRequest, which returns null when
 * the path matches no agent file name.
 */
public final class JavaScriptAgentRequest {

    /**
     * Request-type bits are combined with OR; REQUEST_INVALID is -1, so it must be checked before
     * any flag is tested, since -1 has every bit set.
     */
    private static final int FLAG_MINIFIED = 1 << 0;
    private static final int FLAG_BOOTSTRAP = 1 << 1;
    private static final int FLAG_PATTERN_MATCH = 1 << 2;
    private static final int REQUEST_INVALID = -1;

    private final String featureHash;
    private final long version;
    private final boolean valid;
    private final int requestType;
    private final Referrer referrer;

    public static JavaScriptAgentRequest fromRequest(UemServletRequestWrapperInterface request, UemConfiguration uemConfig, boolean logDebug) {
        Referrer referrer = Referrer.fromHeaders(request, uemConfig, logDebug);
        return fromRequestURI(request.getUemAttribute().requestURL, referrer, request.getUemAttribute().getApplication(), uemConfig, logDebug);
    }

    /**
     * Returns null only for REQUEST_INVALID. An instance with valid == false still carries the
     * flags and referrer, so callers must check isValid before trusting the hash or version.
     */
    private static JavaScriptAgentRequest fromRequestURI(RequestURL requestURL, Referrer referrer, ApplicationConfiguration applicationConfiguration,
            UemConfiguration uemConfiguration, boolean isDebug) {
        // The type lookup replaces the referenced application when a configured file name matches,
        // so the pattern-match branch reads it back from here rather than from the argument.
        Reference<ApplicationConfiguration> appReference = new Reference<>(applicationConfiguration);
        int requestType = getJavaScriptAgentRequestType(requestURL, uemConfiguration, appReference);
        if (requestType == REQUEST_INVALID) {
            return null;
        } else if ((requestType & FLAG_PATTERN_MATCH) != 0) {
            if (isDebug) {
                Logger.logDebugF("uem       ", "js agent request URI '%s' explicitly determined for application '%s'", requestURL,
                        appReference.get().getApplicationId());
            }
            // A configured file name carries no hash or version, so both come from the matching
            // application configuration.
            return new JavaScriptAgentRequest(requestType, referrer, appReference.get().featureHash, appReference.get().jsAgentversion, true);
        }

        // file name is the last part of the path
        String requestPath = StringUtils.nullToEmpty(requestURL.getPath());
        int lastSlashIdx = requestPath.lastIndexOf('/');
        if (lastSlashIdx == -1) {
            if (isDebug) {
                Logger.logDebugF("uem       ", "invalid js agent request '%s': URI lacks slash", requestURL);
            }
            return new JavaScriptAgentRequest(requestType, referrer, null, 0, false);
        }
        // Example: path "/a/ruxit_hash_123.js" gives filename "ruxit_hash_123.js".
        String filename = requestPath.substring(lastSlashIdx + 1);

        // check that the filename contains ".js"
        int suffixPos = filename.lastIndexOf(".js");
        if (suffixPos == -1) {
            if (isDebug) {
                Logger.logDebugF("uem       ", "invalid js agent request '%s': URI lacks '%s' suffix", requestURL, ".js");
            }
            return new JavaScriptAgentRequest(requestType, referrer, null, 0, false);
        }

        // bootstrapper requests carry no feature hash or version
        if ((requestType & FLAG_BOOTSTRAP) == 0) {
            // get the parts of the filename
            String[] parts = StringUtils.split(filename, '_');
            // Exactly three underscore-separated parts are required, so a prefix or hash that
            // itself contains '_' makes the request invalid.
            if (parts == null || parts.length != 3) {
                if (isDebug) {
                    Logger.logDebugF("uem       ", "invalid js agent request '%s': URI cannot be split into prefix, featureHash and version", requestURL,
                            ".js");
                }
                return new JavaScriptAgentRequest(requestType, referrer, null, 0, false);
            }

            // the version number is the last part without the ".js" suffix
            long version = 0;
            // The ".js" must lie in the last part, because the whole filename contains it but an
            // earlier part could have held it. If it is missing here, the request is invalid.
            suffixPos = parts[2].lastIndexOf(".js");
            if (suffixPos == -1) {
                return new JavaScriptAgentRequest(requestType, referrer, null, 0, false);
            }
            // Example: "123.js" gives version 123. A literal "-1" parses to -1 and is treated the
            // same as unparseable.
            version = LongUtils.tryParse(parts[2].substring(0, suffixPos), -1L);
            if (version == -1) {
                if (isDebug) {
                    Logger.logDebugF("uem       ", "invalid js agent request '%s': unparseable version number found (%s)", requestURL,
                            parts[2].substring(0, suffixPos));
                }
                // The hash is kept even on failure, but the request is marked invalid with version
                // 0.
                return new JavaScriptAgentRequest(requestType, referrer, parts[1], 0, false);
            }

            return new JavaScriptAgentRequest(requestType, referrer, parts[1], version, true);
        } else {
            // Bootstrapper names carry no hash or version, so they are valid without parsing.
            return new JavaScriptAgentRequest(requestType, referrer, null, 0, true);
        }
    }

    private JavaScriptAgentRequest(int requestType, Referrer referrer, String featureHash, long version, boolean valid) {
        this.requestType = requestType;
        this.featureHash = featureHash;
        this.version = version;
        this.valid = valid;
        this.referrer = referrer;
    }

    public boolean isValid() {
        return valid;
    }

    public String getFeatureHash() {
        return featureHash;
    }

    public long getVersion() {
        return version;
    }

    public boolean isMinified() {
        return (requestType & FLAG_MINIFIED) != 0;
    }

    public boolean isBootstrap() {
        return (requestType & FLAG_BOOTSTRAP) != 0;
    }

    /**
     * Classifies the file name, checking in this order: per-application names first, then the
     * global bootstrapper names, then the agent prefixes. The first match wins, so an application
     * file name shadows a bootstrapper name or prefix that is the same.
     */
    private static int getJavaScriptAgentRequestType(RequestURL requestURL, UemConfiguration uemConfiguration, Reference<ApplicationConfiguration> appReference) {
        if (requestURL == null || StringUtils.isNullOrEmpty(requestURL.getPath())) {
            return REQUEST_INVALID;
        }
        String requestPath = requestURL.getPath();

        int lastIndexOfSlash = requestPath.lastIndexOf('/');
        if (lastIndexOfSlash == -1) {
            return REQUEST_INVALID;
        }
        requestPath = requestPath.substring(lastIndexOfSlash + 1);

        // check if the path matches a special rule for the agent
        for (ApplicationConfiguration appConfig : uemConfiguration.getApplicationConfigurations()) {
            if (appConfig == null) {
                continue;
            }

            // A hit stores the matching application for the caller; the minified name is tested
            // before the debug name.
            if (!StringUtils.isNullOrEmpty(appConfig.jsAgentFilename) && requestPath.equals(appConfig.jsAgentFilename)) {
                appReference.set(appConfig);
                return FLAG_MINIFIED | FLAG_PATTERN_MATCH;
            }

            if (!StringUtils.isNullOrEmpty(appConfig.jsAgentDebugFilename) && requestPath.equals(appConfig.jsAgentDebugFilename)) {
                appReference.set(appConfig);
                return FLAG_PATTERN_MATCH;
            }
        }

        // use the global bootstrap filenames
        if (requestPath.equals(uemConfiguration.getJsAgentBootstrapperUri())) {
            return FLAG_MINIFIED | FLAG_BOOTSTRAP;
        } else if (requestPath.equals(uemConfiguration.getJsAgentDebugBootstrapperUri())) {
            return FLAG_BOOTSTRAP;
        }

        // The non-debug prefix is tested first, so if one prefix begins with the other, the order
        // decides which type is chosen.
        if (requestPath.startsWith(uemConfiguration.getJavaScriptAgentPrefix(false))) {
            // file prefix matches
            return FLAG_MINIFIED;
        } else if (requestPath.startsWith(uemConfiguration.getJavaScriptAgentPrefix(true))) {
            // debug file prefix matches
            return 0;
        }

        return REQUEST_INVALID;
    }


    /**
     * Determine which JS Agent version to use. If the provided javascript agent for REQUESTED version is failing back to the version discovered over the web server
     * referer or to the version provided by the default server configuration
     *
     * @param uemConfig
     *            current UEM configuration.
     * @param jsAgentHandler
     *            Handler responsible for the provided Javascript Agent.
     * @param isDebug
     *            if debugging of is enabled.
     *
     * @return the version to use to serve the JS agent
     */
    public long determineJsAgentVersion(UemConfiguration uemConfig, JavaScriptAgentHandler jsAgentHandler, boolean isDebug) {
        if (jsAgentHandler.hasVersion(this.getVersion())) {
            if (isDebug) {
                Logger.logDebugF("uem       ", "requested js agent version '%d' is available in js agent handler", this.getVersion());
            }
            return this.getVersion();
        }

        // Fall back: try to get application config based on referer and use its jsversion for this
        if (this.referrer != null && !this.referrer.isEmpty()) {
            if (isDebug) {
                Logger.logDebugF("uem       ", "requested js agent version '%d' not available. trying to find matching uem application via referer '%s'.",
                        this.getVersion(), this.referrer);
            }

            // This is reached only when the referrer is present and not empty.
            ApplicationConfiguration app = DetectedApplication.findApplicationConfiguration(this.referrer, uemConfig, isDebug).getApplicationConfiguration();

            // if we found an application config prefer serving the js agent based on its version param as it will be the original
            // source.
            if (app != null && jsAgentHandler.hasVersion(app.jsAgentversion)) {
                if (isDebug) {
                    Logger.logDebugF("uem       ", "found application '%s' via referer '%s'. will use its js agent version '%d'", app.getApplicationId(), this.referrer,
                            app.jsAgentversion);
                }
                return app.jsAgentversion;
            }
        }

        // else: second fallback is to fetch the default config and used its jsagent version.
        if (jsAgentHandler.hasVersion(uemConfig.getDefaultApplicationConfiguration().jsAgentversion)) {
            if (isDebug) {
                Logger.logDebugF(
                        "uem       ",
                        "requested js agent version '%d' is not available. Falling back to js agent version '%d' (specified by default RUM application config)",
                        this.getVersion(), uemConfig.getDefaultApplicationConfiguration().jsAgentversion);
            }
            return uemConfig.getDefaultApplicationConfiguration().jsAgentversion;
        }

        // else: js agent unavailable, return -1
        if (isDebug) {
            Logger.logDebugF("uem       ",
                    "request js agent '%d' unavailable; Fallback js agent version '%d' not available either. returning '%d'",
                    this.getVersion(), uemConfig.getDefaultApplicationConfiguration().jsAgentversion, -1L);
        }

        return -1;
    }
}
