package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.HealthCheckInfo;
import com.dynatrace.agent.introspection.uem.HealthCheckResult;
import com.dynatrace.agent.introspection.uem.JavaScriptAgentInjectable;
import com.dynatrace.agent.introspection.uem.RUMSensorBehavior;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.apiobjects.ZeroOffsetWriter;
import com.dynatrace.agent.introspection.uem.jsagent.HtmlInjectionBuilder;
import com.dynatrace.agent.util.Reference;
import com.dynatrace.agent.util.Reflection;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

/**
 * Simple {@link Writer} subclass implementing pretty much just the flow control of the write() methods.
 * <p/>
 * This writer tracks where in the stream injection has been completed and deactivates itself, passing data straight through
 * to the {@link #destination} {@link PrintWriter}. That is, after injection has been completed, {@link #activate(boolean)}
 * is called to turn off all custom logic.
 */
public abstract class AgentInjectingWriter extends Writer {
	private final HttpServletResponse response;
	private PrintWriter destination;
	private boolean active;
	private JavaScriptAgentInjectable chain;
	protected final HtmlInjectionBuilder htmlInjectionBuilder;
	protected final HealthCheckInfo healthCheckInfo;
	protected final boolean logDebug;
	private final Reference<Boolean> didInject;
	private final RUMSensorBehavior rumSensorBehavior;
	private Class<?> sourceClass;

	public AgentInjectingWriter(UemState state, final UemAttribute uemAttribute, HttpServletResponse response) {
		this(state, uemAttribute, response, null);
	}

	public AgentInjectingWriter(UemState state, final UemAttribute uemAttribute, HttpServletResponse response, AgentInjectingWriter original) {
		this.response = response;
		logDebug = UemIntrospectionHelper.isDebug(uemAttribute);

		if (original != null) {
			// Copying the chain and destination lets a replacement writer carry on the same stream
			// and still notify the same injectables, instead of opening a second writer on the
			// response.
			chain = original.chain;
			destination = original.destination;
		}

		this.htmlInjectionBuilder = HtmlInjectionBuilder.newBuilder(state, uemAttribute);
		this.healthCheckInfo = uemAttribute.healthCheckInfo();

		if (logDebug) {
			Logger.logDebugF("uem inject", "%s.<init> at depth %d", Reflection.getObjectId(this), state.getDepth() - 1);
		}
		// The flag object is shared through the UemAttribute, so one writer's injection is seen by
		// every other writer created from the same attribute.
		didInject = uemAttribute.didInject;
		rumSensorBehavior = uemAttribute.getBehavior();
		// The response's own class is the initial source, so a later initDestination with that
		// class does not reopen the writer.
		sourceClass = response.getClass();
	}

	/**
	 * Sets the chain of {@link JavaScriptAgentInjectable} objects this writer shall signal its injection via
	 * {@link JavaScriptAgentInjectable#disableAgentInjection()}
	 */
	public void setChain(final JavaScriptAgentInjectable chain) {
		this.chain = chain;
	}

	/**
	 * Initializes the destination writer if necessary and returns it.
	 * @throws IOException
	 */
	protected PrintWriter getDestination() throws IOException {
		initDestination(null);
		return destination;
	}

	/**
	 * Initializes the destination writer. It is used by deriving classes to do any custom operations on the destination writer before it is used.
	 * @throws IOException
	 */
	public void initDestination(Class<?> source) throws IOException {
		// Lazy creation: a fresh writer only obtains the response writer on first use, which keeps
		// isFresh true until something is actually written or flushed.
		if (destination == null) {
			destination = preparePrintWriter(source, false);
		}
		// When a different class asks for the writer, the destination is replaced by one obtained
		// from that class's getWriter without virtual dispatch, so an overriding subclass does not
		// hand back this same wrapper.
		if (source != null && source != sourceClass) {
			sourceClass = source;
			destination = preparePrintWriter(source, true);
		}
	}

