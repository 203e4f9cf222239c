// Stand-in for a commercial product's class that no registry serves (see the class comment); not shipped.
package com.ibm.websphere.sib.api.jms;

/**
 * Stand-in for the WebSphere default messaging JMS producer type of the same name (commercial,
 * served by no registry): the agent only recognizes a producer by this type name and reads the
 * rest by reflection.
 */
public interface JmsMsgProducer {
}
