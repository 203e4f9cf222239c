package com.dynatrace.agent.introspection.http;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Checks on the lines the host stand-in recorded, and a loopback HTTP server for real calls. */
public final class HostAsserts {

    /**
     * This matches addLink or serializeLink calls, with any suffix. The lazy ".*?" takes the first
     * "FW-link-" number on the line, so "CorrelationNative.serializeLink(3, FW-link-12)" gives
     * "FW-link-12".
     */
    private static final Pattern LINK = Pattern.compile("CorrelationNative\\.(?:addLink|serializeLink)\\w*\\(.*?(FW-link-\\d+)");

    private HostAsserts() {
    }

    /** Asserts that one recorded line starts with the given call name and contains every part. */
    public static String assertCall(List<String> calls, String call, String... parts) {
        for (String line : calls) {
            // Requiring the "(" right after the name keeps addLink from also matching
            // addLinkSomething.
            if (!line.startsWith(call + "(")) {
                continue;
            }
            boolean all = true;
            // With no parts given, any line of that call matches.
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                // The matching line is returned so callers can take the link out of it.
                return line;
            }
        }
        throw new AssertionError("no " + call + " with " + String.join(", ", parts) + " in:\n" + String.join("\n", calls));
    }

    /** The serialized link the host handed out for a new link (the tag header's value). */
    public static String newLink(List<String> calls) {
        // The earliest link line wins when a call created several.
        for (String line : calls) {
            Matcher m = LINK.matcher(line);
            if (m.find()) {
                return m.group(1);
            }
        }
        throw new AssertionError("no link created in:\n" + String.join("\n", calls));
    }

    /** Starts a loopback server answering every request with the given status and echoing the agent's tag header back. */
    public static HttpServer loopback(int status) throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String tag = exchange.getRequestHeaders().getFirst("X-dynaTrace");
            // A missing header becomes the body "null", so the equality check fails instead of
            // throwing.
            byte[] body = String.valueOf(tag).getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
