/*
 * Records statistics in one static map from Key to Counter, and every read and write of the map
 * happens while holding its monitor. Stat keeps value statistics, Count plain counts with optional
 * sampled call trees, and the two sink methods sink tallies; each creates the right Counter type
 * on first use of a key. dump filters the map by context prefix into sections, each sorted by
 * count descending, and stops appending once the builder passes the configured length limit. When
 * both logging options are on at construction, a shutdown hook logs the dump.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.statistics;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;
import com.dynatrace.agent.util.ArgUtils;
import com.dynatrace.agent.util.PrimitiveUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Class to collect and output all kinds of statistics for FlawFinder.
 */
public class StatisticsIntrospection {

    private static final String SOURCE_PREFIX = "source(";
    private static final String SINK_PREFIX = "sink(";
    private static final String COUNT_PREFIX = "count(";
    static final String INTROSPECTION_PREFIX = "introspection(";
    /**
     * Starts with INTROSPECTION_PREFIX, which is why the introspection section in dump must
     * exclude it explicitly.
     */
    static final String INTROSPECTION_RANGE_PREFIX = "introspection(# of TaintInfo(Range[";

    private static final String CONTEXT_NAME = "context";

    /**
     * Static, so every instance shares it; the counter type of a key is fixed by whichever method
     * records it first.
     */
    private static final Map<Key, Counter> counts = new HashMap<Key, Counter>();

    /**
     * Ascending by count, with identity hash code as the tie-breaker; the maps built in filterWith
     * and dumpCallTrees use the reverse, listing the highest count first. Because those maps are
     * keyed by Counter, this comparator also decides which counters they treat as the same key.
     */
    private static final Comparator<Counter> sortingComparator = new Comparator<Counter>() {
        @Override
        public int compare(Counter o1, Counter o2) {
            int result = PrimitiveUtils.compareLong(o1.getCount(), o2.getCount());
            if (result != 0) {
                return result;
            }
            return PrimitiveUtils.compareInt(System.identityHashCode(o1), System.identityHashCode(o2));
        }
    };

