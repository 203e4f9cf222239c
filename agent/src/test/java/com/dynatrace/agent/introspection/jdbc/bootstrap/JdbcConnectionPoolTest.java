/*
 * Checks that database URLs and data sources signed up with the connection-pool state end up as
 * numbered fields in the pool's attachment. The helper poolAttachment replays one injected JDBC
 * call on a fresh tag: it opens a sub-path, enters the entry-point tracker, resets the pool state,
 * feeds it a driver class, a URL and an optional data source, consolidates, writes the exit
 * attachment and leaves. It returns every host call recorded after its mark. The tests then check
 * selected fields of those calls with assertFields.
 */
package com.dynatrace.agent.introspection.jdbc.bootstrap;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.dynatrace.agent.util.jdbc.AttachmentFields.assertFields;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JdbcConnectionPoolTest {

    /**
     * Incremented before each use, so the first call runs as serial 201 and no two calls in one
     * run share a serial number.
     */
    private static int serial = 200;

    /** One JDBC call as the injected driver code makes it: URLs and data sources in, the pool attachment out. */
    private static List<String> poolAttachment(Class<?> driver, Object dataSource, String url) {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        int serialNo = ++serial;
        // The sub-path start and the entry-point entry must both succeed, or the test stops before
        // the pool state is touched.
        assertTrue(tag.startSubPath(JdbcSensor.get(), serialNo));
        JdbcState state = JdbcSensor.getState(tag);
        assertTrue(state.entryPointTracker.tryToEnter(serialNo));
        ConnectionPoolState pool = JdbcSensor.getConnectionPoolState(tag);
        // Clears anything the pool state still holds before this call's entry attachment is
        // written.
        pool.reset();
        // Marked after the reset, so the returned list holds only the calls from the entry
        // attachment on.
        int m = HostCalls.mark();
        pool.createEntryAttachment(tag, serialNo);
        pool.addInvolvedApiFromClassname(driver);
        pool.addDbUrlForLazyParsing(url, "test url");
        if (dataSource != null) {
            pool.addDataSource(dataSource, "test data source");
        }
        // Consolidation runs after the URL and data source are signed up and before the exit
        // attachment is written.
        pool.consolidateSignedupIcds();
        pool.createExitAttachment(tag, serialNo);
        state.entryPointTracker.tryToLeave(serialNo);
        return HostCalls.since(m);
    }

    @Test
    void urlsOfSeveralVendorsReachThePoolAttachment() {
        // Each row is one URL and the values it should yield; the as400 URL names no database or
        // port, so it expects an empty name and port -1.
        String[][] cases = {
            // url, database name, host, port, type
            {"jdbc:postgresql://pg.example:5433/orders?ssl=true", "orders", "pg.example", "5433", "PostgreSQL"},
            {"jdbc:sqlserver://mssql.example:1533;databaseName=sales;encrypt=false", "sales", "mssql.example", "1533", "SQL Server"},
            {"jdbc:mysql://my.example:3307/shop", "shop", "my.example", "3307", "MySQL"},
            {"jdbc:oracle:thin:@ora.example:1522/ORCL", "ORCL", "ora.example", "1522", "Oracle"},
            {"jdbc:db2://db2.example:50001/BANK:user=a;", "BANK", "db2.example", "50001", "DB2"},
            {"jdbc:as400:as400.example", "", "as400.example", "-1", "DB2"},
        };
        for (String[] c : cases) {
            List<String> calls = poolAttachment(JdbcConnectionPoolTest.class, null, c[0]);
            // Fields 3, 5, 13 and 6 are matched to the columns name, host, port and type; the
            // PostgreSQL row expects 3=orders, 5=pg.example, 13=5433 and 6=PostgreSQL.
            assertFields(calls, "3=" + c[1], "5=" + c[2], "13=" + c[3], "6=" + c[4]);
        }
    }

    @Test
    void malformedUrlFallsBackToTheDriverAndTheRealDataSource() {
        // an unclosed IPv6 host: the parser finds no host and port
        List<String> calls = poolAttachment(org.h2.Driver.class, null, "jdbc:postgresql://[::1/x");
        // No host field is checked here; the database name x, port -1 and type PostgreSQL are
        // still expected, although the driver class passed is H2's.
        assertFields(calls, "3=x", "13=-1", "6=PostgreSQL");

        // an H2 data source: its URL is read by reflection and parsed
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:tcp://h2.example:9093/~/inventory");
        ds.setUser("sa");
        // The URL argument is null, so the URL in field 4 and the user in field 11 can only come
        // from the data source.
        calls = poolAttachment(org.h2.Driver.class, ds, null);
        assertFields(calls, "4=jdbc:h2:tcp://h2.example:9093/~/inventory", "11=sa", "5=h2.example", "13=9093", "6=H2");
    }
}
