package com.dynatrace.agent.util.jdbc.connectiondata;

/**
 * The topology of the database.
 */
public final class DbTopology {

    /**
     * This value indicates that we currently don't have information about database topology.
     */
    public static final int NOT_SET = 0;
    public static final int SINGLE_SERVER = 1;
    public static final int EMBEDDED = 2;
    public static final int LOAD_BALANCING = 4;
    public static final int LOCAL_IPC = 5;
    public static final int CLUSTER = 6;

}
