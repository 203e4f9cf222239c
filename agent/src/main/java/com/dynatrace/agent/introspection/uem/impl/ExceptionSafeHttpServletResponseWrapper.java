/*
 * Wraps an HttpServletResponse so that failures thrown by the container from content-length,
 * header, status, content-type, reset and buffer calls are caught and handed to one shared
 * throttled logger instead of reaching the caller. Each override delegates through the superclass
 * wrapper and catches Throwable, so even Errors are swallowed and the method returns normally.
 * flushBuffer differs: it passes IOException on to the caller.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemSensor;
import com.dynatrace.agent.util.ThrottledExceptionLogger;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Swallows and logs, throttled, anything the container throws from header, status and buffer calls
 * so response handling goes on.
 */
public class ExceptionSafeHttpServletResponseWrapper extends HttpServletResponseWrapper {
	/**
	 * Throttled logger with a limit of 10, shared by all instances.
	 */
	private static final ThrottledExceptionLogger EXCEPTION_LOGGER = new ThrottledExceptionLogger(UemSensor.get(), 10);

	/**
	 * The wrapped response is kept here as well so subclasses and getResponseClass reach it
	 * directly rather than through the superclass getter.
	 */
	private final HttpServletResponse response;

	public ExceptionSafeHttpServletResponseWrapper(HttpServletResponse response) {
		super(response);
		this.response = response;
	}
	
	protected HttpServletResponse getHttpServletResponse() {
		return response;
	}
	
	/**
	 * Gives the class of the wrapped container response, not of this wrapper.
	 */
	public Class<?> getResponseClass() {
		return response.getClass();
	}

	@Override
	public void setContentLength(int len) {
		// Same pattern in every setter below: if the container throws, the call is logged and
		// returns as if it succeeded.
		try {
			super.setContentLength(len);
		} catch(Throwable t) {
			handleThrowable(t);
		}
	}

	@Override
	public void setDateHeader(String name, long date) {
		try {
			super.setDateHeader(name, date);
		} catch(Throwable t) {
			handleThrowable(t);
		}
	}

	@Override
	public void setIntHeader(String name, int value) {
		try {
			super.setIntHeader(name, value);
		} catch(Throwable t) {
			handleThrowable(t);
		}
	}

	@Override
	public void setHeader(String name, String value) {
		try {
			super.setHeader(name, value);
		} catch(Throwable t) {
			handleThrowable(t);
		}
	}

	@Override
	public void setStatus(int sc) {
		try {
			super.setStatus(sc);
		} catch(Throwable t) {
			handleThrowable(t);
		}
	}

	@Override
	public void setStatus(int sc, String sm) {
		try {
			super.setStatus(sc, sm);
		} catch(Throwable t) {
			handleThrowable(t);
		}
	}

	@Override
	public void addDateHeader(String name, long date) {
		try {
			super.addDateHeader(name, date);
		} catch(Throwable t) {
			handleThrowable(t);
		}
	}

	@Override
	public void addHeader(String name, String value) {
		try {
			super.addHeader(name, value);
		} catch(Throwable t) {
			handleThrowable(t);
		}
	}

	@Override
	public void addIntHeader(String name, int value) {
		try {
			super.addIntHeader(name, value);
		} catch(Throwable t) {
			handleThrowable(t);
		}
	}

	@Override
	public void reset() {
		try {
			super.reset();
		} catch(Throwable t) {
			handleThrowable(t);
		}
	}

	@Override
	public void resetBuffer() {
		try {
			super.resetBuffer();
		} catch(Throwable t) {
			handleThrowable(t);
		}
	}

	@Override
	public void flushBuffer() throws IOException {
		try {
			super.flushBuffer();
		} catch (IOException ex) {
			if (UemIntrospectionHelper.isDebug()) {
				Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "uem       ", "IOException during flushBuffer. Will propagate exception", ex);
			}
			throw ex;
		} catch(Throwable t) {
			handleThrowable(t);
		}
	}

	@Override
	public void setContentType(String type) {
		try {
			super.setContentType(type);
		} catch(Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * The throwable is only logged, never rethrown.
	 */
	private static void handleThrowable(Throwable t) {
		EXCEPTION_LOGGER.logException(
				t,
				"exception during response handling. Will continue to work");
	}
}
