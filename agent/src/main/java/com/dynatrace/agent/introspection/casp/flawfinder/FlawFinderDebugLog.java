/*
 * Writes a readable trace of taint events (sources, propagation and validation steps, and sinks)
 * to a file in the working directory, to the agent debug log, or to both, as chosen by debug
 * flags. When output is enabled, each event takes the class lock and is counted against its
 * resolved method. It then draws an id from one shared sequence and, up to the event cap, is
 * formatted with its objects, taint ranges and validated ranges before going to print. Past the
 * cap only the counters grow, and a statistics summary is printed from time to time. The writer,
 * counters and maps are static, so the log covers the whole process.
 */
package com.dynatrace.agent.introspection.casp.flawfinder;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtobufEnums;
import com.dynatrace.agent.introspection.casp.flawfinder.store.HttpSource;
import com.dynatrace.agent.introspection.casp.flawfinder.store.Range;
import com.dynatrace.agent.introspection.casp.flawfinder.store.Source;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfo;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfoStore;
import com.dynatrace.agent.introspection.casp.flawfinder.store.ValidatedRange;
import com.dynatrace.agent.util.PrimitiveUtils;
import com.dynatrace.agent.util.ThreadNameSanitizer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FlawFinderDebugLog {

	/**
	 * Events with ids 0 up to and including this value are printed in full. For example, with 1000
	 * the event with id 1001, which is the 1002nd event, is only counted.
	 */
	private static final long MAX_NUM_LOGGED_EVENTS = DebugFlags.debugFlawFinderDetailedStringTrackingMaxEventsJava;
	private static final int MAX_NUMBER_OF_CHARS_FOR_LOGGING = 100;
	/**
	 * Past the cap, a statistics summary is printed whenever the event id is a multiple of this
	 * value, for example at ids 100000 and 200000.
	 */
	private static final int LOG_STATISTICS_EVERY_X = 100000;

	/**
	 * Stays null unless the file flag is set; print checks it before writing.
	 */
	private static PrintWriter out;
	/**
	 * Shared by sources, trackings and sinks, so all three kinds form one id sequence; it is read
	 * and incremented only under the class lock.
	 */
	private static int nextEventId = 0;

	/**
	 * These totals include events past the cap and sink events whose output was suppressed,
	 * because they are incremented before either check.
	 */
	private static int numSources = 0;
	private static int numTrackings = 0;
	private static int numSinks = 0;

	/**
	 * Used only from appendEvent, and every caller of appendEvent holds the class lock, so two
	 * threads never use this formatter at the same time.
	 */
	private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Keyed by the resolved method name, so different method ids that resolve to the same name
	 * share one count.
	 */
	private static final Map<String, AtomicInteger> sourceFrequencies = new HashMap<String, AtomicInteger>();
	private static final Map<String, AtomicInteger> trackingFrequencies = new HashMap<String, AtomicInteger>();
	private static final Map<String, AtomicInteger> sinkFrequencies = new HashMap<String, AtomicInteger>();

	static {
		// FileWriter opens the file without append, so a previous file is truncated; an
		// IOException is rethrown here and so makes class initialization fail.
		if (DebugFlags.debugFlawFinderDetailedStringTrackingFileJava) {
			File targetFile = new File("flawfinderdebugging.txt");
			try {
				FileWriter fileWriter = new FileWriter(targetFile);
				out = new PrintWriter(fileWriter);
				Logger.logDebug("flawfinder",
						"Creating string tracking debug file at " + targetFile.getAbsolutePath());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			out = null;
		}
	}

	private FlawFinderDebugLog() {
	}

	/**
	 * With the restriction flag off, every event passes; with it on, the taint info is
	 * dereferenced and only infos marked for logging pass.
	 */
	private static boolean shouldLogTracking(TaintInfo sourceTaintInfo) {
		if (!DebugFlags.debugFlawFinderRestrictTrackingLogToSpecificInputJava) {
			// if we don't have restricted our logging to a single taint input then always log.
			return true;
		}
		return sourceTaintInfo.isLogTrackingOperations();
	}

	public static void source(ProtobufEnums.SOURCE_TYPE type, Object source, TaintInfo sourceTaintInfo, long methodId) {
		if (shouldLogTracking(sourceTaintInfo)) {
			sourceInternal("SOURCE", type, source, sourceTaintInfo, methodId);
		}
	}

	public static void skipSource(ProtobufEnums.SOURCE_TYPE type, Object source, TaintInfo sourceTaintInfo,
			long methodId) {
		if (shouldLogTracking(sourceTaintInfo)) {
			sourceInternal("SKIP SOURCE", type, source, sourceTaintInfo, methodId);
		}
	}

	/**
	 * Shared by source and skipSource; the label tells the two apart in the output.
	 */
	public static void sourceInternal(String label, ProtobufEnums.SOURCE_TYPE type, Object source,
			TaintInfo sourceTaintInfo, long methodId) {
		// Returns before taking the lock when neither output is active, so disabled logging also
		// skips all counting.
		if (out == null && !DebugFlags.debugFlawFinderDetailedStringTrackingLogJava) {
			return;
		}

		synchronized (FlawFinderDebugLog.class) {
			// Counting happens before the cap check, so the statistics cover every event and not
			// only the printed ones.
			record(sourceFrequencies, methodId);

			numSources += 1;
			long eventId = nextEventId++;
			if (eventId > MAX_NUM_LOGGED_EVENTS) {
				if (eventId % LOG_STATISTICS_EVERY_X == 0) {
					printStats(eventId);
				}
				return;
			}

			// The output is a blank line, the event header, a line with label, source type and
			// method, then the source object with one indented line per range.
			StringBuilder sb = new StringBuilder();
			sb.append("\n");
			appendEvent(sb, eventId);
			sb.append("\n");
			sb.append("  ").append(label).append(" ").append(type).append(" ")
					.append(Agent.resolveMethodId(methodId)).append("\n");
			sb.append("    Source ");
			appendObjectRef(sb, source);
			appendRanges(sb, sourceTaintInfo.getRanges(), "");
			print(sb.toString());
		}
	}

	public static void track(Object source, TaintInfo sourceTaintInfo, Object target, TaintInfo targetTaintInfo,
			long methodId) {
		if (shouldLogTracking(sourceTaintInfo)) {
			trackInternal("TRACK", source, sourceTaintInfo, target, targetTaintInfo, methodId);
		}
	}

	public static void validate(Object source, TaintInfo sourceTaintInfo, Object target, TaintInfo targetTaintInfo,
			long methodId) {
		if (shouldLogTracking(sourceTaintInfo)) {
			trackInternal("VALIDATE", source, sourceTaintInfo, target, targetTaintInfo, methodId);
		}
	}

	public static void skipTrack(Object source, TaintInfo sourceTaintInfo, Object target, TaintInfo targetTaintInfo,
			long methodId) {
		if (shouldLogTracking(sourceTaintInfo)) {
			trackInternal("SKIP TRACK", source, sourceTaintInfo, target, targetTaintInfo, methodId);
		}
	}

	/**
	 * Either taint info may be null; its Source or Target block is then left out, while the event
	 * is still counted and numbered.
	 */
	public static void trackInternal(String label, Object source, TaintInfo sourceTaintInfo, Object target,
			TaintInfo targetTaintInfo, long methodId) {

		if (out == null && !DebugFlags.debugFlawFinderDetailedStringTrackingLogJava) {
			return;
		}

		synchronized (FlawFinderDebugLog.class) {
			record(trackingFrequencies, methodId);

			numTrackings += 1;
			long eventId = nextEventId++;
			if (eventId > MAX_NUM_LOGGED_EVENTS) {
				if (eventId % LOG_STATISTICS_EVERY_X == 0) {
					printStats(eventId);
				}
				return;
			}

			StringBuilder sb = new StringBuilder();
			sb.append("\n");
			appendEvent(sb, eventId);
			sb.append("\n");
			sb.append("  ").append(label).append(" ").append(Agent.resolveMethodId(methodId));

			if (sourceTaintInfo != null) {
				sb.append("\n");
				sb.append("    Source ");
				appendObjectRef(sb, source);
				appendRanges(sb, sourceTaintInfo.getRanges(), "");
				// Validated ranges are appended only when the info reports validation, so
				// unvalidated values show just their ranges.
				if (sourceTaintInfo.hasValidation()) {
					appendValidatedRanges(sb, sourceTaintInfo.getValidatedRanges(), "");
				}
			}
			if (targetTaintInfo != null) {
				sb.append("\n");
				sb.append("    Target ");
				appendObjectRef(sb, target);
				appendRanges(sb, targetTaintInfo.getRanges(), "");
				if (targetTaintInfo.hasValidation()) {
					appendValidatedRanges(sb, targetTaintInfo.getValidatedRanges(), "");
				}
			}
			print(sb.toString());
		}
	}

	/**
	 * Unlike sources and trackings, sinks pass no taint info, so there is no shouldLogTracking
	 * filter here.
	 */
	public static void sink(ProtobufEnums.SINK_TYPE type, long methodId, Object... arguments) {
		if (out == null && !DebugFlags.debugFlawFinderDetailedStringTrackingLogJava) {
			return;
		}

		synchronized (FlawFinderDebugLog.class) {
			record(sinkFrequencies, methodId);

			numSinks += 1;
			// The id is drawn even when nothing is printed later, so printed event ids can have
			// gaps.
			long eventId = nextEventId++;
			if (eventId > MAX_NUM_LOGGED_EVENTS) {
				if (eventId % LOG_STATISTICS_EVERY_X == 0) {
					printStats(eventId);
				}
				return;
			}

			StringBuilder sb = new StringBuilder();
			sb.append("\n");
			appendEvent(sb, eventId);
			sb.append("\n");

			sb.append("  SINK ").append(type).append(" ").append(Agent.resolveMethodId(methodId)).append("\n");
			sb.append("    Arguments");

			boolean anyTainted = false;
			for (Object argument : arguments) {
				// The compound |= always evaluates appendArgument, so every tainted argument is
				// appended even after the first tainted one is found.
				anyTainted |= appendArgument(sb, argument);
			}
			if (anyTainted) {
				// If the sink did not have any tainted arguments then don't print anything. A single sink call
				// can lead to multiple JRE methods being called where the string actually used as a sink is not
				// tainted. The most simple example is calling first System.out.println(tainted) and then afterwards
				// System.out.println(nontainted).
				print(sb.toString());
			}
		}
	}

	/**
	 * Flattens reference arrays and Iterables recursively and looks up each leaf object in the
	 * taint store, appending it only if it is tainted; returns whether any leaf was tainted. Null
	 * arguments and elements are skipped. Primitive arrays count as a single object, so a char[]
	 * is looked up as a whole.
	 */
	private static boolean appendArgument(StringBuilder sb, Object argument) {
		if (argument == null) {
			return false;
		}

		boolean anyTainted = false;

		if (argument.getClass().isArray() && !argument.getClass().getComponentType().isPrimitive()) {
			// if this is an array of references then add all elements instead of the array object.
			Object[] arr = (Object[]) argument;
			for (Object object : arr) {
				anyTainted |= appendArgument(sb, object);
			}
		} else if (argument instanceof Iterable<?>) {
			// if this is an iterable then add all elements instead of the iterable object.
			Iterable<?> it = (Iterable<?>) argument;
			for (Object object : it) {
				anyTainted |= appendArgument(sb, object);
			}
		} else {
			TaintInfo taintInfo = TaintInfoStore.get(argument);
			if (taintInfo != null) {
				anyTainted = true;
				sb.append("\n      ");
				appendObjectRef(sb, argument);
				appendRanges(sb, taintInfo.getRanges(), "  ");
				if (taintInfo.hasValidation()) {
					appendValidatedRanges(sb, taintInfo.getValidatedRanges(), "  ");
				}
			}
		}

		return anyTainted;
	}

	/**
	 * The header holds the id, the wall-clock time to the millisecond and the sanitized name of
	 * the current thread.
	 */
	private static void appendEvent(StringBuilder sb, long eventId) {
		sb.append("Event ").append(eventId).append(" @ ").append(ISO_DATE_FORMAT.format(new Date()));
		sb.append(" in thread ").append(ThreadNameSanitizer.getCurrent());
	}

	/**
	 * The identity hash lets the same object be matched across events, even when equal strings are
	 * distinct objects. Character sequences are quoted so their bounds are visible.
	 */
	private static void appendObjectRef(StringBuilder sb, Object object) {
		if (object == null) {
			sb.append("null");
		} else {
			sb.append(object.getClass().getName()).append("@").append(System.identityHashCode(object)).append(" ");
			if (object instanceof CharSequence) {
				sb.append("\"").append(sanitize(object.toString())).append("\"");
			} else {
				sb.append(sanitize(object.toString()));
			}
		}
	}

	/**
	 * Shows at most 20 ranges: for example, 25 ranges give a notice naming 25, followed by the
	 * first 20. subList is a view, so the caller's list is left unchanged. additionalIndent shifts
	 * the lines when ranges are nested under sink arguments.
	 */
	private static void appendRanges(StringBuilder sb, List<Range> ranges, String additionalIndent) {
		if (ranges.size() > 20) {
			sb.append("\n").append(additionalIndent).append("    ! Showing only 20 out of ").append(ranges.size())
					.append(" ranges");
			ranges = ranges.subList(0, 20);
		}

		for (Range range : ranges) {
			Source source = range.getSource();
			sb.append("\n").append(additionalIndent).append("      Range(");
			if (range.isPrecise()) {
				sb.append("precise,");
			} else {
				sb.append("imprecise,");
			}
			sb.append(range.getStart()).append(",").append(range.getEnd()).append(") ");
			sb.append("from ").append(source.getSourceType()).append(" source ");
			String sourceString = source.getSourceString();
			appendObjectRef(sb, sourceString);
			// HTTP sources also show the request path and the remote address.
			if (source instanceof HttpSource) {
				HttpSource httpSource = (HttpSource) source;
				sb.append(" (httpPath=").append(httpSource.getHttpPath());
				sb.append(", remoteAddr=").append(httpSource.getRemoteAddr()).append(")");
			}
		}
	}

	/**
	 * Uses the same 20-entry cap as appendRanges and prints each validated span with its
	 * validation type.
	 */
	private static void appendValidatedRanges(StringBuilder sb, List<ValidatedRange> ranges,
			String additionalIndent) {
		if (ranges.size() > 20) {
			sb.append("\n").append(additionalIndent).append("    ! Showing only 20 out of ").append(ranges.size())
					.append(" validated");
			ranges = ranges.subList(0, 20);
		}

		for (ValidatedRange range : ranges) {
			sb.append("\n").append(additionalIndent).append("      Validated(");
			sb.append(range.getStart()).append(",").append(range.getEnd()).append(") ");
			sb.append("from ").append(range.getValidationType());
		}
	}

	/**
	 * Cuts strings longer than 100 characters unless the full-strings flag is set. For example,
	 * 150 characters become the first 100 plus "... (50 more characters)". Line breaks are then
	 * escaped so each logged value stays on one line.
	 */
	private static String sanitize(CharSequence charSequence) {
		String s = charSequence.toString();
		if (s.length() > MAX_NUMBER_OF_CHARS_FOR_LOGGING && !DebugFlags.debugFlawFinderLogFullStringsJava) {
			s = s.substring(0, MAX_NUMBER_OF_CHARS_FOR_LOGGING) + "... ("
					+ (s.length() - MAX_NUMBER_OF_CHARS_FOR_LOGGING) + " more characters)";
		}
		// CRLF must be replaced before LF; in the other order, the LF inside a CRLF would be
		// escaped first and the carriage return would stay raw.
		return s.replace("\r\n", "\\r\\n").replace("\n", "\\n");
	}

	/**
	 * Runs with the class lock held, which keeps the plain HashMap consistent; the AtomicInteger
	 * serves as a mutable counter inside the map.
	 */
	private static void record(Map<String, AtomicInteger> frequencies, long methodId) {
		String key = Agent.resolveMethodId(methodId);
		AtomicInteger count = frequencies.get(key);
		if (count == null) {
			count = new AtomicInteger();
			frequencies.put(key, count);
		}
		count.incrementAndGet();
	}

	/**
	 * Prints the three totals and, for each non-empty map, the per-method counts; callers hold the
	 * class lock.
	 */
	private static void printStats(long eventId) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		appendEvent(sb, eventId);
		sb.append("\n");
		sb.append("  Sources: ").append(numSources).append("\n");
		sb.append("  Tracking: ").append(numTrackings).append("\n");
		sb.append("  Sinks: ").append(numSinks);
		if (!sourceFrequencies.isEmpty()) {
			sb.append("\n");
			sb.append("  Source methods: ");
			printCallStats(sb, sourceFrequencies);
		}
		if (!trackingFrequencies.isEmpty()) {
			sb.append("\n");
			sb.append("  Tracking methods: ");
			printCallStats(sb, trackingFrequencies);
		}
		if (!sinkFrequencies.isEmpty()) {
			sb.append("\n");
			sb.append("  Sink methods: ");
			printCallStats(sb, sinkFrequencies);
		}
		print(sb.toString());
	}

	/**
	 * Sorts method names by count, highest first, and prints each count right-aligned in seven
	 * columns, so 42 becomes five spaces followed by 42.
	 */
	private static void printCallStats(StringBuilder sb, final Map<String, AtomicInteger> frequencies) {
		List<String> sortedKeys = new ArrayList<String>(frequencies.keySet());
		Collections.sort(sortedKeys, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				int c1 = frequencies.get(o1).get();
				int c2 = frequencies.get(o2).get();
				return PrimitiveUtils.compareInt(c2, c1); // descending
			}
		});
		for (String key : sortedKeys) {
			int count = frequencies.get(key).get();
			sb.append("\n").append("    ").append(String.format("%7d", count)).append(" ").append(key);
		}
	}

	/**
	 * Both outputs can be active at once. The file is flushed after every event, so its content is
	 * complete up to the last event even if the process ends abruptly.
	 */
	private static void print(String s) {
		if (out != null) {
			// only if the DebugFlags.debugFlawFinderDetailedStringTrackingFileJava is set.
			out.println(s);
			out.flush();
		}
		if (DebugFlags.debugFlawFinderDetailedStringTrackingLogJava) {
			Logger.logDebug("flawfinder", s);
		}
	}

}
