/*
 * Builds a human-readable text report of PMI data. First come all configs with their statistic
 * definitions, then the current values of each module whose stats object is available. Value
 * access goes through the helper from the metrics provider, while config and definition getters
 * are called directly by reflection. The whole dump runs with the context class loader adapted.
 * Any Throwable is logged and turned into the returned string, so the method hands back text
 * instead of throwing.
 */
package com.dynatrace.agent.measures.pmi;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.pmi.PmiHelper.PMIConstants;
import com.dynatrace.agent.util.ExceptionHelper;
import com.dynatrace.agent.util.ReflectionFacade;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dumps the available PMI statistics to a string using a minimal amount of reflection.
 */
public final class PmiDump {

    /**
     * Dumps the available PMI statistics to a string using a minimal amount of reflection.
     *
     * @return the PMI statistics as string
     */
    public static String dump() {
        // A null helper makes the method return "not available" at once, without touching the
        // thread's class loader.
        PmiHelper pmi = PmiMetricsProvider.getPmiHelper();
        if (pmi == null) {
            return "not available";
        }
        // If the thread has no context class loader, the system class loader is installed for the
        // dump. It is reset to null on close, even when an exception escapes, unless the agent
        // option disables the adaptation.
        try (AdaptContextClassLoader adaptContextClassLoader = new AdaptContextClassLoader()) {
            StringBuilder sb = new StringBuilder();
            // Both sections write to the same builder. If the second section throws, the text
            // built so far is discarded, because the catch returns only the exception.
            appendConfigs(pmi, sb);
            appendValuesOfEnabledStatistics(pmi, sb);
            return sb.toString();
        } catch (Throwable t) {
            Logger.logExceptionWithStackTrace(Logger.LogLevel.INFO, "agent     ", "Internal error in PmiDump.dump", t);
            return "Caught exception " + ExceptionHelper.stackTraceToString(t);
        }
    }

    /**
     * See {@link PmiHelper#getConfigs()} on input data.
     *
     * @param pmi PMI helper used to access PMI
     * @param sb string builder to be used for output
     * @throws Exception if accessing PMI fails
     */
    private static void appendConfigs(PmiHelper pmi, StringBuilder sb) throws Exception {
        // For each config this prints its short name, then one line per statistic definition from
        // listAllData.
        Object[] configs = pmi.getConfigs();
        sb.append("Found ").append(configs.length).append(" configs").append("\n");
        for (Object config : configs) {
            // Methods are looked up by name on each object's runtime class. A missing method
            // throws and aborts the whole dump.
            sb.append("  ").append(ReflectionFacade.getMethod(config.getClass(), "getShortName").invoke(config)).append("\n");
            Object[] statistics = (Object[])ReflectionFacade.getMethod(config.getClass(), "listAllData").invoke(config);
            for (Object statistic : statistics) {
                sb.append("    ");
                // Each definition line reads: name (id, type name, level, statistic set, category,
                // submodule): description.
                sb.append(ReflectionFacade.getMethod(statistic.getClass(), "getName").invoke(statistic));
                sb.append(" (");
                sb.append(ReflectionFacade.getMethod(statistic.getClass(), "getId").invoke(statistic));
                sb.append(", ");
                // getType returns a boxed Integer, which is unboxed and mapped to a readable type
                // name.
                int type = (int)(Integer)ReflectionFacade.getMethod(statistic.getClass(), "getType").invoke(statistic);
                sb.append(PmiHelper.getTypeName(type));
                sb.append(", ");
                sb.append(ReflectionFacade.getMethod(statistic.getClass(), "getLevel").invoke(statistic));
                sb.append(", ");
                sb.append(ReflectionFacade.getMethod(statistic.getClass(), "getStatisticSet").invoke(statistic));
                sb.append(", ");
                sb.append(ReflectionFacade.getMethod(statistic.getClass(), "getCategory").invoke(statistic));
                sb.append(", ");
                sb.append(ReflectionFacade.getMethod(statistic.getClass(), "getSubmoduleName").invoke(statistic));
                sb.append("): ");
                sb.append(ReflectionFacade.getMethod(statistic.getClass(), "getDescription").invoke(statistic));
                sb.append("\n");
            }
        }
        // Two newlines separate the config section from the values section.
        sb.append("\n");
        sb.append("\n");
    }

