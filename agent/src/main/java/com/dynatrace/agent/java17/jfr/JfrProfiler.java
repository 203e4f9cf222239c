/*
 * Starts one JFR RecordingStream and wires selected JDK events to metric objects: duration events
 * are summed in nanoseconds and reported in milliseconds, periodic statistics events are sampled
 * at the configured interval, and grouped events are split by one field. Handlers run on the
 * stream's thread and write into the metrics, while getMintLines is called by the metrics
 * collection and drains each metric in turn. All handlers are registered before the stream starts.
 */
package com.dynatrace.agent.java17.jfr;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.util.DaemonThreadFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jdk.jfr.consumer.RecordingStream;

public class JfrProfiler implements AutoCloseable {
    /**
     * One million; duration metrics divide nanosecond sums by this.
     */
    private static final long NANOS_PER_MILLI = Duration.ofMillis(1).toNanos();

    private final RecordingStream recordingStream;
    /**
     * Registration order here is the order in which lines appear in getMintLines.
     */
    private final List<JfrMetric> metrics = new ArrayList<>();

    /**
     * Event handlers are registered before the stream starts, so every metric sees events from the start;
     * events are delivered on the stream's own thread, hence the synchronized metric methods.
     */
    public JfrProfiler(Duration metricInterval) {
        // The stream is only configured by the enable and onEvent calls below; nothing is recorded
        // until start runs.
        recordingStream = new RecordingStream();

        // Both direct buffer metrics read the same event type, each taking a different field.
        metrics.add(registerPeriodicLongMetric(recordingStream, "jvm.jfr.direct_buffers.cnt", "jdk.DirectBufferStatistics", metricInterval, "count"));
        metrics.add(registerPeriodicLongMetric(recordingStream, "jvm.jfr.direct_buffers.memory_used", "jdk.DirectBufferStatistics", metricInterval, "memoryUsed"));

        metrics.add(registerGroupedDurationMetric(recordingStream, "jvm.jfr.compiler_phase", "phase", "jdk.CompilerPhase", "phase"));
        metrics.add(registerGroupedDurationMetric(recordingStream, "jvm.jfr.g1_garbage_collection", "type", "jdk.G1GarbageCollection", "type"));
        metrics.add(registerGroupedDurationMetric(recordingStream, "jvm.jfr.gc_phase_concurrent", "name", "jdk.GCPhaseConcurrent", "name"));
        metrics.add(registerGroupedDurationMetric(recordingStream, "jvm.jfr.gc_phase_concurrent_level_1", "name", "jdk.GCPhaseConcurrentLevel1", "name"));
        metrics.add(registerGroupedDurationMetric(recordingStream, "jvm.jfr.gc_phase_parallel", "name", "jdk.GCPhaseParallel", "name"));
        metrics.add(registerGroupedDurationMetric(recordingStream, "jvm.jfr.gc_phase_pause", "name", "jdk.GCPhasePause", "name"));
        metrics.add(registerGroupedDurationMetric(recordingStream, "jvm.jfr.gc_phase_pause_level_1", "name", "jdk.GCPhasePauseLevel1", "name"));
        metrics.add(registerGroupedDurationMetric(recordingStream, "jvm.jfr.gc_phase_pause_level_2", "name", "jdk.GCPhasePauseLevel2", "name"));
        metrics.add(registerGroupedDurationMetric(recordingStream, "jvm.jfr.gc_phase_pause_level_3", "name", "jdk.GCPhasePauseLevel3", "name"));
        metrics.add(registerGroupedDurationMetric(recordingStream, "jvm.jfr.gc_phase_pause_level_4", "name", "jdk.GCPhasePauseLevel4", "name"));
        if (AgentOptions.optionEnableJfrObjectCountMetricsJava) {
            // Registered only when object count metrics are enabled; with divisor 1, a class is
            // reported only when its value reaches 1,048,576.
            metrics.add(registerGroupedLongMetric(recordingStream, "jvm.jfr.object_count_after_gc.total_size", "class", "jdk.ObjectCountAfterGC", "objectClass", "count", 1024 * 1024));
        }

        metrics.add(registerDurationMetric(recordingStream, "jvm.jfr.safepoint_begin", "jdk.SafepointBegin"));
        metrics.add(registerDurationMetric(recordingStream, "jvm.jfr.safepoint_cleanup", "jdk.SafepointCleanup"));
        metrics.add(registerDurationMetric(recordingStream, "jvm.jfr.safepoint_state_synchronization", "jdk.SafepointStateSynchronization"));
        metrics.add(registerGroupedDurationMetric(recordingStream, "jvm.jfr.safepoint_operation", "operation", "jdk.ExecuteVMOperation", "operation"));

        // A minValue of 1 drops reference types whose value is 0.
        metrics.add(registerGroupedLongMetric(recordingStream, "jvm.jfr.reference", "type", "jdk.GCReferenceStatistics", "type", "count", 1));

        // Reuse lets JFR recycle event objects, which holds because handlers only read values and
        // never keep the event. Max age caps retained data at 10 seconds, and ordered delivery
        // sorts events by commit time.
        recordingStream.setReuse(true);
        recordingStream.setMaxAge(Duration.ofSeconds(10));
        recordingStream.setOrdered(true);
        // The stream runs on a daemon thread (startAsync's never is), so it never keeps the JVM alive.
        new DaemonThreadFactory("JFR Event Stream").newThread(recordingStream::start).start();
    }

