package com.dynatrace.agent.introspection.mongodb;

/**
 * Each constant carries the method type reported to the connection pool; several constants share a
 * value.
 */
public enum WireOpProtocol {
    WOP_NOT_SET(0),

    WOP_INSERT_COMMAND(35),
    WOP_UPDATE_COMMAND(38),
    WOP_COUNT(34),
    /**
     * Shares its code with WOP_UPDATE_COMMAND.
     */
    WOP_BULK_WRITE(38),
    WOP_DELETE_COMMAND(36),
    WOP_FIND_AND_MODIFY(32),
    WOP_FIND_FIRST(33),
    WOP_QUERY(31),
    WOP_AGGREGATE(39),
    WOP_FOR_EACH(31), // just uses find
    WOP_INTO(31), // same as above

    WOP_GET_MORE(49),

    /**
     * Reports 0, the same as WOP_NOT_SET.
     */
    WOP_KILL_CURSORS(0),

    WOP_COMMAND(51)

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
