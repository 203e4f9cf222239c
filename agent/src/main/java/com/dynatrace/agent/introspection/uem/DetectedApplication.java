/*
 * Decides which UEM application configuration a web request belongs to, and records that decision
 * as a trace attachment. The request-based findApplicationConfiguration tries three steps in
 * order: an application request header, then the configured detection rules applied to the URL and
 * host, then host:port autodetection. Each step returns early on a hit. The static factories wrap
 * the result with an ApplicationChoiceReason, the matched rule if any, and an optional detected id
 * that overrides the configuration's own id. createApplicationAttachment later copies these
 * fields, plus request details, into a node attachment on a trace tag.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.introspection.servlet.ServletRequestSuppliers;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestCapturedInfo;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestIntrospectionUtil;
import com.dynatrace.agent.util.Objects;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.Supplier;

/**
 * Result of application detection; its fields are final, and the rule and detected id may be null.
 */
public class DetectedApplication {

	private final ApplicationConfiguration applicationConfiguration;
	private final ApplicationDetectionRule detectionRule;
	/**
	 * Set only when no configured application was found (a rule's target service pattern or a
	 * hostname-derived pattern); it takes precedence over the configuration's id in
	 * getDetectedApplicationId.
	 */
	private final String detectedApplicationId;
	private final ApplicationChoiceReason applicationChoiceReason;

	private DetectedApplication (ApplicationConfiguration applicationConfiguration, ApplicationDetectionRule appDetectionConfig,
			String detectedApplicationId, ApplicationChoiceReason applicationChoiceReason) {

		super ();

		// Configuration and reason go through Objects.checkNotNull, while the rule and detected id
		// are stored as given and may be null.
		this.applicationConfiguration = Objects.checkNotNull(applicationConfiguration);
		detectionRule = appDetectionConfig;
		this.detectedApplicationId = detectedApplicationId;
		this.applicationChoiceReason = Objects.checkNotNull(applicationChoiceReason);

	}

	public String getDetectedApplicationId() {

		// A null or empty detected id falls back to the configuration's id, so an application
		// found by header, bootstrap id or a mapped rule reports its own application id.
		if (!StringUtils.isNullOrEmpty(detectedApplicationId)) {
			return detectedApplicationId;
		} else {
			return applicationConfiguration.getApplicationId();
		}

	}

	public ApplicationChoiceReason getApplicationChoiceReason () {
		return applicationChoiceReason;
	}

	public ApplicationDetectionRule getApplicationDetectionRule () {
		return detectionRule;
	}

	/**
	 * The application configuration belonging to the determined
	 * application, or the default configuration otherwise.
	 *
	 * @return
	 *             The application configuration belonging to the determined
	 *             application, or the default configuration otherwise (never
	 *             <code>null</code>).
	 */
	public ApplicationConfiguration getApplicationConfiguration () {
		return applicationConfiguration;
	}

	@Override
	public String toString() {
		return "detected application '" + getDetectedApplicationId() + "' via " + applicationChoiceReason;
	}


	/**
	 * Each factory fixes the choice reason for one detection path; none of them sets a detected id
	 * except autodetection.
	 */
	public static DetectedApplication detectedViaHeader(ApplicationConfiguration app) {
		return new DetectedApplication(app, null, null, ApplicationChoiceReason.APPLICATION_REQUEST_HEADER);
	}

	public static DetectedApplication detectedViaRule(ApplicationConfiguration app, ApplicationDetectionRule rule) {
		return new DetectedApplication(app, rule, null, ApplicationChoiceReason.EXPLICIT_RULE_MATCHED);
	}

	/**
	 * The UNKNOWN reason matters downstream: createApplicationAttachment writes no attachment for
	 * it.
	 */
	public static DetectedApplication getDefault(UemConfiguration uemConfig) {
		return new DetectedApplication(uemConfig.getDefaultApplicationConfiguration(), null, null, ApplicationChoiceReason.UNKNOWN);
	}

	public static DetectedApplication detectedViaAutodetection(ApplicationConfiguration app, String detectionPattern) {
		return new DetectedApplication(app, null, detectionPattern, ApplicationChoiceReason.AUTO_DETECTED_BY_HOST_PORT);
	}

