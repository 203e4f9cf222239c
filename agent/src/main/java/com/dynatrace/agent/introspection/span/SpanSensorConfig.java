/*
 * Holds three ordered rule lists for capture, entrypoint and outgoing tagging, and answers for a
 * span whether each one applies. The span is described by its instrumentation library name and
 * version, kind, name and attributes. fromJson builds the lists from a sensor's JSON property: a
 * missing rule array throws, while a single malformed rule is logged and skipped. Each query
 * method walks its list in order, and the first rule whose matchers all accept the span decides
 * the result. When no rule matches, the result is false.
 */
package com.dynatrace.agent.introspection.span;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.introspection.span.config.SpanCaptureAction;
import com.dynatrace.agent.introspection.span.config.SpanCaptureRule;
import com.dynatrace.agent.introspection.span.config.SpanEntrypointAction;
import com.dynatrace.agent.introspection.span.config.SpanEntrypointRule;
import com.dynatrace.agent.introspection.span.config.SpanMatcher;
import com.dynatrace.agent.introspection.span.config.SpanMatcherCaseSensivityFlag;
import com.dynatrace.agent.introspection.span.config.SpanMatcherNegationFlag;
import com.dynatrace.agent.introspection.span.config.SpanMatcherSource;
import com.dynatrace.agent.introspection.span.config.SpanMatcherType;
import com.dynatrace.agent.introspection.span.config.SpanTaggingAction;
import com.dynatrace.agent.introspection.span.config.SpanTaggingRule;
import com.dynatrace.agent.util.ExceptionHelper;
import com.dynatrace.agent.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SpanSensorConfig {
    /**
     * The lists are stored as passed in, and the getters hand back these same list objects; list
     * order is rule priority, since the first matching rule wins.
     */
    private final List<SpanCaptureRule> captureRules;
    private final List<SpanEntrypointRule> entrypointRules;

    private final List<SpanTaggingRule> outTaggingRules;

    public SpanSensorConfig(
            List<SpanCaptureRule> captureRules, List<SpanEntrypointRule> entrypointRules, List<SpanTaggingRule> outTaggingRules) {
        this.captureRules = captureRules;
        this.entrypointRules = entrypointRules;
        this.outTaggingRules = outTaggingRules;
    }

    public List<SpanCaptureRule> getCaptureRules() {
        return captureRules;
    }

    public List<SpanEntrypointRule> getEntrypointRules() {
        return entrypointRules;
    }

    public List<SpanTaggingRule> getOutTaggingRules() {
        return outTaggingRules;
    }

    /**
     * Each list holds one rule with no matchers, and matches() accepts any span against an empty
     * matcher list, so this single rule always decides. Its actions are IGNORE, NO_ENTRYPOINT and
     * NO_TAG, so isCapture, isEntryPoint and isTagging all return false for every span.
     */
    private static final SpanSensorConfig DEFAULT = new SpanSensorConfig(
            Collections.singletonList(new SpanCaptureRule(Collections.<SpanMatcher>emptyList(), SpanCaptureAction.IGNORE)),
            Collections.singletonList(new SpanEntrypointRule(Collections.<SpanMatcher>emptyList(), SpanEntrypointAction.NO_ENTRYPOINT)),
            Collections.singletonList(new SpanTaggingRule(Collections.<SpanMatcher>emptyList(), SpanTaggingAction.NO_TAG))
    );

    public static SpanSensorConfig getDefault() {
        return DEFAULT;
    }

    /**
     * The three arrays are read in order: capture, then entrypoint, then tagging. If one is
     * missing, its IllegalArgumentException leaves this method and no config is built. The
     * sensor's logging prefix is passed down so each dropped rule is reported under that sensor.
     */
    public static SpanSensorConfig fromJson(Sensor sensor, JSONObject sensorProperty) {
        List<SpanCaptureRule> captureRules = deserializeCaptureRules(sensor.getLoggingPrefix(), sensorProperty);
        List<SpanEntrypointRule> entrypointRules = deserializeEntrypointRules(sensor.getLoggingPrefix(), sensorProperty);
        List<SpanTaggingRule> outTaggingRules = deserializeTaggingRules(sensor.getLoggingPrefix(), sensorProperty);
        return new SpanSensorConfig(captureRules, entrypointRules, outTaggingRules);
    }

    private static List<SpanCaptureRule> deserializeCaptureRules(String loggingPrefix, JSONObject sensorProperty) {
        List<SpanCaptureRule> res = new ArrayList<SpanCaptureRule>();
        // A value that is present but not a JSON array fails this cast with a ClassCastException
        // outside the try, so it also aborts fromJson.
        JSONObject.JSONArray rules = (JSONObject.JSONArray) sensorProperty.get("captureRules");
        if (rules == null) {
            throw new IllegalArgumentException("captureRules are missing");
        }
        for (Object ruleO : rules ) {
            JSONObject rule = (JSONObject) ruleO;
            // Any failure inside this try drops only the current rule and the loop goes on. This
            // covers a bad matcher, a missing action, or an action name that valueOf does not
            // know. For example, with rules whose actions are CAPTURE, "FOO" and IGNORE, the
            // result holds two rules in their original order.
            try {
                List<SpanMatcher> matchers = deserializeMatchers(rule);
                String action = (String) rule.get("action");
                if (action == null)
                    throw new IllegalArgumentException("Span capture rule misses action");
                // valueOf needs the exact enum constant name, so "capture" in lower case fails
                // here and the rule is skipped.
                res.add(new SpanCaptureRule(matchers, SpanCaptureAction.valueOf(action)));
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.WARNING, loggingPrefix, "Failed to parse span sensor rule " + ExceptionHelper.stackTraceToString(e));
            }
        }
        return res;
    }

    private static List<SpanEntrypointRule> deserializeEntrypointRules(String loggingPrefix, JSONObject sensorProperty) {
        List<SpanEntrypointRule> res = new ArrayList<SpanEntrypointRule>();
        JSONObject.JSONArray rules = (JSONObject.JSONArray) sensorProperty.get("entrypointRules");
        if (rules == null) {
            throw new IllegalArgumentException("entrypointRules are missing");
        }
        for (Object ruleO : rules ) {
            try {
                // Here the cast is inside the try, so a non-object entry is logged and skipped
                // like any other bad rule.
                JSONObject rule = (JSONObject) ruleO;
                List<SpanMatcher> matchers = deserializeMatchers(rule);
                String action = (String) rule.get("action");
                if (action == null)
                    throw new IllegalArgumentException("Span entrypoint rule misses action");
                res.add(new SpanEntrypointRule(matchers, SpanEntrypointAction.valueOf(action)));
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.WARNING, loggingPrefix, "Failed to parse span sensor rule " + ExceptionHelper.stackTraceToString(e));
            }
        }
        return res;
    }

    private static List<SpanTaggingRule> deserializeTaggingRules(String loggingPrefix, JSONObject sensorProperty) {
        List<SpanTaggingRule> res = new ArrayList<SpanTaggingRule>();
        // The JSON key is "outTaggingRules", matching the field that isTagging reads.
        JSONObject.JSONArray rules = (JSONObject.JSONArray) sensorProperty.get("outTaggingRules");
        if (rules == null) {
            throw new IllegalArgumentException("outTaggingRules are missing");
        }
        for (Object ruleO : rules ) {
            try {
                JSONObject rule = (JSONObject) ruleO;
                List<SpanMatcher> matchers = deserializeMatchers(rule);
                String action = (String) rule.get("action");
                if (action == null)
                    throw new IllegalArgumentException("Span tagging rule misses action");
                res.add(new SpanTaggingRule(matchers, SpanTaggingAction.valueOf(action)));
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.WARNING, loggingPrefix, "Failed to parse span sensor rule " + ExceptionHelper.stackTraceToString(e));
            }
        }
        return res;
    }

    /**
     * Used for all three rule kinds, despite the parameter name. A missing "matchers" array gives
     * an empty list, which makes the rule match every span, so it acts as a catch-all. Any
     * exception thrown here reaches the caller's catch and drops the whole rule.
     */
    private static List<SpanMatcher> deserializeMatchers(JSONObject captureRule) {
        JSONObject.JSONArray matchers = (JSONObject.JSONArray) captureRule.get("matchers");
        if (matchers == null)
            return Collections.emptyList();
        List<SpanMatcher> res = new ArrayList<SpanMatcher>();
        for (Object matcherO : matchers) {
            JSONObject matcher = (JSONObject)matcherO;
            String type = (String)matcher.get("type");
            // "type", "source", "negate" and "caseSensitive" are required, while "sourceKey" and
            // "value" may be absent and are passed on as null.
            if (type == null)
                throw new IllegalArgumentException("Span matcher misses property 'type'");
            String source = (String)matcher.get("source");
            if (source == null)
                throw new IllegalArgumentException("Span matcher misses property 'source'");
            String sourceKey = (String)matcher.get("sourceKey");
            String value = (String)matcher.get("value");
            // Every property is cast to String, so negate and caseSensitive must be JSON strings
            // naming enum constants. A JSON boolean here fails the cast with a ClassCastException,
            // which drops the rule.
            String negate = (String)matcher.get("negate");
            if (negate == null)
                throw new IllegalArgumentException("Span matcher misses property 'negate'");
            String caseSensitive = (String)matcher.get("caseSensitive");
            if (caseSensitive == null)
                throw new IllegalArgumentException("Span matcher misses property 'caseSensitive'");
            res.add(new SpanMatcher(
                SpanMatcherType.valueOf(type),
                SpanMatcherSource.valueOf(source),
                sourceKey,
                value,
                SpanMatcherNegationFlag.valueOf(negate),
                SpanMatcherCaseSensivityFlag.valueOf(caseSensitive)
            ));
        }
        return res;
    }

    /**
     * The first matching rule decides the result. For example, with [{matchers [A], CAPTURE}, {no
     * matchers, IGNORE}], a span accepted by A returns true, and any other span reaches the
     * catch-all and returns false. An empty list also returns false.
     */
    public boolean isCapture(String instrumentationLibraryName, String instrumentationLibraryVersion, ProtobufEnums.SPAN_KIND spanKind, String spanName, Map<String, Object> attributes) {
        for (SpanCaptureRule rule: captureRules) {
            if (matches(rule.getMatchers(), instrumentationLibraryName, instrumentationLibraryVersion, spanKind, spanName, attributes)) {
                return rule.getAction() == SpanCaptureAction.CAPTURE;
            }
        }
        return false;
    }

    /**
     * Same first-match walk over the entrypoint rules; only the ENTRYPOINT action yields true.
     */
    public boolean isEntryPoint(String instrumentationLibraryName, String instrumentationLibraryVersion, ProtobufEnums.SPAN_KIND spanKind, String spanName, Map<String, Object> attributes) {
        for (SpanEntrypointRule rule: entrypointRules) {
            if (matches(rule.getMatchers(), instrumentationLibraryName, instrumentationLibraryVersion, spanKind, spanName, attributes)) {
                return rule.getAction() == SpanEntrypointAction.ENTRYPOINT;
            }
        }
        return false;
    }

    /**
     * Same first-match walk over the outgoing tagging rules; only the TAG action yields true.
     */
    public boolean isTagging(String instrumentationLibraryName, String instrumentationLibraryVersion, ProtobufEnums.SPAN_KIND spanKind, String spanName, Map<String, Object> attributes) {
        for (SpanTaggingRule rule: outTaggingRules) {
            if (matches(rule.getMatchers(), instrumentationLibraryName, instrumentationLibraryVersion, spanKind, spanName, attributes)) {
                return rule.getAction() == SpanTaggingAction.TAG;
            }
        }
        return false;
    }

    /**
     * Matchers are combined with AND and checked in list order. The loop stops at the first one
     * that rejects the span, so later matchers are not evaluated. An empty list returns true.
     */
    private boolean matches(List<SpanMatcher> matchers, String instrumentationLibraryName, String instrumentationLibraryVersion, ProtobufEnums.SPAN_KIND spanKind, String spanName, Map<String, Object> attributes) {
        for (SpanMatcher matcher: matchers) {
            if (!matcher.matches(instrumentationLibraryName, instrumentationLibraryVersion, spanKind, spanName, attributes)) {
                return false;
            }
        }
        return true;
    }

}
