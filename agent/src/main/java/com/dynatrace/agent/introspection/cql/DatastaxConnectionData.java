package com.dynatrace.agent.introspection.cql;

/**
 * Immutable host and port of a connection; EMPTY carries no host and port -1.
 */
public class DatastaxConnectionData {

    public static final DatastaxConnectionData EMPTY = new DatastaxConnectionData(null, -1);


    /**
     * Host and port follow DatastaxUtils, so an unsupported address gives null and -1 as in EMPTY.
     */
    public static DatastaxConnectionData createFromAddress(Object address) {
        return new DatastaxConnectionData(DatastaxUtils.getHost(address),
                DatastaxUtils.getPort(address));
    }

    private final String dbHost;

    private final int dbPort;

    private DatastaxConnectionData(String dbHost, int dbPort) {
        this.dbHost = dbHost;
        this.dbPort = dbPort;
    }

    /**
     * @return the dbHost
     */
    public String getDbHost() {
        return dbHost;
    }

    /**
     * @return {@code true} if this object has a dbHost, {@code false} otherwise
     */
    public boolean hasDbHost() {
        return dbHost != null;
    }

    /**
     * @return the dbPort
     */
    public int getDbPort() {
        return dbPort;
    }

}