	public static DetectedApplication detectedViaBootstrap(ApplicationConfiguration app) {
		return new DetectedApplication(app, null, null, ApplicationChoiceReason.BOOTSTRAP_ID);
	}


	/**
	 * Servlet adapter: turns the request's scheme and server port into suppliers so the generic
	 * overload can be used; they are only handed on at the autodetection step.
	 */
	public static DetectedApplication findApplicationConfiguration(ServletRequestWrapperInterface request, RequestURL requestURL,
			UemConfiguration uemConfig, boolean debug) {
		return findApplicationConfiguration(request,
				ServletRequestSuppliers.getSchemeSupplier(request),
				ServletRequestSuppliers.getServerPortSupplier(request),
				requestURL, uemConfig, debug);
	}

	public static DetectedApplication findApplicationConfiguration(HeaderGetter headers, Supplier<String> schemeSupplier, Supplier<Integer> serverPortSupplier, RequestURL requestURL,
			UemConfiguration uemConfig, boolean debug) {

		DetectedApplication detectedApplication;

		// Without headers the default comes from the global UemConfigurationManager, not from the
		// uemConfig argument.
		if (headers == null) {
			return getDefault(UemConfigurationManager.instance().getUemConfiguration());
		}

		if (debug) {
			Logger.logDebugF("uem       ", "determined request url: '%s'", requestURL);
		}

		// ------------------------------------
		// ---> manual application by header <--
		// ------------------------------------
		detectedApplication = findApplicationByRequestHeader(headers, uemConfig, debug);
		// A header-selected application wins over any rule or autodetection.
		if (detectedApplication != null) {
			return detectedApplication;
		}

		// ----------------------------------------
		// ---> manual application by detection rule <---
		// ----------------------------------------
		detectedApplication = findApplicationConfigurationByDetectionRules(requestURL, requestURL.getHost(), uemConfig, debug);
		// A rule hit returns here even when its target has no configured application (see
		// findApplicationConfigurationByDetectionRules), so autodetection is then skipped.
		if (detectedApplication != null) {
			return detectedApplication;
		}

		// --------------------------------
		// ---> autodetect by host name <---
		// --------------------------------
		return findApplicationConfigurationByAutoDetection(requestURL.getHost(),
				WebRequestIntrospectionUtil.getServerPort(headers, schemeSupplier, serverPortSupplier), uemConfig, debug);

	}

	/**
	 * Returns the application configuration that is responsible for the given headers.
	 * The configuration may be specified by referring to another
	 * web application that was already instrumented.
	 *
	 * @return the application configuration that matches the given headers (never null)
	 */
	public static DetectedApplication findApplicationConfigurationViaReferrer(HeaderGetter headers, RequestURL requestURL, UemConfiguration uemConfig, boolean isDebug) {

		// try to find application configuration via referrer
		URLDetectionPattern pattern = requestURL;
		// A non-empty referrer replaces the request URL as the pattern, so detection follows the
		// referring page rather than the requested resource.
		Referrer referrer = Referrer.fromHeaders(headers, uemConfig, isDebug);
		if (referrer != null && !referrer.isEmpty()) {
			pattern = referrer;
		}

		// This overload has no header step: only rules and autodetection apply.
		return findApplicationConfiguration(pattern, uemConfig, isDebug);
	}

	public static DetectedApplication findApplicationConfiguration(URLDetectionPattern urlDetectionPattern, UemConfiguration uemConfig, boolean logDebug) {

		DetectedApplication detectedApplication;

		// A null pattern yields the default configuration instead of failing.
		if (urlDetectionPattern == null) {
			return getDefault(uemConfig);
		}

		// ----------------------------------------
		// ---> manual application by detection rule <---
		// ----------------------------------------
		detectedApplication = findApplicationConfigurationByDetectionRules(urlDetectionPattern, urlDetectionPattern.getHost(), uemConfig, logDebug);
		if (detectedApplication != null) {
			return detectedApplication;
		}

		// --------------------------------
		// ---> autodetect by host name <---
		// --------------------------------
		return findApplicationConfigurationByAutoDetection(urlDetectionPattern.getHost(), urlDetectionPattern.getPort(), uemConfig, logDebug);
	}


