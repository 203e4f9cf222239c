/*
 * Tests JMX metric collection on two MBeans registered on the platform MBean server under the
 * p11test domain. It covers an extension installed through MetricsManaged and read back as text
 * lines, and JSON plugins captured as PluginMeasurement values. It also covers ObjectNameQuery
 * matching, bean browsing, attribute probing and AgentManaged's MBean dump commands. Counters A
 * and B are shared static objects: tests change their count fields and read the new values back
 * through the MBeans.
 */
package com.dynatrace.agent.measures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.AgentManaged;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.measures.core.Dimension;
import com.dynatrace.agent.measures.core.PluginMeasurement;
import com.dynatrace.agent.measures.jmx.ObjectNameQuery;
import com.dynatrace.agent.measures.jmx.browse.JmxBeanDescriptor;
import com.dynatrace.agent.measures.jmx.browse.JmxBrowsing;
import com.dynatrace.agent.measures.jmx.browse.JmxBrowsingResult;
import com.dynatrace.agent.measures.jmx.browse.JmxProbe;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * JMX metrics as the host drives them: extensions through MetricsManaged, plugins, browsing, probing and
 * the MBean dump commands, on MBeans the test registers on the platform MBean server.
 */
public class JmxMetricsTest {

    /**
     * As a standard MBean interface, its three getters become the read-only attributes Count,
     * Level and Pool; browsing expects exactly these three.
     */
    public interface CounterMBean {
        long getCount();

        int getLevel();

        String getPool();
    }

    public static class Counter implements CounterMBean {
        /**
         * volatile because tests write the field while JMX reads it through the MBean server.
         */
        volatile long count;
        final int level;

        Counter(int level) {
            this.level = level;
        }

        public long getCount() {
            return count;
        }

        public int getLevel() {
            return level;
        }

        /**
         * A, for example, yields "pool7": the extension uses it as a dimension, and probing with
         * substring(4) reduces it to "7".
         */
        public String getPool() {
            return "pool" + level;
        }
    }

    private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();
    /**
     * Levels 7 and 9 are the values the level assertions expect for beans a and b.
     */
    private static final Counter A = new Counter(7);
    private static final Counter B = new Counter(9);

    @BeforeAll
    static void register() throws Exception {
        DebugFlags.debugEnableInstantJmxCapturingJava = true;
        DebugFlags.debugEnableInstantJmxAccessJava = true;
        // StandardMBean exposes A through CounterMBean; the type and name key properties are what
        // the queries, splitting and probes match on.
        SERVER.registerMBean(new StandardMBean(A, CounterMBean.class), new ObjectName("p11test:type=Counter,name=a"));
        SERVER.registerMBean(new StandardMBean(B, CounterMBean.class), new ObjectName("p11test:type=Counter,name=b"));
    }

    @AfterAll
    static void unregister() throws Exception {
        SERVER.unregisterMBean(new ObjectName("p11test:type=Counter,name=a"));
        SERVER.unregisterMBean(new ObjectName("p11test:type=Counter,name=b"));
    }

    /**
     * A single subgroup queries every p11test:type=Counter bean. The name dimension comes from the
     * ObjectName's key property and pool from the Pool attribute. It defines three metrics: a
     * Level gauge in object form, a Count counter in string form and the constant 1. Each metric
     * gives one line per bean, two in all.
     */
    private static final String EXTENSION = "{\"name\":\"custom:p11\",\"version\":\"1.0.0\",\"jmx\":{\"groups\":[{\"group\":\"g\","
            + "\"subgroups\":[{\"subgroup\":\"s\",\"query\":\"p11test:type=Counter,*\","
            + "\"dimensions\":[{\"key\":\"name\",\"value\":\"property:name\"},{\"key\":\"pool\",\"value\":\"attribute:Pool\"}],"
            + "\"metrics\":[{\"key\":\"p11.level\",\"type\":\"gauge\",\"value\":{\"attribute\":\"Level\"}},"
            + "{\"key\":\"p11.count\",\"type\":\"count\",\"value\":\"attribute:Count\"},"
            + "{\"key\":\"p11.one\",\"type\":\"gauge\",\"value\":\"const:1\"}]}]}]}}";
    private static final String CONFIG = "{\"enabled\":true,\"description\":\"d\",\"version\":\"1.0.0\",\"featureSets\":[]}";

