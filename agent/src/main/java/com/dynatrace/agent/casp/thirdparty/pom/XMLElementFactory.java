/*
 * Returns a new, empty nanoxml XMLElement on each call to create.
 */
package com.dynatrace.agent.casp.thirdparty.pom;

import com.dynatrace.agent.util.xml.nanoxml.XMLElement;

public class XMLElementFactory {
    XMLElement create() {
        return new XMLElement();
    }
}
