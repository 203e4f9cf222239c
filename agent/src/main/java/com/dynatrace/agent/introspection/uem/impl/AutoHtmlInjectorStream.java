package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.HealthCheckResult;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemRuntimeException;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.HtmlResponseParser;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.HtmlResponseParserState;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.ResultHint;
import com.dynatrace.agent.util.Reflection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet output stream that parses the outgoing HTML and injects the agent
 * at the injection point found by the {@link HtmlResponseParser}.
 */
public class AutoHtmlInjectorStream extends
		AgentInjectingServletOutputStream {
	
	/**
	 * One parser per response body; it is rebuilt on reset so a reset response is analysed from
	 * its first char again.
	 */
	private HtmlResponseParser parser;

	/**
	 * Non-null exactly while a conditional injection point is pending; it holds every char written
	 * after the mark, which is withheld from the destination until the mark is either injected at
	 * or discarded.
	 */
	private ByteArrayOutputStream markerBuffer = null;
	/**
	 * Injection prepared when the mark was set, so it can be written later without rebuilding it.
	 */
	private byte[] markerInjection = null;
	/**
	 * Set when a flush forced the pending mark out; the next conditional injection point then
	 * reports MARKER_LOST_IN_FLUSH once instead of injecting.
	 */
	private boolean markerLostInFlush = false;
	
	private final int processCountThreshold;
	
	public AutoHtmlInjectorStream(UemState state,
			UemAttribute uemAttribute,
			HttpServletResponse response) {
		this(state, uemAttribute, response, null);
	}

	public AutoHtmlInjectorStream(UemState state,
			UemAttribute uemAttribute,
			HttpServletResponse response, AgentInjectingServletOutputStream original) {
		super(state, uemAttribute, response, original);
		processCountThreshold = uemAttribute.getApplication().autoHtmlInjectionAnalysisThreshold;
		parser = new HtmlResponseParser(processCountThreshold);
	}

	private boolean isMarkerSet() {
		return markerBuffer != null;
	}
	
	/**
	 * Writes the withheld bytes unchanged and clears the mark. Callers that inject first get
	 * injection-then-buffer order; calling it with no mark does nothing.
	 */
	private void discardMarker() throws IOException {
		if (!isMarkerSet()) return;
		byte[] bytes = markerBuffer.toByteArray();
		ServletOutputStream destination = getDestination();
		if (logDebug) Logger.logDebugF("uem inject", "AutoHtmlInjectorStream - discardMarker - writing buffered '%s' to destination '%s'", new Object [] {new String(bytes), Reflection.getObjectId(destination)});
		destination.write(bytes);
		markerInjection = null;
		markerBuffer = null;
	}
	
	@Override
	protected void deactivate() {
		try {
			discardMarker();
		} 
		catch (IOException e) {
			throw new UemRuntimeException(e);
		}
	}

	@Override
	public void reset() {
		super.reset();
		parser = new HtmlResponseParser(processCountThreshold);
		markerBuffer = null;
		markerInjection = null;
		markerLostInFlush = false;
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {		
		// Outbound char data stream
		feed(b, off, len);
		
		OutputStream out = getDestination();
		if (!isActive()) {
			out.write(b, off, len);
			return;
		}
		
		ResultHint resultHint = new ResultHint();
		HtmlResponseParserState res;
		for (int i=0; i<len; ++i) {
			res = parser.processChar((char)b[off + i], resultHint);
			
			switch (res) {
			case INJECT_AGENT:
			case INJECT_AGENT_AFTER:
			case INJECT_META_BEFORE_AGENT:
				markerLostInFlush = false;
				finished(true);
				// With a mark set, chars before index i were buffered, so flushing the buffer
				// replaces writing b[off..off+i).
				if (isMarkerSet()) {
					// we stopped analyzing as the response is HTML and has markers
					discardMarker();
				} else {
					// inject directly
					out.write(b, off, i);
				}
				logInjectionAction(res, resultHint);
				htmlInjectionBuilder.inject(out, healthCheckInfo, res);
				out.write(b, off + i, len -i);
				return;				
				
			case MARK_INJECT_AGENT:
			case MARK_INJECT_AGENT_AFTER:
			case MARK_INJECT_META_BEFORE_AGENT:
				// A second mark is ignored, so the injection always goes at the first one.
				if (isMarkerSet()) break; // duplicate marker
				// mark: write all chars up to the marker, then start buffering
				logInjectionAction(res, resultHint);
				markerBuffer = new ByteArrayOutputStream();
				markerInjection = htmlInjectionBuilder.build(healthCheckInfo, res).getBytes();
				// write content up to the marker directly as it is out of the scope of the marker
				out.write(b, off, i);
				break;
			
			case INJECT_IF_MARKED:
				checkMarkerLostInFlush();
				if (!isMarkerSet()) break;
				// inject if marked:
				finished(true);
				logInjectionAction(res, resultHint);
				htmlInjectionBuilder.inject(out, markerInjection);
				discardMarker();
				out.write(b, off + i, len -i);
				return;
				
			// Injects at the pending mark when there is one; otherwise injects right at the
			// current char.
			case INJECT_AGENT_AFTER_OR_AT_MARK:
				checkMarkerLostInFlush();
				finished(true);
				if (isMarkerSet()) {
					// we stopped analyzing as the response is HTML and has markers
					logInjectionAction(res, resultHint);
					htmlInjectionBuilder.inject(out, markerInjection);
					discardMarker();
				} else {
					// inject directly
					logInjectionAction(HtmlResponseParserState.INJECT_AGENT_AFTER, resultHint);
					out.write(b, off, i); // write up to here and inject directly
					htmlInjectionBuilder.inject(out, healthCheckInfo, res);
				}
				out.write(b, off + i, len -i); // write remainder and finish 
				return;
					
			case DISCARD_MARKER:
				markerLostInFlush = false;
				if (isMarkerSet()) {
					logInjectionAction(res, resultHint);
					discardMarker();
					
					// The buffer now holds everything up to char i-1; shifting the window makes
					// the current char index 0, written with the rest of the window. It is
					// already processed, so i = 0 goes on at the next char after ++i. Example:
					// off=10, i=4 gives off=14 and len reduced by 4.
					off += i;
					len -= i;
					i = 0; // char which caused the discard is already processed
				}
				break;
				
			case STOP_ANALYSIS:
				markerLostInFlush = false;
				logInjectionAction(res, resultHint);
				if (isMarkerSet()) {
					discardMarker();
					
					// Same window shift as for DISCARD_MARKER, so only chars from the current one
					// on are written below and nothing already buffered is written twice.
					off += i;
					len -= i;
					i = -1; // consume surpressing char 
				}
				finished(false);
				setHealthCheckResult(HealthCheckResult.INVALID_HTML);
				setHtmlMarker();
				out.write(b, off, len);
				return;

			case STOP_BUT_INJECT_IF_MARKED:
				// With a mark the injection goes there; without one the response counts as invalid
				// HTML and passes through untouched.
				checkMarkerLostInFlush();
				if (isMarkerSet()) {
					finished(true);
					logInjectionAction(HtmlResponseParserState.INJECT_IF_MARKED, resultHint);
					htmlInjectionBuilder.inject(out, markerInjection);
					discardMarker();
					out.write(b, off + i, len -i);
				} else {
					// do not inject and mark response as not well-formed
					finished(false);
					setHealthCheckResult(HealthCheckResult.INVALID_HTML);
					setHtmlMarker();
					out.write(b, off, len);
					logInjectionAction(HtmlResponseParserState.STOP_ANALYSIS, resultHint);
				}
				return;
					
			case CONTINUE:
				break;
			}
			
			// buffer consumed char when a data char (i.e. Continue)
			if (isMarkerSet()) markerBuffer.write(b[off + i]);
		}
		
		// write remaining char data so far if no marker is active:
		if (!isMarkerSet()) out.write(b, off, len);
	}
	
	private void checkMarkerLostInFlush() throws IOException {
		if (markerLostInFlush) {
			if (Logger.isLoggable(Logger.LogLevel.WARNING)) {
				Logger.log(Logger.LogLevel.WARNING, "uem       ", "Injection: lost HTML injection opportunity due to a flush between a conditional injection point and byte " + parser.getProcessedCount());
			}
			setHealthCheckResult(HealthCheckResult.MARKER_LOST_IN_FLUSH); 
			markerLostInFlush = false;
		}
	}

	private void logInjectionAction(HtmlResponseParserState action, ResultHint resultHint) {
		if (action != null) {
			action.logInjectionResult(this, parser.getProcessedCount(), resultHint, healthCheckInfo);
		}
	}
	
	@Override
	public boolean flushInternals() throws IOException {
		if (logDebug) Logger.logDebugF("uem inject", "%s.flushInternals()", new Object [] {Reflection.getObjectId(this)});
		
		if (isMarkerSet()) {
			if (parser.shouldSuppressFlush()) {
				ResultHint resultHint = new ResultHint();
				resultHint.set("swallowing flush, (flush in <head> rule)");
				logInjectionAction(HtmlResponseParserState.CONTINUE, resultHint);
				
				// originally in <head> section => continue because we believe that we can still find a marker
				return true;
			}
			
			ResultHint resultHint = new ResultHint();
			resultHint.set("flush called, (flush rule)");
			logInjectionAction(HtmlResponseParserState.DISCARD_MARKER, resultHint);
			markerLostInFlush = true;
			
			discardMarker();
		}
		return false;
	}

	@Override
	public void close() throws IOException {
		if (logDebug) Logger.logDebugF("uem inject", "%s.close()", new Object [] {Reflection.getObjectId(this)});
		
		if (isMarkerSet()) {
			ResultHint resultHint = new ResultHint();
			resultHint.set("(end of file rule)");
			logInjectionAction(HtmlResponseParserState.DISCARD_MARKER, resultHint);
			discardMarker();
		}
		super.close();
	}
}
