/*
 * Pairs a reflective name getter with a destination type label and a temporary flag, and resolves
 * a destination's name by invoking that getter on the given object.
 */
package com.dynatrace.agent.introspection.messaging.jms.support;

import com.dynatrace.agent.util.Reflection;

import java.lang.reflect.Method;

class JmsDestinationNameTypeData {
	
	private final Method captureName;
	private final String destinationType;
	private final boolean temporary;
	
	public JmsDestinationNameTypeData(Method captureName, String destinationType, boolean temporary) {
		this.captureName = captureName;
		this.destinationType = destinationType;
		this.temporary = temporary;
	}

	public Method getCaptureName() {
		return captureName;
	}
	
	public String getDestinationType() {
		return destinationType;
	}
	
	public boolean isTemporary() {
		return temporary;
	}
	
	public String callGetDestinationName(Object destination) {
		Object name = Reflection.invokeMethod(captureName, destination);
		if (name instanceof String) {
			return (String)name;
		}
		// A null or non-String result yields "unavailable", the same marker that
		// JmsSupport.DestinationInfo.isValid rejects.
		return "unavailable";
	}
}
