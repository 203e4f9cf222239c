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

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An HTML injection transcoder for byte streams.
 * The instrumentation HTML is either injected immediately, or a marker position is remembered
 * and the following bytes are buffered until a better injection point is found or the marker is discarded.
 *
 * @see com.dynatrace.agent.introspection.uem.htmlresponseparser.HtmlResponseParserState for the list of actions taken depending on what is seen in the HTML stream.
 */
public class AutoHtmlInjectorStream extends AgentInjectingServletOutputStream
{

	/**
	 *   parses the HTML stream to decide where to inject
	 */
	private HtmlResponseParser parser;

	/**
	 *   != null when a marker position is set; buffers the bytes following the marker position,
	 *   these are shipped out if there is no better opportunity
	 */
	private ByteArrayOutputStream markerBuffer	= null;

	/**
	 *   the HTML fragment to inject at the marker position
	 */
	private byte[] markerInjection = null;

	/**
	 *   indicate if the marker was lost due to a flush
	 */
	private boolean markerLostInFlush = false;

	/** how far into the stream to scan */
	private final int processCountThreshold;


	/**
	 * Convenience constructor with no wrapped original stream.
	 */
	public AutoHtmlInjectorStream(UemState aUemState, UemAttribute aRumAttribute, HttpServletResponse aResponse)
	{
		this(aUemState, aRumAttribute, aResponse, null);
	}

	public AutoHtmlInjectorStream(UemState aUemState, UemAttribute aRumAttribute, HttpServletResponse aResponse, AgentInjectingServletOutputStream aOriginal)
	{
		super(aUemState, aRumAttribute, aResponse, aOriginal);

		processCountThreshold = aRumAttribute.getApplication().autoHtmlInjectionAnalysisThreshold;

		parser = new HtmlResponseParser(processCountThreshold);
	}

	/**
	 * The marker is defined solely by markerBuffer being non-null; markerInjection is set and
	 * cleared together with it.
	 */
	private boolean isMarkerSet()
	{
		return markerBuffer != null;
	}

	/**
	 * Writes every byte held since the marker to the destination, without any injection, then
	 * clears both marker fields. If no marker is set this does nothing, so callers may invoke it
	 * unconditionally.
	 */
	private void discardMarker() throws IOException
	{
		// we need to get rid of any characters we may have swallowed, this is safe to do any time
		if	(isMarkerSet())
		{
			// The buffer is emptied to the destination before the fields are nulled, so an
			// IOException from the write leaves the marker set and the bytes still held.
			byte[] bs = markerBuffer.toByteArray();
			ServletOutputStream so = getDestination();
			if (logDebug) Logger.logDebugF("uem inject", "AutoHtmlInjectorStream - discardMarker - writing buffered '%s' to destination '%s'", new Object[] { new String(bs), Reflection.getObjectId(so) });
			so.write(bs);

			// clear the marker to avoid re-injection
			markerInjection = null;
			markerBuffer = null;
		}
	}

	/**
	 *
	 * @see AgentInjectingServletOutputStream#deactivate()
	 */
	@Override
	protected void deactivate()
	{
		// deactivate() cannot throw IOException, so a failure while releasing buffered bytes is
		// rethrown unchecked.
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
		// A new parser is needed because its processed count and state belong to the old response
		// body; keeping it would let the threshold and tag state carry over.
		super.reset();
		parser = new HtmlResponseParser(processCountThreshold);
		markerBuffer = null;
		markerInjection = null;
		markerLostInFlush = false;
	}

