// Stand-in for a commercial product's class that no registry serves (see the class comment); not shipped.
package com.wm.net;

/**
 * Stand-in for the webMethods Integration Server class of the same name (commercial, served by no
 * registry): only the request type names that the agent reads.
 */
public class HttpHeader {

    public static final int OPTIONS = 0;
    public static final int GET = 1;
    public static final int HEAD = 2;
    public static final int POST = 3;
    public static final int PUT = 4;
    public static final int DELETE = 5;
    public static final int TRACE = 6;
    public static final int CONNECT = 7;
    public static final int PATCH = 8;

    /** request type names, indexed by the request type constants above */
    public static final String[] reqStrType = { "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "CONNECT", "PATCH" };
}
