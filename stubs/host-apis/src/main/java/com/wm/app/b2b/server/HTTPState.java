// Stand-in for a commercial product's class that no registry serves (see the class comment); not shipped.
package com.wm.app.b2b.server;

import java.util.Hashtable;

/**
 * Stand-in for the webMethods Integration Server protocol state of an HTTP request (commercial,
 * served by no registry): the request line, headers, local and remote address, and the response
 * fields and code, with only the members the agent calls plus setters to fill them.
 */
public class HTTPState {

    private int requestType;
    private String requestUrl;
    private String requestUrlQuery;
    private String subProtocol = "http";
    private String localHost;
    private int localPort = -1;
    private String hostAddr;
    private int responseCode = 200;
    private final Hashtable<String, String> requestFields = new Hashtable<String, String>();
    private final Hashtable<String, String> responseFields = new Hashtable<String, String>();

    public HTTPState() {
    }

    /** sets the request line: a request type of {@link com.wm.net.HttpHeader}, the URL path and the query (or null) */
    public void setRequest(int requestType, String requestUrl, String requestUrlQuery) {
        this.requestType = requestType;
        this.requestUrl = requestUrl;
        this.requestUrlQuery = requestUrlQuery;
    }

    /** sets the local side: "http" or "https", host and port */
    public void setLocal(String subProtocol, String localHost, int localPort) {
        this.subProtocol = subProtocol;
        this.localHost = localHost;
        this.localPort = localPort;
    }

    public void setHostAddr(String hostAddr) {
        this.hostAddr = hostAddr;
    }

    public void setRequestFieldValue(String name, String value) {
        requestFields.put(name, value);
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getRequestType() {
        return requestType;
    }

    public String getHttpRequestUrl() {
        return requestUrl;
    }

    public String getHttpRequestUrlQuery() {
        return requestUrlQuery;
    }

    public String getSubProtocol() {
        return subProtocol;
    }

    public String getLocalHost() {
        return localHost;
    }

    public int getLocalPort() {
        return localPort;
    }

    /** the address of the requesting client */
    public String getHostAddr() {
        return hostAddr;
    }

    /** header names are matched without regard to case; null when absent */
    public String getRequestFieldValue(String name) {
        if (name == null) {
            return null;
        }
        for (java.util.Map.Entry<String, String> field : requestFields.entrySet()) {
            if (field.getKey().equalsIgnoreCase(name)) {
                return field.getValue();
            }
        }
        return null;
    }

    public Hashtable<String, String> getRequestHeaderAsValues() {
        return requestFields;
    }

    public void setResponseFieldValue(String name, String value) {
        responseFields.put(name, value);
    }

    public int getResponseCode() {
        return responseCode;
    }
}
