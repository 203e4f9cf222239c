/*
 * Checks three injection restrictions against a test server configured with two applications
 * chosen by URL path. The cases are a browser blacklist whose only ruleset holds an unreadable
 * rule, an IP blacklist range that the client lies below, and a request header rule with one
 * unknown behavior. The first two pages must still get the JavaScript agent, and the third must
 * come back exactly as served.
 */
package com.dynatrace.agent.introspection.uem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The restrictions of an application's configuration (browser rules, IP ranges, request header
 * rules) decide whether a page gets the JavaScript agent.
 */
class UemInjectionRestrictionTest {

    /**
     * Detection rules send paths containing "/browser/" to APPBROWSER and paths containing
     * "/range/" to APPRANGE; there is no per-hostname detection.
     */
    static final String CONFIG = "{'revision': 21,"
            + " 'detectionConfiguration': {'createPerHostname': false, 'detectionRules': ["
            + "   {'targetServicePattern': 'APPBROWSER', 'filterConfig': {'domain': '/browser/', 'domainMatch': 'contains'}},"
            + "   {'targetServicePattern': 'APPRANGE', 'filterConfig': {'domain': '/range/', 'domainMatch': 'contains'}}]},"
            + " 'applicationConfigurations': ["
            // a browser blacklist whose one ruleset has a rule this agent cannot read
            + "  {'applicationId': 'APPBROWSER', 'applicationMEId': 'APPLICATION-3', 'uemSettings': {'enabled': true, 'injectionStrategy': 'inline',"
            + "   'jsAgentVersion': 10, 'featureHash': 'a', 'cookieAppId': 'browser', 'browserWhitelist': false, 'browserMatcherV3': [{'rules': ["
            + "     {'requestHeaderNamePattern': 'user-agent', 'requestHeaderNameMatcher': 'Equals', 'requestHeaderValueMatcher': {'matcherApplies': true}}]}]}},"
            // an IP blacklist of the range 127.0.0.5 - 128.0.0.0 (IPv4-mapped IPv6)
            + "  {'applicationId': 'APPRANGE', 'applicationMEId': 'APPLICATION-4', 'uemSettings': {'enabled': true, 'injectionStrategy': 'inline',"
            + "   'jsAgentVersion': 10, 'featureHash': 'a', 'cookieAppId': 'range', 'ipWhitelist': false, 'ipRestrictions': ["
            + "     {'address': [0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255, 255, 127, 0, 0, 5], 'addressTo': [0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255, 255, 128, 0, 0, 0]}]}}],"
            + " 'globalUemConfiguration': {'beaconUrls': ['rb_']}}";

    @BeforeAll
    static void setUp() throws Exception {
        UemTestServer.start();
        UemTestServer.configure(CONFIG);
        // One handler serves the same HTML page for both paths, so only the application chosen by
        // the path differs.
        UemTestServer.Page page = (req, resp) -> {
            resp.setContentType("text/html; charset=UTF-8");
            resp.getWriter().write(UemInjectionTest.PAGE);
        };
        UemTestServer.PAGES.put("/browser/page", page);
        UemTestServer.PAGES.put("/range/page", page);
    }

    @Test
    void browserRulesetWithoutReadableRulesBlocksNoBrowser() throws Exception {
        // The page still has the agent script, so the ruleset without a readable rule blocks no
        // browser.
        assertTrue(UemTestServer.get("/browser/page").text().contains("window.standinJsAgent"));
    }

    @Test
    void addressBelowTheIpRangeIsNotInIt() throws Exception {
        // the client is 127.0.0.1
        assertTrue(UemTestServer.get("/range/page").text().contains("window.standinJsAgent"));
    }

    @Test
    void requestHeaderRuleWithAnUnknownBehaviorKeepsTheKnownOnes() throws Exception {
        // The revision changes along with the content, and the added rule fires when header
        // x-rum-off equals "1", with disableAllRUM and one unknown behavior; this configuration
        // stays in place for the other tests of the class, which send no such header.
        UemTestServer.configure(CONFIG.replace("'revision': 21", "'revision': 22").replace("'beaconUrls': ['rb_']",
                "'beaconUrls': ['rb_'], 'requestHeaderRules': [{'requestHeaderName': 'x-rum-off', 'pattern': '1', 'match': 'Equals',"
                        + " 'behavior': ['disableAllRUM', 'someLaterBehavior']}]"));
        // Equal to PAGE means nothing was injected, so disableAllRUM still takes effect beside the
        // unknown behavior.
        assertEquals(UemInjectionTest.PAGE, UemTestServer.get("/range/page", "x-rum-off", "1").text());
    }
}
