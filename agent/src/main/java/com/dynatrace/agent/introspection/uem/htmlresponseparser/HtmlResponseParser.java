package com.dynatrace.agent.introspection.uem.htmlresponseparser;

/**
 * Parser for HTTP response body.
 *
 * The parser takes the inner mode, the character and the current captured token
 * into account. On each processed character it may returns a result which is then
 * used to decide whether the UEM JS agent should be injected. It may also tell other
 * parts that some flush operations should not be performed.
 */
public final class HtmlResponseParser {

    /**
     * Every response starts here, so leading whitespace and a BOM are skipped before the first '<'
     * is required.
     */
    private HtmlResponseParserMode mode = HtmlResponseParserMode.START;


    /**
     * A value of zero or less disables the limit on processed characters.
     */
    private final int processCountThreshold;

    /**
     * Closing delimiter for attribute values.
     */
    private char attributeEnd;

    /**
     * Holds the current tag name; cleared on each '<' so comparisons see only the new tag.
     */
    private final StringBuilder tagbuf = new StringBuilder();

    /**
     * DOCTYPE's token buffer
     */
    private final StringBuilder tokenbuf = new StringBuilder();

    private final StringBuilder attrkeybuf = new StringBuilder();

    private final StringBuilder attrvaluebuf = new StringBuilder();

    /**
     * Set to true when the body tag was found, so the Agent is injected when the tag ends
     */
    private boolean inject;

    /**
     * Is set whether the <code>&lt;!DOCTYPE html&gt;</code> declaration was found.
     */
    private boolean doctypeFound;

    private boolean isHTML5 = false;

    /**
     * Count of consecutive '-' seen inside a comment, 0 to 2; reaching '>' at 2 ends the comment.
     */
    private int commentEndPos;

    private static final String LIGHTNING_CHAR = "\u26A1";
    private static final String LIGHTNING_CHAR_V2 = "\uFFE2\uFF9A\uFFA1"; // the UTF-8 bytes of LIGHTNING_CHAR, each sign-extended into a char

    /**
     * True until <html>, <head>, <title>, <noscript> or <body> is seen; while true, only a small
     * set of tags is tolerated.
     */
    private boolean inPreHTML = true;

    private boolean inHead = false;

    /**
     * Set by an opening <meta> and cleared by any later tag name character other than '!', so
     * HTML5 unclosed meta is tracked.
     */
    private boolean inUnclosedMeta = false;

    private boolean inTitleOrNoscript = false;

    private boolean isCloseTag = false;

    private boolean lastTagCharIsSlash = false;

    private boolean hasSrcAttr = false;

    /**
     * True between <head> and </head>, </html> or <frameset>, so buffered output is held until the
     * injection point is known.
     */
    private boolean suppressFlush = false;

    /**
     * Counts only accepted characters; once the threshold is hit, every later call returns
     * STOP_ANALYSIS without counting.
     */
    private int processedCount = 0;

    /**
     * A non-positive threshold means the whole response is analysed.
     */
    public HtmlResponseParser(int processCountThreshold) {
        this.processCountThreshold = processCountThreshold;
    }

    /**
     * Set the mode directly.
     */
    private final void gotoMode(HtmlResponseParserMode mode) {
        this.mode = mode;
    }

    private static boolean isspace(char c) {
        return Character.isWhitespace(c);
    }

    private static boolean isalnum(char c) {
        return Character.isLetterOrDigit(c);
    }

    private static String toString(StringBuilder s) {
        return s.toString();
    }

    /**
     * Check whether analyzed part of the content is
     * currently inside head tag
     *
     * @return whether it is inside head tag
     */
    public boolean isInHead() {
        return inHead;
    }


    /**
     * Check whether currently the buffered content should not be flushed out
     *
     * @return should flushing be suppressed
     */
    public boolean shouldSuppressFlush() {
        return suppressFlush;
    }

