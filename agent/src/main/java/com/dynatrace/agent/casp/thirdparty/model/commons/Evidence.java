/*
 * Evidence holds raw bytes with the Source they came from, and their identity is the byte content
 * plus that Source. Equality and hashing compare array contents, so two instances built from equal
 * strings and the same Source collapse into one element of a Set. Text access decodes the bytes as
 * UTF-8 and yields null instead of throwing. toString uses that decoded text when available and
 * otherwise prints the raw byte list.
 */
package com.dynatrace.agent.casp.thirdparty.model.commons;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.casp.log.CaspLoggerFacade;
import com.dynatrace.agent.util.ArgUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Represents information found anywhere in code or data regarding a software component.
 */
public final class Evidence {
    private final byte[] value;
    private final Source source;

    public Evidence(byte[] value, Source source) {
        this.value = ArgUtils.requireNonNull(value, "value");
        this.source = ArgUtils.requireNonNull(source, "source");
    }

    /**
     * Returns the stored array itself, so changing its contents also changes equals and hashCode;
     * do not modify it while the instance sits in a hashed collection.
     */
    public byte[] getValue() {
        return value;
    }

    public Source getSource() {
        return source;
    }

    /**
     * Yields null on any decoding failure, so callers such as toString must handle a null result.
     */
    public String getValueAsString() {
        try {
            return new String(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Should not happen, since UTF-8 exists as encoding type
            CaspLoggerFacade.warning(e, "Failed to convert UTF-8 bytes to String.");

            return null;
        } catch (NullPointerException e) {
            // A NullPointerException during decoding is swallowed in every case and is only logged
            // when this debug flag is on.
            if (DebugFlags.debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(e, "Failed to convert UTF-8 bytes to String. Non-reproducible NPE see OA-7846.");
            }

            return null;
        }
    }

    @Override
    public String toString() {
        String convertedValue = getValueAsString();

        if (convertedValue != null) {
            return String.format("'%s' from source '%s'",
                    convertedValue,
                    source.toString());
        } else {
            // Fallback when decoding gave null: for bytes {97, 98} and FILE_NAME the output would
            // read "'[97, 98]' from source 'FILE_NAME'".
            return String.format("'%s' from source '%s'",
                    Arrays.toString(value),
                    source.toString());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Evidence evidence = (Evidence) o;

        // Reference comparison is enough because Source is an enum.
        if (source != evidence.source) {
            return false;
        }
        return Arrays.equals(value, evidence.value);

    }

    /**
     * Combines array content and Source in the same way equals compares them, keeping the two
     * consistent.
     */
    @Override
    public int hashCode() {
        int result = Arrays.hashCode(value);
        result = 31 * result + source.hashCode();
        return result;
    }
}