    /**
     * See {@link PmiHelper#listAllStatMembers()} on input data.
     *
     * @param pmi PMI helper used to access PMI
     * @param sb string builder to be used for output
     * @throws Exception if accessing PMI fails
     */
    private static void appendValuesOfEnabledStatistics(PmiHelper pmi, StringBuilder sb) throws Exception {
        // Timestamps are printed in UTC with milliseconds. The formatter is created per call, so
        // it is never shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Object[] statDescriptors = pmi.listAllStatMembers();
        sb.append("Found ").append(statDescriptors.length).append(" modules").append("\n");
        for (Object statDescriptor : statDescriptors) {
            // Modules without a stats object are skipped entirely. Modules with stats but no
            // statistics print only their descriptor line.
            Object stats = pmi.getStatsObject(statDescriptor);
            if (stats == null) {
                continue;
            }
            sb.append("  ").append(statDescriptor).append("\n");
            Object[] statistics = pmi.getStatisticsFromStats(stats);
            if (statistics == null || statistics.length == 0) {
                continue;
            }
            for (Object statistic : statistics) {
                String statisticName = pmi.getNameFromStatistic(statistic);
                sb.append("    ").append(statisticName).append("\n");

                // The sample time is treated as epoch milliseconds, e.g. 0 prints "1970-01-01
                // 00:00:00.000 UTC".
                long lastSampleTime = pmi.getLastSampleTimeFromStatistic(statistic);
                sb.append("      Last sample time: ").append(dateFormat.format(new Date(lastSampleTime))).append(" UTC\n");

                int type = pmi.getTypeFromStatistic(statistic);
                // For an undefined type, only the name and sample time are printed, with no type,
                // unit or values.
                if (type == PMIConstants.TYPE_UNDEFINED) {
                    continue;
                }
                sb.append("      Type: ").append(PmiHelper.getTypeName(type)).append("\n");

                String unit = pmi.getUnitFromStatistic(statistic);
                // The unit line is left out when the unit is the placeholder "N/A".
                if (!"N/A".equals(unit)) {
                    sb.append("      Unit: ").append(unit).append("\n");
                }

                // The statistic type selects which getters are printed. LOAD falls through into
                // the RANGE output and then adds its two bounds.
                switch (type) {
                    case PMIConstants.TYPE_LONG:
                        sb.append("      Count: ").append(pmi.getCountForCountStatistic(statistic)).append("\n");
                        break;
                    case PMIConstants.TYPE_DOUBLE:
                        sb.append("      Double: ").append(pmi.getDoubleForDoubleStatistic(statistic)).append("\n");
                        break;
                    case PMIConstants.TYPE_STAT:
                        sb.append("      Min time: ").append(pmi.getMinTimeForTimeStatistic(statistic)).append("\n");
                        sb.append("      Max time: ").append(pmi.getMaxTimeForTimeStatistic(statistic)).append("\n");
                        sb.append("      Total time: ").append(pmi.getTotalTimeForTimeStatistic(statistic)).append("\n");
                        break;
                    case PMIConstants.TYPE_LOAD:
                    case PMIConstants.TYPE_RANGE:
                        sb.append("      Current: ").append(pmi.getCurrentForRangeStatistic(statistic)).append("\n");
                        sb.append("      Mean: ").append(pmi.getMeanForRangeStatistic(statistic)).append("\n");
                        sb.append("      Integral: ").append(pmi.getIntegralForRangeStatistic(statistic)).append("\n");
                        sb.append("      Low water mark: ").append(pmi.getLowWaterMarkForRangeStatistic(statistic)).append("\n");
                        sb.append("      High water mark: ").append(pmi.getHighWaterMarkForRangeStatistic(statistic)).append("\n");
                        if (type == PMIConstants.TYPE_LOAD) {
                            sb.append("      Lower bound: ").append(pmi.getLowerBoundForBoundaryStatistic(statistic)).append("\n");
                            sb.append("      Upper bound: ").append(pmi.getUpperBoundForBoundaryStatistic(statistic)).append("\n");
                        }
                        break;
                    case PMIConstants.TYPE_AVGSTAT:
                        sb.append("      Count: ").append(pmi.getCountForAverageStatistic(statistic)).append("\n");
                        sb.append("      Total: ").append(pmi.getTotalForAverageStatistic(statistic)).append("\n");
                        sb.append("      Mean: ").append(pmi.getMeanForAverageStatistic(statistic)).append("\n");
                        sb.append("      Min: ").append(pmi.getMinForAverageStatistic(statistic)).append("\n");
                        sb.append("      Max: ").append(pmi.getMaxForAverageStatistic(statistic)).append("\n");
                        sb.append("      SumOfSquares time: ").append(pmi.getSumOfSquaresForAverageStatistic(statistic)).append("\n");
                        break;
                    default:
                        // An unrecognised type throws. dump catches it, drops all collected output
                        // and returns the stack trace instead.
                        throw new RuntimeException("Unknown type " + type);
                }
            }
        }
    }
}
