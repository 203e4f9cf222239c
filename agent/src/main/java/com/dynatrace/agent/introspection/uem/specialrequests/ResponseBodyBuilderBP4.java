/*
 * Assembles the JSON body returned for protocol-4 beacon requests. Callers chain setters on one
 * instance, then call build. The setters are success or error, optionally configurationUpdate, and
 * a dynamic-config state. build reads the accumulated fields plus the debugging state of the
 * shared UemConfiguration and serializes them. Fields left at their sentinel (null, -1 or an empty
 * object) are dropped by the putXIfValid helpers, so a setter that is never called adds no key.
 * isSuccess lets callers check the chosen status before building.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.introspection.uem.UemDebuggingStateConfig;
import com.dynatrace.agent.util.Objects;
import com.dynatrace.agent.util.json.JSONObject;

public class ResponseBodyBuilderBP4 {

	/**
	 * Supplies the revision, environment options, application lookup and debugging state; it is
	 * read in configurationUpdate and again in build.
	 */
	private final UemConfiguration uemConfiguration;

	/**
	 * The sentinels null and -1 here mean "not set" and make build leave the key out; status stays
	 * null until success or error is called.
	 */
	private String status = null;
	private int errorCode = -1;
	private String errorReason = null;
	private String queryString = null;
	private long revision = -1;
	private JSONObject environmentConfig = null;
	private JSONObject appConfig = null;
	/**
	 * Starts as enabled, so the dynamicConfig object carries a state even when no state setter is
	 * called.
	 */
	private String dynamicConfigState = SpecialRequestConstants.RESPONSE_BP4_DYNAMIC_CONFIG_STATE_ENABLED;
	private boolean omitDynamicConfig = false;

	public ResponseBodyBuilderBP4(UemConfiguration uemConfiguration) {
		this.uemConfiguration = uemConfiguration;
	}
	public ResponseBodyBuilderBP4 success() {
		this.status = SpecialRequestConstants.RESPONSE_BP4_STATUS_OK;
		this.errorCode = -1;
		this.errorReason = null;
		this.queryString = null;

		return this;
	}

	public ResponseBodyBuilderBP4 error(ErrorReason errorReason) {
		this.status = SpecialRequestConstants.RESPONSE_BP4_STATUS_ERROR;
		this.errorCode = errorReason != null ? errorReason.getErrorCode() : -1;
		this.errorReason = errorReason != null ? errorReason.getMessage() : null;
		this.queryString = null;

		return this;
	}

	/**
	 * The query string is kept only for error codes 3000 to 3999. A reason with code 3005 keeps
	 * it, while 4001 or a null reason (code -1) leaves it null as error just set it.
	 */
	public ResponseBodyBuilderBP4 errorWithQueryString(ErrorReason errorReason, String queryString) {
		error(errorReason);
		if (errorCode > 2999 && errorCode < 4000) {
			this.queryString = queryString;
		}

		return this;
	}

	public ResponseBodyBuilderBP4 configurationUpdate(String applicationId) {
		return configurationUpdate(uemConfiguration.getMatchingApplicationConfiguration(applicationId));
	}

	/**
	 * A null application configuration leaves appConfig at its earlier value, which starts as null
	 * and is then omitted; revision and environment options are refreshed on every call.
	 */
	public ResponseBodyBuilderBP4 configurationUpdate(ApplicationConfiguration applicationConfiguration) {
		this.revision = uemConfiguration.getRevision();
		this.environmentConfig = uemConfiguration.getEnvironmentAgentOptions();
		if (applicationConfiguration != null) {
			this.appConfig = applicationConfiguration.appAgentOptions;
		}

		return this;
	}

	public ResponseBodyBuilderBP4 omitDynamicConfig() {
		omitDynamicConfig = true;
		return this;
	}

	/**
	 * Does not downgrade a high-priority state: calling dynamicConfigStateHighPriority and then
	 * this method keeps priority=high, whereas dynamicConfigStateDisabled overwrites any state.
	 */
	public ResponseBodyBuilderBP4 dynamicConfigStateEnabled() {
		if (!Objects.isEqual(this.dynamicConfigState, SpecialRequestConstants.RESPONSE_BP4_DYNAMIC_CONFIG_STATE_HIGH_PRIORITY)) {
			this.dynamicConfigState = SpecialRequestConstants.RESPONSE_BP4_DYNAMIC_CONFIG_STATE_ENABLED;
		}
		return this;
	}
	public ResponseBodyBuilderBP4 dynamicConfigStateDisabled() {
		this.dynamicConfigState = SpecialRequestConstants.RESPONSE_BP4_DYNAMIC_CONFIG_STATE_DISABLED;
		return this;
	}
	public ResponseBodyBuilderBP4 dynamicConfigStateHighPriority() {
		this.dynamicConfigState = SpecialRequestConstants.RESPONSE_BP4_DYNAMIC_CONFIG_STATE_HIGH_PRIORITY;
		return this;
	}

	public boolean isSuccess() {
		return Objects.isEqual(status, SpecialRequestConstants.RESPONSE_BP4_STATUS_OK);
	}

	public String build() {
		JSONObject root = new JSONObject();
		putStringIfValid(root, SpecialRequestConstants.RESPONSE_BP4_STATUS_FIELD, status);
		putStringIfValid(root, SpecialRequestConstants.RESPONSE_BP4_HANDLER_FIELD, SpecialRequestConstants.RESPONSE_BP4_HANDLER_OA);
		putIntIfValid(root, SpecialRequestConstants.RESPONSE_BP4_ERROR_CODE_FIELD, errorCode);
		putStringIfValid(root, SpecialRequestConstants.RESPONSE_BP4_ERROR_REASON_FIELD, errorReason);

		// Debug info is added only when the configuration has a debugging state that asks for it,
		// and it records the cluster time and agent id at the moment build runs.
		UemDebuggingStateConfig uemDebuggingState = uemConfiguration.getUemDebuggingState();
		if (uemDebuggingState != null && uemDebuggingState.isDebugBeaconResponseBP4) {
			final String debugInfo = String.format("oneAgentTimestamp=%d, oneAgentId=%s", Agent.getClusterTimeMillis(), Agent.getAgentIdString());
			putStringIfValid(root, SpecialRequestConstants.RESPONSE_BP4_DEBUG_INFO_FIELD, debugInfo);
		}

		putStringIfValid(root, SpecialRequestConstants.RESPONSE_BP4_QUERY_STRING_FIELD, queryString);
		putLongIfValid(root, SpecialRequestConstants.RESPONSE_BP4_QUERY_REVISION_FIELD, revision);
		putJsonObjectIfValid(root, SpecialRequestConstants.RESPONSE_BP4_ENVIRONMENT_CONFIG_FIELD, environmentConfig);
		putJsonObjectIfValid(root, SpecialRequestConstants.RESPONSE_BP4_APP_CONFIG_FIELD, appConfig);
		if (!omitDynamicConfig) {
			JSONObject dynamicConfig = new JSONObject();
			putStringIfValid(dynamicConfig, SpecialRequestConstants.RESPONSE_BP4_DYNAMIC_CONFIG_STATE_FIELD, dynamicConfigState);

			// The nested object always holds a state key, because no setter sets
			// dynamicConfigState to null, so it passes the empty check and is written unless
			// omitDynamicConfig was called.
			putJsonObjectIfValid(root, SpecialRequestConstants.RESPONSE_BP4_DYNAMIC_CONFIG_FIELD, dynamicConfig);
		}
		return JSONObject.toJSONString(root);
	}

	private static void putStringIfValid(JSONObject jsonObject, String key, String value) {
		if (value == null) {
			return;
		}
		jsonObject.put(key, value);
	}

	/**
	 * Negative numbers act as the "unset" marker, so a zero error code or revision is still
	 * written.
	 */
	private static void putIntIfValid(JSONObject jsonObject, String key, int value) {
		if (value < 0) {
			return;
		}
		jsonObject.put(key, value);
	}

	private static void putLongIfValid(JSONObject jsonObject, String key, long value) {
		if (value < 0) {
			return;
		}
		jsonObject.put(key, value);
	}

	private static void putJsonObjectIfValid(JSONObject jsonObject, String key, JSONObject value) {
		if (value == null || value.size() == 0) {
			return;
		}
		jsonObject.put(key, value);
	}
}
