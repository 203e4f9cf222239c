/*
 * Checks requests the agent answers itself on a test server. These are JavaScript and protocol-4
 * beacons forwarded to the host as UemNative.sendUemSignalMessage calls, a session replay beacon
 * under per-hostname detection, an oversized beacon that is refused, and JavaScript agent
 * downloads. A download name that does not end in ".js" is left to the application. Each beacon
 * test counts only the forwarding calls made after its own mark.
 */
package com.dynatrace.agent.introspection.uem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.testhost.HostCalls;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Requests the agent answers itself: beacons forwarded to the host (or rejected), JavaScript agent
 * downloads answered with the script the host hands out.
 */
class UemSpecialRequestTest {

    /**
     * The dtCookie sent with beacons; its session part comes back in the forwarded state cookie
     * and in Set-Cookie.
     */
    static final String COOKIE = "dtCookie=v_4_srv_1_sn_7C4F6979FCA123F9684FBCBE85C8A3D3_app-3Ashop_1";

    @BeforeAll
    static void setUp() throws Exception {
        UemTestServer.start();
        UemTestServer.configure(UemInjectionTest.CONFIG);
    }

    static List<String> sentBeacons(int mark) {
        // Keeps only the calls that forward a beacon, so other host calls after the mark don't
        // count.
        return HostCalls.since(mark).stream().filter(c -> c.startsWith("UemNative.sendUemSignalMessage(")).collect(Collectors.toList());
    }

    @Test
    void beaconIsForwardedToHost() throws Exception {
        int mark = HostCalls.mark();
        UemTestServer.Reply reply = UemTestServer.request("POST", "/shop/rb_?type=js&app=APPLICATION-1&visitID=VISIT1", "$a=1|2|click".getBytes(StandardCharsets.UTF_8),
                "Cookie", COOKIE, "Content-Type", "text/plain;charset=UTF-8", "Referer", "http://localhost/shop/auto");
        assertEquals(200, reply.status);
        // Only the start of the reply is checked.
        assertTrue(reply.text().startsWith("OK(OA)|name=ruxitagentjs|"), reply.text());
        List<String> beacons = sentBeacons(mark);
        // Exactly one forward, in which the state cookie is the request's cookie value with
        // "_perc_100000_ol_0_mul_1" added before "_app-3Ashop_1".
        assertEquals(1, beacons.size(), beacons.toString());
        // server id, query, state cookie for the beacon, referrer, user agent, client IP, latency, referrer header, visit id,
        // detection reason, application, headers, cookies, post body ...
        assertTrue(beacons.get(0).startsWith("UemNative.sendUemSignalMessage(1, type=js&app=APPLICATION-1&visitID=VISIT1, "
                + "v_4_srv_1_sn_7C4F6979FCA123F9684FBCBE85C8A3D3_perc_100000_ol_0_mul_1_app-3Ashop_1, http://localhost/shop/auto, Java/"), beacons.get(0));
        // The beacon is forwarded under APPSHOP, although its query names APPLICATION-1.
        assertTrue(beacons.get(0).contains(", 127.0.0.1, -1, Referer, VISIT1, 1, APPSHOP, [], [], [36, 97, 61, 49, 124, 50, 124, 99, 108, 105, 99, 107], "), beacons.get(0));
        // Set-Cookie keeps the session part of the request cookie.
        assertTrue(reply.header("Set-Cookie").startsWith("dtCookie=v_4_srv_1_sn_7C4F6979FCA123F9684FBCBE85C8A3D3_"), reply.header("Set-Cookie"));
    }

