/*
 * Moves baggage key/value pairs between three forms: a text header, a binary blob, and the map
 * rebuilt from either. The text form is "key=value" pairs joined by ", " with URL-encoded values,
 * and extractBaggage reads it back from headers named Baggage. The binary form is an int marker,
 * the link blob with its int length, an int item count, then that many key/value pairs in modified
 * UTF-8. deserializeBytes reverses the binary form and returns null when the marker or a length is
 * out of range.
 */
package com.dynatrace.agent.introspection.span;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BaggageUtils {
    private static final int MAGIC = 1330529601;

    /**
     * Returns null, not an empty string, for no items; keys are written as is and only values are
     * encoded, so {a="1 2", b="x"} gives "a=1+2, b=x".
     */
    public static String serializeBaggageItems(Iterable<Map.Entry<String, String>> baggageItems) throws UnsupportedEncodingException {
        Iterator<Map.Entry<String, String>> it = baggageItems.iterator();
        if (!it.hasNext()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            Map.Entry<String, String> entry = it.next();
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * The count is written as given, not counted here; it must match the number of entries
     * iterated or the reader will misread the tail. writeUTF throws for a string longer than 65535
     * encoded bytes.
     */
    public static byte[] serializeBaggageItemsBinary(Iterable<Map.Entry<String, String>> baggageItems, int baggageCount, byte[] serializedLinkBlob) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC);
        out.writeInt(serializedLinkBlob.length);
        out.write(serializedLinkBlob);
        out.writeInt(baggageCount);
        for (Map.Entry<String, String> baggageItem : baggageItems) {
            out.writeUTF(baggageItem.getKey());
            out.writeUTF(baggageItem.getValue());
        }
        return bytes.toByteArray();
    }

    /**
     * Any failure while parsing is logged as severe and turned into an empty map, so callers never
     * see an exception.
     */
    public static Map<String, String> tryExtractBaggage(Iterable<Map.Entry<String, String>> items) {
        Map<String, String> baggageItems;
        try {
            baggageItems = extractBaggage(items);
        } catch (Exception e) {
            OpenTracingSensor.get().logException(Logger.LogLevel.SEVERE, "Internal error", e);
            baggageItems = Collections.emptyMap();
        }
        return baggageItems;
    }

    /**
     * Header names are compared case-insensitively and every Baggage header is merged; a later
     * duplicate key overwrites an earlier one but keeps its first insertion position. Values are
     * decoded after splitting, so "a=1, b=x%2Cy" yields {a="1", b="x,y"}. Items that do not split
     * into exactly two parts on '=' are skipped.
     */
    public static Map<String, String> extractBaggage(Iterable<Map.Entry<String, String>> items) throws UnsupportedEncodingException {
        Map<String, String> res = null;
        for (Map.Entry<String, String> entry : items) {
            if (entry.getKey().equalsIgnoreCase("Baggage")) {
                String[] baggageItems = StringUtils.split(entry.getValue(), ',');
                for (String item : baggageItems) {
                    String[] kv = StringUtils.split(item, '=');
                    if (kv.length == 2) {
                        if (res == null) {
                            res = new LinkedHashMap<>();
                        }
                        res.put(kv[0].trim(), URLDecoder.decode(kv[1].trim(), "UTF-8"));
                    }
                }
            }
        }
        if (res != null) {
            return res;
        }
        // The map is created only on the first valid item, so with no baggage the shared immutable
        // empty map is returned.
        return Collections.emptyMap();
    }

    public static class DeserializedSpanContext {
        private final byte[] blob;
        private final Map<String, String> baggageItems;

        public DeserializedSpanContext(byte[] blob, Map<String, String> baggageItems) {
            this.blob = blob;
            this.baggageItems = baggageItems;
        }

        public byte[] blob() {
            return blob;
        }

        public Map<String, String> baggageItems() {
            return baggageItems;
        }
    }

    /**
     * Consumes every remaining byte of the buffer, advancing its position. Bad markers or lengths
     * give null, but input cut short inside the fields can still throw an IOException from the
     * stream.
     */
    public static DeserializedSpanContext deserializeBytes(ByteBuffer buffer) throws IOException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        if (bytes.length < 4) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int magic = in.readInt();
        if (magic != MAGIC) {
            return null;
        }
        int blobLength = in.readInt();
        // The blob length is checked against the bytes left before allocating, so a corrupt length
        // cannot force a huge array.
        if (blobLength < 0 || blobLength > in.available()) {
            return null;
        }
        byte[] blob = new byte[blobLength];
        in.readFully(blob);
        int numBaggageItems = in.readInt();
        // each baggage item holds at least two 2-byte length prefixes
        if (numBaggageItems < 0 || numBaggageItems > in.available() / 4) {
            return null;
        }
        Map<String, String> baggageItems = new LinkedHashMap<>(numBaggageItems);
        for (int i = 0; i < numBaggageItems; ++i) {
            String key = in.readUTF();
            String value = in.readUTF();
            baggageItems.put(key, value);
        }
        return new DeserializedSpanContext(blob, baggageItems);
    }

    private BaggageUtils() {
    }
}
