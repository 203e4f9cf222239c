/*
 * Checked exception raised only through assertName, when an XML element's name is not the expected
 * one.
 */
package com.dynatrace.agent.introspection.uem.configdetection;

import com.dynatrace.agent.util.xml.nanoxml.XMLElement;

public class WebXMLException extends Exception {
    private static final long serialVersionUID = 1L;

    private WebXMLException(String message) {
        super(message);
    }

    /**
     * The match is exact and case-sensitive, and the message quotes both names, e.g. expected
     * 'servlet', found 'Servlet'.
     */
    public static void assertName(XMLElement xmlElement, String expectedName) throws WebXMLException {
        if(!xmlElement.getName().equals(expectedName)) {
            throw new WebXMLException("expected xml node name '" + expectedName + "'; found '" + xmlElement.getName()
                    + "'");
        }
    }

}
