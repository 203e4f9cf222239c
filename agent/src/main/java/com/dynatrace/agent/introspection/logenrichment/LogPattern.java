package com.dynatrace.agent.introspection.logenrichment;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The helper aggregates all the log pattern specific actions.
 */
public final class LogPattern {

    /**
     * Conversion names that begin with 'm' but are not the message conversion; they are matched by
     * prefix from the conversion name onward.
     */
    private static final List<String> IRRELEVANT_PATTERNS_STARTING_WITH_M = Arrays.asList(
        // %map, %method
        "map", "method",
        // %marker, %markerSimpleName
        "marker", "markerSimpleName",
        // %maxLen, %maxLength, %mdc => we're lazy
        "maxLen", "maxLength", "mdc"
    );

    /**
     * Conversions whose first option can itself contain a message conversion, so their inner part
     * is searched recursively.
     */
    private static final List<String> ENCLOSING_PATTERNS = Arrays.asList(
        // %enc and %encode: pattern that has a format option with a custom pattern
        "enc", "encode"
    );

    /**
     * Offset of the '%' that starts the message conversion, or of the enclosing %enc; -1 when none
     * exists.
     */
    final int messageIndex;
    final String pattern;
    final boolean containsEntireContextPattern;
    final Set<String> mdcKeys;

    LogPattern(final String pattern) {
        // A null pattern is treated as empty, so every field below is computed from a non-null
        // string.
        final String nonNullPattern = StringUtils.nullToEmpty(pattern);
        this.messageIndex = determineMessageIndex(nonNullPattern);

        final MDCParsingResult mdcParsingResult = parseMDCConversionPatterns(nonNullPattern);
        this.containsEntireContextPattern = mdcParsingResult.containsEntireContextPattern;
        this.mdcKeys = mdcParsingResult.mdcKeys;

        this.pattern = nonNullPattern;
    }

    /**
     * Determines the message index (i.e. at which position within the pattern the message pattern starts).
     * <p>
     * Notes:
     * <p>
     * Typical log4j2-patterns look like this:
     * <pre>
     * %d [%t] %-5p %c{1.} [%X{userId}] - %m%n
     * [%d{DEFAULT}] %-5p [%c.%M] [%t] %m%n%enc{%enc{%throwable}{CRLF}}{CRLF}{separator=\|}
     * </pre>
     * The pattern does not contain all the necessary MDC context for "to-be-enriched" logs,
     * so we need to inject the missing part of
     * the pattern before we reach the message pattern (%m) – otherwise we may return
     * pattern-presets instead of actual custom messages.
     * <p>
     * A message pattern can also occur within a (custom) pattern within the format options.
     * Thus we can't just search for message pattern identifiers, but we also need to check, whether
     * other patterns may embed a message pattern (and enrich before the embedded message pattern).
     * <p>
     * Examples where it <i>gets</i> tricky:
     * <pre>
     * %d [%t] %-5p %c{1.} [%X{userId}] - %enc{%enc{%m}{CRLF}}%n
     * </pre>
     * and:
     * <pre>
     * %d [%t] %-5p %c{1.} [%X{userId}] - %enc{%enc{%m}{CRLF}{separator=%d{DEFAULT}}}%n
     * </pre>
     * and:
     * <pre>
     * %d [%t] %p{lowerCase} %c{1} - %enc{%enc{%m%n%throwable}{CRLF}{separator=%d{DEFAULT}}
     * </pre>
     *
     * @param pattern the log pattern
     * @return the message index (i.e. at which position of the pattern does the message pattern `%m` start) or `-1`, if there is no message pattern.
     */
    private static int determineMessageIndex(String pattern) {

        int patternStartIndex = 0;
        int tmpIndex;
        // Scans each '%' run; a run of even length is only escaped literal percent signs and
        // starts no conversion.
        while ((patternStartIndex = pattern.indexOf("%", patternStartIndex)) != -1) {
            // There might be an escaped pattern
            int numPercentSigns = 0;
            for (tmpIndex = patternStartIndex;
                 tmpIndex < pattern.length() && pattern.charAt(tmpIndex) == '%';
                 tmpIndex++) {
                numPercentSigns++; // pattern start: it begins with at least one %
            }
            // ignore all the escaped patterns
            if (numPercentSigns % 2 == 0) {
                // Skips past the whole run so the same signs are not counted again.
                patternStartIndex = tmpIndex + 1; // prevent searching the same % over and over again
                continue;
            }
            // check, which pattern follows the first relevant % (not interested in [-]5 part at the moment):
            for (; tmpIndex < pattern.length() && !Character.isLetter(pattern.charAt(tmpIndex)) && pattern.charAt(tmpIndex) != ' ';
                 tmpIndex++) {
                // skip format modifiers (e.g. -5 or .10) up to the conversion name
            }

            // if the custom log pattern embeds an "%enc" pattern, we need to parse the inner part
            for (String enclosingPattern : ENCLOSING_PATTERNS) {
                if (pattern.startsWith(enclosingPattern, tmpIndex)) { // tmpIndex => start after %
                    // Assumes '{' follows the name directly, e.g. "%enc{%m}": index of 'enc' plus
                    // 3 plus 1 points at the '%' of "%m".
                    int enclosedPatternStartIndex = tmpIndex + enclosingPattern.length() + 1; // + 1 due to opening parenthesis "{"
                    // The first '}' ends the inner text, so in "%enc{%enc{%m}{CRLF}}" the inner
                    // text is "%enc{%m"; the recursion still finds "%m". Without a '}', the rest
                    // of the pattern is searched.
                    int enclosedPatternEndIndex = pattern.indexOf('}', enclosedPatternStartIndex);
                    if (enclosedPatternEndIndex == -1) {
                        enclosedPatternEndIndex = pattern.length();
                    }
                    int enclosedMessageIndex = determineMessageIndex(pattern.substring(enclosedPatternStartIndex, enclosedPatternEndIndex));
                    if (enclosedMessageIndex != -1) {
                        // Enrichment then goes before the whole %enc, so the injected text is not
                        // encoded along with the message.
                        return patternStartIndex; // correct position is right before the outer pattern
                    }
                }
            }

            if (pattern.charAt(tmpIndex) != 'm') {
                patternStartIndex = tmpIndex + 1; // prevent searching the same % over and over again
                continue;
            }

            // let's ignore certain patterns that also start with m, such as %method, %mdc, %marker
            boolean isMessagePattern = true;
            for (String irrelevantPattern : IRRELEVANT_PATTERNS_STARTING_WITH_M) {
                if (pattern.startsWith(irrelevantPattern, tmpIndex)) {
                    isMessagePattern = false;
                    // Skips the whole name so "%mdc" or "%method" is never taken for "%m".
                    patternStartIndex = tmpIndex + irrelevantPattern.length();
                    break;
                }
            }
            if (isMessagePattern) {
                // Any other 'm' conversion, e.g. "%m" or "%msg", counts as the message.
                return patternStartIndex; // point to % of the message pattern
            }
        }

        return -1;
    }

