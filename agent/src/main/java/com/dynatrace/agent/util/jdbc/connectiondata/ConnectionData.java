package com.dynatrace.agent.util.jdbc.connectiondata;

/**
 * Stuff learnt about one Connection object.
 */
public final class ConnectionData extends BaseConnectionData {

	/**
	 * Flag for the caller to track whether the carrier already contributed its data.
	 */
	public boolean carrierHasMadeItsContribution;

	public ConnectionData(String carrierClassname) {
		super(carrierClassname);
	}
}
