/*
 * Records one incoming web request for tracing. The constructor splits the URL into path, query,
 * host and port. Setters and header calls then collect the tag, remote address, forwarded-for
 * values, client IP, requested host and parameters. createEntryAttachments creates the node
 * attachment and writes the request data into it. createExitAttachments writes status, parameters
 * and response headers into that same attachment, so entry must run before exit. A tag from either
 * tag setter or from the tag request header becomes the uplink that getUplink returns.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.util.HttpUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IncomingWebRequestTracerImpl extends AbstractWebRequestTracer implements IncomingTaggable {

	/**
	 * One lazily computed hash shared by every instance; getMethodHash returns it.
	 */
	private static final LazyMethodHash incomingWebRequestMethodHash = new LazyMethodHash("OneAgent SDK", "Incoming web request");

	/*
	 * uplink: byte[] or String tag
	 */
	private Object link;

	/**
	 * Null until createEntryAttachments creates it; createExitAttachments uses it without a null
	 * check.
	 */
	private AttachmentBuilder incomingWebRequestAttachment = null;
	private final String webServerName;
	private final String applicationID;
	private final String contextRoot;

	private final String path;
	private final String hostFromUri;
	private final int portFromUri;
	private final String query;
	/*
	 * info is only added if actually send by the user
	 */
	private String remoteAddress;

	/**
	 * Header that supplied requestedHost; a header with a lower ordinal replaces a value taken
	 * from one with a higher ordinal.
	 */
	private RequestedHostHeader requestedHostSource = null;
	private String requestedHost;

	/**
	 * Header that supplied clientIp, ranked by ordinal in the same way as requestedHostSource.
	 */
	private ClientIpHeader clientIpSource = null;
	private String clientIp;

	/**
	 * Values of every x-forwarded-for and Forwarded header in arrival order; each is written as a
	 * separate entry at entry time.
	 */
	private final List<String> forwardedFor = new ArrayList<String>();

	/**
	 * Parameter name to values, filled by addParameter until the end and written only at exit.
	 */
	private final Map<String, Collection<Object>> parameters = new HashMap<String, Collection<Object>>();

	/*package*/ IncomingWebRequestTracerImpl(final OneAgentSdkImpl adkImpl, final String webServerName, final String applicationID,
			final String contextRoot, final String url, final String method) {
		super(adkImpl, method);
		this.webServerName = webServerName;
		this.applicationID = applicationID;
		this.contextRoot = contextRoot;

		// Defaults kept when the URL fails to parse: path, host and query null and port -1.
		String tmpHostFromUri = null;
		String tmpPath = null;
		int tmpPortFromUri = -1;
		String tmpQuery = null;

		try {
			final URI uriTmp = new URI(url);
			tmpQuery = uriTmp.getQuery();
			tmpHostFromUri = uriTmp.getHost();
			tmpPortFromUri = uriTmp.getPort();
			tmpPath = uriTmp.getPath();
			if ((tmpPath == null) || (tmpPath.length() == 0)) {
				tmpPath = "/";
			}
		} catch (final URISyntaxException e) {
			if (adkImpl.shouldLog()) {
				adkImpl.logError(IncomingWebRequestSensor.get(), "invalid URL provided: " + url);
			}
		}

		// The fields are final, so they are assigned once here from the temporaries, whether or
		// not parsing succeeded.
		path = tmpPath;
		hostFromUri = tmpHostFromUri;
		portFromUri = tmpPortFromUri;
		query = tmpQuery;
	}

	@Override
	public void setDynatraceStringTag(final String tag) {
		// Null and empty tags are only logged; any link set earlier stays unchanged.
		if ((tag == null) || "".equals(tag)) {
			// ignore
			if (adkImpl.shouldLog()) {
				adkImpl.logWarn(IncomingWebRequestSensor.get(), "ignore null/NoTag");
			}
		} else {
			if (IncomingWebRequestSensor.get().isDebug()) {
				debugViaAgentOnly("should use tag " + Links.formatFromString(tag));
			}
			// A later setter call overwrites this, but the tag request header never does.
			link = tag;
		}
	}

	@Override
	public void setDynatraceByteTag(final byte[] tag) {
		// Compares contents, so any array equal to NO_TAG_BLOB counts as no tag.
		if ((tag == null) || Arrays.equals(SdkConstants.NO_TAG_BLOB, tag)) {
			if (adkImpl.shouldLog()) {
				adkImpl.logWarn(IncomingWebRequestSensor.get(), "ignore null/NoTag");
			}
		} else {
			if (IncomingWebRequestSensor.get().isDebug()) {
				debugViaAgentOnly("should use tag " + Links.formatFromBlob(tag));
			}
			link = tag;
		}
	}

	/*
	 * creation of attachments
	 */

	@Override
	protected void createEntryAttachments(final TraceTag tag, final int serial) {
		final int stringLimit = Agent.getConfig().getStringTruncationLimitWebRequest();
		incomingWebRequestAttachment = tag.subPath.createNodeAttachment(serial, AttachmentConstants.ATTACHMENT_WEBREQUEST_ID);
		// Fast access is on only around the writes; the finally block turns it off even if a write
		// throws.
		incomingWebRequestAttachment.enableFastAccess();
		try {

			incomingWebRequestAttachment.setCachedString(AttachmentConstants.WEBREQUEST_SERVERNAME, webServerName, stringLimit);
			incomingWebRequestAttachment.setCachedString(AttachmentConstants.WEBREQUEST_APPLICATION_ID, applicationID, stringLimit);
			incomingWebRequestAttachment.setCachedString(AttachmentConstants.WEBREQUEST_CONTEXTROOT, contextRoot, stringLimit);
			incomingWebRequestAttachment.setMultiMap(AttachmentConstants.WEBREQUEST_REQUEST_HEADERS, requestHeaders, stringLimit);
			incomingWebRequestAttachment.setCachedString(AttachmentConstants.WEBREQUEST_URI, path, stringLimit);
			if (query != null) {
				incomingWebRequestAttachment.setCachedString(AttachmentConstants.WEBREQUEST_QUERY_STRING, query, stringLimit);
			}
			incomingWebRequestAttachment.setCachedString(AttachmentConstants.WEBREQUEST_REQUEST_METHOD, method, stringLimit);
			if (remoteAddress != null) {
				incomingWebRequestAttachment.setString(AttachmentConstants.WEBREQUEST_REMOTE_ADDRESS, remoteAddress);
			}
			for (final String fwd : forwardedFor) {
				incomingWebRequestAttachment.setString(AttachmentConstants.WEBREQUEST_FORWARDED_FOR, fwd);
			}

			if (clientIp != null) {
				incomingWebRequestAttachment.setString(AttachmentConstants.WEBREQUEST_CLIENT_IP, clientIp, stringLimit);
			}

			if (requestedHost != null) {
				incomingWebRequestAttachment.setString(AttachmentConstants.WEBREQUEST_REQUESTED_HOSTNAME, requestedHost, stringLimit);
			} else if (hostFromUri != null) {
				incomingWebRequestAttachment.setString(AttachmentConstants.WEBREQUEST_REQUESTED_HOSTNAME,
						hostFromUri + (portFromUri != -1 ? ":" + portFromUri : ""), stringLimit);
			} else {
				incomingWebRequestAttachment.setUnavailableString(AttachmentConstants.WEBREQUEST_REQUESTED_HOSTNAME);
			}
		} finally {
			incomingWebRequestAttachment.disableFastAccess();

		}

	}

	@Override
	protected void createExitAttachments(final TraceTag tag, final int serial) {
		final int stringLimit = Agent.getConfig().getStringTruncationLimitWebRequest();
		incomingWebRequestAttachment.enableFastAccess();

		try {
			// -1 means no status was set, so nothing is written.
			if (getStatusCode() != -1) {
				incomingWebRequestAttachment.setInt(AttachmentConstants.WEBREQUEST_RESPONSE_STATUS, getStatusCode());
			}
			// Written at exit because addParameter accepts values until the end.
			incomingWebRequestAttachment.setMultiMap(AttachmentConstants.WEBREQUEST_REQUEST_PARAMETERS, parameters, stringLimit);
			incomingWebRequestAttachment.setMultiMap(AttachmentConstants.WEBREQUEST_RESPONSE_HEADERS, responseHeaders, stringLimit);
		} finally {
			incomingWebRequestAttachment.disableFastAccess();
		}

	}

	@Override
	protected Object getUplink() {
		return link;
	}

	@Override
	protected boolean notifySubpathAlreadyStarted() {
		// Always returns true; a stored link is only logged as lost, because a path that has
		// already started cannot take it.
		if ((link != null) && adkImpl.shouldLog()) {
			adkImpl.logWarn(IncomingWebRequestSensor.get(), "IncomingWebRequestTracer with uplink received on already started path."
					+ " tagging from uplink " + Links.formatFromObject(link) + " is being lost.");
		}
		return true;
	}

	@Override
	protected long getMethodHash() {
		return incomingWebRequestMethodHash.get();
	}

	/*package*/void setRemoteAddress(final String remoteAddress) {
		// Only accepted before start, because the entry attachment that reads it is written at
		// start.
		if (assertBeforeStart("remoteAddress")) {
			this.remoteAddress = remoteAddress;
		}
	}

	/*package*/void addParameter(final String name, final String value) {
		// Accepted until the end; a null name is rejected with an error, while a null value is
		// passed on.
		if (assertBeforeEnd("parameter")) {
			if (name == null) {
				if (adkImpl.shouldLog()) {
					adkImpl.logError(IncomingWebRequestSensor.get(), "no parameter name provided");
				}
				return;
			}
			addValueToMap(parameters, name, value);
		}
	}

	@Override
	/*package*/boolean addRequestHeader(final String name, final String value) {
		// When the base class rejects the header, it is not inspected and false is returned.
		if (!super.addRequestHeader(name, value)) {
			return false;
		}
		// The tag header only fills an empty link, so a tag set earlier through a setter keeps
		// priority.
		if ("X-dynaTrace".equalsIgnoreCase(name)) {
			if (link == null) {
				link = value;
			} // ignore otherwise
		} else if ("x-forwarded-for".equalsIgnoreCase(name) || "Forwarded".equalsIgnoreCase(name)) {
			forwardedFor.add(value);
		} else {
			// Null values skip host and IP detection; checkRequestedHostHeaderFields would call
			// indexOf on them.
			if (value != null) {
				checkRequestedHostHeaderFields(name, value);
				checkClientIpHeaderFields(name, value);
			}
		}
		return true;
	}

	private void checkClientIpHeaderFields(final String name, final String value) {
		final ClientIpHeader s = ClientIpHeader.getForHeader(name);
		if (s == null) {
			return;
		}
		// The lowest ordinal wins; on equal ordinals the first header is kept.
		if ((clientIpSource == null) || (clientIpSource.ordinal() > s.ordinal())) {
			clientIpSource = s;
			clientIp = HttpUtil.parseRemoteIP(value);
			// An empty parse result clears clientIp but keeps clientIpSource, so a header with a
			// higher ordinal cannot fill it later.
			if ((clientIp != null) && (clientIp.length() == 0)) {
				clientIp = null;
			}
		}
	}

	private void checkRequestedHostHeaderFields(final String name, final String value) {
		final RequestedHostHeader s = RequestedHostHeader.getForHeader(name);
		if (s == null) {
			return;
		}
		if ((requestedHostSource == null) || (requestedHostSource.ordinal() > s.ordinal())) {
			requestedHostSource = s;

			// keep only the first host of a comma separated list
			final int commaPos = value.indexOf(',');
			// For "a, b" this gives "a", without trimming.
			if (commaPos != -1) {
				requestedHost = value.substring(0, commaPos);
			} else {
				requestedHost = value;
			}
		}
	}

	@Override
	public SdkSensorBase getSensor() {
		return IncomingWebRequestSensor.get();
	}
}
