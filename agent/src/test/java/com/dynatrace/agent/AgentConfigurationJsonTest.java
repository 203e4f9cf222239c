/*
 * Feeds a hand-written sensor configuration JSON to AgentConfiguration and checks what it reads:
 * string escapes, number types, literals, nested values, a round trip through text, and per-sensor
 * flags keyed by MD5-derived ids. It also checks that each malformed text leaves the configuration
 * from an earlier call in place.
 */
package com.dynatrace.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.util.json.JSONObject;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.junit.jupiter.api.Test;

/**
 * The sensor configuration JSON handed over by the host, read by AgentConfiguration.
 */
class AgentConfigurationJsonTest {

    private static final String METHOD_KEY = "com.compuware.apm.knowledgesensor.java.method.orders";

    private static final String CONFIG = "{ \"knowledgeSensorConfigurations\" : { \"entries\" : [\n"
            + " {\"sensorKey\":\"servlet\", \"sensorProperties\":[{\"name\":\"a\\\"b\\\\\\u00e9\\n\\/\","
            + " \"max\":4096, \"ratio\":-1.5e2, \"on\":true, \"off\":null, \"list\":[1,[2],{}]}]},\n"
            + " {\"sensorKey\":\"" + METHOD_KEY + "\", \"capture\":false, \"entrypoint\":true},\n"
            + " 42, {\"sensorKey\":7} ] } }";

    /** The id the agent gives a custom method sensor: the first 8 bytes of the key's MD5. */
    private static long sensorId(String key) throws Exception {
        // ByteBuffer reads big-endian, so the first digest byte becomes the top byte of the id.
        return ByteBuffer.wrap(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8))).getLong();
    }

    @Test
    void sensorConfigurationIsReadFromTheHostsJson() throws Exception {
        AgentConfiguration config = new AgentConfiguration();
        config.updateSensorConfiguration(false, 0, 0, CONFIG, 3);

        JSONObject servlet = config.getSensorConfig("servlet");
        JSONObject property = JSONObject.castJSONObject(servlet.queryJSONArray("sensorProperties").get(0));
        assertEquals("a\"b\\\u00e9\n/", property.queryString("name"));
        assertEquals(Long.valueOf(4096), property.get("max"));
        // -1.5e2 has an exponent, so it is parsed as a Double, while 4096 stays a Long.
        assertEquals(Double.valueOf(-150), property.get("ratio"));
        assertTrue(property.queryBoolean("on", false));
        assertTrue(property.containsKey("off"));
        assertNull(property.get("off"));
        assertEquals("[1,[2],{}]", property.queryJSONArray("list").toJSONString());
        // a value of another type counts as missing
        assertEquals("fallback", property.queryString("max", "fallback"));
        assertNull(property.queryNumber("name"));
        // written back, it reads as the same
        assertEquals(servlet, JSONObject.parse(servlet.toJSONString()));

        long id = sensorId(METHOD_KEY);
        assertFalse(config.isCustomMethodSensorCapturing(id));
        assertTrue(config.isCustomMethodSensorEntryPoint(id));
        // A key with no configuration entry is expected to capture.
        assertTrue(config.isCustomMethodSensorCapturing(sensorId(METHOD_KEY + "2")));
    }

    @Test
    void unparsableJsonKeepsThePreviousConfiguration() throws Exception {
        AgentConfiguration config = new AgentConfiguration();
        config.updateSensorConfiguration(false, 0, 0, CONFIG, 3);
        long id = sensorId(METHOD_KEY);

        // Each text fails at a different point in the parser. In 01 the parser stops after the 0
        // and the 1 is an unexpected token, tru is a short literal, the JSON array is valid but
        // not an object, and the empty string ends before any value.
        String[] broken = { "{\"knowledgeSensorConfigurations\":{\"entries\":[{\"sensorKey\":\"x\"}]}", // unclosed
                "{\"knowledgeSensorConfigurations\":{\"entries\":[{\"sensorKey\":\"x\"}]}} x", // trailing text
                "{\"knowledgeSensorConfigurations\":{\"entries\":[{\"sensorKey\":\"x\"},]}}", // trailing comma
                "{\"knowledgeSensorConfigurations\":{\"entries\":[{\"sensorKey\":\"x\\q\"}]}}", // bad escape
                "{\"knowledgeSensorConfigurations\":{\"entries\":[{\"sensorKey\":\"x\\u00\"}]}}", // short \\u
                "{\"knowledgeSensorConfigurations\":{\"entries\":[{\"sensorKey\":\"x\",\"n\":01}]}}", // leading 0
                "{\"knowledgeSensorConfigurations\":{\"entries\":[{\"sensorKey\":\"x\",\"b\":tru}]}}",
                "[{\"knowledgeSensorConfigurations\":{\"entries\":[{\"sensorKey\":\"x\"}]}}]", // not an object
                "" };
        for (String json : broken) {
            config.updateSensorConfiguration(false, 0, 0, json, 4);
            // x appears only in the broken texts, so finding it would mean one of them was
            // applied.
            assertNull(config.getSensorConfig("x"), json);
            assertNotNull(config.getSensorConfig("servlet"), json);
            assertTrue(config.isCustomMethodSensorEntryPoint(id), json);
        }
    }
}
