/*
 * While active, the output bytes pass through a check that inserts the agent's HTML snippet
 * directly before the first occurrence of a configured pattern. Each written byte is fed to a
 * StringSearch. Bytes that may begin the pattern are withheld in a sliding buffer, so a pattern
 * split across several write calls is still found. On a full match, the bytes before the match go
 * out first, then the snippet, the matched bytes and the rest of the chunk. Flush, close and
 * deactivate write any withheld bytes out unchanged.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ByteBuffer;
import com.dynatrace.agent.introspection.uem.HealthCheckResult;
import com.dynatrace.agent.introspection.uem.StringSearch;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemRuntimeException;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.HtmlResponseParserState;
import com.dynatrace.agent.util.Reflection;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;

public class BeforeHtmlInjectorStream extends AgentInjectingServletOutputStream {
    /**
     * Kept across write calls, so partial-match progress survives chunk boundaries; reset()
     * rewinds it.
     */
    private final StringSearch stringSearch;
    /**
     * Bytes withheld from the destination because they may be the start of the pattern; it can
     * grow over several write calls.
     */
    private final ByteBuffer slidingBuffer = new ByteBuffer();
    private final String pattern;

    /**
     * True while the sliding buffer holds withheld bytes; flushSlidingBuffer checks it and clears
     * it before writing them.
     */
    private boolean slidingMarkerActive = false;

    public BeforeHtmlInjectorStream(UemState state, UemAttribute uemAttribute, HttpServletResponse response, String pattern) {
        this(state, uemAttribute, response, pattern, null);
    }

    public BeforeHtmlInjectorStream(UemState state, UemAttribute uemAttribute, HttpServletResponse response, String pattern, AgentInjectingServletOutputStream original) {
        super(state, uemAttribute, response, original);
        this.stringSearch = new StringSearch(pattern, true);
        this.pattern = pattern;
    }

    private void flushSlidingBuffer() throws IOException {
        if (logDebug) Logger.logDebugF("uem inject", "%s.flushSlidingBuffer buffer=%s", new Object[]{Reflection.getObjectId(this), this.slidingBuffer});
        // Nothing is held, so apart from the debug log there is nothing to do.
        if (!this.slidingMarkerActive) return;

        this.slidingMarkerActive = false;
        OutputStream out = getDestination();
        out.write(this.slidingBuffer.getBuffer(), 0, this.slidingBuffer.length());
        this.slidingBuffer.clear();
    }

    @Override
    protected void deactivate() {
        try {
            // deactivate declares no IOException, so a failed write of held bytes is rethrown
            // unchecked.
            flushSlidingBuffer();
        } catch (IOException e) {
            throw new UemRuntimeException(e);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        feed(b, off, len);
        OutputStream out = getDestination();

        // Once injection is no longer active, bytes pass straight through without being matched.
        if (!isActive()) {
            out.write(b, off, len);
            return;
        }
        // Index in this chunk where a new partial match began; -1 means none of this chunk's bytes
        // are held back.
        int startSlidingAt = -1;
        for (int i = 0; i < len; i++) {
            char ch = (char)b[off + i];
            int feedResult = stringSearch.feedSymbolEx(ch);

            // 1: partial match, 4: full match, any other result except 3 breaks the match
            switch (feedResult) {
                case 3: break;
                case 1: {
                    // When bytes are already held, the whole chunk is appended after the loop, so
                    // only a fresh partial match needs its start recorded.
                    if (!this.slidingMarkerActive && startSlidingAt == -1) startSlidingAt = i;
                    break;
                }
                case 4: {
                    // i now counts the chunk bytes up to and including the last byte of the match.
                    i++;

                    // Held plus consumed bytes are fewer than the match, so its start was already
                    // written out; e.g. with match length 5, nothing held and i = 2, three matched
                    // bytes are gone and no injection happens here.
                    if (this.slidingBuffer.length() + i < stringSearch.getMatchLength()) {
                        if (Logger.isLoggable(Logger.LogLevel.WARNING)) {
                            Logger.log(Logger.LogLevel.WARNING, "uem inject", "Injection: lost HTML injection opportunity due to a flush within the 'before specific HTML' pattern '" + this.pattern + "'");
                        }
                        setHealthCheckResult(HealthCheckResult.MARKER_LOST_IN_FLUSH);
                        break;
                    }

                    // Example: held "<ht" (3 bytes) and chunk "ml>..." with a match length of 5
                    // ending at index 1 give i = 2, so the buffer becomes "<html" and 3 + 2 - 5 =
                    // 0 bytes precede the snippet.
                    this.slidingBuffer.append(b, off, i);

                    // Everything held or consumed before the match, which can include bytes that
                    // came before the match start.
                    out.write(this.slidingBuffer.getBuffer(), 0, this.slidingBuffer.length() - stringSearch.getMatchLength());

                    htmlInjectionBuilder.inject(out, healthCheckInfo, HtmlResponseParserState.PLAIN_INJECTION);

                    // The matched bytes follow the snippet, so the snippet lands directly in front
                    // of the pattern.
                    out.write(this.slidingBuffer.getBuffer(), this.slidingBuffer.length() - stringSearch.getMatchLength(), stringSearch.getMatchLength());
                    out.write(b, off + i, len - i);
                    this.slidingBuffer.delete(0, this.slidingBuffer.length());

                    finished(true);
                    return;
                }
                default: {
                    // The match broke: bytes held from earlier calls are written now, ahead of
                    // this chunk's bytes, which the code after the loop writes, so output order is
                    // kept.
                    flushSlidingBuffer();
                    startSlidingAt = -1;
                    break;
                }
            }
        }
        // The chunk ends up either held in full, held from its partial match onward, or written in
        // full.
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
        // Held bytes are written before the superclass closes, so they still reach the
        // destination.
        flushSlidingBuffer();

        super.close();
    }
}