	/**
	 * Prepares {@link PrintWriter} destination writer.
	 * @param source the class we shall call getWriter() on. If null or not callable, default getWriter() is called.
	 */
	private PrintWriter preparePrintWriter(Class<?> source, boolean callNonVirtualMethod) throws IOException {
		if (logDebug) {
			Logger.logDebugF("uem       ", "%s.preparePrintWriter(source: '%s', callNonVirtualMethod: %b)", Reflection.getObjectId(this), source, callNonVirtualMethod);
		}
		PrintWriter ret = null;
		// The non-virtual path is used only when a source class is given and a switch was
		// requested; otherwise the ordinary virtual getWriter is called.
		if (callNonVirtualMethod && source != null) {
			ret = UemInstrumentationUtils.getWriterNonVirtual(source, response, logDebug);
		} else {
			ret = response.getWriter();
		}
		if (DebugFlags.debugUemUseZeroOffsetOutputJava) {
			return new ZeroOffsetWriter(ret);
		} else {
			return ret;
		}
	}

	protected abstract void deactivate();

	/**
	 * Sets the status of this {@link Writer}. It is always active until its injection has completed.
	 */
	public void activate(boolean active) {
		if (logDebug) {
			Logger.logDebugF("uem inject", "%s.activate(%b)", Reflection.getObjectId(this), active);
		}
		// deactivate runs only on a true-to-false transition, so repeated activate(false) calls do
		// not trigger it twice.
		if (this.active && !active) {
			deactivate();
		}
		// An injection already recorded by another writer in the chain wins over a request to
		// activate, keeping the agent from being injected twice.
		if (didInject.get() && active) { // we shall not activate since one of the friends in the chain already injected
			active = false;
		}
		this.active = active;
	}

	/**
	 * Modifies the HTTP header status according to the {@link HealthCheckResult} parameter
	 *
	 * @param result One of the {@link HealthCheckResult} values.
	 */
	protected void setHealthCheckResult(final HealthCheckResult result) throws IOException {
		if (!healthCheckInfo.isHealthCheckEnabled()) return;
		HttpServletResponseUtils.setHealthCheckStatus(response, result, rumSensorBehavior, healthCheckInfo);
	}
	/**
	 * Writes an HTML block comment indicating injection failure if the behavior enables the health check.
	 *
	 * @throws IOException
	 */
	public void setHtmlMarker() throws IOException {
		if (rumSensorBehavior.enablesHealthCheck()) {
			getDestination().write("\n\n<!-- Dynatrace RUM health check active. No suitable injection location in HTML found. -->\n\n\n");
		}
	}

	/**
	 * Resets the Writer and prepares it to work on new data.
	 */
	public void reset() {
		if (logDebug) {
			Logger.logDebugF("uem inject", "%s.reset", Reflection.getObjectId(this));
		}
		active = true;
		// The shared flag is cleared as well, so after a reset every writer on the same attribute
		// may inject again.
		didInject.set(false);
		destination = null;
		sourceClass = response.getClass();
	}

	/**
	 * Returns if this Writer is "fresh". There are special rules for interacting with fresh Writers.
	 * A Writer is fresh only if its destination PrintWriter is null.
	 */
	public boolean isFresh() {
		return destination == null;
	}

	/**
	 * Notifies this AgentInjectingWriter about stream end.
	 */
	protected void finished(boolean injected) {
		if (logDebug) {
			Logger.logDebugF("uem inject", "%s.finished(%b)", Reflection.getObjectId(this), injected);
		}
		// Only a successful injection disables the rest of the chain and sets the shared flag; the
		// writer deactivates itself either way.
		if (injected && chain != null) {
			chain.disableAgentInjection();
		}
		if (injected) {
			didInject.set(true);
		}
		active = false;
	}

	/**
	 * Returns {@code true} if this writer is currently active, that is, we have not injected yet and are still in the process of finding
	 * a suitable spot.
	 */
	protected boolean isActive() {
		return active;
	}

	/**
	 * Does any internal flushing operations implementations deem necessary and returns true if actual flush operation was performed.
	 */
	public boolean flushInternals() throws IOException {
		return false;
	}

	/**
	 * Flush the contents of the Writer.
	 */
	@Override
	public void flush() throws IOException {
		if (logDebug) {
			Logger.logDebugF("uem inject", "%s.flush()", Reflection.getObjectId(this));
		}
		// When a subclass flushed its own buffers it is expected to have handled the destination
		// too, so the plain flush is skipped.
		if (flushInternals()) return; // flush internal

		// A fresh writer is not flushed, because getDestination would otherwise open the response
		// writer just to flush nothing.
		if (!isFresh()) {
			getDestination().flush();
		}
	}

	@Override
	public void close() throws IOException {
		// Closing a fresh writer first opens the destination, so the response writer is always
		// obtained and closed here.
		getDestination().close();
	}
}
