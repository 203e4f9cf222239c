package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.HealthCheckResult;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemRuntimeException;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.HtmlResponseParser;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.HtmlResponseParserState;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.ResultHint;
import com.dynatrace.agent.util.Reflection;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Character-based counterpart of AutoHtmlInjectorStream. It uses the same marker logic but buffers
 * chars in a StringWriter, so no byte-to-char cast is involved.
 */
public class AutoHtmlInjectorWriter extends AgentInjectingWriter
{

	/**
	 *   parses the HTML stream to decide where to inject
	 */
	private HtmlResponseParser parser;

	/**
	 *   != null when a marker position is set; buffers the characters following the marker position,
	 *   these are shipped out if there is no better opportunity
	 */
	private StringWriter markerBuffer	= null;

	/**
	 *   the HTML fragment to inject at the marker position
	 */
	private String markerInjection	= null;

	/**
	 * Set when a flush forced the marker out; checked by the next state that would have needed the
	 * marker.
	 */
	private boolean markerLostInFlush = false;

	/**
	 *   how far into the stream to scan
	 */
	private final int processCountThreshold;

	/**
	 * Convenience ctor
	 */
	public AutoHtmlInjectorWriter(UemState aUemState, UemAttribute aRumAttribute, HttpServletResponse aResponse)
	{
		this(aUemState, aRumAttribute, aResponse, null);
	}

	public AutoHtmlInjectorWriter(UemState aUemState, UemAttribute aRumAttribute, HttpServletResponse aResponse, AgentInjectingWriter aOriginal)
	{
		super(aUemState, aRumAttribute, aResponse, aOriginal);
		processCountThreshold = aRumAttribute.getApplication().autoHtmlInjectionAnalysisThreshold;

		parser = new HtmlResponseParser(processCountThreshold);
	}

	/**
	 * The marker exists exactly while markerBuffer is non-null.
	 */
	private boolean isMarkerSet()
	{
		return markerBuffer != null;
	}

	/**
	 * Writes the characters held since the mark, with no injection, and clears both marker fields.
	 * Calling it without a marker does nothing.
	 */
	private void discardMarker() throws IOException
	{
		// we need to get rid of any characters we may have swallowed, this is safe to do any time
		if	(isMarkerSet())
		{
			getDestination().write(markerBuffer.toString());

			// clear the marker to avoid re-injection
			markerInjection = null;
			markerBuffer = null;
		}
	}

	/**
	 *
	 * @see AgentInjectingWriter#deactivate()
	 */
	@Override
	protected void deactivate()
	{
		// deactivate() cannot throw IOException, so failures are wrapped as UemRuntimeException.
		try
		{
			discardMarker();
		}
		catch	(IOException e)
		{
			throw new UemRuntimeException (e);
		}
	}

	@Override
	public void reset()
	{
		super.reset();
		// A fresh parser is needed so its state and processed count start again for the new body.
		parser = new HtmlResponseParser(processCountThreshold);
		markerBuffer = null;
		markerInjection = null;
		markerLostInFlush = false;
	}

