/*
 * Builds UTF-8 encoded Evidence from a string and returns null instead of an instance when the
 * value is blank (per StringUtils.isBlank) or cannot be encoded.
 */
package com.dynatrace.agent.casp.thirdparty.model.commons;

import com.dynatrace.agent.casp.log.CaspLoggerFacade;
import com.dynatrace.agent.util.StringUtils;

import java.io.UnsupportedEncodingException;

public class EvidenceFactory {

    public Evidence createEvidenceIfValueIsValid(String value, Source source) {
        if (StringUtils.isBlank(value)) {
            return null;
        }

        byte[] utf8Bytes = null;
        try {
            // Encodes the value as given, so surrounding whitespace of a non-blank value stays in
            // the evidence bytes.
            utf8Bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Should not happen, since UTF-8 exists as encoding type
            CaspLoggerFacade.warning(e, "Failed to convert String to UTF-8.");
        }

        if (utf8Bytes == null) {
            return null;
        }

        return new Evidence(utf8Bytes, source);
    }

}