	public static DetectedApplication findApplicationConfiguration(String bootstrapId, UemConfiguration uemConfig, boolean logDebug) {

		// Returns null rather than a default when no application has this bootstrap id, so callers
		// must handle null.
		ApplicationConfiguration app = uemConfig.getApplicationByBootstrapId(bootstrapId, logDebug);
		return (app == null) ? null : detectedViaBootstrap(app);
	}


	private static DetectedApplication findApplicationByRequestHeader(HeaderGetter headers, UemConfiguration uemConfig, boolean logDebug) {
		ApplicationHeader applicationHeader = ApplicationHeader.fromHeaders(headers, uemConfig, logDebug);

		// Only a header that resolves to an application counts; otherwise null lets the caller
		// continue with detection rules.
		if (applicationHeader != null && applicationHeader.hasApplication()) {
			if (logDebug) {
				Logger.logDebugF("uem       ", "found application '%s' via request header '%s'"
						, applicationHeader.getApplication().getApplicationId(), "X-dynaTrace-Application");
			}
			return detectedViaHeader(applicationHeader.getApplication());
		} else {
			return null;
		}

	}


	private static DetectedApplication findApplicationConfigurationByDetectionRules(URLDetectionPattern requestURL, String host, UemConfiguration uemConfig, boolean isDebug) {

		// A null array means no rules are defined; an empty array just finds nothing in the loop
		// and also returns null.
		ApplicationDetectionRule [] detectionRules = uemConfig.getDetectionRules();

		if (detectionRules == null) {
			if (isDebug) {
				Logger.logDebug("uem       ", "no application found by explicit rule match - no rules defined");
			}
			return null;
		}

		String url = requestURL.getUrlString(true);
		if (isDebug) {
			Logger.logDebugF("uem       ", "find application configuration by detection rules for url '%s'", url);
		}
		// Lowercased copies are made once, before the loop, so every case-insensitive rule reuses
		// them; each stays null when its source is null.
		String urlToLower = null;
		String hostToLower = null;

		if (url != null) {
			urlToLower = url.toLowerCase();
		}

		if (host != null) {
			hostToLower = host.toLowerCase();
		}

		// Rules are tried in array order and the first match decides, so rule order is
		// significant.
		for (int i = 0; i < detectionRules.length; i++) {

			boolean caseSensitive = detectionRules[i].isCaseSensitive();
			if (detectionRules[i].matches(caseSensitive ? url : urlToLower, caseSensitive ? host : hostToLower, isDebug)) {
				// Maps the matched rule to its application; null means the rule's target has no
				// configured application.
				ApplicationConfiguration matchingConfig =  uemConfig.getMatchingApplicationConfiguration(detectionRules[i]);
				// With no mapped application, the default configuration is returned with the
				// rule's target service pattern as detected id, still as EXPLICIT_RULE_MATCHED,
				// and no later rule is tried.
				if (matchingConfig != null) {
					if (isDebug) {
						Logger.logDebug("uem       ", "found application " + matchingConfig.getApplicationId() + " for detection rule " + detectionRules[i].toString() );
					}
					return detectedViaRule(matchingConfig, detectionRules[i]);
				}
				// Match for pattern exists but no application found
				return new DetectedApplication(uemConfig.getDefaultApplicationConfiguration(), detectionRules[i], detectionRules[i].getTargetServicePattern(),
						ApplicationChoiceReason.EXPLICIT_RULE_MATCHED);
			}
		}

		// nothing found - return null to indicate no explicitly configured application
		if (isDebug) {
			Logger.logDebug("uem       ", "no application found by explicit rule match for URL '"+ url +"'");
		}

		// null tells the caller to fall through to autodetection.
		return null;
	}