    /**
     * Matching on the key plus a comma keeps "p11.level" from matching longer keys. Each call
     * fetches fresh lines, and the extension test relies on the second fetch to produce count
     * deltas.
     */
    private static List<String> linesOf(String key) {
        List<String> res = new ArrayList<String>();
        for (String line : MetricsManaged.getMintLines()) {
            if (line.startsWith(key + ",")) {
                res.add(line);
            }
        }
        return res;
    }

    @Test
    void extensionInstallCaptureAndUninstall() {
        // Lines appear only after finalizeExtensionUpdate, so install and finalize must run in
        // this order.
        MetricsManaged.installExtensionMonitoringConfiguration("custom:p11", "1.0.0", "1", EXTENSION, 1, CONFIG, "cfg-1");
        MetricsManaged.finalizeExtensionUpdate();

        String[] first = MetricsManaged.getMintLines();
        String level = null;
        int constants = 0;
        for (String line : first) {
            if (line.startsWith("p11.level,") && line.contains(",name=\"a\"")) {
                level = line;
            }
            if (line.startsWith("p11.one,")) {
                constants++;
            }
            // a count metric has no value before its second capture
            assertTrue(!line.startsWith("p11.count,"), line);
        }
        assertTrue(level != null, Arrays.toString(first));
        // Dimensions follow a fixed order: source, config id, then name and pool; pool7 comes from
        // A's level.
        assertTrue(level.contains(",dt.metrics.source=\"custom:p11\",dt.extension.config.id=\"cfg-1\",name=\"a\",pool=\"pool7\""), level);
        assertTrue(level.contains("dt.entity.process_group_instance=PROCESS_GROUP_INSTANCE-"), level);
        assertTrue(level.endsWith(" 7.0"), level);
        // One constant line for each of the two beans.
        assertEquals(2, constants, Arrays.toString(first));
        assertTrue(Arrays.asList(first).contains(
                "dsfm:extension.config.status,dt.extension.name=\"custom:p11\",dt.extension.config.id=\"cfg-1\",dt.extension.status=\"OK\" 1"),
                Arrays.toString(first));

        // Only A changes between the first and second fetch, so A's delta is 3.0 and B's is 0.0,
        // whatever earlier tests left in count.
        A.count += 3;
        List<String> counts = linesOf("p11.count");
        assertEquals(2, counts.size(), counts.toString());
        for (String line : counts) {
            assertTrue(line.endsWith(line.contains("name=\"a\"") ? " count,delta=3.0" : " count,delta=0.0"), line);
        }

        // After uninstalling and finalizing, the extension's metrics must no longer be produced.
        MetricsManaged.uninstallExtensionMonitoringConfiguration("custom:p11", "1.0.0", "1", 1, CONFIG, "cfg-1");
        MetricsManaged.finalizeExtensionUpdate();
        assertEquals(0, linesOf("p11.level").size());
    }

    @Test
    void pluginSplitsByKeyPropertyAndObjectName() {
        // Level is split by the name key property into a dimension called counter. Count is split
        // by ObjectName, which is reported in canonical form with its keys sorted, for example
        // "p11test:name=a,type=Counter".
        String plugin = "{\"name\":\"p11plugin\",\"type\":\"JMX\",\"metrics\":[{\"timeseries\":{\"key\":\"level\"},"
                + "\"source\":{\"domain\":\"p11test\",\"keyProperties\":{\"type\":\"Counter\"},\"allowAdditionalKeys\":true,"
                + "\"splitting\":{\"name\":\"counter\",\"type\":\"keyProperty\",\"keyProperty\":\"name\"},\"attribute\":\"Level\"}},"
                + "{\"timeseries\":{\"key\":\"count\"},\"source\":{\"domain\":\"p11test\",\"keyProperties\":{\"type\":\"Counter\"},"
                + "\"allowAdditionalKeys\":true,\"splitByObjectName\":true,\"attribute\":\"Count\"}}]}";
        MetricsManaged.updatePlugins(new String[] { plugin });

        PluginMeasurement[] measurements = MetricsManaged.capture();
        List<String> found = new ArrayList<String>();
        for (PluginMeasurement m : measurements) {
            Dimension[] d = m.getDimensions();
            // Only level lines keep their value; count values depend on what other tests left in
            // the counters.
            if (m.getTimeseriesKey().contains("level")) {
                found.add(m.getTimeseriesKey() + " " + d[0].getKey() + "=" + d[0].getValue() + " " + m.getValue());
            } else if (m.getTimeseriesKey().startsWith("p11plugin:")) {
                found.add(m.getTimeseriesKey() + " " + d[0].getKey() + "=" + d[0].getValue());
            }
        }
        // Sorting removes any dependence on the order in which beans are captured.
        found.sort(null);
        assertEquals(Arrays.asList("p11plugin:count objectName=p11test:name=a,type=Counter", "p11plugin:count objectName=p11test:name=b,type=Counter",
                "p11plugin:level counter=a 7.0", "p11plugin:level counter=b 9.0"), found);
        // An empty array removes the plugin so it does not affect later captures.
        MetricsManaged.updatePlugins(new String[0]);
    }

