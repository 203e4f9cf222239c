// Stand-in for a commercial product's class that no registry serves (see the class comment); not shipped.
package com.ibm.broker.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the IBM Integration Bus / App Connect Enterprise class of the same name
 * (commercial, served by no registry): an element of a message tree with a name, an optional
 * value and child elements, with the look-up by path that the agent uses.
 */
public class MbElement {

    private final String name;
    private final Object value;
    private final List<MbElement> children = new ArrayList<MbElement>();

    MbElement(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /** Adds a child element (the element type is not kept here) and returns it. */
    public MbElement createElementAsLastChild(int type, String name, Object value) {
        // Nothing is checked or thrown here, while the real method declares MbException.
        MbElement child = new MbElement(name, value);
        children.add(child);
        return child;
    }

    /** The first descendant reached by the '/'-separated child names, or null. */
    public MbElement getFirstElementByPath(String path) {
        MbElement current = this;
        for (String step : path.split("/")) {
            MbElement next = null;
            for (MbElement child : current.children) {
                if (child.name.equals(step)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                return null;
            }
            current = next;
        }
        return current;
    }

    public String getValueAsString() {
        return value == null ? null : value.toString();
    }
}
