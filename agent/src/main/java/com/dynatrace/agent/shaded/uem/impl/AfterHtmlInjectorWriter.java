/*
 * Character writer counterpart of the byte stream injector. While active, it scans each char array
 * for the first match of a tag. It writes the text through the match, lets the injection builder
 * write its content, writes the remainder and calls finished(true). When inactive, data passes
 * straight through. Deactivation is a no-op, and flush and close are not passed on to the
 * destination.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.introspection.uem.StringSearch;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.HtmlResponseParserState;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Writer;

public class AfterHtmlInjectorWriter extends AgentInjectingWriter {

    /**
     * The match state carries across write calls, so a tag split between two arrays is still
     * detected; reset clears it.
     */
    private final StringSearch stringSearch;

    public AfterHtmlInjectorWriter(UemState originalState, UemAttribute uemAttribute, HttpServletResponse httpServletResponse, String tag) {
        this(originalState, uemAttribute, httpServletResponse, tag, null);
    }

    public AfterHtmlInjectorWriter(UemState originalState, UemAttribute uemAttribute, HttpServletResponse httpServletResponse, String tag, AgentInjectingWriter parent) {
        super(originalState, uemAttribute, httpServletResponse, parent);
        stringSearch = new StringSearch(tag, true);
    }

    @Override
    protected void deactivate() {
        /* do not deactivate */
    }

    @Override
    public void write(char[] b, int off, int len) throws IOException {
        Writer out = getDestination();
        // The destination is obtained before the active check, so it is needed even for plain
        // pass-through writes.
        if (!isActive()) {
            /* write out as is */
            out.write(b, off, len);
            return;
        }
        /* search for the tag in response */
        for (int i = 0; i < len; i++) {
            char ch = b[off + i];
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
    public void flush() throws IOException {
        /* do not forward flush directly */
    }

    @Override
    public void close() throws IOException {
        /* do not forward close directly */
    }

    @Override
    public void reset() {
        super.reset();
        stringSearch.reset();
    }

}