    @Test
    void pluginSumsUnsplitBeans() {
        // Without splitting, SUM folds both beans into one measurement: -5 + -3 gives the single
        // expected value -8.0.
        String plugin = "{\"name\":\"p11sum\",\"type\":\"JMX\",\"metrics\":[{\"timeseries\":{\"key\":\"total\"},"
                + "\"source\":{\"domain\":\"p11test\",\"keyProperties\":{\"type\":\"Counter\"},\"allowAdditionalKeys\":true,"
                + "\"aggregation\":\"SUM\",\"attribute\":\"Count\"}}]}";
        A.count = -5;
        B.count = -3;
        MetricsManaged.updatePlugins(new String[] { plugin });
        try {
            List<Double> totals = new ArrayList<Double>();
            for (PluginMeasurement m : MetricsManaged.capture()) {
                if (m.getTimeseriesKey().equals("p11sum:total")) {
                    totals.add(m.getValue());
                }
            }
            assertEquals(Arrays.asList(-8.0), totals);
        } finally {
            MetricsManaged.updatePlugins(new String[0]);
            A.count = 0;
            B.count = 0;
        }
    }

    @Test
    void probeFollowsAttributePathWithIntArgument() {
        // Key properties are given as name/value pairs. The path applies substring(4) to "pool7",
        // giving "7", which is reported as "7.0".
        assertEquals("7.0", JmxProbe.probe("p11test", new String[] { "type", "Counter", "name", "a" }, "Pool", "substring(4)"));
    }

    @Test
    void queryWithoutRequiredKeyPropertiesMatchesAnyBeanOfItsDomain() throws Exception {
        // With no required key properties, the query matches any bean in the domain, and its text
        // form is the domain pattern "p11test:*".
        ObjectNameQuery query = new ObjectNameQuery("p11test", null, true, null);
        assertTrue(query.matches(new ObjectName("p11test:type=Counter,name=a")));
        assertEquals("p11test:*", query.toString());
    }

    @Test
    void browsingProbingAndDumps() {
        JmxBrowsingResult result = JmxBrowsing.getBeans(0);
        assertEquals(0, result.getErrorCode());
        JmxBeanDescriptor bean = null;
        for (JmxBeanDescriptor d : result.getBeanDescriptors()) {
            if (d.getName().equals("p11test:type=Counter,name=a")) {
                bean = d;
            }
        }
        assertTrue(bean != null);
        // The bean's typeId indexes into the type descriptors, and that type lists CounterMBean's
        // three attributes.
        assertEquals(3, result.getTypeDescriptors()[bean.getTypeId()].getAttributes().length);

        A.count = 42;
        // With no path, the long Count comes back as plain "42", without the ".0" seen after a
        // path.
        assertEquals("42", JmxProbe.probe("p11test", new String[] { "type", "Counter", "name", "a" }, "Count", null));
        // A key property name with no value matches no bean, so probing returns null.
        assertNull(JmxProbe.probe("p11test", new String[] { "type" }, "Count", null));

        // "mbeans" prints the name as registered, while "simplembeans" prints the canonical name
        // indented by two spaces on its own line.
        assertTrue(AgentManaged.handleCommand("mbeans", null).contains("p11test:type=Counter,name=a"));
        assertTrue(AgentManaged.handleCommand("simplembeans", null).contains("  p11test:name=a,type=Counter\n"));
    }
}
