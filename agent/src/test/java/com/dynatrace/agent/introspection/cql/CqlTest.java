/*
 * Drives the Cassandra sensor through a 3.x style connection write and a 4.x session execute, with
 * no cluster. Driver objects are built by reflection or as proxies that answer only the one call
 * the sensor makes. Each test starts a traced sub path with bind value capture on. It then calls
 * the wrappers in entry, nested and exit order, passing on the returned sensor flags and pairing
 * each serial with its exit. The host calls are checked for the attached fields, with each bind
 * value shown as a 7= entry (index or name) followed by a 1= entry (value).
 */
package com.dynatrace.agent.introspection.cql;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.cql.Statement;
import com.datastax.oss.driver.api.core.metadata.Node;
import com.datastax.oss.driver.api.core.session.Session;
import com.datastax.oss.driver.internal.core.metadata.DefaultEndPoint;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.cql.datastax4.DatastaxIntrospectionWrapper;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import static com.dynatrace.agent.util.jdbc.AttachmentFields.assertFields;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CqlTest {

    /**
     * The storage is cleared so the sub path starts on a fresh tag; the config with bind value
     * capture is set before any wrapper runs.
     */
    private static TraceTag tracedThread(int serialNo) {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        assertTrue(tag.startSubPath(CqlSensor.get(), serialNo));
        CqlSensorConfig config = new CqlSensorConfig();
        config.setCaptureBindValues(true);
        CqlSensor.get().setConfig(config);
        return tag;
    }

    /** An instance of a driver class whose constructor the driver keeps package-private. */
    private static Object create(String className, Class<?>[] types, Object... args) throws Exception {
        Constructor<?> c = Class.forName(className).getDeclaredConstructor(types);
        // The constructors are not public, so access is forced before the call.
        c.setAccessible(true);
        return c.newInstance(args);
    }

    /** Stand-in for a connected driver object that only answers the one call the sensor makes. */
    private static <T> T answering(Class<T> type, String method, Object answer) {
        // Any method but the named one returns null, so the sensor must not call others or it gets
        // null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, m, args) -> m.getName().equals(method) ? answer : null));
    }

    /** The shape of the 3.x driver's Connection as the sensor reads it (the real one needs a running cluster manager). */
    static final class DriverConnection {
        /**
         * The sensor reads the end point from this field and the keyspace from keyspace(), which
         * is why only these two are given.
         */
        final Object endPoint;

        DriverConnection(Object endPoint) {
            this.endPoint = endPoint;
        }

        String keyspace() {
            return "shop";
        }
    }

    @Test
    void datastax3WriteWithIndexedBindValuesReachesTheHost() throws Exception {
        TraceTag tag = tracedThread(400);
        int m = HostCalls.mark();
        Object connection = new DriverConnection(create("com.datastax.driver.core.TranslatedAddressEndPoint",
                new Class<?>[] {InetSocketAddress.class}, InetSocketAddress.createUnresolved("cassandra.example", 9042)));
        Object query = create("com.datastax.driver.core.Requests$Query", new Class<?>[] {String.class}, "SELECT name FROM users WHERE id = ?");
        Class<?> callbackType = Class.forName("com.datastax.driver.core.Connection$ResponseCallback");
        // The callback's request() hands out the query, which is where the sensor gets the
        // statement text.
        Object callback = answering(callbackType, "request", query);

        long sensors = CqlIntrospectionWrapper.SessionEnter(-1L, tag, 401);
        // The write (serial 402) nests inside the session call (serial 401) and uses the flags the
        // session entry returned.
        CqlIntrospectionWrapper.ConnectionWriteEnter(sensors, tag, 402, connection, callback);
        CqlIntrospectionWrapper.ConnectionWriteExit(tag, 402);
        // The indexed bind value 42 comes at session exit, after the write, and shows up as index
        // 0 with value 42.
        CqlIntrospectionWrapper.SessionExecuteStringBindValuesExit(sensors, tag, 401, new Object[] {42});
        CqlIntrospectionWrapper.SessionExecuteCommonExit(tag, 401);

        assertFields(HostCalls.since(m), "5=cassandra.example", "13=9042", "3=shop", "6=Cassandra",
                "0=SELECT name FROM users WHERE id = ?", "7=0", "1=42");
    }

    @Test
    void datastax4ExecuteWithIndexedNamedAndIdBindValuesReachesTheHost() {
        TraceTag tag = tracedThread(410);
        int m = HostCalls.mark();
        SimpleStatement statement = SimpleStatement.newInstance("SELECT * FROM users WHERE id = ? AND name = ? AND city = ?");
        // The holder returned for the statement gathers bind values; the three setters record them
        // by index, by name and by identifier.
        Object bindValues = DatastaxIntrospectionWrapper.GetBindValues(-1L, tag, statement);
        CqlIndexedBindValuesIntrospectionWrapper.setInt(bindValues, 0, 7);
        CqlNamedBindValuesIntrospectionWrapper.setObject(bindValues, "name", "ann");
        CqlIdBindValuesIntrospectionWrapper.setObject(bindValues, CqlIdentifier.fromCql("city"), "Linz");

        Session session = answering(Session.class, "getKeyspace", Optional.of(CqlIdentifier.fromCql("shop")));
        Node node = answering(Node.class, "getEndPoint", new DefaultEndPoint(InetSocketAddress.createUnresolved("cassandra.example", 9043)));
        // Each proxy answers only what the sensor asks of it: the session its keyspace, the node
        // its end point.
        long sensors = DatastaxIntrospectionWrapper.DefaultSessionExecuteEnter(-1L, tag, 411, statement, Statement.SYNC, session);
        // The node given at channel exit is where the host and port 9043 come from; the future is
        // never completed.
        DatastaxIntrospectionWrapper.DefaultSessionGetChannelExit(sensors, tag, session, node, new CompletableFuture<Object>());
        DatastaxIntrospectionWrapper.DefaultSessionExecuteExitBeforeDefault(tag, 411, session);
        DatastaxIntrospectionWrapper.DefaultSessionExecuteExit(tag, 411);

        List<String> calls = HostCalls.since(m);
        assertFields(calls, "3=shop", "5=cassandra.example", "13=9043", "6=Cassandra",
                "0=SELECT * FROM users WHERE id = ? AND name = ? AND city = ?",
                "7=0", "1=7", "7=name", "1=ann", "7=city", "1=Linz");
    }
}
