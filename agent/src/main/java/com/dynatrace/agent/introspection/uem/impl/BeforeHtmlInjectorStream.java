package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ByteBuffer;
import com.dynatrace.agent.introspection.uem.HealthCheckResult;
import com.dynatrace.agent.introspection.uem.StringSearch;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemRuntimeException;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.HtmlResponseParserState;
import com.dynatrace.agent.util.Reflection;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Holds back a possible partial match of the pattern across write calls, so content can be
 * injected just before the pattern even when the pattern is split over several writes.
 */
public class BeforeHtmlInjectorStream extends AgentInjectingServletOutputStream {
	private final StringSearch stringSearch;
	private final ByteBuffer slidingBuffer = new ByteBuffer();
	private final String pattern;
	
	private boolean slidingMarkerActive = false;

	public BeforeHtmlInjectorStream(UemState uemState, UemAttribute uemAttribute, HttpServletResponse response, String pattern) {
		this(uemState, uemAttribute, response, pattern, null);
	}

	public BeforeHtmlInjectorStream(UemState uemState, UemAttribute uemAttribute, HttpServletResponse response, String pattern, AgentInjectingServletOutputStream original) {
		super(uemState, uemAttribute, response, original);
		this.stringSearch = new StringSearch(pattern, true);
		this.pattern = pattern;
	}

	/**
	 * No-op unless a slide is active; clears the flag before writing so a failing write does not
	 * flush twice.
	 */
	private void flushSlidingBuffer() throws IOException {
		if (logDebug) {
			Logger.logDebugF("uem inject", "%s.flushSlidingBuffer buffer=%s", Reflection.getObjectId(this), slidingBuffer);
		}
		if (!slidingMarkerActive) {
			return;
		}
		slidingMarkerActive = false;
		OutputStream out = getDestination();
		out.write(slidingBuffer.getBuffer(), 0, slidingBuffer.length());
		slidingBuffer.clear();
	}
	
	protected void deactivate() {
		try {
			flushSlidingBuffer();
		} catch (IOException e) {
			throw new UemRuntimeException(e);
		}
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		feed(b, off, len);
		OutputStream out = getDestination();
		if (!isActive()) {
			// we are not active anymore, just pass through
			out.write(b, off, len);
			return;
		}
		
		int startSlidingAt = -1;
		for (int i = 0; i < len; i++) {
			char ch = (char)b[off + i];
			int feedResult = stringSearch.feedSymbolEx(ch);
			switch (feedResult) {
				case 1:
					// Remember only the first partial match in this call; while already sliding
					// the whole call is appended anyway.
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
					// i is now the count of bytes of this call that belong up to the end of the
					// match; if buffer plus those is shorter than the match, part of the marker
					// was already flushed out and cannot be preceded by the injection.
					if (slidingBuffer.length() + i < stringSearch.getMatchLength()) {
						if (Logger.isLoggable(Logger.LogLevel.WARNING)) {
							Logger.log(Logger.LogLevel.WARNING, "uem inject",
									"Injection: lost HTML injection opportunity due to a flush within the " +
											"'before specific HTML' pattern '" + pattern + "'");
						}
						setHealthCheckResult(HealthCheckResult.MARKER_LOST_IN_FLUSH);
					} else {
						// feeding everything if we's done a sliding and have found the match
						slidingBuffer.append(b, off, i);
						// flush sliding prefix - the first part of our matched string, everything up to it has
						// been flushed on the go (by removing it from the buffer each time it was flushed)
						out.write(slidingBuffer.getBuffer(), 0, slidingBuffer.length() - stringSearch.getMatchLength());
						// Injection is written between the prefix and the marker, so order of
						// these three writes must stay as is.
						htmlInjectionBuilder.inject(out, healthCheckInfo, HtmlResponseParserState.PLAIN_INJECTION);
						// write the marker to stream out
						out.write(slidingBuffer.getBuffer(), slidingBuffer.length() - stringSearch.getMatchLength(), stringSearch.getMatchLength());
						// we've found the marker tag, and we feed now the remaining part
						out.write(b, off + i, len - i);
						slidingBuffer.delete(0, slidingBuffer.length());
						// Injection happens at most once; after finished the stream only passes
						// data through.
						finished(true);
						return;
					}
					break;
				default:
					// Partial match broke off, so held-back bytes are no longer part of a marker
					// and are released.
					flushSlidingBuffer();
					startSlidingAt = -1;
					break;
			}
		}
		// Bytes of this call are either all buffered or split at startSlidingAt, never written
		// twice.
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
		// Called on flush so held-back bytes reach the destination; false tells the caller nothing
		// more was done.
		flushSlidingBuffer();
		return false;
	}

	@Override
	public void close() throws IOException {
		// Held-back bytes must be written before the destination closes, or they are lost.
		flushSlidingBuffer();
		super.close();
	}
}