	@Override
	public void write(char[] aChunk, int aOffset, int aLength) throws IOException
	{
		Writer so = getDestination();
		// Unlike the stream version, inactive writes are not fed anywhere and are passed through
		// unchanged.
		if	(!isActive())
		{
			so.write(aChunk, aOffset, aLength);
			return;
		}

		int i = 0;
		ResultHint resultHint = new ResultHint();

		// scan looking for inject point and html header
		while	(i < aLength)
		{
			HtmlResponseParserState res = parser.processChar(aChunk[aOffset + i], resultHint);

			switch	(res)
			{
				case INJECT_AGENT:                       // immediate injection opportunities
				case INJECT_AGENT_AFTER:
				case INJECT_META_BEFORE_AGENT:
					markerLostInFlush = false;
					finished(true);
					if	(isMarkerSet())
					{
						// Characters before i are already buffered, so only the buffer is written,
						// not aChunk[0..i) as well.
						discardMarker();      // kill any marker that was set
					}
					else
					{
						so.write(aChunk, aOffset, i);         // ship out previous characters
					}
					logInjectionAction(res, resultHint);
					htmlInjectionBuilder.inject(so, healthCheckInfo, res);
					// Character i follows the injected fragment, so the fragment is placed before
					// the triggering character.
					so.write(aChunk, aOffset + i, aLength - i);      // ship out remaining characters in <aChunk>
					return;                     // transcoding complete

				case MARK_INJECT_AGENT:
				case MARK_INJECT_AGENT_AFTER:
				case MARK_INJECT_META_BEFORE_AGENT:
					// The first mark wins, and later marks are ignored until the marker is
					// injected or discarded.
					if	(!isMarkerSet()) // oportunity to insert later
					{
						logInjectionAction(res, resultHint);
						markerBuffer = new StringWriter();
						markerInjection = htmlInjectionBuilder.build(healthCheckInfo, res); // update injection HTML
						// Only content before the mark is written. From i onward, characters are
						// captured in markerBuffer.
						so.write(aChunk, aOffset, i); // ship out content
					}
					// repeated attempts to mark a position for latter injection are ignored
					break;

				case INJECT_IF_MARKED:
					// This runs first so a flush that dropped the marker is reported even though
					// this branch then does nothing.
					checkMarkerLostInFlush();
					if	(!isMarkerSet()) // nothing to write
					{
						break;
					}
					finished(true);
					logInjectionAction(res, resultHint);
					// The fragment is written before the buffered text, placing it at the marked
					// position.
					htmlInjectionBuilder.inject(so, markerInjection); // inject instrumentation at last found position
					discardMarker();        // kill any marker that was set
					so.write(aChunk, aOffset + i, aLength - i);      // ship out remaining characters in <aChunk>
					return;                 // transcoding complete

				case INJECT_AGENT_AFTER_OR_AT_MARK:
					checkMarkerLostInFlush();
					finished(true);
					if	(isMarkerSet())               // common case, just inject the marker
					{
						logInjectionAction(res,resultHint);
						htmlInjectionBuilder.inject(so, markerInjection); // inject instrumentation at last found position
						discardMarker();      // kill any marker that was set
					}
					else
					{
						logInjectionAction(HtmlResponseParserState.INJECT_AGENT_AFTER, resultHint);
						so.write(aChunk, aOffset, i);                         // ship out previous characters
						htmlInjectionBuilder.inject(so, healthCheckInfo, res);  // inject normally
					}
					so.write(aChunk, aOffset + i, aLength - i);                                  // ship out remaining characters in <aChunk>
					return;                                               // transcoding complete

				case DISCARD_MARKER:
					markerLostInFlush = false;
					if	(isMarkerSet())
					{
						logInjectionAction(res, resultHint);
						discardMarker();
						// The chunk is narrowed to begin at i because the earlier characters were
						// just written from the buffer. Example: aOffset 0 and i 7 become aOffset
						// 7 and i 0, then the increment moves past the character already processed.
						aOffset = aOffset + i;
						aLength = aLength - i;
						i = 0; // this character is already processed, the increment moves to the next one
					}
					break;

				case STOP_ANALYSIS:
					markerLostInFlush = false;
					logInjectionAction(res, resultHint);
					if	(isMarkerSet())
					{
						discardMarker();
						// Narrowing the chunk keeps the final write from duplicating characters
						// already sent by discardMarker.
						aOffset = aOffset + i;
						aLength = aLength - i;
						i = -1; // will be incremented at end of loop to 0, a common idiom in this method
					}
					finished(false);                         // no further transcoding
					setHealthCheckResult(HealthCheckResult.INVALID_HTML);
					setHtmlMarker();
					so.write(aChunk, aOffset, aLength);                                    // ship out remaining characters in <aChunk> immediately
					return;                                     // transcoding cancelled, dont need look any further

				case STOP_BUT_INJECT_IF_MARKED:
					checkMarkerLostInFlush();
					if (isMarkerSet())
					{
						finished(true);
						logInjectionAction(HtmlResponseParserState.INJECT_IF_MARKED, resultHint);
						htmlInjectionBuilder.inject(so, markerInjection); // inject instrumentation at last found position
						discardMarker();                                  // kill any marker that was set
						so.write(aChunk, aOffset + i, aLength - i);                                   // ship out remaining characters in <aChunk>
					}
					else
					{
						finished(false);                                   // no further transcoding
						setHealthCheckResult(HealthCheckResult.INVALID_HTML);
						setHtmlMarker();
						so.write(aChunk, aOffset, aLength);                                               // ship out remaining characters in <aChunk> immediately
						logInjectionAction(HtmlResponseParserState.STOP_ANALYSIS, resultHint);
					}
					return;                                                       // transcoding cancelled, dont need look any further

				case CONTINUE:
					break;
				default:
					break;
			}
			if	(isMarkerSet())
			{
				// Characters from the mark onward are held back until injection or discard.
				markerBuffer.write(aChunk[aOffset + i]);                        // save for writing to output stream later
			}
			i += 1;
		}

		// finished this chunk, looked but didn't see anything of consequence
		if	(!isMarkerSet())
		{
			so.write(aChunk, aOffset, aLength);                                      // ship out remaining characters in <aChunk> immediately
		}
	}