	public static DetectedApplication findApplicationConfigurationByAutoDetection(String host, int port, UemConfiguration uemConfig, boolean isDebug) {

		// For example, host "shop" with port 8080 gives "shop:8080", which is first looked up as
		// an existing application.
		String detectionPattern = createDetectionPattern(host, port, isDebug);
		ApplicationConfiguration appConfig = uemConfig.getMatchingApplicationConfiguration(detectionPattern);

		if (appConfig != null) {
			if (isDebug) {
				Logger.logDebug("uem       ", "found application " + appConfig.getApplicationId() + " via appDetection per hostname; autodetection enabled: " + uemConfig.isAppDetectionCreatePerHostname());
			}
			// No detected id is passed, so the found configuration's own id is reported.
			return detectedViaAutodetection(appConfig, null); // application was found by name used for autodetection, no need to return the detection pattern
		}

		// With per-hostname creation off, an unmatched host gets the UNKNOWN default, which also
		// suppresses the application attachment.
		if (!uemConfig.isAppDetectionCreatePerHostname()) {
			if (isDebug) {
				Logger.logDebug("uem       ", "application detection per hostname disabled - return fallback applicationConfig with disabled UEM");
			}
			return getDefault(uemConfig);
		}

		// none found => create app name
		detectionPattern = detectionPattern.toLowerCase();
		if (isDebug) {
			Logger.logDebug("uem       ", "application detected with targetServicePattern "+detectionPattern+" (app detection per hostname enabled)");
		}

		// Otherwise the default configuration is reported under the lowercased pattern as its id,
		// e.g. "Shop:8080" becomes "shop:8080".
		return detectedViaAutodetection(uemConfig.getDefaultApplicationConfiguration(), detectionPattern);
	}

	/**
	 * Builds host:port unless the host already contains a colon, then drops a trailing ":80" or
	 * ":443". So ("shop", 443) gives "shop", while ("shop:8080", 443) keeps "shop:8080". ("shop",
	 * 8443) gives "shop:8443", because it ends in "8443", not ":443". A null host with port 80
	 * gives "".
	 */
	static String createDetectionPattern(String host, int port, boolean isDebug) {

		if (host == null) {
			host = "";
		}

		String szDetectionPattern = host.indexOf(':') > -1 ? host : host + ":" + port;
		if (szDetectionPattern.endsWith(":80") || szDetectionPattern.endsWith(":443")) {

			if(isDebug) {
				Logger.logDebug("uem       ", "stripping default port in detection pattern : '" + szDetectionPattern + "' ");
			}
			// Cutting at the last colon removes only the port part, even if the host holds other
			// colons.
			int pos = szDetectionPattern.lastIndexOf(':');
			szDetectionPattern = szDetectionPattern.substring(0, pos);
		}
		return szDetectionPattern;
	}


