package com.dynatrace.agent.introspection.uem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.AgentManaged;
import com.dynatrace.agent.testhost.HostCalls;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The state cookie in each format, and the configuration updates the host hands on.
 */
class UemStateCookieTest {

    static final String SN = "ABCDEF0123456789ABCDEF0123456789";

    @BeforeAll
    static void setUp() throws Exception {
        UemTestServer.start();
        UemTestServer.Page page = (req, resp) -> {
            resp.setContentType("text/html; charset=UTF-8");
            resp.getWriter().write(UemInjectionTest.PAGE);
        };
        UemTestServer.PAGES.put("/shop/auto", page);
        UemTestServer.PAGES.put("/other/auto", page);
    }

    @Test
    void stateCookieIsReadInAnyFormatAndWrittenInTheConfiguredOne() throws Exception {
        // Index v - 1 holds the expected cookie for sessionStateVersion v. Versions 3 and 4 keep
        // the unknown xy=7 entry; versions 1 and 2 do not.
        String[] written = { SN + "|shop|1", SN + "|c2hvcHwx", "=3=sn=" + SN + "=perc=100000=ol=0=mul=1=app:shop=1=xy=7",
                "v_4_sn_" + SN + "_perc_100000_ol_0_mul_1_app-3Ashop_1_xy_7" };
        // What the host gets from the legacy cookie 3$SN|shop|1: only the session id for versions
        // 1 and 2, and the full cookie with srv 3 for versions 3 and 4. The beacon also reports 3
        // as server id.
        String[] toHost = { SN, SN, "=3=srv=3=sn=" + SN + "=perc=100000=ol=0=mul=1=app:shop=1", "v_4_srv_3_sn_" + SN + "_perc_100000_ol_0_mul_1_app-3Ashop_1" };
        for (int v = 1; v <= 4; v++) {
            UemTestServer.configure(UemInjectionTest.CONFIG.replace("'sessionStateVersion': 4", "'sessionStateVersion': " + v));
            // a page read with a v4 cookie answers in the configured format; unknown v3/v4 entries are kept
            UemTestServer.Reply page = UemTestServer.get("/shop/auto", "Cookie", "dtCookie=v_4_srv_3_sn_" + SN + "_app-3Ashop_1_xy_7");
            assertEquals("dtCookie=" + written[v - 1] + "; Path=/", page.header("Set-Cookie"), "version " + v);
            // a beacon read with a legacy cookie hands the cookie on to the host in the configured format
            int mark = HostCalls.mark();
            UemTestServer.request("POST", "/shop/rb_?type=js&app=APPLICATION-1", "$a=1".getBytes(StandardCharsets.UTF_8),
                    "Cookie", "dtCookie=3$" + SN + "|shop|1");
            List<String> beacons = UemSpecialRequestTest.sentBeacons(mark);
            assertEquals(1, beacons.size(), beacons.toString());
            assertTrue(beacons.get(0).startsWith("UemNative.sendUemSignalMessage(3, type=js&app=APPLICATION-1, " + toHost[v - 1] + ", "), beacons.get(0));
        }
    }

    @Test
    void configurationUpdatesApplicationDetectionAndCookieChecksApply() throws Exception {
        UemTestServer.configure(UemInjectionTest.CONFIG.replace("'revision': 11", "'revision': 12"));
        // volatile settings: the application's visit percentage goes into new state cookies
        AgentManaged.updateUemVolatileSettings("{'revision': 6, 'applicationConfigurations': {'APPLICATION-1': {'adaptiveVisitPercentage': 0}}}".replace('\'', '"'));
        UemTestServer.Reply reply = UemTestServer.get("/shop/auto");
        assertTrue(reply.header("Set-Cookie").matches("dtCookie=v_4_srv_1_sn_[0-9A-F]{32}_perc_0_ol_1_app-3Ashop_0; Path=/"), reply.header("Set-Cookie"));
        // a session id that is not made of letters and digits is replaced; an entry key that isn't is dropped
        reply = UemTestServer.get("/shop/auto", "Cookie", "dtCookie=v_4_sn_AB-2FCD_app-3Ashop_1_x-2Fy_7_ok_1");
        assertTrue(reply.header("Set-Cookie").matches("dtCookie=v_4_srv_1_sn_[0-9A-F]{32}_perc_0_ol_1_app-3Ashop_0_ok_1; Path=/"), reply.header("Set-Cookie"));
        // application detection: no rule matches /other, and no application is made per host name
        reply = UemTestServer.get("/other/auto");
        assertEquals(UemInjectionTest.PAGE, reply.text());
        assertNull(reply.header("Set-Cookie"));
        // a new configuration that switches the application off
        UemTestServer.configure(UemInjectionTest.CONFIG.replace("'revision': 11", "'revision': 13").replace("'enabled': true", "'enabled': false"));
        reply = UemTestServer.get("/shop/auto");
        assertFalse(reply.text().contains("<script"), reply.text());
    }
}