    @Test
    void protocol4BeaconIsCheckedAndForwardedToHost() throws Exception {
        int mark = HostCalls.mark();
        // No cookie or referrer is sent, so both appear as null in the forwarded call.
        UemTestServer.Reply reply = UemTestServer.request("POST", "/shop/rb_?pv=4&ty=js&ai=APPSHOP&cy=1&st=12345&cr=11&end=1&x=2", "$a=1|2".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"status\":\"OK\",\"handler\":\"OA\",\"dynamicConfig\":{\"state\":\"enabled\"}}", reply.text());
        List<String> beacons = sentBeacons(mark);
        assertEquals(1, beacons.size(), beacons.toString());
        assertTrue(beacons.get(0).startsWith("UemNative.sendUemSignalMessage(1, pv=4&ty=js&ai=APPSHOP&cy=1&st=12345&cr=11&end=1&x=2, null, null, Java/"), beacons.get(0));
        // a parameter that is required is missing
        mark = HostCalls.mark();
        // Both cy and st are left out, the reply is checked only for cy, and nothing may be
        // forwarded.
        reply = UemTestServer.request("POST", "/shop/rb_?pv=4&ty=js&ai=APPSHOP&cr=11&end=1", "$a=1|2".getBytes(StandardCharsets.UTF_8));
        assertTrue(reply.text().contains("\"errorReason\":\"Parameter cy missing\""), reply.text());
        assertEquals(0, sentBeacons(mark).size());
    }

    @Test
    void sessionReplayBeaconOfAnApplicationMadePerHostNameIsForwarded() throws Exception {
        UemTestServer.configure(UemInjectionTest.CONFIG.replace("'createPerHostname': false", "'createPerHostname': true").replace(" 'globalUemConfiguration': {",
                " 'defaultRUMConfiguration': {'enabled': true, 'sessionReplayEnabled': true}, 'globalUemConfiguration': {'sessionReplayBeaconContentTypes': ['srbm'], "));
        try {
            int mark = HostCalls.mark();
            UemTestServer.Reply reply = UemTestServer.request("POST", "/shop/rb_?type=js&app=www.example.com&contentType=srbm", "$a=1".getBytes(StandardCharsets.UTF_8),
                    "Cookie", COOKIE, "Content-Type", "text/plain;charset=UTF-8");
            assertTrue(reply.text().startsWith("OK(OA)"), reply.text());
            assertEquals(1, sentBeacons(mark).size());
        } finally {
            // Restored because the other tests of the class rely on the configuration from setUp.
            UemTestServer.configure(UemInjectionTest.CONFIG);
        }
    }

    @Test
    void oversizedBeaconIsRejected() throws Exception {
        int mark = HostCalls.mark();
        // A 1001-byte body of 'a' must be answered with FL(OA,PostBodyTooBig) and not forwarded.
        byte[] body = new byte[1001];
        java.util.Arrays.fill(body, (byte) 'a');
        UemTestServer.Reply reply = UemTestServer.request("POST", "/shop/rb_?type=js&app=APPLICATION-1", body,
                "Cookie", COOKIE, "Content-Type", "text/plain;charset=UTF-8");
        assertTrue(reply.text().startsWith("FL(OA,PostBodyTooBig)"), reply.text());
        assertEquals(0, sentBeacons(mark).size());
    }

    @Test
    void javaScriptAgentRequestIsAnswered() throws Exception {
        // A versioned agent name ending in ".js" is answered by the agent itself.
        UemTestServer.Reply reply = UemTestServer.get("/shop/ruxitagentjs_a_10.js");
        assertEquals(200, reply.status);
        // The exact content type is checked, including the charset.
        assertEquals("text/javascript;charset=utf-8", reply.header("Content-Type"));
        assertTrue(reply.text().contains("(function () { window.standinJsAgent = { loaded: true }; })();"), reply.text());
    }

    @Test
    void javaScriptAgentNameWithoutSuffixAtItsVersionIsLeftToTheApplication() throws Exception {
        int mark = HostCalls.mark();
        // Here ".js" is not at the end, so the agent does not answer and the 404 comes from the
        // application.
        assertEquals(404, UemTestServer.get("/shop/ruxitagentjs_a.js_10").status);
        List<String> calls = HostCalls.since(mark);
        // Such a request must also not lead to an exception being reported to the host.
        assertTrue(calls.stream().noneMatch(c -> c.contains("Caught exception")), calls.toString());
    }
}
