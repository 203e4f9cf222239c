/*
 * Character counterpart of BeforeHtmlInjectorStream. While active, each written char is fed to a
 * StringSearch, and chars that may start the pattern are held in a StringBuilder across write
 * calls. On a full match the snippet is injected right before the matched text. A broken match,
 * flush, close or deactivate writes the held chars out unchanged.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.HealthCheckResult;
import com.dynatrace.agent.introspection.uem.StringSearch;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemRuntimeException;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.HtmlResponseParserState;
import com.dynatrace.agent.util.Reflection;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Writer;

public class BeforeHtmlInjectorWriter extends AgentInjectingWriter {
	private final StringSearch stringSearch;
	/**
	 * Chars withheld because they may begin the pattern.
	 */
	private final StringBuilder slidingBuffer = new StringBuilder();
	private final String pattern;

	/**
	 * Set while slidingBuffer holds withheld chars; cleared before they are written out.
	 */
	private boolean slidingMarkerActive = false;

	public BeforeHtmlInjectorWriter(UemState state, UemAttribute uemAttribute, HttpServletResponse response, String pattern) {
		this(state, uemAttribute, response, pattern, null);
	}

	public BeforeHtmlInjectorWriter(UemState state, UemAttribute uemAttribute, HttpServletResponse response, String pattern, AgentInjectingWriter original) {
		super(state, uemAttribute, response, original);
		this.stringSearch = new StringSearch(pattern, true);
		this.pattern = pattern;
	}

	private void flushSlidingBuffer() throws IOException {
		if (logDebug) Logger.logDebugF("uem inject", "%s.flushSlidingBuffer buffer=\"%s\"", new Object[]{Reflection.getObjectId(this), this.slidingBuffer});
		if (!this.slidingMarkerActive) return;

		this.slidingMarkerActive = false;
		Writer out = getDestination();
		out.write(this.slidingBuffer.toString());
		slidingBuffer.delete(0, slidingBuffer.length());
	}

	@Override
	protected void deactivate() {
		try {
			// Rethrown unchecked because deactivate declares no IOException.
			flushSlidingBuffer();
		} catch (IOException e) {
			throw new UemRuntimeException(e);
		}
	}

	@Override
	public void write(char[] b, int off, int len) throws IOException {
		Writer out = getDestination();

		if (!isActive()) {
			out.write(b, off, len);
			return;
		}

		// -1 means nothing in this chunk is held back yet.
		int startSlidingAt = -1;
		for (int i = 0; i < len; i++) {
			char ch = b[off + i];
			int feedResult = stringSearch.feedSymbolEx(ch);

			// 1: partial match, 4: full match, any other result except 3 breaks the match
			switch (feedResult) {
				case 3: break;
				case 1: {
					if (!this.slidingMarkerActive && startSlidingAt == -1) startSlidingAt = i;
					break;
				}
				case 4: {
					i++;

					// The match began in text already written, so the lost chance is only logged
					// and recorded, and the loop goes on.
					if (this.slidingBuffer.length() + i < stringSearch.getMatchLength()) {
						if (Logger.isLoggable(Logger.LogLevel.WARNING)) {
							Logger.log(Logger.LogLevel.WARNING, "uem       ", "Injection: lost HTML injection opportunity due to a flush within the 'before specific HTML' pattern '" + this.pattern + "'");
						}
						setHealthCheckResult(HealthCheckResult.MARKER_LOST_IN_FLUSH);
						break;
					}

					// Example: held "<h" plus chunk "tml" ending the match at index 2 gives i = 3
					// and buffer "<html"; with match length 5 the prefix written next is empty.
					this.slidingBuffer.append(b, off, i);

					out.write(this.slidingBuffer.substring(0, this.slidingBuffer.length() - stringSearch.getMatchLength()));

					this.htmlInjectionBuilder.inject(out, healthCheckInfo, HtmlResponseParserState.PLAIN_INJECTION);

					// The substring from length minus match length to the end is exactly the
					// matched text.
					out.write(this.slidingBuffer.substring(this.slidingBuffer.length() - stringSearch.getMatchLength()));
					out.write(b, off + i, len - i);
					this.slidingBuffer.delete(0, this.slidingBuffer.length());

					finished(true);
					return;
				}
				default: {
					// Held chars from earlier calls are written before this chunk's chars, which
					// go out after the loop.
					flushSlidingBuffer();
					startSlidingAt = -1;
					break;
				}
			}
		}
		// The chunk is held in full, held from its partial match onward, or written in full.
		if (this.slidingMarkerActive) {
			this.slidingBuffer.append(b, off, len);
		} else if (startSlidingAt != -1) {
			out.write(b, off, startSlidingAt);
			this.slidingBuffer.append(b, off + startSlidingAt, len - startSlidingAt);
			this.slidingMarkerActive = true;
		} else {
			out.write(b, off, len);
		}
	}

	@Override
	public void reset() {
		super.reset();

		// Rewound after the superclass reset so no partial-match progress carries over.
		stringSearch.reset();
	}

	@Override
	public boolean flushInternals() throws IOException {
		flushSlidingBuffer();
		return false;
	}

	@Override
	public void close() throws IOException {
		// Held chars are written before the superclass closes.
		flushSlidingBuffer();

		super.close();
	}

}
