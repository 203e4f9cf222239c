/*
 * Output-stream wrapper that copies bytes to its destination and, while active, scans them for a
 * search string. Right after the first match it writes the content from htmlInjectionBuilder and
 * stops searching. Each byte is cast to a char before it is fed to the StringSearch. That
 * StringSearch is a field that is fed one symbol at a time and cleared only in reset, so its
 * progress carries across write calls.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.introspection.uem.StringSearch;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.HtmlResponseParserState;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

public class AfterHtmlInjectorStream extends AgentInjectingServletOutputStream {

    private final StringSearch stringSearch;

    public AfterHtmlInjectorStream(
            UemState state,
            UemAttribute uemAttribute,
            HttpServletResponse response,
            String searchString) {
        this(state, uemAttribute, response, searchString, null);
    }

    public AfterHtmlInjectorStream(
            UemState state,
            UemAttribute uemAttribute,
            HttpServletResponse response,
            String searchString,
            AgentInjectingServletOutputStream injector) {
        super(state, uemAttribute, response, injector);
        this.stringSearch = new StringSearch(searchString, true);
    }

    @Override
    protected void deactivate() {
        // nothing to be done
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // feed runs before the active check, so listeners see every byte, including bytes written
        // while inactive or after the injection.
        feed(b, off, len); // notify listener chain about content
        OutputStream out = getDestination();

        if (!isActive()) {
            out.write(b, off, len);
            return;
        }

        for (int i = 0; i < len; ++i) {
            char ch = (char) b[off + i];
            boolean matched = stringSearch.feedSymbol(ch);
            if (matched) {

                // insert special javascript code and go passive (i.e. no more searching for matches)
                i++;
                // Incrementing i first makes the prefix include the match's last byte. Example:
                // with off 0 and len 10, a match completing at i 4 writes bytes 0..4 (five bytes),
                // then the injection, then the remaining five bytes starting at off 5.
                out.write(b, off, i);
                htmlInjectionBuilder.inject(out, healthCheckInfo, HtmlResponseParserState.PLAIN_INJECTION);
                out.write(b, off + i, len - i);
                // The injection is marked done and every remaining byte has already been written,
                // so the method returns instead of falling through to the full write below.
                finished(true);
                return;
            }
        }

        // if we are still in active mode, just write down the buffer
        out.write(b, off, len);
    }

    @Override
    public void reset() {
        super.reset();
        // Match progress is cleared along with the base state, so after a reset the search starts
        // over from the next written byte.
        stringSearch.reset();
    }
}