    // result of parsing the MDC conversion patterns of a log pattern
    private static final class MDCParsingResult {

        private final boolean containsEntireContextPattern;
        private final Set<String> mdcKeys;

        private MDCParsingResult() {
            this.containsEntireContextPattern = true;
            this.mdcKeys = Collections.emptySet();
        }

        private MDCParsingResult(Set<String> mdcKeys) {
            this.containsEntireContextPattern = false;
            this.mdcKeys = mdcKeys;
        }

        static MDCParsingResult ofEntireContext() {
            return new MDCParsingResult();
        }

        static MDCParsingResult ofMDCKeys(Set<String> mdcKeys) {
            return new MDCParsingResult(mdcKeys);
        }

    }

    /**
     * Collects the keys listed in %X{...} or %mdc{...}; a bare %X, %mdc or %MDC with no key list,
     * or with no closing brace, means the whole context is printed.
     */
    private static MDCParsingResult parseMDCConversionPatterns(String pattern) {
        Set<String> mdcKeys = new HashSet<>();
        int index = 0;
        while ((index = pattern.indexOf('%', index)) != -1) {
            index++; // advance by 1 after the %-sign;
            // Also matches any conversion starting with X, and escaped "%%X" is not excluded.
            if (pattern.startsWith("X", index)) {
                index++;
            }
            else if (pattern.startsWith("mdc", index) || pattern.startsWith("MDC", index)) {
                index += 3;
            }
            else {
                // Skips the character after '%' too; the scan resumes at the next '%'.
                index++;
                continue;
            }

            // we found the start of a custom mdc pattern, so let's try to extract the keys!
            if (index >= pattern.length() || pattern.charAt(index) != '{') {
                // no key list: the pattern contains the entire context
                return MDCParsingResult.ofEntireContext();
            }
            int conversionPatternEndIndex = pattern.indexOf('}', index);
            if (conversionPatternEndIndex == -1) {
                return MDCParsingResult.ofEntireContext();
            }
            // e.g. "%X{userId, dt.span_id}" adds "userId" and "dt.span_id".
            mdcKeys.addAll(determineMDCKeys(pattern.substring(index + 1, conversionPatternEndIndex)));
            index = conversionPatternEndIndex + 1; // prevent searching the same % over and over again
        }

        return MDCParsingResult.ofMDCKeys(mdcKeys);
    }

    private static List<String> determineMDCKeys(String pattern) {
        // Keys are split on commas and trimmed; an empty list "{}" yields a single empty key.
        String[] keys = pattern.split(",");
        // we're lazy: handling key patterns isn't worth implementing
        List<String> trimmedKeys = new ArrayList<>();
        for (String key : keys) {
            trimmedKeys.add(key.trim());
        }
        return trimmedKeys;
    }