    /**
     * Process next incoming character and return result based on the content
     * already analyzed.
     *
     * The returned result is a directive for the output. It gives hints if the
     * injection of the Agent should happen this way or not.
     *
     * @param c
     *            char to process
     * @param resultHint
     *            holder for an optional string describing why the result is
     *            returned
     *
     * @return the status after processing the new incoming character
     */
    public HtmlResponseParserState processChar(char c, ResultHint resultHint) {

        // Checked before counting, so with a threshold of 100 exactly 100 characters are analysed
        // and the 101st stops.
        if (processCountThreshold > 0 && processedCount >= processCountThreshold) {
            resultHint.set("injection threshold of " + processCountThreshold + " chars/bytes reached");
            return HtmlResponseParserState.STOP_ANALYSIS;
        }
        processedCount++;

        // Cleared per character so a hint from an earlier call is never reported with a later
        // result.
        resultHint.set(""); // make sure only set messages are logged

        // Starts as CONTINUE; cases overwrite it and may still continue processing the same char
        // in another mode.
        HtmlResponseParserState result = HtmlResponseParserState.CONTINUE;
        /* loop while the same char has to be processed again in a new mode */
        while (true) {
            /*
             * The following switch statement looks a little strange because we
             * try to use a two pass automaton without having to rescan the
             * input: When we hit the token marking the beginning of input we
             * may decide to possibly change the state because the begin of the
             * body may be nearby but not yet detected. So we swallow the token
             * and wait to see whether the next token is the given input token
             * or the body token.
             */

            // Watchout: fallthrough is allowed!

            switch (mode) {

            case START:

                if (isspace(c)) {
                    break;
                }

                // allowing BOM-marked documents
                switch(c) {
                // BOM characters are swallowed while in START so a BOM-prefixed page is still
                // treated as HTML.
                case '\u00ef': // UTF-8 BOM bytes read as chars
                case '\u00bb':
                case '\u00bf':
                case '\uffef': // UTF-8 BOM bytes sign-extended into chars
                case '\uffbb':
                case '\uffbf':
                case '\ufeff':
                    return result;
                default:
                    //allow this flow
                }

                if (c == '<') {
                    gotoMode(HtmlResponseParserMode.TAG_FIND_TAG);
                    tagbuf.setLength(0);
                    break;
                }

                // Any other first non-space character means the body is not HTML, so analysis ends
                // for good.
                gotoMode(HtmlResponseParserMode.DETECTION_OFF);
                resultHint.set("(initial tag rule), not a '<'");
                return HtmlResponseParserState.STOP_ANALYSIS;

            case NONE:

                if (c == '<') {
                    gotoMode(HtmlResponseParserMode.TAG_FIND_TAG);
                    tagbuf.setLength(0);
                }

                break;

            case TAG_FIND_TAG:

                if (isspace(c)) {
                    break;
                }

                // Inside head, any tag other than meta, title, noscript, a comment or a close tag
                // marks the injection point before it; only the first letter is checked.
                if (inHead && !inTitleOrNoscript
                        && c != 'm' && c != 't' && c != 'n' && c != 'M' && c != 'T' && c != 'N'
                        && c != '!' && c != '/') {
                    result = HtmlResponseParserState.MARK_INJECT_AGENT;
                    resultHint.set("(non-<meta> tag rule), opening tag");
                } else if (inHead && !inTitleOrNoscript && c == '/' && !inUnclosedMeta) {
                    result = HtmlResponseParserState.MARK_INJECT_AGENT;
                    resultHint.set("(non-<meta> tag rule), closing tag");
                } else if (!inPreHTML
                        && !inHead
                        && c != 'b' && c != 'h' && c != 'B' && c != 'H'
                        && c != '!') {
                    result = HtmlResponseParserState.MARK_INJECT_AGENT;
                    resultHint.set("(non-<head> tag rule)");
                }

                // Reset per tag so flags from the previous tag do not leak into this one.
                lastTagCharIsSlash = false;
                hasSrcAttr = false;

                if (c == '/') {
                    isCloseTag = true;
                    gotoMode(HtmlResponseParserMode.TAG_READ_TAG);
                    break;
                }
                // Falls through so the first tag name character is handled by TAG_READ_TAG without
                // rescanning.
                isCloseTag = false;
                gotoMode(HtmlResponseParserMode.TAG_READ_TAG);
                /* fall through */

            case TAG_READ_TAG:

                // A non-name character ends the tag name, except '-' which builds the "!--"
                // comment opener.
                if (!isalnum(c) && c != '!') {
                    if (c == '-') {
                        tagbuf.append(c);
                        // Only exactly "!--" as the first three characters enters comment mode;
                        // later dashes stay in the name.
                        if (tagbuf.length() == 3 && toString(tagbuf).equals("!--")) {
                            commentEndPos = 0;
                            gotoMode(HtmlResponseParserMode.TAG_FIND_COMMENT_END);
                        }
                        break; // part of tag, go on
                    }

                    // A leading '?' (processing instruction) is read as attributes rather than as
                    // a tag name.
                    if (tagbuf.length() == 0 && c == '?') {
                        gotoMode(HtmlResponseParserMode.TAG_ATTRIBUTE_KEY);
                        break;
                    }

                    /*
                     * Parse error rule. Argh!
                     *
                     * This is a parse error. I know that technically it's
                     * allowed to put unquoted attribute values. But seriously:
                     * <alert("+alert("foo")+alert(1)+") href="">
                     */
                    if (c == '"' || c == '\'') {
                        // Quotes inside a tag name mean broken markup; stop, but still inject at
                        // any already marked point.
                        gotoMode(HtmlResponseParserMode.DETECTION_OFF);
                        resultHint.set("(parse error rule), unexpected quotation in tag");
                        return HtmlResponseParserState.STOP_BUT_INJECT_IF_MARKED;
                    }

                    final String tag = toString(tagbuf);

                    /*
                     * Initial tag rule. Check for <html>, <!DOCTYPE html> and the
                     * tags allowed before them now. This rule is needed for other rules!
                     */

                    if(inPreHTML) {
                        // Opening <html> ends the preamble and also counts as the doctype so a
                        // later doctype is not required.
                        if(tag.equalsIgnoreCase("html")) {
                            if(!isCloseTag) {
                                doctypeFound = true;
                                inPreHTML = false;
                                result = HtmlResponseParserState.INJECT_IF_MARKED;
                                resultHint.set("(<html> tag rule)");
                                gotoMode(HtmlResponseParserMode.TAG_ATTRIBUTE_KEY);
                                // Continue re-feeds the current char to attribute parsing, which
                                // may be the closing '>'.
                                continue;
                            }
                            gotoMode(HtmlResponseParserMode.DETECTION_OFF);
                            resultHint.set("(initial tag rule), '</html>'");
                            return HtmlResponseParserState.STOP_ANALYSIS;
                        } else if(tag.equalsIgnoreCase("link")) {
                            gotoMode(HtmlResponseParserMode.TAG_ATTRIBUTE_KEY);
                            continue;
                        } else if(tag.equalsIgnoreCase("meta")) {
                            gotoMode(HtmlResponseParserMode.TAG_ATTRIBUTE_KEY);
                            continue;
                        } else if(tag.equalsIgnoreCase("script")) {
                            gotoMode(HtmlResponseParserMode.TAG_ATTRIBUTE_KEY);
                            continue;
                        } else if(tag.equalsIgnoreCase("style")) {
                            gotoMode(HtmlResponseParserMode.TAG_ATTRIBUTE_KEY);
                            continue;
                        }else if (!doctypeFound && tag.equalsIgnoreCase("!doctype")) {
                            gotoMode(HtmlResponseParserMode.TAG_FIND_TOKEN);
                            tokenbuf.setLength(0);
                            break;
                        }

                        // Without an HTML5 doctype, any other preamble tag stops analysis.
                        if(!isHTML5) {
                            gotoMode(HtmlResponseParserMode.DETECTION_OFF);
                            resultHint.set("(initial tag rule), unknown tag");
                            return HtmlResponseParserState.STOP_ANALYSIS;
                        }

                        // Under HTML5, <html> may be omitted, so head, title, noscript or body end
                        // the preamble directly.
                        if (tag.equalsIgnoreCase("head")) {
                            inHead = true;
                            inPreHTML = false;
                        } else if (tag.equalsIgnoreCase("title") || tag.equalsIgnoreCase("noscript")) {
                            inTitleOrNoscript = !isCloseTag;
                            inPreHTML = false;
                        } else if (tag.equalsIgnoreCase("body")) {
                            inPreHTML = false;
                        } else {  // pattern matching failed now, had enough of it
                            gotoMode(HtmlResponseParserMode.DETECTION_OFF);
                            resultHint.set("(initial tag rule), unknown tag");
                            return HtmlResponseParserState.STOP_ANALYSIS;
                        }
                    }

                    // Runs for every tag, including those just accepted by the preamble rules
                    // above.
                    if (tag.equalsIgnoreCase("head")){
                        if(isCloseTag){
                            result = HtmlResponseParserState.INJECT_IF_MARKED;
                            resultHint.set("(</head> tag rule)");
                            inHead = false;
                            suppressFlush = false;
                        }else {
                            inHead = true;
                            suppressFlush = true;
                        }
                    } else if (tag.equalsIgnoreCase("html")) {

                        if(isCloseTag){
                            suppressFlush = false;
                        }
                    } else if (tag.equalsIgnoreCase("frameset")) {

                        suppressFlush = false;

                    } else if (tag.equalsIgnoreCase("body")) {

                        inject = true;

                    } else if(tag.equalsIgnoreCase("base")) {
                        // A <base> or <meta> must precede the agent, so any earlier mark is
                        // dropped and injection moves after it.
                        result = HtmlResponseParserState.DISCARD_MARKER; // we have <base> tag and thus need to reset the marked position
                        resultHint.set("(<base>/<meta> tag rule)");
                    } else if (tag.equalsIgnoreCase("title") || tag.equalsIgnoreCase("noscript") ) {
                        inTitleOrNoscript = !isCloseTag;
                        // Only for HTML5 outside head: the title or noscript acts as an implicit
                        // head start and an injection point.
                        if(isHTML5 && !inHead) {
                            // in HTML5 when <title> or <noscript> is detected in <head> base element might be omitted and <title> or <noscript> can
                            // work as dummy base elements. So, in HTML5 we can inject after <head> or after <title>, whichever comes first (so we
                            // don't necessarily have to wait until <title> is closed). If <head> was not detected prior to <title>, pretend that
                            // <head> was detected now, and slip an injection right after it.
                            result = HtmlResponseParserState.INJECT_IF_MARKED;
                            inHead = true;
                            suppressFlush = true;
                        }
                    } else if (tag.equalsIgnoreCase("meta")) { // HTML 5 basically allows <meta> as unclosed, but it cannot be self-closed

                        if(!isCloseTag) {
                            inUnclosedMeta = true;
                        }else {
                            inUnclosedMeta = false;
                        }

                        result = HtmlResponseParserState.DISCARD_MARKER;
                        resultHint.set("(<base>/<meta> tag rule)");
                    }

                    // Cleared before attribute parsing so the tag name is never read as an
                    // attribute key.
                    attrkeybuf.setLength(0);

                    gotoMode(HtmlResponseParserMode.TAG_ATTRIBUTE_KEY);
                    continue;

                }

                // A close tag other than </meta> while a meta is open marks injection before the
                // agent, after the meta.
                if (isCloseTag && inUnclosedMeta && !inTitleOrNoscript && c != 'm' && c != 'M') {
                    result = HtmlResponseParserState.MARK_INJECT_META_BEFORE_AGENT;
                    resultHint.set("(unclosed <meta> rule)");
                }
                // A '!' is skipped so that comments and doctypes do not close an open meta.
                if(c != '!') {
                    inUnclosedMeta = false; // all other tags are consider to close unclosed meta in HTML5
                }

                tagbuf.append(c);
                break;

            case TAG_FIND_TOKEN:

                if (isspace(c)) {
                    break;
                }

                // Continue lets the first non-space char start the token without being dropped.
                gotoMode(HtmlResponseParserMode.TAG_READ_TOKEN);

                continue;

            case TAG_READ_TOKEN:

                if (isalnum(c)) {
                    tokenbuf.append(c);
                    break;
                }

                // Set even when the token is wrong, though analysis stops in that case anyway.
                doctypeFound = true;

                final String token = toString(tokenbuf);
                // Only "html" is accepted as doctype token; for example "HTML" passes and "svg"
                // stops analysis.
                if (!token.equalsIgnoreCase("html")) {
                    gotoMode(HtmlResponseParserMode.DETECTION_OFF);
                    resultHint.set("(<!DOCTYPE> rule)");
                    return HtmlResponseParserState.STOP_ANALYSIS;
                }

                gotoMode(HtmlResponseParserMode.TAG_ATTRIBUTE_KEY);
                continue; // process this char again as part of the attributes

            case TAG_ATTRIBUTE_KEY:

                /* characters ending an attribute key */
                switch (c) {
                case '=':
                case '"':
                case '\'':
                case '/':
                case '>':
                case '\n':
                case '\r':
                case '\t':
                case ' ': {
                    /*
                     * Process possible source attribute which makes a script
                     * tag "external"
                     */
                    final String attr = toString(attrkeybuf);

                    // Records src so a head <script src> can later trigger injection before it.
                    if(attr.equalsIgnoreCase("src")) {
                        hasSrcAttr = true;
                    }
                    /*
                     * Check for dangerous attribute keys now!
                     *
                     * No injection into AMP pages.
                     */
                    else if (attr.equalsIgnoreCase("amp")
                            || attr.equals(LIGHTNING_CHAR)
                            || attr.equals(LIGHTNING_CHAR_V2)) {
                        // AMP pages, marked by "amp" or the lightning attribute in either
                        // encoding, must not be injected into.
                        gotoMode(HtmlResponseParserMode.DETECTION_OFF);
                        resultHint.set("(amp rule)");
                        return HtmlResponseParserState.STOP_ANALYSIS;
                    }

                    switch (c) {
                    case '=':
                    case '"':
                    case '\'':
                    case '/':
                    case '>':
                        // An empty key at '>' while in the preamble with a doctype means
                        // "<!DOCTYPE html>" closed, so HTML5 is set.
                        if (c == '>' && inPreHTML && doctypeFound && !isHTML5 && attr.equalsIgnoreCase("")) { // <!DOCTYPE html> is here
                            isHTML5 = true;
                        }
                        attrvaluebuf.setLength(0);
                        gotoMode(HtmlResponseParserMode.TAG_ATTRIBUTE_VALUE);
                        // Continue passes the delimiter to TAG_ATTRIBUTE_VALUE, which handles '>',
                        // quotes and '/'.
                        continue;
                    default:
                        /* ignore whitespace */
                        attrkeybuf.setLength(0);
                        break;
                    }
                    break;
                }
                case '<':
                    /*
                     * This rule may delimit the tag too early, but we must stop
                     * processing invalid content anyway! You could use several
                     * spaces to jump over this.
                     */
                    gotoMode(HtmlResponseParserMode.DETECTION_OFF);

                    resultHint.set("(parse error rule), '<' within tag");
                    // A '<' inside a tag ends analysis, but a mark already set may still be used.
                    return HtmlResponseParserState.STOP_BUT_INJECT_IF_MARKED;
                default:
                    attrkeybuf.append(c);
                    lastTagCharIsSlash = false;
                    break;
                }

                break;

            case TAG_ATTRIBUTE_VALUE:

                switch (c) {
                case ' ':
                case '\n':
                case '\r':
                case '\t':
                    lastTagCharIsSlash = false;
                    gotoMode(HtmlResponseParserMode.TAG_ATTRIBUTE_KEY);
                    break;
                case '"':
                case '\'':
                    lastTagCharIsSlash = false;
                    attributeEnd = c;
                    attrvaluebuf.setLength(0);
                    gotoMode(HtmlResponseParserMode.ATTRIBUTE);
                    break;
                case '>':

                    /*
                     * Yihaa! <body> tag finally got detected.
                     *
                     * Now return the initial result!
                     */
                    if (inject) {
                        result = HtmlResponseParserState.INJECT_AGENT_AFTER_OR_AT_MARK;
                        resultHint.set("(<body> tag rule)");
                    }

                    // Reaching '>' of a closing meta clears the flag; an opening meta stays open
                    // until a later tag.
                    if (toString(tagbuf).equalsIgnoreCase("meta") && inUnclosedMeta && isCloseTag) {
                        inUnclosedMeta = false;
                    }
                    if (toString(tagbuf).equalsIgnoreCase("script") && !isCloseTag) {
                        // Only an external script in head forces injection before it; inline
                        // scripts do not.
                        if (inHead && hasSrcAttr) { // Head script with source attribute needs the injection before it starts
                            result = HtmlResponseParserState.INJECT_IF_MARKED;
                            resultHint.set("(<script src> tag rule");
                        }
                        // A self-closed script has no body, so script-content scanning is skipped.
                        if(!lastTagCharIsSlash) {
                            gotoMode(HtmlResponseParserMode.IN_SCRIPT_BEGINNING);
                        }
                        else {
                            gotoMode(HtmlResponseParserMode.NONE); // don't parse script tags in the body if they are self-closed
                        }
                    } else {
                        gotoMode(HtmlResponseParserMode.NONE);
                    }
                    break;
                case '<':
                    /*
                     * This rule may delimit the tag too early, but we must stop
                     * processing invalid content anyway! You could use several
                     * spaces to jump over this.
                     */
                    gotoMode(HtmlResponseParserMode.DETECTION_OFF);

                    resultHint.set("(parse error rule), '<' within tag");
                    return HtmlResponseParserState.STOP_BUT_INJECT_IF_MARKED;
                case '/':
                    // Remembered so a following '>' knows the tag was self-closed; any other char
                    // resets it.
                    lastTagCharIsSlash = true;
                    if(inUnclosedMeta) {
                        inUnclosedMeta = false; // some people do self-close <meta> tags, eh...
                    }
                    break;
                case '=':
                    lastTagCharIsSlash = false;
                    break;
                default:
                    attrvaluebuf.append(c);
                    lastTagCharIsSlash = false;
                    break;
                }

                break;

            case TAG_FIND_COMMENT_END:

                // Counts dashes: "--" followed by '>' ends the comment; any other char restarts
                // the count.
                switch (commentEndPos) {
                case 0:
                case 1:
                    if (c == '-') {
                        commentEndPos++;
                    } else {
                        commentEndPos = 0;
                    }
                    break;
                case 2:
                    if (c == '>') {
                        gotoMode(HtmlResponseParserMode.NONE);
                    } else if (c != '-') {
                        commentEndPos = 0;
                    }
                    break;
                }

                break;

            case ATTRIBUTE:

                /*
                 * Simple quoted attribute value. Can be anything.
                 */

                /*
                 * I don't mind whether the attribute values are correct HTML!
                 * I'm liberal: On a line break just leave the tag.
                 */
                if (c == '\n') {
                    attrkeybuf.setLength(0);
                    attrvaluebuf.setLength(0);
                    gotoMode(HtmlResponseParserMode.NONE);
                }

                /*
                 * Read until attribute ends.
                 */
                if (c == attributeEnd) {
                    attrkeybuf.setLength(0);
                    gotoMode(HtmlResponseParserMode.TAG_ATTRIBUTE_VALUE);
                    break;
                } else {
                    attrvaluebuf.append(c);
                }

                break;

            case IN_SCRIPT_BEGINNING:

                if (isspace(c)) {
                    break;
                }
                // A '<' at the start of script content may be an HTML comment or a stray tag.
                if (c == '<') {
                    gotoMode(HtmlResponseParserMode.IN_SCRIPT_AFTER_INITIAL_BRACKET);
                    break;
                }
                gotoMode(HtmlResponseParserMode.IN_SCRIPT);
                break;

            case IN_SCRIPT_AFTER_INITIAL_BRACKET:

                switch (c) {
                case '!': // allow comments at the beginning of JS scripts containing <meta> tags etc inside them
                    gotoMode(HtmlResponseParserMode.IN_SCRIPT);
                    break;
                // A '<' not followed by '!' is parsed as a real tag, re-feeding this char.
                default: // we found a novel <script> start - crap, but still let's record this to prevent later injection
                    gotoMode(HtmlResponseParserMode.TAG_FIND_TAG);
                    tagbuf.setLength(0);
                    continue;
                }
                /*
                 No break here, on purpose!
                 */
            case IN_SCRIPT:

                // Inside script only "</script" can leave the script; other markup is ignored.
                if (c == '<') {
                    gotoMode(HtmlResponseParserMode.IN_SCRIPT_AFTER_BRACKET);
                }
                break;

            case IN_SCRIPT_AFTER_BRACKET:

                if (c == '/') { // we found a possible </script> start
                    isCloseTag = true;
                    gotoMode(HtmlResponseParserMode.IN_SCRIPT_AFTER_BRACKET_SLASH);
                    tagbuf.setLength(0);
                }
                else {
                    gotoMode(HtmlResponseParserMode.IN_SCRIPT);
                }
                break;

            case IN_SCRIPT_AFTER_BRACKET_SLASH:

                switch (c) {
                case 's':
                case 'S':
                case 'c':
                case 'C':
                case 'r':
                case 'R':
                case 'i':
                case 'I':
                case 'p':
                case 'P':
                case 't':
                case 'T':
                    tagbuf.append(c);
                    // Exactly "script" after "</" is parsed as a real close tag, so its '>'
                    // returns to NONE.
                    if (tagbuf.length() == 6 && toString(tagbuf).equalsIgnoreCase("script")) { // we found a </script> start - let's parse it and make sure we exit <script> region
                        gotoMode(HtmlResponseParserMode.TAG_READ_TAG);
                    } else if (tagbuf.length() >= 6) { // we found a </script...> found, which is not </script> - let's not consider this as </script> for safety and go back to IN_SCRIPT
                        isCloseTag = false;
                        gotoMode(HtmlResponseParserMode.IN_SCRIPT);
                    }
                    break;
                case '<': // in case we have opening '<' immediately after '</' (just for safety)
                    isCloseTag = false;
                    gotoMode(HtmlResponseParserMode.IN_SCRIPT_AFTER_BRACKET);
                    break;
                // Any other char means this "</" is not a script close tag.
                default:
                    isCloseTag = false;
                    gotoMode(HtmlResponseParserMode.IN_SCRIPT);
                    break;
                }
                break;

            }

            // Leaves the loop; only a continue in a case re-processes the same char.
            break;
        }

        return result;
    }

    public int getProcessedCount() {
        return processedCount;
    }

    public HtmlResponseParserMode getMode() {
        return mode;
    }
}