	private void checkMarkerLostInFlush() throws IOException
	{
		if (markerLostInFlush)
		{
			if (Logger.isLoggable(Logger.LogLevel.WARNING)) Logger.log(Logger.LogLevel.WARNING, "uem inject", "Injection: lost HTML injection opportunity due to a flush between a conditional injection point and char " + parser.getProcessedCount());
			setHealthCheckResult(HealthCheckResult.MARKER_LOST_IN_FLUSH);
			markerLostInFlush = false;
		}
	}

	private void logInjectionAction(HtmlResponseParserState action, ResultHint resultHint)
	{
		if (action != null)
		{
			action.logInjectionResult(this, parser.getProcessedCount(), resultHint, healthCheckInfo);
		}
	}

	@Override
	public boolean flushInternals() throws IOException
	{
		if (logDebug) Logger.logDebugF("uem inject", "%s.flushInternals()", new Object[] { Reflection.getObjectId(this) });

		// Marker handling on flush: suppressing keeps the marker, otherwise it is dropped and
		// remembered as lost.
		if (isMarkerSet())
		{
			// see if we're in the <head> tag, in that case suppress the flush as we may still be able to inject after the marker
			if (parser.shouldSuppressFlush())
			{
				ResultHint resultHint = new ResultHint();
				resultHint.set("swallowing flush, (flush in <head> rule)");
				logInjectionAction(HtmlResponseParserState.CONTINUE, resultHint);

				// we acted (by suppressing the flush) but we're still in the usual 'active' state, no need to disable here
				return true;
			}

			ResultHint resultHint = new ResultHint();
			resultHint.set("flush called, (flush rule)");
			logInjectionAction(HtmlResponseParserState.DISCARD_MARKER, resultHint);
			// Flagged before discarding so the next conditional injection point records
			// MARKER_LOST_IN_FLUSH.
			markerLostInFlush = true;
			discardMarker();
		}

		// propagate up
		return false;
	}

	@Override
	public void close() throws IOException
	{
		if (logDebug) Logger.logDebugF("uem inject", "%s.close()", new Object[] { Reflection.getObjectId(this) });

		// At close, the buffered characters must still reach the destination before the writer
		// closes.
		if (isMarkerSet())
		{
			ResultHint resultHint = new ResultHint();
			resultHint.set("(end of file rule)");
			logInjectionAction(HtmlResponseParserState.DISCARD_MARKER, resultHint);
			discardMarker();
		}

		super.close();
	}
}
