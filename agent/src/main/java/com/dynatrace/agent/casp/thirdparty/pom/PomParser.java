/*
 * Turns a pom.xml byte stream into a PomXml by parsing it with a new XMLElement obtained from the
 * injected element factory. The stream is buffered and decoded as UTF-8 through the injected
 * reader factory, and the parsed root element is wrapped as the result.
 */
package com.dynatrace.agent.casp.thirdparty.pom;

import com.dynatrace.agent.util.ArgUtils;
import com.dynatrace.agent.util.xml.nanoxml.XMLElement;
import nanoxml.XMLParseException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PomParser {
    private static final String UTF_8_CHARSET = "UTF-8";

    private final XMLElementFactory xmlElementFactory;
    private final InputStreamReaderFactory inputStreamReaderFactory;

    public PomParser(
            XMLElementFactory xmlElementFactory,
            InputStreamReaderFactory inputStreamReaderFactory
    ) {
        this.xmlElementFactory = ArgUtils.requireNonNull(xmlElementFactory, "xmlElementFactory");
        this.inputStreamReaderFactory =
                ArgUtils.requireNonNull(inputStreamReaderFactory, "inputStreamReaderFactory");
    }

    /**
     * IO and XML parse failures propagate to the caller; the stream is not closed here, so the
     * caller still owns it.
     */
    public PomXml parse(InputStream stream) throws IOException, XMLParseException {
        ArgUtils.requireNonNull(stream, "stream");

        // A fresh element is requested on every call, so parses do not share parser state.
        final XMLElement xmlElement = xmlElementFactory.create();
        // The charset is fixed to UTF-8 no matter what encoding the XML declaration names.
        final InputStreamReader reader = inputStreamReaderFactory.create(new BufferedInputStream(stream), UTF_8_CHARSET);
        xmlElement.parseFromReader(reader);

        return new PomXml(xmlElement);
    }
}
