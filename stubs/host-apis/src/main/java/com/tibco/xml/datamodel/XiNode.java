// Stand-in for a commercial product's class that no registry serves (see the class comment); not shipped.
package com.tibco.xml.datamodel;

/**
 * Stand-in for the TIBCO XML data model node (commercial, served by no registry): a document, an
 * element or a text-only element, with the navigation the agent uses to read error reports.
 */
public class XiNode {

    private final String name;
    private final String stringValue;
    private XiNode firstChild;
    private XiNode nextSibling;

    public XiNode(String name, String stringValue) {
        this.name = name;
        this.stringValue = stringValue;
    }

    /** Appends a child element and returns this node. */
    public XiNode appendChild(XiNode child) {
        if (firstChild == null) {
            firstChild = child;
        } else {
            XiNode last = firstChild;
            while (last.nextSibling != null) {
                last = last.nextSibling;
            }
            last.nextSibling = child;
        }
        return this;
    }

    /** For a document: its root element. */
    public XiNode getDocumentElement() {
        return firstChild;
    }

    public XiNode getFirstChild() {
        return firstChild;
    }

    public XiNode getNextSibling() {
        return nextSibling;
    }

    public Object getName() {
        return name;
    }

    public String getStringValue() {
        return stringValue;
    }
}
