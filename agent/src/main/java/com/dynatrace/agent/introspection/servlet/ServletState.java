/*
 * Per-thread record of one servlet request. Other code fills the public fields, and this class
 * turns them into a web request attachment on the trace's subpath plus attribute values.
 * createEntryAttachment must run first: it writes the request data, marks application id, server
 * name and context root as pending when they are still unknown, and collects header and session
 * attribute values. setServletApplicationData can fill the pending names later.
 * createExitAttachment writes response data and defaults, adds parameter values and attaches all
 * collected values. resetState clears the fields so that the object can be reused for the next
 * request on the same thread.
 */
package com.dynatrace.agent.introspection.servlet;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.SubPath;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.introspection.servicecallattributes.Scav;
import com.dynatrace.agent.introspection.servicecallattributes.ScavTransformation;
import com.dynatrace.agent.introspection.servicecallattributes.ServiceCallAttributesUtil;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestAttributeSourceType;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestCapturedInfo;
import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.states.SensorState;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class ServletState extends SensorState {

    public final WebRequestCapturedInfo capturedInfo = new WebRequestCapturedInfo();

    public boolean isRequestActive;
    public String requestRejectionCause;

    public String requestMethod;

    public String uri;
    public String queryString;
    public String incomingHttpTag;
    public String servletName;

    /**
     * Each of these three values has a hasSet flag recording that it was written to the
     * attachment. The entry, setServletApplicationData and exit methods therefore write each value
     * at most once per request.
     */
    public String applicationId;
    public boolean hasSetApplicationId;
    public String serverName;
    public boolean hasSetServerName;
    public String contextRoot;
    public boolean hasSetContextRoot;

    public String springApplicationName;

    public Map<String, List<String>> requestHeaders;
    /**
     * Raw map, treated as String names mapped to String[] values when parameter values are built.
     */
    public Map requestParameters;
    public String forwardedFor;
    public String remoteAddress;

    public int responseStatus;
    public Map<String, List<String>> responseHeaders;
    public String responseStatusMethodName;
    public String responseSendErrorMessage;
    public StackTraceElement[] responseSendErrorStackTrace;

    public Map<String, Object> requestAttributes;
    public Map<String, Object> sessionAttributes;

    public final EntryPointTracker includeTracker = new EntryPointTracker();
    public final EntryPointTracker filterOrServletEntryPointTracker = new EntryPointTracker();

    public Object outermostServletResponse;
    public Throwable innerExceptionOnServletExit;

    /**
     * Set by createEntryAttachment and cleared by createExitAttachment. While it is null,
     * setServletApplicationData and createExitAttachment do nothing.
     */
    private AttachmentBuilder attachment;

    /**
     * Values collected at entry and exit, then drained into the subpath by putScavsIntoAttachment.
     */
    private final LinkedList<Scav> serviceCallAttributeValues = new LinkedList<Scav>();

    public String locationResponseHeader;

    public boolean hasReportedRAApplicationId;
    public boolean hasReportedRAContextRoot;
    public boolean hasReportedRAServerName;
    public boolean hasReportedRASpringApplicationName;

    public final HttpRouteHolder httpRouteHolder = new HttpRouteHolder();

    public ServletState() {
        // Runs the same reset that is used between requests, so a new state starts from the same
        // defaults.
        resetState();
    }

    public void resetState() {
        isRequestActive = false;
        requestRejectionCause = null;

        capturedInfo.setHostHeader(null);
        capturedInfo.setRequestedHostName(null);
        capturedInfo.setRequestedPort(-1);
        capturedInfo.setClientIP(null);

        requestMethod = null;

        uri = null;
        queryString = null;
        incomingHttpTag = null;
        servletName = null;

        applicationId = null;
        hasSetApplicationId = false;
        serverName = null;
        hasSetServerName = false;
        contextRoot = null;
        hasSetContextRoot = false;

        springApplicationName = null;

        requestHeaders = null;
        requestParameters = null;
        forwardedFor = null;
        remoteAddress = null;

        // The status defaults to 200, so a request that never sets a status reports 200.
        responseStatus = 200;
        responseHeaders = null;
        responseStatusMethodName = null;
        responseSendErrorMessage = null;
        responseSendErrorStackTrace = null;

        requestAttributes = null;
        sessionAttributes = null;

        // filterOrServletEntryPointTracker and hasReportedRASpringApplicationName are reset
        // here too, so their values do not carry over to the next request on this thread.
        includeTracker.forceReset();
        filterOrServletEntryPointTracker.forceReset();

        outermostServletResponse = null;
        innerExceptionOnServletExit = null;

        locationResponseHeader = null;

        // Dropping the attachment makes setServletApplicationData and createExitAttachment no-ops
        // until the next createEntryAttachment.
        attachment = null;

        hasReportedRAApplicationId = false;
        hasReportedRAContextRoot = false;
        hasReportedRAServerName = false;
        hasReportedRASpringApplicationName = false;

        httpRouteHolder.reset();
    }

    public void setContextRoot(String contextRoot) {
        // An empty context root is stored as "/", which is the same value the exit attachment uses
        // when no context root was set.
        if ("".equals(contextRoot)) {
            this.contextRoot = "/";
        } else {
            this.contextRoot = contextRoot;
        }
    }

	/**
     * Add {@link #applicationId}, {@link #serverName} and {@link #contextRoot} (if they were not added previously) to
     * {@link #attachment}.
     */
    public void setServletApplicationData() {
        // Does nothing before createEntryAttachment or after createExitAttachment, because the
        // attachment field is null then.
        if (attachment != null) {
            int stringLimit = Agent.getConfig().getStringTruncationLimitWebRequest();

        if (!hasSetApplicationId && applicationId != null) {
                attachment.setCachedString(AttachmentConstants.WEBREQUEST_APPLICATION_ID, applicationId, stringLimit);
            hasSetApplicationId = true;
        }

        if (!hasSetServerName && serverName != null) {
                attachment.setCachedString(AttachmentConstants.WEBREQUEST_SERVERNAME, serverName, stringLimit);
            hasSetServerName = true;
        }

        if (!hasSetContextRoot && contextRoot != null) {
                attachment.setCachedString(AttachmentConstants.WEBREQUEST_CONTEXTROOT, contextRoot, stringLimit);
            hasSetContextRoot = true;
        }
    }
    }

    public void createEntryAttachment(TraceTag tag, int serialNo) {
        // The builder is stored in the field before anything is written, so later calls in this
        // request see it.
        AttachmentBuilder attachment = tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_WEBREQUEST_ID);
        this.attachment = attachment;
        // Fast access is enabled only for the writes below. The finally block disables it even if
        // a write throws.
        attachment.enableFastAccess();
        try {
            int stringLimit = Agent.getConfig().getStringTruncationLimitWebRequest();
            attachment.setString(AttachmentConstants.WEBREQUEST_CLIENT_IP, capturedInfo.getClientIP(), stringLimit);
            attachment.setString(AttachmentConstants.WEBREQUEST_REQUEST_METHOD, requestMethod, stringLimit);

            attachment.setCachedString(AttachmentConstants.WEBREQUEST_URI, uri, stringLimit);
            attachment.setCachedString(AttachmentConstants.WEBREQUEST_QUERY_STRING, queryString, stringLimit);

            attachment.setString(AttachmentConstants.WEBREQUEST_HTTP_TAG, incomingHttpTag, stringLimit);
            attachment.setCachedString(AttachmentConstants.WEBREQUEST_REQUESTED_HOSTNAME, capturedInfo.getRequestedHostName(), stringLimit);
            // Forwarded-for and remote address are written without the string limit, unlike the
            // other strings.
            attachment.setString(AttachmentConstants.WEBREQUEST_FORWARDED_FOR, forwardedFor);
            attachment.setString(AttachmentConstants.WEBREQUEST_REMOTE_ADDRESS, remoteAddress);
            attachment.setMultiMap(AttachmentConstants.WEBREQUEST_REQUEST_HEADERS, (Map) requestHeaders, stringLimit);

            attachment.setMap(AttachmentConstants.WEBREQUEST_REQUEST_ATTRIBUTES, requestAttributes, stringLimit);
            attachment.setMap(AttachmentConstants.WEBREQUEST_SESSION_ENTRIES, sessionAttributes, stringLimit);

            // Known values are written now and flagged. Unknown values get a will-have marker
            // instead and are filled later by setServletApplicationData or defaulted at exit.
            if (applicationId != null) {
                attachment.setCachedString(AttachmentConstants.WEBREQUEST_APPLICATION_ID, applicationId, stringLimit);
                hasSetApplicationId = true;
            } else {
                attachment.setBool(AttachmentConstants.WEBREQUEST_WILLHAVE_APPLICATIONID, true);
            }

            if (serverName != null) {
                attachment.setCachedString(AttachmentConstants.WEBREQUEST_SERVERNAME, serverName, stringLimit);
                hasSetServerName = true;
            } else {
                attachment.setBool(AttachmentConstants.WEBREQUEST_WILLHAVE_SERVERNAME, true);
            }

            if (contextRoot != null) {
                attachment.setCachedString(AttachmentConstants.WEBREQUEST_CONTEXTROOT, contextRoot, stringLimit);
                hasSetContextRoot = true;
            } else {
                attachment.setBool(AttachmentConstants.WEBREQUEST_WILLHAVE_CONTEXTROOT, true);
            }

        } finally {
            attachment.disableFastAccess();
        }

        // Headers and session attributes become values at entry, using the lookup of whatever
        // config the sensor holds at this moment.
        addRequestHeaderScavs(requestHeaders, serviceCallAttributeValues, ServletSensor.get().getConfig().getScaLookup());
        addSessionAttributeScavs(sessionAttributes, serviceCallAttributeValues, ServletSensor.get().getConfig().getScaLookup());
    }

    public void createExitAttachment(SubPath subPath) {
        if (attachment == null) {
            return;
        }

        int stringLimit = Agent.getConfig().getStringTruncationLimitWebRequest();

        // The field is cleared before anything is written, so a second exit call for the same
        // request returns at the top.
        AttachmentBuilder attachment = this.attachment;
        this.attachment = null;
        attachment.enableFastAccess();
        try {
            attachment.setInt(AttachmentConstants.WEBREQUEST_RESPONSE_STATUS, responseStatus);

            // Names that were never written get defaults: an empty application id, "localhost" as
            // server name and "/" as context root. A value set after entry but never pushed
            // through setServletApplicationData is not written here, because the check also
            // requires the field to be null.
            if (!hasSetApplicationId && applicationId == null) {
                attachment.setCachedString(AttachmentConstants.WEBREQUEST_APPLICATION_ID, "", stringLimit);
            }
            if (!hasSetServerName && serverName == null) {
                attachment.setCachedString(AttachmentConstants.WEBREQUEST_SERVERNAME, "localhost", stringLimit);
            }
            if (!hasSetContextRoot && contextRoot == null) {
                attachment.setCachedString(AttachmentConstants.WEBREQUEST_CONTEXTROOT, "/", stringLimit);
            }
            attachment.setMultiMap(AttachmentConstants.WEBREQUEST_RESPONSE_HEADERS, (Map) responseHeaders, stringLimit);
            // Parameters are written only at exit, and so are their attribute values below.
            attachment.setArrayMultiMap(AttachmentConstants.WEBREQUEST_REQUEST_PARAMETERS, requestParameters, stringLimit);
        } finally {
            attachment.disableFastAccess();
        }

        addRequestParameterScavs(requestParameters, serviceCallAttributeValues, ServletSensor.get().getConfig().getScaLookup());

        // Entry and exit values are attached together at the end.
        putScavsIntoAttachment(subPath);
    }

    private void putScavsIntoAttachment(SubPath subPath) {
        for (Scav scav : serviceCallAttributeValues) {
            ServiceCallAttributesUtil.attachScav(subPath, scav);
        }
        // Cleared after attaching, so the list is empty for the next request on this thread.
        serviceCallAttributeValues.clear();
    }

    /**
     * Adds one value per matching rule. For parameter "id" with values {"7","9"} and two rules for
     * "id", two values of "7;9" are added.
     */
    public static void addRequestParameterScavs(Map requestParameters, LinkedList<Scav> scavs, ServletScaLookup scaLookup) {
        if (requestParameters == null || requestParameters.isEmpty()) {
            return;
        }

        // Unchecked view of the raw map; entries are taken to be String keys with String[] values.
        @SuppressWarnings("unchecked")
        Map<String, String[]> reqParamsTyped = requestParameters;
        	
        for (Map.Entry<String, String[]> reqParamEntry : reqParamsTyped.entrySet()) {
            String parameterName = reqParamEntry.getKey();
            String[] parameterValues = reqParamEntry.getValue();

            String attributeValue = concatenateIfMany(parameterValues);

            ArrayList<ServletSca> attributes = scaLookup.lookupAttributeIds(WebRequestAttributeSourceType.PARAMETER, parameterName);
            for (ServletSca attribute : attributes) {
                scavs.add(Scav.newString(attribute.getAttributeId(), attributeValue));
            }
        }
    }

    /**
     * Same scheme as for parameters, but header values come as lists rather than arrays, and no
     * transformation is applied.
     */
    public static void addRequestHeaderScavs(Map<String, List<String>> requestHeaders, LinkedList<Scav> scavs, ServletScaLookup scaLookup) {
        if (requestHeaders == null || requestHeaders.isEmpty()) {
            return;
        }

        for (Map.Entry<String, List<String>> reqHeaderEntry : requestHeaders.entrySet()) {
            String headerName = reqHeaderEntry.getKey();
            List<String> headerValues = reqHeaderEntry.getValue();

            String attributeValue = concatenateIfMany(headerValues);

            ArrayList<ServletSca> attributes = scaLookup.lookupAttributeIds(WebRequestAttributeSourceType.REQUESTHEADER, headerName);
            for (ServletSca attribute : attributes) {
                scavs.add(Scav.newString(attribute.getAttributeId(), attributeValue));
            }
        }
    }

    /**
     * Only this method applies the rule's transformation, with the value's toString() as input, so
     * different rules for the same name can yield different values.
     */
    public static void addSessionAttributeScavs(Map<String, Object> sessionAttributes, LinkedList<Scav> scavs, ServletScaLookup scaLookup) {
		if (sessionAttributes == null || sessionAttributes.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Object> sessionAttributeEntry : sessionAttributes.entrySet()) {
            String sessionAttributeName = sessionAttributeEntry.getKey();
            Object sessionAttributeValue = sessionAttributeEntry.getValue();

            String attributeValue = sessionAttributeValue.toString();

            ArrayList<ServletSca> attributes = scaLookup.lookupAttributeIds(WebRequestAttributeSourceType.SESSIONATTRIBUTE, sessionAttributeName);
            for (ServletSca attribute : attributes) {
                // Each rule carries its own transformation code and strings, so the extraction
                // runs once per rule rather than once per attribute.
                String transformedAttributeValue = ScavTransformation.extract(attributeValue, attribute.getTransformationType(), attribute.getTransformationString1(), attribute.getTransformationString2());

                String finalValue = transformedAttributeValue;
                scavs.add(Scav.newString(attribute.getAttributeId(), finalValue));
            }
        }
    }

    /**
     * Joins values with ';'. No values give "", a single value is returned as is, and
     * {"a","b","c"} gives "a;b;c".
     */
    private static String concatenateIfMany(String[] sArr) {
        char DELIMITER = 0x3B; // semicolon
        int numValues = sArr.length;
        if (numValues == 0) {
            return "";
        } else if (numValues == 1) {
            return sArr[0];
        } else {
            StringBuilder sb = new StringBuilder();
            for (String s : sArr) {
                sb.append(s).append(DELIMITER);
            }
            // there is always at least 1 char appended above, so this is ok
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
    }

    /**
     * List version of the same join, used for header values.
     */
    private static String concatenateIfMany(List<String> sList) {
        char DELIMITER = 0x3B; // semicolon
        int numValues = sList.size();
        if (numValues == 0) {
            return "";
        } else if (numValues == 1) {
            return sList.get(0);
        } else {
            StringBuilder sb = new StringBuilder();
            for (String s : sList) {
                sb.append(s).append(DELIMITER);
            }
            // there is always at least 1 char appended above, so this is ok
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
    }

    public AttachmentBuilder getAttachment() {
        return attachment;
    }
}
