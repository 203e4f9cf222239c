/*
 * Reads the current value of a single PMI statistic on demand for the native agent and returns it
 * as a string, or null when anything is missing. The path is turned into a stat descriptor, and
 * the statistic name is resolved to an id. If that id is not among the module's enabled
 * statistics, it is enabled for the read and the previous set is restored afterwards.
 */
package com.dynatrace.agent.measures.pmi.browse;

import com.dynatrace.agent.CalledByNativeAgent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.pmi.AdaptContextClassLoader;
import com.dynatrace.agent.measures.pmi.PmiHelper;
import com.dynatrace.agent.measures.pmi.PmiHelper.StatisticValue;
import com.dynatrace.agent.measures.pmi.PmiMetricsProvider;

import java.util.Arrays;

/**
 * Used to probe for the value of a certain PMI element.
 */
public class PmiProbe {
	
	/**
	 * Checks run in order (path, statistic type/value pair, helper), and each failure returns
	 * null. Exceptions from the probe itself are logged as warnings and also turned into null, so
	 * callers never see a throw.
	 */
	@CalledByNativeAgent
	public static String probe(String[] path, String statisticName, String statisticType, String statisticValue) {
		if (DebugFlags.debugPmiJava) {
			Logger.log(Logger.LogLevel.DEBUG, "pmi       ", "PmiProbe invalid");
		}
		if (path == null || path.length == 0) {
			if (DebugFlags.debugPmiJava) {
				Logger.log(Logger.LogLevel.DEBUG, "pmi       ", "modulePath invalid");
			}
			return null;
		}
		// Unrecognised combinations of statisticType and statisticValue yield null here, and the
		// probe stops before touching PMI.
		StatisticValue statisticValueEnum = PmiHelper.getStatisticValue(statisticType, statisticValue);
		if (statisticValueEnum == null) {
			if (DebugFlags.debugPmiJava) {
				Logger.log(Logger.LogLevel.DEBUG, "pmi       ", "statisticValue invalid");
			}
			return null;
		}
		PmiHelper pmi = PmiMetricsProvider.getPmiHelper();
		if (pmi == null) {
			if (DebugFlags.debugPmiJava) {
				Logger.log(Logger.LogLevel.DEBUG, "pmi       ", "pmi unavailable");
			}
			return null;
		}
		try {
			AdaptContextClassLoader adaptContextClassLoader = new AdaptContextClassLoader();
			try {
				return probeInternal(path, statisticName, statisticValueEnum, pmi);
			} finally {
				adaptContextClassLoader.close();
			}
		} catch (Exception e) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "metrics   ", "Internal error in JmxProbe.probe", e);
			return null;
		}
	}
	
	private static String probeInternal(String[] path, String statisticName, StatisticValue statisticValue, PmiHelper pmi) throws Exception {
		Object statDescriptor = pmi.createStatDescriptor(path);
		Object stats = pmi.getStatsObject(statDescriptor);

		if (stats == null) {
			if (DebugFlags.debugPmiJava) {
				Logger.log(Logger.LogLevel.DEBUG, "pmi       ", "stats unavailable");
			}
			return null;
		}

		// Let's see if this module contains the configured statistic.
		// If it does not, ignore this module.
		// get the statisticId based on statisticName. We need the id for further data retrieving
		int statisticId = PmiHelper.getStatisticId(pmi, path, stats, statisticName);
		// -1 means the module has no statistic with this name.
		if (statisticId == -1) {
			if (DebugFlags.debugPmiJava) {
				Logger.log(Logger.LogLevel.DEBUG, "pmi       ", "unknown statisticName " + statisticName);
			}
			return null;
		}

		// A non-null return means the id was appended to the enabled set and must be restored.
		// Null means nothing was changed.
		int[] previouslyEnabled = enableStatistic(pmi, path, statisticId);
		try {
			// Fetches the stats again only after enabling, since the earlier object was read while
			// the statistic was still off.
			if (previouslyEnabled != null) {
				stats = pmi.getStatsObject(statDescriptor);
			}

			Object statistic = pmi.getStatisticByIdFromStats(stats, statisticId);
			if (statistic == null) {
				if (DebugFlags.debugPmiJava) {
					Logger.log(Logger.LogLevel.DEBUG, "pmi       ", "statistic unavailable");
				}
				return null;
			}
			Number value = pmi.getValue(statistic, statisticValue);
			if (value == null) {
				if (DebugFlags.debugPmiJava) {
					Logger.log(Logger.LogLevel.DEBUG, "pmi       ", "value unavailable");
				}
				return null;
			}
			if (DebugFlags.debugPmiJava) {
				Logger.log(Logger.LogLevel.DEBUG, "pmi       ", "Probing " + Arrays.toString(path) + '/' + statisticName + '/' + statisticValue.getValueName() + " resulted in " + value);
			}
			return value.toString();
		} finally {
			// Runs on every exit from the try (value found, null returns or exceptions), so the
			// module's instrumentation ends as it was found.
			if (previouslyEnabled != null) {
				pmi.setInstrumentationLevel(path, previouslyEnabled);
				if (DebugFlags.debugPmiJava) {
					Logger.log(Logger.LogLevel.DEBUG, "pmi       ", "Restored previous statistics " + Arrays.toString(previouslyEnabled) + " for " + Arrays.toString(path));
				}
			}
		}
	}

	/**
	 * If the statistic for probing is not enabled, enable it else return null
	 *
	 * @param pmi
	 *            The PMI helper to work with
	 * @param path
	 *            The path
	 * @param statisticId
	 *            The statistic id to be enabled
	 * @return null if statistic is already enabled or an array containing old state
	 * @throws Exception
	 */
	private static int[] enableStatistic(PmiHelper pmi, String[] path, int statisticId) throws Exception {
		// Changes the level only when exactly one spec comes back. A null result or any other
		// count returns null without enabling anything.
		Object[] statLevelSpecs = pmi.getInstrumentationLevel(path);
		if (statLevelSpecs == null || statLevelSpecs.length != 1) {
			return null;
		}
		Object statLevelSpec = statLevelSpecs[0];
		int[] isEnabled = pmi.getEnabledFromStatLevelSpec(statLevelSpec);
		boolean found = false;
		for (int i = 0; i < isEnabled.length; ++i) {
			if (isEnabled[i] == statisticId) {
				found = true;
				break;
			}
		}
		if (!found) {
			// Appends the id to a copy. For example, enabled [1,4] and id 7 set [1,4,7] and return
			// [1,4], which probeInternal later writes back.
			int[] newEnabled = new int[isEnabled.length + 1];
			System.arraycopy(isEnabled, 0, newEnabled, 0, isEnabled.length);
			newEnabled[newEnabled.length - 1] = statisticId;
			pmi.setInstrumentationLevel(path, newEnabled);
			if (DebugFlags.debugPmiJava) {
				Logger.log(Logger.LogLevel.DEBUG, "pmi       ", "Enabled statistic " + statisticId + " for " + Arrays.toString(path));
			}
			return isEnabled;
		}
		return null;
	}

}
