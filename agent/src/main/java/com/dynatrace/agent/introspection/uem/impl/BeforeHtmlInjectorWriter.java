package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.HealthCheckResult;
import com.dynatrace.agent.introspection.uem.StringSearch;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemRuntimeException;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.HtmlResponseParserState;
import com.dynatrace.agent.util.Reflection;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

/**
 * Char-based twin of the stream version: buffers a possible partial pattern match so content can
 * be injected right before the pattern.
 */
public class BeforeHtmlInjectorWriter extends AgentInjectingWriter {
	private final StringSearch stringSearch;
	private final StringBuilder slidingBuffer = new StringBuilder();
	private final String pattern;
	
	private boolean slidingMarkerActive = false;

	public BeforeHtmlInjectorWriter(UemState uemState, UemAttribute uemAttribute, HttpServletResponse response, String pattern) {
		this(uemState, uemAttribute, response, pattern, null);
	}

	public BeforeHtmlInjectorWriter(UemState uemState, UemAttribute uemAttribute, HttpServletResponse response, String pattern, AgentInjectingWriter original) {
		super(uemState, uemAttribute, response, original);
		this.stringSearch = new StringSearch(pattern, true);
		this.pattern = pattern;
	}
	
	/**
	 * Returns at once when not sliding; the flag is cleared before writing to avoid a second
	 * flush.
	 */
	private void flushSlidingBuffer() throws IOException {
		if (logDebug) {
			Logger.logDebugF("uem inject", "%s.flushSlidingBuffer buffer=\"%s\"", Reflection.getObjectId(this), slidingBuffer);
		}
		if (!slidingMarkerActive) {
			return;
		}
		slidingMarkerActive = false;
		Writer out = getDestination();
		out.write(slidingBuffer.toString());
		slidingBuffer.delete(0, slidingBuffer.length());
	}
	
	protected void deactivate() {
		try {
			flushSlidingBuffer();
		} catch (IOException e) {
			throw new UemRuntimeException(e);
		}
	}
	
	@Override
	public void write(char[] b, int off, int len) throws IOException {
		Writer out = getDestination();
		if (!isActive()) {
			// we are not active anymore, just pass through
			out.write(b, off, len);
			return;
		}
		
		int startSlidingAt = -1;
		for (int i = 0; i < len; i++) {
			char ch = b[off + i];
			int feedResult = stringSearch.feedSymbolEx(ch);
			switch (feedResult) {
				case 1:
					// Only the first partial match of a call is remembered, and only when not
					// already sliding.
					if (!slidingMarkerActive && (startSlidingAt == -1)) {
						startSlidingAt = i;
					}
					break;
				case 3:
					break;
				case 4:
					// here we only have to check that if we are currently in sliding mode the marker is still present
					// as soon as there is not enough space in sliding buffer to hold our match string we don't feed
					// whatever is left in the sliding buffer (i.e. to-be-flushed content (*) and the data we've had
					// so far in this very feed method) into the sliding buffer. in this case we will flush everything to
					// the output stream.
					i++;
					// Buffer plus chars of this call up to the match end being shorter than the
					// match means part of the marker was already flushed.
					if (slidingBuffer.length() + i < stringSearch.getMatchLength()) {
						if (Logger.isLoggable(Logger.LogLevel.WARNING)) {
							Logger.log(Logger.LogLevel.WARNING, "uem       ",
									"Injection: lost HTML injection opportunity due to a flush within the " +
											"'before specific HTML' pattern '" + pattern + "'");
						}
						setHealthCheckResult(HealthCheckResult.MARKER_LOST_IN_FLUSH);
					} else {
						// feeding everything if we's done a sliding and have found the match
						slidingBuffer.append(b, off, i);
						// flush sliding prefix - the first part of our matched string, everything up to it has
						// been flushed on the go (by removing it from the buffer each time it was flushed)
						out.write(slidingBuffer.substring(0, slidingBuffer.length() - stringSearch.getMatchLength()));
						htmlInjectionBuilder.inject(out, healthCheckInfo, HtmlResponseParserState.PLAIN_INJECTION);
						// write the marker to stream out
						out.write(slidingBuffer.substring(slidingBuffer.length() - stringSearch.getMatchLength()));
						// we've found the marker tag, and we feed now the remaining part
						out.write(b, off + i, len - i);
						slidingBuffer.delete(0, slidingBuffer.length());
						// Marks injection as done so later writes pass straight through.
						finished(true);
						return;
					}
					break;
				default:
					// A broken partial match releases buffered chars since they cannot be part of
					// the marker.
					flushSlidingBuffer();
					startSlidingAt = -1;
					break;
			}
		}
		if (slidingMarkerActive) {
			// we need to continue sliding - 
			// (*) we weren't able to flush it in previous feed calls protecting the marker tag 
			slidingBuffer.append(b, off, len);
		} else {
			if (startSlidingAt != -1) {
				// we start a slide and append everything from startSlidingAt to the end
				// first, flush everything up to startSlidingAt
				out.write(b, off, startSlidingAt);
				slidingBuffer.append(b, off + startSlidingAt, len - startSlidingAt);
				slidingMarkerActive = true;
			} else {
				out.write(b, off, len);
			}
		}
	}

	@Override
	public void reset() {
		super.reset();
		stringSearch.reset();
	}

	@Override
	public boolean flushInternals() throws IOException {
		flushSlidingBuffer();
		return false;
	}

	@Override
	public void close() throws IOException {
		// Buffered chars are written before closing the underlying writer.
		flushSlidingBuffer();
		super.close();
	}
}
