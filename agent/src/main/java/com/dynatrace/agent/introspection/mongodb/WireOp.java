/*
 * Describes one MongoDB wire operation as seen by the agent: mutable public fields filled in by
 * the introspection code, plus derived text for display. The protocol comes from a driver method
 * name through a fixed table, or is assigned directly. getPseudoSql builds a shell-like statement
 * from the collection, normalized parameters and write concern, and caches it. For generic
 * commands it parses the command JSON, which also overwrites collName, command and
 * aggregationMethodType. Each instance takes an aggregationId from a static counter, and
 * createCopy clones the fields but draws a fresh id.
 */
package com.dynatrace.agent.introspection.mongodb;

import com.dynatrace.agent.DebugFlags;

import com.dynatrace.agent.constants.AggregationConstants;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class WireOp {
    private static final int MONGO_DEFAULT_PORT = 27017;
    private static final int TRUNCATION_LENGTH = 600;


    public WireOpProtocol wopProtocol;
    public String dbName;
    public String collName;
    public String serverAddress;
    public String pseudoSql;
    public int rowCount = 0;
    public long cursorId = 0;
    public int requestId = 0;
    /**
     * Assigned in the constructor, so ids count up from 1 in creation order; copies get a new id.
     */
    public final int aggregationId;
    public String parameters;
    public boolean shouldSuppressAttachment = false;
    /**
     * Default verb. WOP_COMMAND without parameters shows just this text, and parseCommand replaces
     * it when it recognises the command.
     */
    public String command = "command";
    public int aggregationMethodType;
    public String writeConcern;
    public String readPreference;
    public int sendCount = 0;
    public int receiveCount = 0;
    public String commandName;
    private static final Map<String, WireOpProtocol> METHOD_TO_WIRE_OP_MAP;
    private static final AtomicInteger nextAggregationId = new AtomicInteger(1);

    static {
        // Protocols missing from this table, such as WOP_AGGREGATE or WOP_COMMAND, can only be set
        // by assigning wopProtocol directly.
        Map<String, WireOpProtocol> map = new HashMap<>();

        map.put("insertOne", WireOpProtocol.WOP_INSERT_COMMAND);
        map.put("insertMany", WireOpProtocol.WOP_INSERT_COMMAND);
        map.put("deleteOne", WireOpProtocol.WOP_DELETE_COMMAND);
        map.put("deleteMany", WireOpProtocol.WOP_DELETE_COMMAND);
        map.put("updateOne", WireOpProtocol.WOP_UPDATE_COMMAND);
        map.put("updateMany", WireOpProtocol.WOP_UPDATE_COMMAND);
        map.put("replaceOne", WireOpProtocol.WOP_UPDATE_COMMAND);
        map.put("findOneAndReplace", WireOpProtocol.WOP_FIND_AND_MODIFY);
        map.put("findOneAndUpdate", WireOpProtocol.WOP_FIND_AND_MODIFY);
        map.put("findOneAndDelete", WireOpProtocol.WOP_FIND_AND_MODIFY);

        map.put("count", WireOpProtocol.WOP_COUNT);
        map.put("bulkWrite", WireOpProtocol.WOP_BULK_WRITE);

        map.put("first", WireOpProtocol.WOP_FIND_FIRST);
        map.put("batchCursor", WireOpProtocol.WOP_QUERY);
        map.put("next", WireOpProtocol.WOP_GET_MORE);
        map.put("forEach", WireOpProtocol.WOP_FOR_EACH);
        map.put("into", WireOpProtocol.WOP_INTO);

        METHOD_TO_WIRE_OP_MAP = Collections.unmodifiableMap(map);

    }

    public WireOp() {
        // getAndIncrement is atomic, so instances created concurrently get distinct ids.
        aggregationId = nextAggregationId.getAndIncrement();
    }


    @Override
    public String toString() {
        return "[proto: " + wopProtocol + "; coll: " + collName + "; cursorId: " + cursorId + "; requestId: " + requestId + "; parameters: " + parameters + "]";
    }

    /**
     * For example, "findOneAndDelete" gives WOP_FIND_AND_MODIFY, while "aggregate" is not in the
     * table and gives WOP_NOT_SET.
     */
    public void setWopProtocolByMethodName(String methodName) {
        wopProtocol = METHOD_TO_WIRE_OP_MAP.get(methodName);

        if (wopProtocol == null) {
            if (DebugFlags.debugMongoDbIntrospectionJava) {
                Mongo3AsyncIntrospection.logNegative("invalid methodName '" + methodName + "' (WireProtocol unavailable)");
            }
            wopProtocol = WireOpProtocol.WOP_NOT_SET;
        }
    }

    /**
     * Computed once and cached in pseudoSql. Later changes to collName, parameters or writeConcern
     * are not reflected unless pseudoSql is set back to null, and a preset value (also carried
     * over by createCopy) is returned as is.
     */
    public String getPseudoSql() {
        if (pseudoSql != null) {
            return pseudoSql;
        }

        // For example, WOP_DELETE_COMMAND with collName "users", null parameters and writeConcern
        // "W1" gives "users.delete {} [W1]".
        switch (wopProtocol) {
            case WOP_QUERY:
            case WOP_FIND_FIRST:
                pseudoSql = collName + ".find " + normalizeAndTruncate(parameters);
                break;
            case WOP_AGGREGATE:
                pseudoSql = collName + ".aggregate " + normalizeAndTruncate(parameters);
                break;
            case WOP_COUNT:
                pseudoSql = collName + ".count " + normalizeAndTruncate(parameters);
                break;
            case WOP_INSERT_COMMAND:
                pseudoSql = collName + ".insert " + formatWriteConcern(writeConcern);
                break;
            case WOP_UPDATE_COMMAND:
                pseudoSql = collName + ".update " + normalizeAndTruncate(parameters) + " " + formatWriteConcern(writeConcern);
                break;
            case WOP_FOR_EACH:
            case WOP_INTO:
                pseudoSql = collName + ".find " + normalizeAndTruncate(parameters);
                // Only these cases leave out an unset write concern; the other write cases print
                // "[null]".
                if (writeConcern != null) {
                    pseudoSql += " " + formatWriteConcern(writeConcern);
                }
                break;
            case WOP_FIND_AND_MODIFY:
                pseudoSql = collName + ".findandmodify " + normalizeAndTruncate(parameters) + " " + formatWriteConcern(writeConcern);
                break;
            case WOP_BULK_WRITE:
                pseudoSql = collName + ".bulkWrite " + formatWriteConcern(writeConcern);
                break;
            case WOP_DELETE_COMMAND:
                pseudoSql = collName + ".delete " + normalizeAndTruncate(parameters) + " " + formatWriteConcern(writeConcern);
                break;
            case WOP_COMMAND:
                if (parameters == null) {
                    pseudoSql = command;
                    break;
                }
                parseCommand(parameters); // careful - this also determines the aggregation method type.
                // parseCommand sets collName to null for a command it doesn't recognise, so only
                // recognised commands get the collection prefix. For example, { "count" :
                // "orders", ... } gives "orders.count ...".
                if (collName != null) {
                    pseudoSql = collName + "." + command + " " + normalizeAndTruncate(parameters);
                } else {
                    pseudoSql = command + " " + normalizeAndTruncate(parameters);
                }
                break;
            case WOP_NOT_SET:
            case WOP_KILL_CURSORS:
            case WOP_GET_MORE:
                // These protocols have no collection-specific form and share the generic "command"
                // prefix.
                pseudoSql = "command " + normalizeAndTruncate(parameters);
                break;
            default:
                break;
        }
        return pseudoSql;
    }

    public URI getDatabaseUrl() {
        try {
            URI ret = new URI("mongodb://" + serverAddress);
            if (ret.getPort() == -1) {
                ret = new URI("mongodb://" + serverAddress + ":" + MONGO_DEFAULT_PORT);
            }
            return ret;
        } catch (Exception e) {
            if (DebugFlags.debugMongoDbIntrospectionJava) {
                Mongo3AsyncIntrospection.logNegative("failed to build database url: " + e.getMessage() + "/" + e.getClass().getName());
            }
            return null;
        }
    }

    private static String formatWriteConcern(String writeConcern) {
        return "[" + writeConcern + "]";
    }

    /**
     * Tries each prefix in order and stops at the first match; every failed attempt leaves
     * collName null. Matching depends on the exact spacing of the text, for example { "find" :
     * "orders", ... }.
     */
    private void parseCommand(String commandJson) {
        collName = extractCollName(commandJson, "{ \"distinct\" : \"");
        if (collName != null) {
            command = "distinct";
            aggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_DISTINCT;
            return;
        }
        collName = extractCollName(commandJson, "{ \"count\" : \"");
        if (collName != null) {
            command = "count";
            aggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_GET_COUNT;
            return;
        }
        collName = extractCollName(commandJson, "{ \"mapreduce\" : \"");
        if (collName != null) {
            command = "mapreduce";
            aggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_MAP_REDUCE;
            return;
        }
        collName = extractCollName(commandJson, "{ \"aggregate\" : \"");
        if (collName != null) {
            command = "aggregate";
            aggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_AGGREGATE;
            return;
        }
        collName = extractCollName(commandJson, "{ \"drop\" : \"");
        if (collName != null) {
            command = "drop";
            // no aggregation method type
            return;
        }
        collName = extractCollName(commandJson, "{ \"findandmodify\" : \"");
        if (collName != null) {
            command = "findandmodify";
            aggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_FIND_AND_MODIFY;
            return;
        }
        collName = extractCollName(commandJson, "{ \"find\" : \"");
        if (collName != null) {
            command = "find";
            aggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_FIND;
            return;
        }
        // The first value of getMore is not the collection name, so the name is found through a
        // "collection" field anywhere in the text.
        if (commandJson.startsWith("{ \"getMore\" : ")) {
            collName = extractCollNameFromGetMore(commandJson);
            if (collName != null) {
                command = "getMore";
                aggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_NEXT;
                return;
            }
        }
    }

    /**
     * Returns the text between the prefix and the next double quote. For example, the prefix {
     * "count" : " applied to { "count" : "orders", ... } gives orders.
     */
    private static String extractCollName(String command, String prefix) {
        if (command.startsWith(prefix)) {
            int indexOfClosingQuote = command.indexOf('"', prefix.length() + 1);
            if (indexOfClosingQuote != -1) {
                return command.substring(prefix.length(), indexOfClosingQuote);
            }
        }
        return null;
    }

    private static final String COLLECTION_START = "\"collection\" : \"";

    private static String extractCollNameFromGetMore(String command) {
        int collectionStart = command.indexOf(COLLECTION_START);
        if (collectionStart == -1) {
            return null;
        }
        int aposFrom = collectionStart + COLLECTION_START.length();
        // Covers the case where the field label ends the string and no name follows it.
        if (aposFrom >= command.length()) {
            return null;
        }
        int closing = command.indexOf('"', aposFrom);
        if (closing == -1) {
            return null;
        }
        return command.substring(aposFrom, closing);
    }

    /**
     * Null parameters print as "{}". Any other text is passed through
     * JsonNormalizer.cropJsonPrimitiveValues and then cut to 600 characters with trailing dots.
     */
    private static String normalizeAndTruncate(String json) {
        if (json == null) {
            return "{}";
        }
        String jsonNormalized = JsonNormalizer.cropJsonPrimitiveValues(json);
        return SmallUtils.truncateWithDots(jsonNormalized, TRUNCATION_LENGTH);
    }

    /**
     * Copies every field except aggregationId, which the new instance draws fresh from the
     * counter; a cached pseudoSql is copied too.
     */
    public  WireOp createCopy() {
        WireOp ret = new WireOp();

        ret.wopProtocol = wopProtocol;
        ret.dbName = dbName;
        ret.collName = collName;
        ret.serverAddress = serverAddress;
        ret.pseudoSql = pseudoSql;
        ret.rowCount = rowCount;
        ret.cursorId = cursorId;
        ret.requestId = requestId;
        ret.parameters = parameters;
        ret.shouldSuppressAttachment = shouldSuppressAttachment;
        ret.command = command;
        ret.aggregationMethodType = aggregationMethodType;
        ret.writeConcern = writeConcern;
        ret.readPreference = readPreference;
        ret.sendCount = sendCount;
        ret.receiveCount = receiveCount;
        ret.commandName = commandName;

        return ret;
    }
}