    /**
     * The options are read once here; logStatistics reads them again when the hook runs, so
     * switching either off later suppresses the log.
     */
    public StatisticsIntrospection() {
        if (AgentOptions.optionFlawFinderStatisticsLogOnShutdownJava &&
                AgentOptions.optionCaptureStatisticsForFlawFinderNative) {
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    logStatistics();
                }
            });
        }
    }

    /**
     * Adds a new value to the statistic with the key {methodId, context}.
     *
     * @param methodId ID of the method in which stat() was called.
     * @param value    Value that will be added.
     * @param metaData Additional context.
     */
    public void Stat(long methodId, long value, Object metaData) {
        ArgUtils.requireNonNull(metaData, CONTEXT_NAME);
        Key key = new Key(methodId, metaData);
        synchronized (counts) {
            Counter counter = counts.get(key);
            if (counter == null) {
                counter = new StatCounter();
                counts.put(key, counter);
            } else if (!(counter instanceof StatCounter)) {
                Statistics.count("StatisticsIntrospectionError");
                return;
            }
            ((StatCounter) counter).addValue(value);
        }
    }

    /**
     * Increments the counter of the statistic with the key {methodId, context}.
     *
     * @param methodId          ID of the method in which stat() was called.
     * @param metaData          Additional context.
     * @param captureStackTrace Capture the call tree if this is true, the rate is greater 0 and either no call tree
     *                          was captured yet or the count is a multiple of the rate.
     */
    public void Count(long methodId, Object metaData, boolean captureStackTrace) {
        ArgUtils.requireNonNull(metaData, CONTEXT_NAME);
        Key key = new Key(methodId, metaData);
        synchronized (counts) {
            Counter methodCounter = counts.get(key);
            if (methodCounter == null) {
                methodCounter = new Counter();
                counts.put(key, methodCounter);
            }

            // Checked before the increment, so the modulo uses the old count. With rate 10 and
            // capture always requested, traces are taken on the 1st, 11th, 21st call and so on; if
            // no tree exists yet, e.g. because earlier calls did not request capture or got an
            // empty trace, the next requesting call captures regardless of the count.
            if (captureStackTrace &&
                    AgentOptions.optionFlawFinderStatisticsStackTraceRateJava > 0 &&
                    (!methodCounter.hasCallTree() ||
                            (methodCounter.getCount() % AgentOptions.optionFlawFinderStatisticsStackTraceRateJava == 0))) {
                // An empty or null result leaves no tree, so the next requesting call tries again.
                methodCounter.addStackTrace(Agent.getStackFrames(
                        (int) AgentOptions.optionFlawFinderStatisticsStackFramesJava,
                        true));
            }

            methodCounter.increment();
        }
    }

    public void CountSink(long origin, Object metaData) {
        ArgUtils.requireNonNull(metaData, CONTEXT_NAME);
        Key key = new Key(origin, metaData);
        synchronized (counts) {
            Counter sinkCounter = counts.get(key);
            if (sinkCounter == null) {
                sinkCounter = new SinkCounter();
                counts.put(key, sinkCounter);
            }
            // Raises only the inherited count, whatever Counter type the key already holds.
            sinkCounter.increment();
        }
    }

    public void CountSinkWithRanges(long methodId, Object metaData, boolean isPrecise) {
        ArgUtils.requireNonNull(metaData, CONTEXT_NAME);
        Key key = new Key(methodId, metaData);
        synchronized (counts) {
            Counter sinkCounter = counts.get(key);
            if (sinkCounter == null) {
                sinkCounter = new SinkCounter();
                counts.put(key, sinkCounter);
            }
            // Only the precise or imprecise tally rises here, not the inherited count, so a sink
            // seen only through this method dumps with count 0 followed by its p/i lines. A key
            // first registered through Count or Stat cannot take range tallies, and the mismatch
            // is recorded as a separate error count.
            if (sinkCounter instanceof SinkCounter) {
                ((SinkCounter) sinkCounter).incrementSinkWithRanges(isPrecise);
            } else {
                Statistics.count("SinkCounterError");
            }
        }
    }

    private static void logStatistics() {
        if (AgentOptions.optionFlawFinderStatisticsLogOnShutdownJava &&
                AgentOptions.optionCaptureStatisticsForFlawFinderNative) {
            Logger.logDebug("flawfinder", "FlawFinder statistics:\n" + dump());
        }
    }

    /**
     * Copies matching entries under the lock into a map sorted by count descending; Key.getContext
     * computes and caches each context string on its first call.
     */
    private static SortedMap<Counter, Key> filterWith(ContextFilter.Filter filter) {
        SortedMap<Counter, Key> result = new TreeMap<Counter, Key>(Collections.reverseOrder(sortingComparator));
        synchronized (counts) {
            for (Map.Entry<Key, Counter> entry : counts.entrySet()) {
                if (filter.filter(entry.getKey().getContext())) {
                    result.put(entry.getValue(), entry.getKey());
                }
            }
        }
        return result;
    }

    private static boolean dumpEntry(Map.Entry<Counter, Key> entry, StringBuilder sb) {
        // The limit is checked only before writing, so the last entry written may push the text
        // past it; false tells callers to stop and print the limit marker.
        if (sb.length() < AgentOptions.optionFlawFinderStatisticsStringLimitJava) {
            sb.append(String.format("%9d", entry.getKey().getCount()));
            if (entry.getKey() instanceof StatCounter) {
                StatCounter sc = ((StatCounter) entry.getKey());
                sb.append(String.format(" [avg: %.2f, min: %d, max: %d]", sc.getAvg(), sc.getMin(), sc.getMax()));
            }
            // Id 0 is what the Statistics overloads without a method id pass, and such entries
            // show no method.
            if (entry.getValue().getMethodId() != 0) {
                sb.append(" method: ").append(Agent.resolveMethodId(entry.getValue().getMethodId())).append(",");
            }
            sb.append(" context: ").append(entry.getValue().getContext()).append("\n");

            if (entry.getKey() instanceof SinkCounter) {
                SinkCounter c = (SinkCounter) entry.getKey();
                // Zero tallies are omitted, so a SinkCounter fed only by CountSink prints no p or
                // i line.
                if (c.getPreciseCount() > 0) {
                    sb.append(String.format("      %9d p", c.getPreciseCount())).append("\n");
                }
                if (c.getImpreciseCount() > 0) {
                    sb.append(String.format("      %9d i", c.getImpreciseCount())).append("\n");
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private static void dumpStatistics(SortedMap<Counter, Key> counterKeyMap, StringBuilder sb) {
        for (Map.Entry<Counter, Key> entry : counterKeyMap.entrySet()) {
            if (!dumpEntry(entry, sb)) {
                sb.append("\nLIMIT REACHED\n");
                return;
            }
        }
    }

    /**
     * Lists only counters that hold a call tree, highest count first, with each entry line
     * followed by its tree.
     */
    private static void dumpCallTrees(StringBuilder sb) {
        SortedMap<Counter, Key> sortedCounters = new TreeMap<Counter, Key>(
                Collections.reverseOrder(sortingComparator));
        synchronized (counts) {
            for (Map.Entry<Key, Counter> entry : counts.entrySet()) {
                if (entry.getValue().hasCallTree()) {
                    sortedCounters.put(entry.getValue(), entry.getKey());
                }
            }
        }
        if (sortedCounters.isEmpty()) {
            sb.append("(no stacktraces were captured)\n");
            return;
        }

        for (Map.Entry<Counter, Key> entry : sortedCounters.entrySet()) {
            if (dumpEntry(entry, sb)) {
                entry.getKey().getCallTree().dumpCallTree(sb);
                sb.append("\n");
            } else {
                sb.append("\nLIMIT REACHED\n");
                return;
            }
        }
    }

    private static String statesToString(boolean enabledAtStartup, boolean enabled) {
        // A disabled current state wins over the startup flag; "enabled after startup" means off
        // at startup and on now.
        if (!enabled) {
            return "disabled";
        } else if (enabledAtStartup) {
            return "enabled";
        } else {
            return "enabled after startup";
        }
    }

    private static String getFlawFinderState() {
        boolean enabledAtStartup = FlawFinderSensor.isEnabledAtStartup();
        boolean enabled = FlawFinderSensor.get().mayCapture();

        return statesToString(enabledAtStartup, enabled);
    }

    private static String getStatisticsState() {
        boolean enabledAtStartup = FlawFinderSensor.isStatisticsEnabledAtStartup();
        boolean enabled = AgentOptions.optionCaptureStatisticsForFlawFinderNative;

        return statesToString(enabledAtStartup, enabled);
    }

    private static void dumpSection(String sectionName, SortedMap<Counter, Key> sortedCounters, StringBuilder sb) {
        sb.append(sectionName).append(":\n");
        // If an earlier section already filled the builder, this one prints only its header and
        // "(skipped)".
        if (sb.length() < AgentOptions.optionFlawFinderStatisticsStringLimitJava) {
            dumpStatistics(sortedCounters, sb);
        } else {
            sb.append("(skipped)");
        }
        sb.append("\n");
    }

    public static String dump() {
        StringBuilder sb = new StringBuilder();

        sb.append("FLAWFINDER: ").append(getFlawFinderState()).append("\n");
        sb.append("STATISTICS: ").append(getStatisticsState()).append("\n");

        // None of the four prefixes is a prefix of another, so the six sections below split the
        // keys without overlap: each key appears once, in the tracking section if no prefix
        // matches. Contexts recorded through Statistics are wrapped in "introspection(" and ")"
        // and so land in the first two sections.
        dumpSection("Introspection stats",
                filterWith(ContextFilter.include(INTROSPECTION_PREFIX).exclude(INTROSPECTION_RANGE_PREFIX)), sb);

        dumpSection("Range stats",
                filterWith(ContextFilter.include(INTROSPECTION_RANGE_PREFIX)), sb);

        dumpSection("Known source stats",
                filterWith(ContextFilter.include(SOURCE_PREFIX)), sb);

        dumpSection("Known sink stats",
                filterWith(ContextFilter.include(SINK_PREFIX)), sb);

        dumpSection("Known tracking stats",
                filterWith(ContextFilter.exclude(
                        INTROSPECTION_PREFIX,
                        SOURCE_PREFIX,
                        SINK_PREFIX,
                        COUNT_PREFIX)),
                sb);

        dumpSection("Unknown source/tracking/sink stats",
                filterWith(ContextFilter.include(COUNT_PREFIX)), sb);

        // Counters with call trees are listed a second time here, after the sections.
        sb.append("All stats with stacktraces:\n");
        if (sb.length() < AgentOptions.optionFlawFinderStatisticsStringLimitJava) {
            dumpCallTrees(sb);
        } else {
            sb.append("(skipped)\n");
        }

        return sb.toString();
    }
}
