/*
 * Writer wrapper that passes characters to its destination and, while active, scans them for a
 * search string. Right after the first match it writes the content from htmlInjectionBuilder and
 * stops searching. Unlike the stream variant, it does not call feed. flush and close are
 * deliberately not forwarded, so the wrapped writer is never flushed or closed through this
 * object. The StringSearch field keeps its progress across write calls until reset.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.introspection.uem.StringSearch;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.HtmlResponseParserState;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

public class AfterHtmlInjectorWriter extends AgentInjectingWriter {

    private final StringSearch stringSearch;

    public AfterHtmlInjectorWriter(
            UemState state,
            UemAttribute uemAttribute,
            HttpServletResponse response,
            String searchString) {
        this(state, uemAttribute, response, searchString, null);
    }

    public AfterHtmlInjectorWriter(
            UemState state,
            UemAttribute uemAttribute,
            HttpServletResponse response,
            String searchString,
            AgentInjectingWriter injector) {
        super(state, uemAttribute, response, injector);
        this.stringSearch = new StringSearch(searchString, true);
    }

    @Override
    protected void deactivate() {
        // nothing to be done
    }

    @Override
    public void write(char[] b, int off, int len) throws IOException {
        Writer out = getDestination();

        if (!isActive()) {
            out.write(b, off, len);
            return;
        }

        for (int i = 0; i < len; ++i) {
            char ch = b[off + i];
            boolean matched = stringSearch.feedSymbol(ch);
            if (matched) {

                // insert special javascript code and go passive (i.e. no more searching for matches)
                i++;
                // Incrementing i first makes the prefix include the match's last char. Example:
                // with off 2 and len 6, a match at i 3 writes chars 2..5, then the injection, then
                // the two chars starting at index 6.
                out.write(b, off, i);
                htmlInjectionBuilder.inject(out, healthCheckInfo, HtmlResponseParserState.PLAIN_INJECTION);
                out.write(b, off + i, len - i);
                // The injection is marked done and the rest of the buffer is already written, so
                // the method returns instead of writing the buffer a second time below.
                finished(true);
                return;
            }
        }

        // if we are still in active mode, just write down the buffer
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        // intentionally a no-op
    }

    @Override
    public void close() throws IOException {
        // intentionally not propagated to the wrapped response
    }

    @Override
    public void reset() {
        super.reset();
        // Match progress is cleared too, so after a reset the search starts over from the next
        // written char.
        stringSearch.reset();
    }
}
