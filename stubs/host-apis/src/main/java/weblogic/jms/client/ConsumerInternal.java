// Stand-in for a commercial product's class that no registry serves (see the class comment); not shipped.
package weblogic.jms.client;

/**
 * Stand-in for the WebLogic JMS client type of the same name (commercial, served by no registry):
 * the agent only recognizes a consumer by this type name and reads the rest by reflection.
 */
public interface ConsumerInternal {
}
