/*
 * Checks that the agent inserts a JavaScript agent script tag into HTML pages served by
 * UemTestServer. It covers automatic placement at the end of the head, placement before or after a
 * configured HTML pattern, writer and byte-stream output, response reset, and gzip bodies with
 * early or mid-body flushes. It also covers content types, charsets and client addresses that must
 * leave the page untouched. setUp turns on recompression, starts the server, loads CONFIG and maps
 * each path to a handler in UemTestServer.PAGES. Tests then fetch paths and check where the script
 * lands. The gunzip helper is shared with the jakarta test.
 */
package com.dynatrace.agent.introspection.uem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.HtmlResponseParser;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.ResultHint;
import com.dynatrace.agent.testhost.HostCalls;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * JavaScript agent injection into HTML pages served by a real container.
 */
class UemInjectionTest {

    /**
     * Single-quoted JSON with two detection rules: URIs containing /shop go to APPSHOP and URIs
     * containing /ip/ go to APPIP. APPSHOP injects inline at BeforeOutmost, except for URIs ending
     * in /shop/before or /shop/after, whose rules put the script before or after '<div id=x>'.
     * jsAgentVersion 10 and featureHash 'a' are the arguments the host call assertion later looks
     * for.
     */
    static final String CONFIG = "{'revision': 11,"
            + " 'detectionConfiguration': {'createPerHostname': false, 'detectionRules': ["
            + "   {'targetServicePattern': 'APPSHOP', 'filterConfig': {'domain': '/shop', 'domainMatch': 'contains'}},"
            + "   {'targetServicePattern': 'APPIP', 'filterConfig': {'domain': '/ip/', 'domainMatch': 'contains'}}]},"
            + " 'applicationConfigurations': [{'applicationId': 'APPSHOP', 'applicationMEId': 'APPLICATION-1',"
            + "   'uemSettings': {'enabled': true, 'injectionStrategy': 'inline', 'injectionPoint': 'BeforeOutmost', 'jsAgentVersion': 10, 'featureHash': 'a', 'initFeatureHash': 'a',"
            + "     'cookieAppId': 'shop', 'uemBeaconMaxSize': 1000, 'injectionRules': ["
            + "       {'uriPattern': '/shop/before', 'matcher': 'Ends', 'behavior': 'BeforeSpecificHtml', 'htmlPattern': '<div id=x>'},"
            + "       {'uriPattern': '/shop/after', 'matcher': 'Ends', 'behavior': 'AfterSpecificHtml', 'htmlPattern': '<div id=x>'}]}},"
            + "  {'applicationId': 'APPIP', 'applicationMEId': 'APPLICATION-2', 'uemSettings': {'enabled': true, 'injectionStrategy': 'inline',"
            + "   'jsAgentVersion': 10, 'featureHash': 'a', 'cookieAppId': 'ip', 'ipWhitelist': false, 'ipRestrictions': [{'address': [0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255, 255, 127, 0, 0, 0],"
            + "     'subnetmask': [255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 0, 0, 0]}]}}],"
            + " 'globalUemConfiguration': {'beaconUrls': ['rb_'], 'sessionStateVersion': 4,"
            + " 'beaconProtocolFourProcessingEnabled': true, 'beaconProtocol4Enabled': true, 'beaconProtocol3Enabled': true}}";

    /**
     * Every handler serves this body; it has a head for automatic placement and the '<div id=x>'
     * that the injection rules search for.
     */
    static final String PAGE = "<!DOCTYPE html><html><head><title>t</title></head><body><div id=x>hello</div></body></html>";

