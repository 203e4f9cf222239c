/*
 * Presents an HTTPState object through the agent's servlet response interface. Only header writes
 * reach the state. The committed check, header reads, content type and status return fixed values:
 * false, empty enumerations, null and -1. Instances come only from createInstance, which returns
 * null for any object that is not an HTTPState.
 */
package com.dynatrace.agent.introspection.servlet.impl;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.servlet.ServletResponseWrapperInterface;
import com.wm.app.b2b.server.HTTPState;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Enumeration;

public class WebMethodsResponseWrapper implements ServletResponseWrapperInterface {
	private final HTTPState state;

	public static ServletResponseWrapperInterface createInstance(Object state) {
		if (state instanceof HTTPState) return new WebMethodsResponseWrapper((HTTPState)state);
		if (DebugFlags.debugServletIntrospectionJava) Logger.logDebug("servlet   ", Logger.Padding.ABORT, "WebMethodsResponseWrapper#createInstance will return null, as !(state instanceof HTTPState) " + state.getClass().getCanonicalName());
		return null;
	}

	private  WebMethodsResponseWrapper(HTTPState state) {
		// A null state is rejected here as well, though createInstance already filters null out
		// through its instanceof check.
		if (state == null) throw new NullPointerException();
		this.state = state;
	}

	@Override
    public Object getAccessedObject() {
		return state;
	}

	@Override
    public void setHeader(String name, String value) {
		// Header writes go into the state's response fields, but getHeaders and getHeaderNames
		// below do not read them back, so a header set here is not visible through this wrapper.
		state.setResponseFieldValue(name, value);
	}

    @Override
    public boolean isCommitted() {
    	return false;
    }

	@Override
    public Enumeration<String> getHeaders(String name) {
		return Collections.enumeration(Collections.<String>emptyList());
	}

	@Override
    public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(Collections.<String>emptyList());
	}

	@Override
    public String getContentType() {
		return null;
	}

    @Override
    public int getStatus() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        return -1;
    }
}
