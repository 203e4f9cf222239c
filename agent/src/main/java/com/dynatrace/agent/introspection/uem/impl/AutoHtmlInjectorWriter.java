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

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

/**
 * See class comment of {@link com.dynatrace.agent.introspection.uem.impl.AutoHtmlInjectorStream}.
 *  
 */
public class AutoHtmlInjectorWriter extends AgentInjectingWriter {
		
	private HtmlResponseParser parser;

	private StringWriter markerBuffer = null;
	private String markerInjection = null;
	private boolean markerLostInFlush = false;
	
	private final int processCountThreshold;
	
	public AutoHtmlInjectorWriter(UemState state,
			UemAttribute uemAttribute,
			HttpServletResponse response) {
		this(state, uemAttribute, response, null);
	}
	
	public AutoHtmlInjectorWriter(UemState state,
			UemAttribute uemAttribute,
			HttpServletResponse response, AgentInjectingWriter original) {
		super(state, uemAttribute, response, original);
		processCountThreshold = uemAttribute.getApplication().autoHtmlInjectionAnalysisThreshold;
		parser = new HtmlResponseParser(processCountThreshold);
	}
	
	private boolean isMarkerSet() {
		return markerBuffer != null;
	}
	
	/**
	 * Writes the withheld chars unchanged and clears the mark; doing nothing when no mark is set
	 * makes it safe to call from deactivate and close.
	 */
	private void discardMarker() throws IOException {
		if (!isMarkerSet()) return;
		getDestination().write(markerBuffer.toString());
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
		markerBuffer = null;
		markerInjection = null;
		markerLostInFlush = false;
		parser = new HtmlResponseParser(processCountThreshold);
	}

	@Override
	public void write(char[] b, int off, int len) throws IOException {		
		Writer out = getDestination();
		if (!isActive()) {
			out.write(b, off, len);
			return;
		}
		
		ResultHint resultHint = new ResultHint();
		HtmlResponseParserState res;
		for (int i=0; i<len; ++i) {
			res = parser.processChar(b[off + i], resultHint);
			
			switch (res) {
			case INJECT_AGENT:
			case INJECT_AGENT_AFTER:
			case INJECT_META_BEFORE_AGENT:
				markerLostInFlush = false;
				finished(true);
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
				// Only the first mark counts; later ones leave the buffer and prepared injection
				// as they are.
				if (isMarkerSet()) break; // duplicate marker
				// mark: write all chars up to the marker, then start buffering
				logInjectionAction(res, resultHint);
				markerBuffer = new StringWriter();
				markerInjection = htmlInjectionBuilder.build(healthCheckInfo, res);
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
					
					// Shifts the window past the buffered chars, so the current char starts it;
					// it is already processed, so the loop goes on at the next one (i becomes 1
					// after ++i), and no char is written twice or lost.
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
					
					// Same shift as DISCARD_MARKER before the rest of the window is written
					// straight through.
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
				Logger.log(Logger.LogLevel.WARNING, "uem inject", "Injection: lost HTML injection opportunity due to a flush between a conditional injection point and char " + parser.getProcessedCount());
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
