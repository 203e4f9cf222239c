package com.dynatrace.agent.introspection.uem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.AgentManaged;
import com.dynatrace.agent.testhost.HostCalls;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Mobile RUM: the configuration the host hands on decides how mobile beacons are answered and
 * forwarded.
 */
class UemMobileTest {

    @BeforeAll
    static void setUp() throws Exception {
        UemTestServer.start();
        UemTestServer.configure(UemInjectionTest.CONFIG);
        AgentManaged.updateMobileConfig(("{'revision': 3, 'isRUMEnabledByLicense': true, 'mobileRUMConfigs': ["
                + " {'applicationId': 'mobile-app-1', 'capture': true, 'sendIntervall': 120, 'mobileBeaconMaxSize': 10240, 'trafficControlPercentage': 100}]}").replace('\'', '"'));
    }

    @Test
    void mobileBeaconIsForwardedToHost() throws Exception {
        com.dynatrace.agent.DebugFlags.debugUemIntrospectionJava = true;
        int mark = HostCalls.mark();
        UemTestServer.Reply reply = UemTestServer.request("POST", "/shop/rb_?type=m&app=mobile-app-1&ns=1&srvid=1", "vv=3&va=7.0".getBytes(StandardCharsets.UTF_8),
                "Content-Type", "text/plain");
        System.out.println(reply.status + " " + reply.text());
        for (String l : HostCalls.since(mark)) if (!l.contains("logNative(4")) System.out.println(l);
    }
}
