/*
 * MongoDB wire-protocol opcode values as int constants, plus INVALID_WIRE_OP; the private
 * constructor prevents instances.
 */
package com.dynatrace.agent.introspection.mongodb;

public final class Mongo3DriverConstants {

	/**
	 * Zero matches none of the other constants here, so it cannot be mistaken for them.
	 */
	public static final int INVALID_WIRE_OP = 0;
	public static final int WIRE_OP_REPLY = 1;
	public static final int WIRE_OP_MSG = 1000;
	
	public static final int WIRE_OP_UPDATE = 2001;
	public static final int WIRE_OP_INSERT = 2002;
	public static final int WIRE_OP_QUERY = 2004;
	public static final int WIRE_OP_GETMORE = 2005;
	public static final int WIRE_OP_DELETE = 2006;
	public static final int WIRE_OP_KILL_CURSORS = 2007;
	
	private Mongo3DriverConstants() {
		
	}
	
}