	@Override
	public void write(byte[] aChunk, int aOffset, int aLength) throws IOException
	{
		// The chunk is passed to feed() before deciding whether to transcode, so every write is
		// fed whether or not injection is still active.
		feed(aChunk, aOffset, aLength);
		OutputStream so = getDestination();
		if	(!isActive())
		{
			so.write(aChunk, aOffset, aLength);
			return;
		}

		// i is relative to aOffset. Bytes before i have either been written out already or sit in
		// markerBuffer, never both.
		int i = 0;
		ResultHint resultHint = new ResultHint();

		// scan looking for inject point and html header
		while	(i < aLength)
		{
			// Each byte is cast straight to a char, so multi-byte encodings are scanned one byte
			// at a time rather than decoded.
			HtmlResponseParserState res = parser.processChar((char)aChunk[aOffset + i], resultHint);

			switch	(res)
			{
				case INJECT_AGENT:                       // immediate injection opportunities
				case INJECT_AGENT_AFTER:
				case INJECT_META_BEFORE_AGENT:
					markerLostInFlush = false;
					// finished(true) comes first so the stream stops transcoding once this
					// injection is written.
					finished(true);
					if	(isMarkerSet())
					{
						// When a marker exists, bytes before i are already in markerBuffer, so
						// writing them out here instead of aChunk[0..i) keeps them from appearing
						// twice.
						discardMarker();      // kill any marker that was set
					}
					else
					{
						so.write(aChunk, aOffset, i);         // ship out previous characters
					}
					logInjectionAction(res, resultHint);
					htmlInjectionBuilder.inject(so, healthCheckInfo, res);
					// Byte i itself is written after the injection, so the fragment lands just
					// before the byte that triggered the match.
					so.write(aChunk, aOffset + i, aLength - i);      // ship out remaining characters in <aChunk>
					return;                     // transcoding complete

				case MARK_INJECT_AGENT:
				case MARK_INJECT_AGENT_AFTER:
				case MARK_INJECT_META_BEFORE_AGENT:
					// Only the first mark counts. Later marks keep the earlier position and its
					// prepared fragment.
					if	(!isMarkerSet()) // oportunity to insert later
					{
						logInjectionAction(res, resultHint);
						markerBuffer = new ByteArrayOutputStream();
						// The fragment is built now, with the health-check state as it is at the
						// mark, and reused if injection happens later.
						markerInjection = htmlInjectionBuilder.build(healthCheckInfo, res).getBytes(); // update injection HTML
						// Bytes up to the mark are written out. Byte i and all after it go to
						// markerBuffer, using the write at the end of the loop body.
						so.write(aChunk, aOffset, i); // ship out content
					}
					// repeated attempts to mark a position for latter injection are ignored
					break;

				case INJECT_IF_MARKED:
					// Must run before the marker check so a marker lost to an earlier flush is
					// recorded as MARKER_LOST_IN_FLUSH even though nothing can be injected now.
					checkMarkerLostInFlush();
					if	(!isMarkerSet()) // nothing to write
					{
						break;
					}
					finished(true);
					logInjectionAction(res, resultHint);
					// The fragment goes before the buffered bytes, which is what places it at the
					// remembered position; discardMarker then writes those bytes after it.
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
						// No marker, so it is logged as a plain INJECT_AGENT_AFTER at the current
						// byte.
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
						// After discarding, the chunk is shrunk to start at byte i so the final
						// write does not resend bytes already flushed from markerBuffer. Example:
						// with aOffset 10 and i 4, the loop continues at aOffset 14 with i 0, then
						// the increment moves past the byte already processed.
						aOffset = aOffset + i;
						aLength = aLength - i;
						i = 0; // this byte is already processed, the increment moves to the next one
					}
					break;

				case STOP_ANALYSIS:
					markerLostInFlush = false;
					logInjectionAction(res, resultHint);
					if	(isMarkerSet())
					{
						discardMarker();
						// The same shrinking as DISCARD_MARKER, so the write below sends only
						// bytes from i onward.
						aOffset = aOffset + i;
						aLength = aLength - i;
						i = -1; // will be incremented at end of loop to 0, a common idiom in this method
					}
					finished(false);                         // no further transcoding
					setHealthCheckResult(HealthCheckResult.INVALID_HTML);
					// The else branch ends the same way as STOP_ANALYSIS, but with no marker there
					// is nothing to shrink, so the whole chunk is written.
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
			}//end switch
			if	(isMarkerSet())
			{
				// While a marker is set, every scanned byte from the mark onward is held back
				// until injection or discard.
				markerBuffer.write(aChunk[aOffset + i]);                        // save for writing to output stream later
			}
			i += 1;
		}//end while

		// finished this chunk, looked but didn't see anything of consequence
		if	(!isMarkerSet())
		{
			so.write(aChunk, aOffset, aLength);                                      // ship out remaining characters in <aChunk> immediately
		}
	}

	/**
	 * Records a lost opportunity at most once per flush. The flag is cleared whatever the outcome,
	 * and each terminal decision also clears it.
	 */
	private void checkMarkerLostInFlush() throws IOException
	{
		if (markerLostInFlush)
		{
			if (Logger.isLoggable(Logger.LogLevel.WARNING)) Logger.log(Logger.LogLevel.WARNING, "uem       ", "Injection: lost HTML injection opportunity due to a flush between a conditional injection point and byte " + parser.getProcessedCount());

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

	/**
	 * Returning true means the flush was absorbed here. Returning false lets the caller pass the
	 * flush downstream.
	 */
	@Override
	public boolean flushInternals() throws IOException
	{
		if (logDebug) Logger.logDebugF("uem inject", "%s.flushInternals()", new Object[] { Reflection.getObjectId(this) });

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
			// Set before discarding so a later INJECT_IF_MARKED or similar state reports that the
			// chance was lost to this flush.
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

		// At close no better position can come, so buffered bytes are released without injection
		// before the underlying close.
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
