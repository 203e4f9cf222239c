/*
 * Checks that registering the same MBeanServer twice through the metrics wrapper leaves one proxy
 * for it in the process-wide registry of special MBean servers.
 */
package com.dynatrace.agent.introspection.metrics;

import com.dynatrace.agent.measures.MetricsProcessState;
import com.dynatrace.agent.measures.jmx.MBeanServerProxy;
import org.junit.jupiter.api.Test;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MetricsTest {

    /**
     * Counts registered proxies whose server is this exact instance, compared by identity, so
     * other servers in the registry do not count.
     */
    private static long registered(MBeanServer server) {
        return MetricsProcessState.mBeanServerRegistry.getSpecialMBeanServerProxies().stream()
                .map(MBeanServerProxy::getMBeanServer).filter(s -> s == server).count();
    }

    @Test
    void specialMBeanServerIsRegisteredOnceForTheJmxProviders() {
        // A new server with default domain "orders", so only this test's two registrations can
        // match it by identity.
        MBeanServer server = MBeanServerFactory.newMBeanServer("orders");

        MetricsIntrospectionWrapper.RegisterSpecialMBeanServer(server);
        MetricsIntrospectionWrapper.RegisterSpecialMBeanServer(server);

        assertEquals(1L, registered(server));
    }
}
