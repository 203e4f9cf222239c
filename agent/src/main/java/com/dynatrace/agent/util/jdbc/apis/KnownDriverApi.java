/*
 * Adds a database type string to a known API's class prefix and readable name.
 */
package com.dynatrace.agent.util.jdbc.apis;

public final class KnownDriverApi extends KnownApi {

    public final String dbType;

    public KnownDriverApi(String classPrefix, String prettyName, String dbType) {
        super(classPrefix, prettyName);
        this.dbType = dbType;
    }

}
