/*
 * Creates an InputStreamReader for a stream and charset name, rejecting null arguments through
 * ArgUtils and throwing UnsupportedEncodingException for a charset name the runtime does not
 * support.
 */
package com.dynatrace.agent.casp.thirdparty.pom;

import com.dynatrace.agent.util.ArgUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class InputStreamReaderFactory {

    public InputStreamReader create(InputStream inputStream, String charsetName) throws UnsupportedEncodingException {
        ArgUtils.requireNonNull(inputStream, "inputStream");
        ArgUtils.requireNonNull(charsetName, "charsetName");

        return new InputStreamReader(inputStream, charsetName);
    }

}