    /**
     * Inserts the enrichment pattern ahead of the message so it appears in the log line before the
     * message text.
     */
    private String enrichPatternBeforeMessage(String enrichmentPattern) {
        // An empty pattern is replaced entirely by the enrichment pattern, with no separating
        // space.
        if (pattern.length() == 0) {
            return enrichmentPattern;
        }

        if (messageIndex < -1) {
            throw new IllegalArgumentException("message index out of range: messageIndex < -1");
        }

        // e.g. "%d %p%n" becomes "%d %p X%n": the insertion keeps trailing line breaks at the end.
        if (messageIndex == -1) { // message pattern wasn't found: append enrichmentPattern before any trailing %n
            int insertionIndex;
            for (insertionIndex = pattern.length();
                 insertionIndex >= 2 && pattern.startsWith("%n", insertionIndex - 2);
                 insertionIndex -= 2) {
                // skip trailing `%n` patterns, the insertion happens *before* them
            }
            return enrichPattern(insertionIndex, " " + enrichmentPattern);
        }

        // The message is at the start, so the enrichment is prepended followed by a space.
        if (messageIndex == 0) { // pattern starts with the message pattern: insert on very beginning
            return enrichmentPattern + " " + pattern;
        }

        int insertionIndex;
        // Walks back over spaces and dashes, so "%c - %m" becomes "%c X - %m" and the separator
        // stays next to the message.
        for (insertionIndex = messageIndex - 1;
             insertionIndex > 0 && (pattern.charAt(insertionIndex) == ' ' || pattern.charAt(insertionIndex) == '-');
             insertionIndex--) {
            // insert before first viable preceding char
        }

        return enrichPattern(insertionIndex + 1, " " + enrichmentPattern);
    }

    private String enrichPattern(int insertionIndex, String enrichmentPattern) {
        return new StringBuilder(pattern).insert(insertionIndex, enrichmentPattern).toString();
    }

    /**
     * @param pattern Original log pattern.
     * @return The adapted log pattern.
     */
    public static String adaptPattern(String pattern, final String enrichmentPattern) {
        return adaptPattern(pattern, LogEnrichmentSensor.get().getEnrichmentKeys(), enrichmentPattern);
    }

    /**
     * In addition to the original adaptPattern method, you can also specify your own log enrichment keys
     * (otherwise, the method will fall back to the keys fetched from log sensor configuration).
     *
     * @param pattern Original log pattern.
     * @param logEnrichmentKeys MDC key names that have to be included in the log pattern
     * @return The adapted log pattern.
     */
    public static String adaptPattern(String pattern, Collection<String> logEnrichmentKeys, final String enrichmentPattern) {
        final String nonNullPattern = StringUtils.nullToEmpty(pattern);
        if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
            Logger.logDebugF("logenrich ", Logger.Padding.INFO, "trying to auto-adapt log pattern '%s'", nonNullPattern);
        }

        final LogPattern logPattern = new LogPattern(nonNullPattern);

        // A pattern that prints the whole context already contains every key, so it is returned
        // unchanged.
        if (logPattern.containsEntireContextPattern) {
            // no need to try to adapt a pattern, that embeds the entire context (i.e. %X)
            if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
                Logger.logDebug("logenrich ", Logger.Padding.INFO, "nothing to do: pattern already contains entire context");
            }
            return nonNullPattern;
        }

        if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
            Logger.logDebugF("logenrich ", Logger.Padding.INFO, "found following MDC keys in the pattern: %s", logPattern.mdcKeys);
        }

        // Adapts only when at least one required key is missing; an empty key collection always
        // returns the pattern unchanged.
        if (logPattern.mdcKeys.containsAll(logEnrichmentKeys)) {
            // pattern already contains all the log enrichment keys
            if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
                Logger.logDebug("logenrich ", Logger.Padding.INFO, "nothing to do: pattern already contains all the Dynatrace-specific MDC keys.");
            }
            return nonNullPattern;
        }
        // now, we have to enrich the pattern
        if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
            Logger.logDebugF("logenrich ", Logger.Padding.INFO, "pattern does not contain all log enrichment keys: enriching original pattern with '%s'", enrichmentPattern);
        }
        return logPattern.enrichPatternBeforeMessage(enrichmentPattern);
    }

    /**
     * Builds "%X{dt.trace_id, dt.span_id, dt.trace_sampled}", then a second %X group with the
     * metadata keys if any, e.g. ["a","b"] gives "...%X{a, b}".
     */
    public static String buildUnstructuredLog4jEnrichmentPattern(Collection<String> metadataEnrichmentKeys) {
        StringBuilder b = new StringBuilder();

        b.append("%X").append('{').append("dt.trace_id").append(", ").append("dt.span_id").append(", ").append("dt.trace_sampled").append('}');
        if (!metadataEnrichmentKeys.isEmpty()) {
            b.append("%X").append('{');

            for (String enrichmentKey : metadataEnrichmentKeys) {
                b.append(enrichmentKey).append(", ");
            }
            // Removes the trailing ", " left after the last key; this is safe because the list is
            // non-empty here.
            b.setLength(b.length() - ", ".length()); // delete last comma+space
            b.append('}');
        }

        return b.toString();
    }
}
