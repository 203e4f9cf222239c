/*
 * Builds a PMI registry with one config holding two statistics and registers servlet modules as
 * the injected calls would. It then subscribes a plugin to one statistic through JSON and checks
 * the whole round trip. That covers captured measurements and which statistics get enabled,
 * followed by browsing, a one-off probe of a disabled statistic and the "pmi dump" command.
 * CONFIG, PmiRegistry and MetricsManaged are static, so the order of steps in the test matters.
 */
package com.dynatrace.agent.measures.pmi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.AgentManaged;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.introspection.metrics.MetricsIntrospectionWrapper;
import com.dynatrace.agent.measures.MetricsManaged;
import com.dynatrace.agent.measures.core.PluginMeasurement;
import com.dynatrace.agent.measures.pmi.browse.PmiBrowsing;
import com.dynatrace.agent.measures.pmi.browse.PmiBrowsingResult;
import com.dynatrace.agent.measures.pmi.browse.PmiProbe;
import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.websphere.pmi.server.PmiModule;
import com.ibm.ws.pmi.server.PmiRegistry;
import com.ibm.ws.pmi.stat.StatisticImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * PMI metrics, browsing, probing and the "pmi dump" command on the PMI stand-in, the registry and modules
 * handed in as the injected calls do.
 */
public class PmiMetricsTest {

    /**
     * Static and shared. Its statistics are added inside the test, before the config is handed to
     * the registry.
     */
    private static final PmiModuleConfig CONFIG = new PmiModuleConfig("webAppModule.servlets", "servletModule", "servlets");
    /**
     * Statistic id 11 is the one later expected in getEnabled. ServiceTime, id 13, stays off.
     */
    private static final PmiDataInfo REQUESTS = new PmiDataInfo(11, "RequestCount", 2, null, "requests");
    private static final PmiDataInfo SERVICE_TIME = new PmiDataInfo(13, "ServiceTime", 6, null, "service time");

    /**
     * Count is incremented once per request, so module("A", 5) reports Count 5. Service time gets
     * 10 and 30, so its mean is 20. Each module is registered both with the registry and with the
     * wrapper.
     */
    private static PmiModule module(String servlet, int requests) {
        StatisticImpl count = new StatisticImpl(REQUESTS, "N/A");
        for (int i = 0; i < requests; i++) {
            count.add(1);
        }
        StatisticImpl time = new StatisticImpl(SERVICE_TIME, "MILLISECOND");
        time.add(10);
        time.add(30);
        PmiModule m = new PmiModule(new String[] { "server1", "webAppModule", "app1", "servlets", servlet }, CONFIG, count, time);
        PmiRegistry.registerModule(m);
        MetricsIntrospectionWrapper.RegisterPmiModule(m);
        return m;
    }

    /**
     * Keeps only keys with the plugin's "p11pmi:" prefix and formats key, first dimension and
     * value, e.g. "p11pmi:requests servlet=app1 > A 5.0".
     */
    private static List<String> capture() {
        List<String> res = new ArrayList<String>();
        for (PluginMeasurement m : MetricsManaged.capture()) {
            if (m.getTimeseriesKey().startsWith("p11pmi:")) {
                res.add(m.getTimeseriesKey() + " " + m.getDimensions()[0] + " " + m.getValue());
            }
        }
        return res;
    }

    @Test
    void metricsBrowsingProbingAndDump() throws Exception {
        DebugFlags.debugDisablePmiMinWaitTimeJava = true;
        // The data must be in CONFIG before addConfig publishes it.
        CONFIG.addData(REQUESTS);
        CONFIG.addData(SERVICE_TIME);
        PmiRegistry.addConfig(CONFIG);
        PmiModule a = module("A", 5);
        // Both "*" segments of the module path become the servlet dimension. For path
        // server1/webAppModule/app1/servlets/A they join as "app1 > A". Only RequestCount is
        // subscribed.
        MetricsManaged.updatePlugins(new String[] { "{\"name\":\"p11pmi\",\"type\":\"PMI\",\"source\":{\"subscriptions\":[{"
                + "\"modulepath\":[\"server1\",\"webAppModule\",\"*\",\"servlets\",\"*\"],"
                + "\"dimensions\":[{\"key\":\"servlet\",\"type\":\"modulepathwildcards\"}],"
                + "\"statistics\":[{\"timeseriesKey\":\"requests\",\"statisticName\":\"RequestCount\","
                + "\"statisticType\":\"CountStatistic\",\"valueName\":\"Count\"}]}]}}" });
        // The registry is handed in after the plugin update, and the first capture below then
        // enables statistic 11 on module A.
        MetricsIntrospectionWrapper.RegisterPmiRegistry(PmiRegistry.class);

        // the statistic the subscription needs gets enabled on the matching module
        assertEquals(Arrays.asList("p11pmi:requests servlet=app1 > A 5.0"), capture());
        assertArrayEquals(new int[] { 11 }, a.getEnabled());

        // B is registered before A is removed, so the next capture sees only B, with Count 2.
        PmiModule b = module("B", 2);
        PmiRegistry.unregisterModule(a);
        MetricsIntrospectionWrapper.UnregisterPmiModule(a);
        assertEquals(Arrays.asList("p11pmi:requests servlet=app1 > B 2.0"), capture());

        // Browsing returns the single remaining module and its type, servletModule, with both
        // statistics.
        PmiBrowsingResult browsing = PmiBrowsing.getModules(0);
        assertEquals(0, browsing.getErrorCode());
        assertEquals(1, browsing.getModuleDescriptors().length);
        assertArrayEquals(b.getPath(), browsing.getModuleDescriptors()[0].getPath());
        assertEquals("servletModule", browsing.getTypeDescriptors()[0].getName());
        assertEquals(2, browsing.getTypeDescriptors()[0].getStatistics().length);

        // a statistic that is off is switched on for the probe only
        assertEquals("20.0", PmiProbe.probe(b.getPath(), "ServiceTime", "AverageStatistic", "Mean"));
        assertArrayEquals(new int[] { 11 }, b.getEnabled());

        // The dump lists each config with its statistics, then each module path joined by "/" with
        // its current values.
        String dump = AgentManaged.handleCommand("pmi dump", null);
        assertTrue(dump.startsWith("Found 1 configs\n  servletModule\n    RequestCount (11, CountStatistic,"), dump);
        assertTrue(dump.contains("server1/webAppModule/app1/servlets/B\n    RequestCount\n"), dump);
        assertTrue(dump.contains("      Count: 2\n"), dump);
    }
}
