/*
 * Checks what the MongoDB hooks report, as "id=value" attachment fields, for three driver styles.
 * These are the driver 3 synchronous wire protocol, the legacy DBCollection API, and the command
 * listener that the build hook adds to MongoClientSettings. The protocol and legacy tests call
 * their hooks directly on a thread already on a Mongo sub-path. The listener tests go through a
 * real settings builder and deliver command events to the added listener. The last test checks
 * that building one builder twice still gives a single listener.
 */
package com.dynatrace.agent.introspection.mongodb;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.mongodbevent.MongoDbEventIntrospectionWrapper;
import com.dynatrace.agent.testhost.HostCalls;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClientSettings;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.mongodb.connection.ClusterId;
import com.mongodb.connection.ConnectionDescription;
import com.mongodb.connection.ServerId;
import com.mongodb.event.CommandListener;
import com.mongodb.event.CommandStartedEvent;
import com.mongodb.event.CommandSucceededEvent;
import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static com.dynatrace.agent.util.jdbc.AttachmentFields.assertFields;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MongoDbTest {

    /**
     * Each test gets a cleared tag on a started Mongo sub-path. It passes the next serial to its
     * hooks, for example 300 here and 301 for the query hooks.
     */
    private static TraceTag tracedThread(int serialNo) {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        // Fails at once if the sub-path cannot be started, since the hooks below are expected to
        // report on it.
        assertTrue(tag.startSubPath(MongoDbSensor.get(), serialNo));
        return tag;
    }

    @Test
    void driver3SyncQueryReportsTheWireOperation() {
        TraceTag tag = tracedThread(300);
        int m = HostCalls.mark();
        // The filter's value "A" comes out as "?" in the reported statement, while the database,
        // host and port passed here appear as fields.
        long sensors = Mongo3SyncIntrospectionWrapper.QueryProtocol_execute_enter(-1L, tag, 301, "shop", "orders",
                "{ \"status\" : \"A\" }", new ServerAddress("mongo.example", 27018));
        // The two-element result list is reported as the value 2 in the fields.
        Mongo3SyncIntrospectionWrapper.QueryProtocol_execute_exit(sensors, tag, 301, Arrays.asList("a", "b"), 0L);
        assertFields(HostCalls.since(m), "3=shop", "5=mongo.example", "13=27018", "6=MongoDB", "2=2",
                "0=orders.find { \"status\" : ? }");
    }

    @Test
    void driver3InsertReportsItsWriteConcern() {
        TraceTag tag = tracedThread(305);
        int m = HostCalls.mark();
        // MajORITY is passed as the write concern, and its toString is expected inside the
        // brackets after "orders.insert".
        long sensors = Mongo3SyncIntrospectionWrapper.InsertCommandProtocol_execute_enter(-1L, tag, 306, "shop", "orders",
                WriteConcern.MAJORITY, new ServerAddress("mongo.example", 27018));
        Mongo3SyncIntrospectionWrapper.InsertCommandProtocol_execute_exit(sensors, tag, 306, 1);
        assertFields(HostCalls.since(m), "0=orders.insert [" + WriteConcern.MAJORITY + "]");
    }

    @Test
    void legacyDbCollectionFindReportsTheQuery() {
        TraceTag tag = tracedThread(310);
        int m = HostCalls.mark();
        // The legacy hooks run as a nest: prologue, the collection's enter, the find exit, then
        // the epilogue, all on serial 311.
        MongoDBIntrospectionWrapper.entryPrologue(-1L, tag, 311, "com.mongodb.DBCollection", "find", 2);
        MongoDbIntrospectionDbCollectionWrapper.dbColl_all_enter(-1L, tag, 311, "find", "orders", "app", "shop");
        // The cursor state built here is handed to the find exit together with the query object.
        Object cursor = MongoDBIntrospectionWrapper.constructDbCursorState();
        // The query {"status": "A"} is reported with its value replaced by "?".
        MongoDbIntrospectionDbCollectionWrapper.dbColl_find_exit(-1L, tag, 311, cursor, new BasicDBObject("status", "A"), false);
        MongoDBIntrospectionWrapper.exitEpilogue(-1L, tag, 311, "com.mongodb.DBCollection", "find", 2, true);
        assertFields(HostCalls.since(m), "3=shop", "11=app", "6=MongoDB", "0=orders.find(query:{\"status\": ? })");
    }

    @Test
    void commandListenerAddedToTheClientBuilderReportsTheCommand() {
        MongoClientSettings.Builder builder = MongoClientSettings.builder();
        // The hook runs before build. The settings built afterwards hold exactly one command
        // listener.
        MongoDbEventIntrospectionWrapper.MongoClientBuilderBuildEnter(builder);
        List<CommandListener> listeners = builder.build().getCommandListeners();
        assertEquals(1, listeners.size());
        CommandListener listener = listeners.get(0);

        // The events below run on this newly traced thread. The listener was created before it, on
        // an untraced tag.
        tracedThread(320);
        int m = HostCalls.mark();
        ConnectionDescription connection = new ConnectionDescription(new ServerId(new ClusterId(), new ServerAddress("mongo.example", 27019)));
        BsonDocument count = BsonDocument.parse("{count: 'orders', query: {status: 'A'}, $db: 'shop'}");
        // Request id 7 is shared by commandStarted and commandSucceeded, which ties the reply to
        // this command.
        listener.commandStarted(new CommandStartedEvent(null, 1L, 7, connection, "shop", "count", count));
        listener.commandSucceeded(new CommandSucceededEvent(null, 1L, 7, connection, "count",
                BsonDocument.parse("{n: 3, ok: 1}"), 1000L));
        // The reply {n: 3} gives the value 3, and the count command's "orders" appears as a field.
        // Unlike the protocol hooks, this statement keeps the value "A".
        assertFields(HostCalls.since(m), "3=shop", "5=mongo.example", "13=27019", "18=orders", "2=3",
                "0={ count : orders, query : {\"status\": \"A\"} }");
    }

    @Test
    void aBuilderBuiltTwiceGetsOneCommandListener() {
        MongoClientSettings.Builder builder = MongoClientSettings.builder();
        MongoDbEventIntrospectionWrapper.MongoClientBuilderBuildEnter(builder);
        builder.build();
        MongoDbEventIntrospectionWrapper.MongoClientBuilderBuildEnter(builder);
        assertEquals(1, builder.build().getCommandListeners().size());
    }
}
