/*
 * Checks how mobile beacons are handled under the mobile configuration handed to AgentManaged.
 * With mobile RUM licensed, a beacon to the beacon path is answered with settings taken from that
 * configuration and forwarded to the host once. With the license flag off, it is answered with
 * capture off and not forwarded.
 */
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

    static final String MOBILE_CONFIG = "{'revision': 3, 'isRUMEnabledByLicense': true, 'mobileRUMConfigs': ["
            + " {'applicationId': 'mobile-app-1', 'capture': true, 'sendIntervall': 120, 'mobileBeaconMaxSize': 10240, 'trafficControlPercentage': 100}]}";

    @BeforeAll
    static void setUp() throws Exception {
        UemTestServer.start();
        UemTestServer.configure(UemInjectionTest.CONFIG);
    }

    static List<String> sentMobileBeacons(int mark) {
        // Keeps only the host calls that forward a mobile beacon, so other calls after the mark
        // don't count.
        return HostCalls.since(mark).stream().filter(c -> c.startsWith("UemNative.sendMobileBeaconMessage(")).collect(Collectors.toList());
    }

    static UemTestServer.Reply mobileBeacon() throws Exception {
        // The query, the app id and the text body all show up again in the forwarded call.
        return UemTestServer.request("POST", "/shop/rb_?type=m&app=mobile-app-1&ns=1&srvid=1", "vv=3&va=7.0".getBytes(StandardCharsets.UTF_8),
                "Content-Type", "text/plain");
    }

    @Test
    void mobileBeaconIsForwardedAsTheMobileConfigurationSays() throws Exception {
        // Single quotes are turned into double quotes before the configuration is handed on.
        AgentManaged.updateMobileConfig(MOBILE_CONFIG.replace('\'', '"'));
        int mark = HostCalls.mark();
        UemTestServer.Reply reply = mobileBeacon();
        assertEquals(200, reply.status);
        // si=120 follows sendIntervall, tc=100 follows trafficControlPercentage, and bl=10 comes
        // with mobileBeaconMaxSize 10240.
        assertEquals("type=m&cp=1&cl=1&cr=1&er=1&si=120&bn=rb_&bl=10&tc=100&id=1&mp=1", reply.text());
        List<String> beacons = sentMobileBeacons(mark);
        assertEquals(1, beacons.size(), beacons.toString());
        // The \d+ parts let the server port and the last argument vary between runs.
        assertTrue(beacons.get(0).matches("UemNative\\.sendMobileBeaconMessage\\(http://localhost:\\d+/shop/rb_, type=m&app=mobile-app-1&ns=1&srvid=1, "
                + "mobile-app-1, 127\\.0\\.0\\.1, true, 1, \\[118, 118, 61, 51, 38, 118, 97, 61, 55, 46, 48\\], 1, \\d+\\)"), beacons.get(0));

        // without mobile RUM in the license the beacon is answered with capture off and not forwarded
        AgentManaged.updateMobileConfig(MOBILE_CONFIG.replace("'revision': 3", "'revision': 4").replace("true, 'mobileRUMConfigs'", "false, 'mobileRUMConfigs'").replace('\'', '"'));
        // The replacement flips only isRUMEnabledByLicense, the one true followed by
        // mobileRUMConfigs, and raises the revision to 4.
        mark = HostCalls.mark();
        assertEquals("type=m&cp=0", mobileBeacon().text());
        assertEquals(0, sentMobileBeacons(mark).size());
    }
}