    private static JfrMetric registerDurationMetric(RecordingStream recordingStream, String metricKey, String eventName) {
        // The minimum in milliseconds comes from agent options, so shorter totals are held back
        // until they add up.
        JfrBasicMetric metric = new JfrBasicMetric(metricKey, NANOS_PER_MILLI, AgentOptions.optionJfrMinDurationMillisJava);
        recordingStream.enable(eventName);
        recordingStream.onEvent(eventName, event -> metric.add(event.getDuration().toNanos()));
        return metric;
    }

    private static JfrMetric registerPeriodicLongMetric(RecordingStream recordingStream, String metricKey, String eventName, Duration period, String field) {
        JfrBasicMetric metric = new JfrBasicMetric(metricKey, 1, 1);
        // The event is emitted at the given period, and each sample's field is passed to set; a
        // minValue of 1 keeps zero values out of the report.
        recordingStream.enable(eventName).withPeriod(period);
        recordingStream.onEvent(eventName, event -> metric.set(event.getLong(field)));
        return metric;
    }

    private static JfrMetric registerGroupedDurationMetric(RecordingStream recordingStream, String metricKey, String dimensionKey, String eventName, String groupBy) {
        JfrGroupedMetric metric = new JfrGroupedMetric(metricKey, dimensionKey, groupBy, NANOS_PER_MILLI, AgentOptions.optionJfrMinDurationMillisJava);
        recordingStream.enable(eventName);
        // The whole event goes along with the duration so the metric can read its group field.
        recordingStream.onEvent(eventName, event -> metric.add(event, event.getDuration().toNanos()));
        return metric;
    }

    private static JfrMetric registerGroupedLongMetric(RecordingStream recordingStream, String metricKey, String dimensionKey, String eventName, String groupBy, String field, long minValue) {
        JfrGroupedMetric metric = new JfrGroupedMetric(metricKey, dimensionKey, groupBy, 1, minValue);
        recordingStream.enable(eventName);
        // Grouped long metrics use set with the named field; callers choose minValue, while the
        // divisor is fixed at 1.
        recordingStream.onEvent(eventName, event -> metric.set(event, event.getLong(field)));
        return metric;
    }

    @Override
    public void close() {
        // Closing the stream makes the blocking start call on the daemon thread return.
        recordingStream.close();
    }

    /**
     * Each toMintLines call resets or clears the state it reports, so a second call right after
     * returns only data that arrived since, plus any single-value sums held back below their
     * minimum.
     */
    public List<String> getMintLines() {
        List<String> res = new ArrayList<>();
        for (JfrMetric metric : metrics) {
            res.addAll(metric.toMintLines());
        }
        return res;
    }
}