    @BeforeAll
    static void setUp() throws Exception {
        // gzip recompression is switched on by the host's debug flag (and needs injection point BeforeOutmost)
        DebugFlags.debugHtmlInjectionRecompressionJava = true;
        UemTestServer.start();
        UemTestServer.configure(CONFIG);
        // No injection rule ends with /shop/auto, so the default placement applies and the script
        // must appear just before </head>.
        UemTestServer.PAGES.put("/shop/auto", (req, resp) -> {
            resp.setContentType("text/html; charset=UTF-8");
            resp.getWriter().write(PAGE);
        });
        // Writes bytes through the output stream with no charset, so the stream path is tested,
        // and the 'Ends' rule for /shop/before applies.
        UemTestServer.PAGES.put("/shop/before", (req, resp) -> {
            resp.setContentType("text/html");
            resp.getOutputStream().write(PAGE.getBytes(StandardCharsets.UTF_8));
        });
        // Same page through the writer, matched by the AfterSpecificHtml rule.
        UemTestServer.PAGES.put("/shop/after", (req, resp) -> {
            resp.setContentType("text/html");
            resp.getWriter().write(PAGE);
        });
        // Reuses the /shop/auto handler under /ip/ so the only difference is the application
        // picked by detection, APPIP; an unchanged page means its IP restrictions stopped the
        // injection.
        UemTestServer.PAGES.put("/ip/page", UemTestServer.PAGES.get("/shop/auto"));
        // The stale head fragment is written before reset(); the test expects it to be gone, so
        // injection must discard text buffered before the reset and parse only what follows.
        UemTestServer.PAGES.put("/shop/reset", (req, resp) -> {
            resp.setContentType("text/html");
            resp.getWriter().write("<!DOCTYPE html><html><head><link rel=stale>");
            resp.reset();
            resp.setContentType("text/html");
            resp.getWriter().write(PAGE);
        });
        // Each handler's path is keyed by the type string's length: "application/json" gives
        // /shop/type/16, the unknown charset gives /shop/type/36 and the quoted iso-8859-1 type
        // gives /shop/type/31, so the paths never collide. PAGE is pure ASCII, so its bytes read
        // the same under any of these charsets.
        for (String type : new String[] { "application/json", "text/html; charset=x-unknown-charset", "text/html; charset=\"iso-8859-1\"" }) {
            UemTestServer.PAGES.put("/shop/type/" + type.length(), (req, resp) -> {
                resp.setContentType(type);
                resp.getOutputStream().write(PAGE.getBytes(StandardCharsets.US_ASCII));
            });
        }
        // The handler compresses the body itself; finish() writes the gzip trailer without closing
        // the servlet stream.
        UemTestServer.PAGES.put("/shop/gzip", (req, resp) -> {
            resp.setContentType("text/html");
            resp.setHeader("Content-Encoding", "gzip");
            GZIPOutputStream zip = new GZIPOutputStream(resp.getOutputStream());
            zip.write(PAGE.getBytes(StandardCharsets.UTF_8));
            zip.finish();
        });
        // With syncFlush true, flush() pushes a complete compressed block for the first part out
        // mid-body; the servlet stream is flushed twice after finish(), so flushes after the
        // trailer are exercised too.
        UemTestServer.PAGES.put("/shop/gzipmidflush", (req, resp) -> {
            resp.setContentType("text/html");
            resp.setHeader("Content-Encoding", "gzip");
            GZIPOutputStream zip = new GZIPOutputStream(resp.getOutputStream(), true);
            // The first 60 characters of PAGE end at "<div", which is past </head> and inside the
            // div tag, so the split falls within a tag.
            zip.write(PAGE.substring(0, 60).getBytes(StandardCharsets.UTF_8));
            zip.flush();
            zip.write(PAGE.substring(60).getBytes(StandardCharsets.UTF_8));
            zip.finish();
            resp.getOutputStream().flush();
            resp.getOutputStream().flush();
        });
        // Flushes the servlet stream before any gzip byte exists, so the response may be committed
        // before the body starts.
        UemTestServer.PAGES.put("/shop/gzipflush", (req, resp) -> {
            resp.setContentType("text/html");
            resp.setHeader("Content-Encoding", "gzip");
            resp.getOutputStream().flush();
            GZIPOutputStream zip = new GZIPOutputStream(resp.getOutputStream());
            zip.write(PAGE.getBytes(StandardCharsets.UTF_8));
            zip.finish();
        });
    }

    @AfterAll
    static void tearDown() {
        DebugFlags.debugHtmlInjectionRecompressionJava = false;
    }