	/**
	 * Writes the detection result as an application attachment on the trace tag's sub path under
	 * serialNo. It is skipped when the name is empty, when the RUM behavior disables all RUM, or
	 * when the reason is UNKNOWN.
	 */
	public void createApplicationAttachment(TraceTag traceTag, int serialNo, WebRequestCapturedInfo capturedInfo, RUMSensorBehavior rumSensorBehavior,
			boolean logDebug) {

		// Fields that no rule fills keep these values (null strings, zero numbers), and they are
		// still written to the attachment.
		String applicationName = null;
		ApplicationChoiceReason applicationChoiceReason = ApplicationChoiceReason.UNKNOWN;
		String ruleAppliedPattern = null;
		boolean ruleAppliedIgnoreCase = false;
		int ruleAppliedMatchType = 0;
		String detectionReasonHeader = null;
		String detectionReasonHost = null;
		int detectionReasonPort = 0;
		int applicationDetectionTarget = 0;
		int applicationDetectionMatcher = 0;

		// fill values
		if (applicationChoiceReason == ApplicationChoiceReason.UNKNOWN) {
			applicationChoiceReason = this.getApplicationChoiceReason();
			applicationName = getDetectedApplicationId();
			ApplicationDetectionRule detectionConfig = this.getApplicationDetectionRule();
			// Only rule-detected results carry a rule; both matcher numbers stay 0 when the rule
			// has no matcher.
			if (detectionConfig != null) {
				ruleAppliedPattern = detectionConfig.getMatchingPattern();
				ruleAppliedIgnoreCase = !detectionConfig.isCaseSensitive();
				if (detectionConfig.getApplicationDetectionMatcher() != null) {
					ruleAppliedMatchType = detectionConfig.getApplicationDetectionMatcher().getMatchTypeProtobufNumber();
					applicationDetectionMatcher = detectionConfig.getApplicationDetectionMatcher().getAppMatchTypeProtobufNumber();
				}
				applicationDetectionTarget = detectionConfig.getTargetProtoNumber();
			}
			detectionReasonHeader = capturedInfo.getHostHeader();
			detectionReasonHost = StringUtils.before(capturedInfo.getRequestedHostName(), ':');
			// The requested port is sent separately, and the host is passed through
			// StringUtils.before with ':'.
			detectionReasonPort = capturedInfo.getRequestedPort();
		}

		// the above code might leave applicationName null anyway, cover this here
		// if hostname contains port, this will leave the hostname:port combination used
		if (applicationName == null) {
			applicationName = capturedInfo.getRequestedHostName();
		}

		if (!StringUtils.isNullOrEmpty(applicationName) && !rumSensorBehavior.disablesAllRUM() && (applicationChoiceReason != ApplicationChoiceReason.UNKNOWN)) {

			if (DebugFlags.debugServletIntrospectionJava) {
				Logger.logDebug("servlet   ", Logger.Padding.SUCCESS, "Adding UEM ApplicationAttachment");
			}

			AttachmentBuilder attachmentBuilder = traceTag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_APPLICATION_ID);
			if (logDebug) {
				Logger.logDebugF("uem       ", "created attachmentBuilder for ApplicationAttachment. isValidAndNotIgnored: %b", attachmentBuilder.isValidAndNotIgnored());
			}
			// Fast access is enabled only around the setter calls and disabled in finally, so an
			// exception while filling fields still resets the builder.
			attachmentBuilder.enableFastAccess();
			try {
				// The web-request truncation limit from the agent config is passed with every
				// cached string.
				int stringLimit = Agent.getConfig().getStringTruncationLimitWebRequest();
				attachmentBuilder.setCachedString(AttachmentConstants.APPLICATION_APPLICATIONNAME, applicationName, stringLimit);
				attachmentBuilder.setInt(AttachmentConstants.APPLICATION_CHOICEREASON, applicationChoiceReason.getProtoNr());
				attachmentBuilder.setCachedString(AttachmentConstants.APPLICATION_RULEAPPLIED_PATTERN, ruleAppliedPattern, stringLimit);
				attachmentBuilder.setBool(AttachmentConstants.APPLICATION_RULEAPPLIED_IGNORECASE, ruleAppliedIgnoreCase);
				attachmentBuilder.setCachedString(AttachmentConstants.APPLICATION_DETECTIONREASON_HEADER, detectionReasonHeader, stringLimit);
				attachmentBuilder.setCachedString(AttachmentConstants.APPLICATION_DETECTIONREASON_HOST, detectionReasonHost, stringLimit);
				attachmentBuilder.setInt(AttachmentConstants.APPLICATION_DETECTIONREASON_PORT, detectionReasonPort);
				attachmentBuilder.setInt(AttachmentConstants.APPLICATION_RULEAPPLIED_MATCHTYPEEX, applicationDetectionMatcher);
				attachmentBuilder.setInt(AttachmentConstants.APPLICATION_RULEAPPLIED_MATCHTYPE, ruleAppliedMatchType);
				attachmentBuilder.setInt(AttachmentConstants.APPLICATION_RULEAPPLIED_TARGET, applicationDetectionTarget);
				if (logDebug) {
					Logger.logDebugF("uem       ", "create application attachment; appName: %s, applicationChoiceReason: %s, ruleAppliedPattern: %s, detectionReasonHeader: %s, detectionReasonHost: %s, detectionReasonPort: %d, applicationDetectionMatcher: %d, ruleAppliedMatchType: %d, applicationDetectionTarget: %d",
							applicationName, applicationChoiceReason, ruleAppliedPattern, detectionReasonHeader, detectionReasonHost, detectionReasonPort, applicationDetectionMatcher, ruleAppliedMatchType, applicationDetectionTarget);
				}

			} finally {
				attachmentBuilder.disableFastAccess();
			}

		} else {
			if (logDebug) {
				// Only the name and RUM conditions are logged; an UNKNOWN reason is another cause
				// for skipping.
				Logger.logDebugF("uem       ", "will not send ApplicationAttachment: applicationName empty: %b, !userAgentDisablesRUM: %b"
						, StringUtils.isNullOrEmpty(applicationName), !rumSensorBehavior.disablesAllRUM());
			}
		}
	}


}
