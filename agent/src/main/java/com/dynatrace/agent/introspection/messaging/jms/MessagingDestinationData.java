package com.dynatrace.agent.introspection.messaging.jms;

/**
 * Immutable description of a messaging destination: its name, its type and whether it is
 * temporary.
 */
public class MessagingDestinationData {

	/**
	 * Shared placeholder for when no destination can be determined: name "unavailable", empty
	 * type, not temporary.
	 */
	public static final MessagingDestinationData UNAVAILABLE = new MessagingDestinationData("unavailable", "", false);
	
	private final String destinationName;
	private final String destinationType;
	private final boolean temporary;
	
	/**
	 * The values are stored as given; null name or type is not rejected.
	 */
	public MessagingDestinationData(String destinationName, String destinationType, boolean isTemporary) {
		super();
		this.destinationName = destinationName;
		this.destinationType = destinationType;
		this.temporary = isTemporary;
	}
	
	public boolean isTemporary() {
		return temporary;
	}
	
	public String getDestinationName() {
		return destinationName;
	}

	public String getDestinationType() {
		return destinationType;
	}

	@Override
	public String toString() {
		return "MessagingDestinationData [destinationName=" + destinationName + ", destinationType=" + destinationType + ", temporary=" + temporary + "]";
	}
}
