/*
 * Lists the kinds of MongoDB operation the agent tracks, each paired with the method-type code it
 * reports, and maps server command names onto those kinds. WireOp keeps one constant in
 * wopProtocol, picked from driver method names, and switches on it to build its pseudo-SQL text.
 * getFromCommandName is the second way in, from command names. It returns null for null or unknown
 * names, unlike WireOp's method-name lookup, which falls back to WOP_NOT_SET.
 */
package com.dynatrace.agent.introspection.mongodb;

import com.dynatrace.agent.constants.AggregationConstants;

/**
 * Each constant carries the method type reported to the connection pool; several constants share a
 * value.
 */
public enum WireOpProtocol {
    /**
     * WireOp falls back to this for an unknown method name, and its pseudo-SQL is then "command "
     * followed by the normalized parameters.
     */
    WOP_NOT_SET(0),

    WOP_INSERT_COMMAND(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_INSERT),
    WOP_UPDATE_COMMAND(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_UPDATE),
    WOP_COUNT(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_GET_COUNT),
    /**
     * Shares its code with WOP_UPDATE_COMMAND.
     */
    WOP_BULK_WRITE(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_UPDATE),
    WOP_DELETE_COMMAND(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_REMOVE),
    WOP_FIND_AND_MODIFY(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_FIND_AND_MODIFY),
    WOP_FIND_FIRST(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_FIND_ONE),
    WOP_QUERY(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_FIND),
    WOP_AGGREGATE(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_AGGREGATE),
    WOP_FOR_EACH(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_FIND), // just uses find
    WOP_INTO(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_FIND), // same as above

    WOP_GET_MORE(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_NEXT),

    /**
     * Reports 0, the same as WOP_NOT_SET.
     */
    WOP_KILL_CURSORS(0),

    /**
     * This is the only constant whose pseudo-SQL parses the parameters JSON, and that parsing also
     * overwrites WireOp's collection name and aggregation method type.
     */
    WOP_COMMAND(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_COMMAND)

    ;

    private final int connectionPoolMethodType;

    WireOpProtocol(int connectionPoolMethodType) {
        this.connectionPoolMethodType = connectionPoolMethodType;
    }

    public int getConnectionPoolMethodType() {
        return connectionPoolMethodType;
    }

    // Maps a command name to its wire protocol operation.
    public static WireOpProtocol getFromCommandName(String commandName) {
        // Callers must handle null both here and for unmatched names. Matching is exact and
        // case-sensitive, so "findAndModify" or "getMore" yields null.
        if (commandName == null) {
            return null;
        }

        if (commandName.equals("update")) {
            return WireOpProtocol.WOP_UPDATE_COMMAND;
        }

        if (commandName.equals("find")) {
            return WireOpProtocol.WOP_QUERY;
        }

        if (commandName.equals("aggregate")) {
            return WireOpProtocol.WOP_AGGREGATE;
        }

        if (commandName.equals("insert")) {
            return WireOpProtocol.WOP_INSERT_COMMAND;
        }

        // drop, dropDatabase and distinct share the generic WOP_COMMAND, so WireOp derives their
        // collection and command text from the JSON.
        if (commandName.equals("drop")) {
            return WireOpProtocol.WOP_COMMAND;
        }

        if (commandName.equals("dropDatabase")) {
            return WireOpProtocol.WOP_COMMAND;
        }

        if (commandName.equals("distinct")) {
            return WireOpProtocol.WOP_COMMAND;
        }

        if (commandName.equals("killCursors")) {
            return WireOpProtocol.WOP_KILL_CURSORS;
        }

        if (commandName.equals("count")) {
            return WireOpProtocol.WOP_COUNT;
        }

        if (commandName.equals("findandmodify")) {
            return WireOpProtocol.WOP_FIND_AND_MODIFY;
        }

        if (commandName.equals("delete")) {
            return WireOpProtocol.WOP_DELETE_COMMAND;
        }

        // session-related commands:
        if (commandName.equals("endSessions")
                || commandName.equals("killAllSessions")
                || commandName.equals("killAllSessionsByPattern")
                || commandName.equals("killSessions")
                || commandName.equals("refreshSessions")
                || commandName.equals("startSession")) {
            return WireOpProtocol.WOP_COMMAND;
        }

        return null;
    }
}
