package com.dynatrace.agent.measures.jvm;

import com.dynatrace.agent.Logger;

/*
 * Class which contains the metric Ids of the JVM's memory and GC metrics.
 */
public final class JvmMemoryMetricsConstants {

	/*
	 * private constructor to prevent accidental instantiation.
	 */
	private JvmMemoryMetricsConstants() {
	}
	
	/*
	 * 2-dimensional array of the committed memory metric ids, indexed by jvmId and memory pool.
	 * 
	 *  For each memory pool a commited metric and a used metric exist. Only the commited metric id is stored here; the used metric has the 
	 *  associated metricId of commitedMetricId + 1. 
	 */
	private static final long[][] MEMORY_POOL_METRICS_ID = {
			{90002L, 90004L, 90006L, 90008L, 90010L, 90012L},
			{90014L, 90016L, 90018L, 90020L, 90022L},
			{90024L, 90026L, 90028L, 90030L},
			{90032L, 90034L, 90036L, 90038L, 90040L, 90042L},
			{90044L, 90046L, 90048L, 90050L, 90052L, 90054L} };
	
	/*
	 * A single metric id, independent of the jvmId.
	 */
	public static final long GC_TOTAL_COLLECTIONTIME = 90087L;
	
	/*
	 *  GC metric ids, indexed by jvmId and gcId.
	 */
	private static final long[][] GC_METRICS_ID = { 									
			{90060L, 90061L, 90062L, 90063L, 90064L, 90065L, 90066L, 90067L},
			{90068L, 90069L, 90070L},
			{90071L, 90072L, 90073L, 90074L},
			{90075L, 90076L, 90077L, 90078L, 90079L, 90080L},
			{90081L, 90082L, 90083L, 90084L, 90085L, 90086L} };
	
	/**
	 * Provides the MetricId of the Dynatrace Metric which represents the commited memory of a specific Memory Pool. 
	 * 
	 * @param jvmId the index of the correct array element in MEMORY_POOL_METRICS_ID. This array is used to get the correct Dynatrace Metric Id depending on the currently used JVM
	 * @param poolId the index of the metric Id which will be returned.
	 * @return the requested metric Id or -1 to indicate that the metric Id was not found
	 */
	public static long getMemoryPoolCommitedMemoryId(final int jvmId, final int poolId) {
		// Negative ids are not checked and throw ArrayIndexOutOfBoundsException instead of
		// returning -1.
		if (jvmId < MEMORY_POOL_METRICS_ID.length && poolId < MEMORY_POOL_METRICS_ID[jvmId].length) {
			return MEMORY_POOL_METRICS_ID[jvmId][poolId];
		} else {
			// The message has no space before "and", so the ids run together in the log.
			Logger.log(Logger.LogLevel.WARNING, "metrics   ", "Cannot find commited memory metric constant for jvmId: " + jvmId + "and poolId: " + poolId);
			return -1L;
		}
	}

	/**
	 * Provides the MetricId of the Dynatrace Metric which represents the used memory of a specific Memory Pool. 
	 * 
	 * @see #getMemoryPoolCommitedMemoryId(int, int)
	 * 
	 * The used memory metric id is the commited memory metric id stored in MEMORY_POOL_METRICS_ID plus one.  
	 * 
	 * @param jvmId the index of the correct array element in MEMORY_POOL_METRICS_ID. This array is used to get the correct Dynatrace Metric Id depending on the currently used JVM
	 * @param poolId the index of the metric Id which will be returned.
	 * @return the requested metric Id or -1 to indicate that the metric Id was not found
	 */
	public static long getMemoryPoolUsedMemoryId(final int jvmId, final int poolId) {
		if (jvmId < MEMORY_POOL_METRICS_ID.length && poolId < MEMORY_POOL_METRICS_ID[jvmId].length) {
			// The used metric is the committed id plus one, e.g. jvmId 1, poolId 2 gives 90018 + 1
			// = 90019; committed ids step by 2 so these never collide.
			return MEMORY_POOL_METRICS_ID[jvmId][poolId] + 1L;
		} else {
			Logger.log(Logger.LogLevel.WARNING, "metrics   ", "Cannot find used memory metric constant for jvmId: " + jvmId + "and poolId: " + poolId);
			return -1L;
		}
	}
	
	/**
	 * Provides the MetricId of the Dynatrace Metric which represents the GC Metrics. 
	 * 
	 * @param jvmId the index of the correct array element in GC_METRICS_ID. This array is used to get the correct Dynatrace Metric Id depending on the currently used JVM
	 * @param gcId the index of the metric Id which will be returned.
	 * @return the requested metric Id or -1 to indicate that the metric Id was not found
	 */
	public static long getGcMetricId(final int jvmId, final int gcId) {
		// Rows have different lengths per jvmId, so a gcId valid for one row may be out of range
		// for another; e.g. jvmId 1 only accepts gcId 0 to 2.
		if (jvmId < GC_METRICS_ID.length && gcId < GC_METRICS_ID[jvmId].length) {
			return GC_METRICS_ID[jvmId][gcId];
		} else {
			// The log labels gcId as poolId.
			Logger.log(Logger.LogLevel.WARNING, "metrics   ", "Cannot find gc metric constant for jvmId: " + jvmId + "and poolId: " + gcId);
			return -1L;
		}
	}
	
	
}
