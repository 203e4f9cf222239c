/*
 * Byte output stream that inserts content right after the first match of a given tag. Each write
 * is first handed to feed. Then, while the stream is active, the bytes are scanned one at a time
 * with a StringSearch. On a match, the bytes through the match are written, the injection builder
 * writes its content, the rest of the buffer follows, and finished(true) is called. Deactivation
 * is a no-op here.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.introspection.uem.StringSearch;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.HtmlResponseParserState;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;

public class AfterHtmlInjectorStream extends AgentInjectingServletOutputStream {

    /**
     * The matcher keeps its state between write calls, so a tag split across two buffers is still
     * found; reset clears it.
     */
    private final StringSearch stringSearch;

    public AfterHtmlInjectorStream(UemState originalState, UemAttribute uemAttribute, HttpServletResponse httpServletResponse, String tag) {
        this(originalState, uemAttribute, httpServletResponse, tag, null);
    }

    public AfterHtmlInjectorStream(UemState originalState, UemAttribute uemAttribute, HttpServletResponse httpServletResponse, String tag, AgentInjectingServletOutputStream parent) {
        super(originalState, uemAttribute, httpServletResponse, parent);
        stringSearch = new StringSearch(tag, true);
    }

    @Override
    protected void deactivate() {
        /* do not deactivate */
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        feed(b, off, len);
        OutputStream out = getDestination();
        if (!isActive()) {
            /* write out as is */
            out.write(b, off, len);
            return;
        }
        /* search for the tag in response */
        for (int i = 0; i < len; i++) {
            // Each byte is cast to a char on its own, so the tag is matched on raw bytes with no
            // charset decoding.
            char ch = (char) b[off + i];
            boolean matched = stringSearch.feedSymbol(ch);
            if (matched) {
                /* match */
                i++;
                out.write(b, off, i);
                htmlInjectionBuilder.inject(out, healthCheckInfo, HtmlResponseParserState.PLAIN_INJECTION);
                /* output rest unmodified */
                out.write(b, off + i, len - i);
                /* injection is done */
                finished(true);
                /* exit method, we are done */
                return;
            }
        }
        /* no match - just write out */
        out.write(b, off, len);
    }

    @Override
    public void reset() {
        super.reset();
        // Partial matches are dropped so a reset response is searched from the start.
        stringSearch.reset();
    }

}