    @Test
    void injectsScriptFromHostAtEachPlacement() throws Exception {
        // Taking the mark first lets HostCalls.since return only the host calls made by this
        // test's requests.
        int mark = HostCalls.mark();
        String script = "<script type=\"text/javascript\" data-dtconfig=";
        // automatic placement, writer: at the end of <head>
        String auto = UemTestServer.get("/shop/auto").text();
        // The script must start directly after </title>, which is the end of the head.
        assertTrue(auto.startsWith("<!DOCTYPE html><html><head><title>t</title>" + script), auto);
        assertTrue(auto.contains("window.standinJsAgent = { loaded: true }; })();\n</script></head><body>"), auto);
        // before a given HTML pattern, stream
        String before = UemTestServer.get("/shop/before").text();
        // For BeforeSpecificHtml the script sits between <body> and the matched div.
        assertTrue(before.contains("</script><div id=x>hello"), before);
        assertTrue(before.contains("<body>" + script), before);
        // after a given HTML pattern, writer
        String after = UemTestServer.get("/shop/after").text();
        // For AfterSpecificHtml the script follows the matched tag and comes before the div's
        // text.
        assertTrue(after.contains("<div id=x>" + script), after);
        assertTrue(after.contains("</script>hello</div>"), after);
        // gzip: unpacked, injected and packed again
        UemTestServer.Reply gzip = UemTestServer.get("/shop/gzip", "Accept-Encoding", "gzip");
        assertEquals("gzip", gzip.header("Content-Encoding"));
        String unzipped = gunzip(gzip.body);
        assertTrue(unzipped.startsWith("<!DOCTYPE html><html><head><title>t</title>" + script), unzipped);
        assertTrue(unzipped.endsWith("</script></head><body><div id=x>hello</div></body></html>"), unzipped);

        List<String> calls = HostCalls.since(mark);
        // The host must have been asked for the agent with CONFIG's jsAgentVersion 10 and
        // featureHash 'a'.
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("UemNative.getJavaScriptAgentMulti(10, a, true, ")), calls.toString());
    }

    @Test
    void resetDropsTextHeldBeforeTheReset() throws Exception {
        String page = UemTestServer.get("/shop/reset").text();
        // Starting straight with the title proves "<link rel=stale>" from before the reset was
        // dropped.
        assertTrue(page.startsWith("<!DOCTYPE html><html><head><title>t</title><script type=\"text/javascript\" data-dtconfig="), page);
        assertTrue(page.endsWith("</script></head><body><div id=x>hello</div></body></html>"), page);
    }

    @Test
    void gzipBodyAfterAnEarlyFlushIsInjected() throws Exception {
        String unzipped = gunzip(UemTestServer.get("/shop/gzipflush", "Accept-Encoding", "gzip").body);
        assertTrue(unzipped.startsWith("<!DOCTYPE html><html><head><title>t</title><script type=\"text/javascript\" data-dtconfig="), unzipped);
        assertTrue(unzipped.endsWith("</script></head><body><div id=x>hello</div></body></html>"), unzipped);
    }

    @Test
    void gzipBodyFlushedHalfwayIsInjectedWhole() throws Exception {
        String unzipped = gunzip(UemTestServer.get("/shop/gzipmidflush", "Accept-Encoding", "gzip").body);
        assertTrue(unzipped.startsWith("<!DOCTYPE html><html><head><title>t</title><script type=\"text/javascript\" data-dtconfig="), unzipped);
        assertTrue(unzipped.endsWith("</script></head><body><div id=x>hello</div></body></html>"), unzipped);
    }

    @Test
    void injectsOnlyIntoHtmlOfAKnownCharsetForAllowedClients() throws Exception {
        // JSON and an unknown charset are passed through byte for byte; the quoted iso-8859-1
        // charset is still recognised and injected.
        assertEquals(PAGE, UemTestServer.get("/shop/type/" + "application/json".length()).text());
        assertEquals(PAGE, UemTestServer.get("/shop/type/" + "text/html; charset=x-unknown-charset".length()).text());
        assertTrue(UemTestServer.get("/shop/type/" + "text/html; charset=\"iso-8859-1\"".length()).text().contains("window.standinJsAgent"));
        // the application's IP rules exclude 127.0.0.0/8 (given as IPv4-mapped IPv6)
        assertEquals(PAGE, UemTestServer.get("/ip/page").text());
    }

    @Test
    void parserLeavesTheHeadAtItsClosingTag() {
        // A fresh ResultHint goes with each character; once </head> has been consumed, the parser
        // must no longer report being inside the head.
        HtmlResponseParser parser = new HtmlResponseParser(0);
        for (char c : "<html><head><title>t</title></head><body>".toCharArray()) {
            parser.processChar(c, new ResultHint());
        }
        assertFalse(parser.isInHead());
    }

    /**
     * Inflates a whole gzip body and decodes it as UTF-8; the loop stops at the first read that
     * returns no bytes.
     */
    static String gunzip(byte[] body) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
