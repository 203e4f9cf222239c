/*
 * Gives the agent typed access to the PMI registry and its stat classes without compiling against
 * them. The constructor loads every needed class through the class loader of the given registry
 * class and caches Method and Constructor handles; each instance method then invokes one handle
 * and casts the result. Registry handles are invoked with a null receiver, so they are called as
 * static methods. A typical path: list stat members or build a StatDescriptor from a path, fetch
 * stats objects, read their statistics, resolve a (statistic type, value name) pair to a
 * StatisticValue with getStatisticValue, and read it with getValue. After construction an instance
 * holds only final handles, and the static lookup table is filled once in the static initializer
 * and only read afterwards.
 */
package com.dynatrace.agent.measures.pmi;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.metrics.MetricsSensor;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ReflectionFacade;
import com.dynatrace.agent.util.StringUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An instance exists only when every class loads and both looked-up constructors are found,
 * because loadClass and getConstructor throw out of the constructor on the first failure.
 */
public final class PmiHelper {

	/**
	 * Registry handles below are always invoked with null as the target object, so the matching
	 * registry methods must be static.
	 */
	private final Method pmiRegistryListStatMembers;
	private final Method pmiRegistryGetStatsArray;
	private final Method pmiRegistryGetInstrumentationLevel;
	private final Method pmiRegistrySetInstrumentationLevel;
	private final Method pmiRegistryGetConfigs;
	private final Method pmiRegistryGetConfig;

	private final Method pmiModuleGetPath;

	private final Class<?> classStatDescriptor;
	private final Constructor<?> statDescriptorConstructor;
	private final Method statDescriptorGetPath;
	/**
	 * Array class of StatDescriptor, needed because reflective lookup and invocation of getStats
	 * require the exact runtime parameter type StatDescriptor[], not Object[].
	 */
	private final Class<?> classStatDescriptorArray;

	private final Class<?> classStatLevelSpec;
	private final Method statLevelSpecGetEnabled;
	private final Constructor<?> statLevelSpecConstructor;

	/**
	 * Descriptor built with a null path; listAllStatMembers and the no-argument
	 * getInstrumentationLevel use it as the starting point for queries over the whole tree.
	 */
	private final Object rootStatDescriptor;

	private final Method wsStatsGetName;
	private final Method wsStatsGetStatsType;
	private final Method wsStatsGetStatistics;
	private final Method wsStatsGetStatisticById;
	private final Method wsStatsGetStatisticByName;

	private final Method wsStatisticGetName;
	private final Method wsStatisticGetDescription;
	private final Method wsStatisticGetUnit;

	private final Method wsStatisticGetDataInfo;
	private final Method statisticGetLastSampleTime;

	private final Method pmiModuleConfigGetDataId;
	private final Method pmiModuleConfigGetShortName;
	private final Method pmiModuleConfigGetUID;
	private final Method pmiModuleConfigGetDescription;
	private final Method pmiModuleConfigListAllData;

	private final Method pmiDataInfoGetType;
	private final Method pmiDataInfoGetName;
	private final Method pmiDataInfoGetComment;
	private final Method pmiDataInfoGetDescription;
	private final Method pmiDataInfoGetSubmoduleName;

	private final Method countStatisticGetCount;
	private final Method doubleStatisticGetDouble;
	private final Method boundaryStatisticGetLowerBound;
	private final Method boundaryStatisticGetUpperBound;
	private final Method timeStatisticGetMinTime;
	private final Method timeStatisticGetMaxTime;
	private final Method timeStatisticGetTotalTime;
	private final Method rangeStatisticGetCurrent;
	private final Method rangeStatisticGetMean;
	private final Method rangeStatisticGetIntegral;
	private final Method rangeStatisticGetLowWaterMark;
	private final Method rangeStatisticGetHighWaterMark;
	private final Method averageStatisticGetCount;
	private final Method averageStatisticGetTotal;
	private final Method averageStatisticGetMean;
	private final Method averageStatisticGetMin;
	private final Method averageStatisticGetMax;
	private final Method averageStatisticGetSumOfSquares;

	public PmiHelper(final Class<?> classPmiRegistry) throws Exception {

		// Loading every PMI class through the registry's own loader keeps their Class objects
		// identical to the parameter types the registry methods declare, so the getMethod lookups
		// below can match them.
		final ClassLoader classLoader = classPmiRegistry.getClassLoader();

		final Class<?> classPmiModule = classLoader.loadClass("com.ibm.websphere.pmi.server.PmiModule");
		this.pmiModuleGetPath = ReflectionFacade.getMethod(classPmiModule, "getPath");

		this.classStatDescriptor = classLoader.loadClass("com.ibm.websphere.pmi.stat.StatDescriptor");
		// Creating an empty array and taking its class is how the array type of a class known only
		// at runtime is obtained.
		this.classStatDescriptorArray = Array.newInstance(this.classStatDescriptor, 0).getClass();
		this.statDescriptorConstructor = this.classStatDescriptor.getConstructor(new Class<?>[] { String[].class });
		this.statDescriptorGetPath = ReflectionFacade.getMethod(this.classStatDescriptor, "getPath");
		// The null is wrapped in an Object[] so newInstance gets one argument, a null String[];
		// passing null directly would be read as an absent varargs array, meaning zero arguments.
		this.rootStatDescriptor = this.statDescriptorConstructor.newInstance(new Object[] { null });

		this.classStatLevelSpec = classLoader.loadClass("com.ibm.websphere.pmi.stat.StatLevelSpec");
		this.statLevelSpecGetEnabled = ReflectionFacade.getMethod(this.classStatLevelSpec, "getEnabled");
		// This constructor takes a path and an int[] of enabled ids; setInstrumentationLevel
		// builds its single spec with it.
		this.statLevelSpecConstructor = this.classStatLevelSpec.getConstructor(new Class<?>[] { String[].class, int[].class });

		// This array class serves only to find setInstrumentationLevel, whose first parameter is
		// StatLevelSpec[].
		final Class<?> classStatLevelSpecArray = Array.newInstance(this.classStatLevelSpec, 0).getClass();

		this.pmiRegistryListStatMembers = ReflectionFacade.getMethod(classPmiRegistry, "listStatMembers", this.classStatDescriptor,
			boolean.class);

		this.pmiRegistryGetStatsArray = ReflectionFacade.getMethod(classPmiRegistry, "getStats", this.classStatDescriptorArray,
			boolean.class);

		this.pmiRegistryGetInstrumentationLevel = ReflectionFacade.getMethod(classPmiRegistry, "getInstrumentationLevel",
			this.classStatDescriptor, boolean.class);

		this.pmiRegistrySetInstrumentationLevel = ReflectionFacade.getMethod(classPmiRegistry, "setInstrumentationLevel",
			classStatLevelSpecArray, boolean.class);

		this.pmiRegistryGetConfigs = ReflectionFacade.getMethod(classPmiRegistry, "getConfigs", Locale.class);

		this.pmiRegistryGetConfig = ReflectionFacade.getMethod(classPmiRegistry, "getConfig", String.class);

		final Class<?> classWSStats = classLoader.loadClass("com.ibm.websphere.pmi.stat.WSStats");

		this.wsStatsGetName = ReflectionFacade.getMethod(classWSStats, "getName");
		this.wsStatsGetStatsType = ReflectionFacade.getMethod(classWSStats, "getStatsType");
		this.wsStatsGetStatistics = ReflectionFacade.getMethod(classWSStats, "getStatistics");
		// The two getStatistic overloads are told apart only by parameter type, int for the id and
		// String for the name.
		this.wsStatsGetStatisticById = ReflectionFacade.getMethod(classWSStats, "getStatistic", int.class);
		this.wsStatsGetStatisticByName = ReflectionFacade.getMethod(classWSStats, "getStatistic", String.class);

		final Class<?> classWSStatistic = classLoader.loadClass("com.ibm.websphere.pmi.stat.WSStatistic");

		this.wsStatisticGetName = ReflectionFacade.getMethod(classWSStatistic, "getName");
		this.wsStatisticGetDescription = ReflectionFacade.getMethod(classWSStatistic, "getDescription");
		this.wsStatisticGetUnit = ReflectionFacade.getMethod(classWSStatistic, "getUnit");

		this.wsStatisticGetDataInfo = ReflectionFacade.getMethod(classWSStatistic, "getDataInfo");
		this.statisticGetLastSampleTime = ReflectionFacade.getMethod(classWSStatistic, "getLastSampleTime");

		final Class<?> classPmiModuleConfig = classLoader.loadClass("com.ibm.websphere.pmi.PmiModuleConfig");
		this.pmiModuleConfigGetDataId = ReflectionFacade.getMethod(classPmiModuleConfig, "getDataId", String.class);

		this.pmiModuleConfigGetShortName = ReflectionFacade.getMethod(classPmiModuleConfig, "getShortName");
		this.pmiModuleConfigGetUID = ReflectionFacade.getMethod(classPmiModuleConfig, "getUID");
		this.pmiModuleConfigGetDescription = ReflectionFacade.getMethod(classPmiModuleConfig, "getDescription");
		this.pmiModuleConfigListAllData = ReflectionFacade.getMethod(classPmiModuleConfig, "listAllData");

		final Class<?> classPmiDataInfo = classLoader.loadClass("com.ibm.websphere.pmi.PmiDataInfo");
		this.pmiDataInfoGetType = ReflectionFacade.getMethod(classPmiDataInfo, "getType");
		this.pmiDataInfoGetName = ReflectionFacade.getMethod(classPmiDataInfo, "getName");
		this.pmiDataInfoGetComment = ReflectionFacade.getMethod(classPmiDataInfo, "getComment");
		this.pmiDataInfoGetDescription = ReflectionFacade.getMethod(classPmiDataInfo, "getDescription");
		this.pmiDataInfoGetSubmoduleName = ReflectionFacade.getMethod(classPmiDataInfo, "getSubmoduleName");

		final Class<?> classCountStatistic = classLoader.loadClass("com.ibm.websphere.pmi.stat.WSCountStatistic");
		this.countStatisticGetCount = ReflectionFacade.getMethod(classCountStatistic, "getCount");

		final Class<?> classDoubleStatistic = classLoader.loadClass("com.ibm.websphere.pmi.stat.WSDoubleStatistic");
		this.doubleStatisticGetDouble = ReflectionFacade.getMethod(classDoubleStatistic, "getDouble");

		final Class<?> classBoundaryStatistic = classLoader.loadClass("com.ibm.websphere.pmi.stat.WSBoundaryStatistic");
		this.boundaryStatisticGetLowerBound = ReflectionFacade.getMethod(classBoundaryStatistic, "getLowerBound");
		this.boundaryStatisticGetUpperBound = ReflectionFacade.getMethod(classBoundaryStatistic, "getUpperBound");

		final Class<?> classTimeStatistic = classLoader.loadClass("com.ibm.websphere.pmi.stat.WSTimeStatistic");
		this.timeStatisticGetMinTime = ReflectionFacade.getMethod(classTimeStatistic, "getMinTime");
		this.timeStatisticGetMaxTime = ReflectionFacade.getMethod(classTimeStatistic, "getMaxTime");
		this.timeStatisticGetTotalTime = ReflectionFacade.getMethod(classTimeStatistic, "getTotalTime");

		final Class<?> classRangeStatistic = classLoader.loadClass("com.ibm.websphere.pmi.stat.WSRangeStatistic");
		this.rangeStatisticGetCurrent = ReflectionFacade.getMethod(classRangeStatistic, "getCurrent");
		this.rangeStatisticGetMean = ReflectionFacade.getMethod(classRangeStatistic, "getMean");
		this.rangeStatisticGetIntegral = ReflectionFacade.getMethod(classRangeStatistic, "getIntegral");
		this.rangeStatisticGetLowWaterMark = ReflectionFacade.getMethod(classRangeStatistic, "getLowWaterMark");
		this.rangeStatisticGetHighWaterMark = ReflectionFacade.getMethod(classRangeStatistic, "getHighWaterMark");

		final Class<?> classAverageStatistic = classLoader.loadClass("com.ibm.websphere.pmi.stat.WSAverageStatistic");
		this.averageStatisticGetCount = ReflectionFacade.getMethod(classAverageStatistic, "getCount");
		this.averageStatisticGetTotal = ReflectionFacade.getMethod(classAverageStatistic, "getTotal");
		this.averageStatisticGetMean = ReflectionFacade.getMethod(classAverageStatistic, "getMean");
		this.averageStatisticGetMin = ReflectionFacade.getMethod(classAverageStatistic, "getMin");
		this.averageStatisticGetMax = ReflectionFacade.getMethod(classAverageStatistic, "getMax");
		this.averageStatisticGetSumOfSquares = ReflectionFacade.getMethod(classAverageStatistic, "getSumOfSquares");
	}

	public String[] getPathFromModule(final Object module) throws Exception {
		return (String[]) this.pmiModuleGetPath.invoke(module, Reflection.NO_ARGUMENTS);
	}

	public Object[] listAllStatMembers() throws Exception {
		// Lists members from the root descriptor with true as the boolean argument, whereas
		// listStatMembers lets the caller pick both the path and the flag.
		return (Object[]) this.pmiRegistryListStatMembers.invoke(null, this.rootStatDescriptor, true);
	}

	public Object[] listStatMembers(final String[] path, final boolean all) throws Exception {
		// The path is wrapped because a String[] is itself an Object[] and would otherwise be
		// spread as varargs: {"a","b"} would arrive as two String arguments and the one-parameter
		// constructor would reject them.
		final Object statDescriptor = this.statDescriptorConstructor.newInstance(new Object[] { path });
		return (Object[]) this.pmiRegistryListStatMembers.invoke(null, statDescriptor, all);
	}

	public Object[] getStatsArray(final Object[] statDescriptors) throws Exception {
		// The array passed in must have the runtime type StatDescriptor[], for example from
		// createStatDescriptorArray; a plain Object[] makes invoke throw IllegalArgumentException.
		return (Object[]) this.pmiRegistryGetStatsArray.invoke(null, statDescriptors, false);
	}

	public Object[] getConfigs() throws Exception {
		// A null Locale is passed wrapped in an array for the same varargs reason as the root
		// descriptor above.
		return (Object[]) this.pmiRegistryGetConfigs.invoke(null, new Object[] { null });
	}

	public Object getConfig(final String name) throws Exception {
		return this.pmiRegistryGetConfig.invoke(null, name);
	}

	public Object[] getInstrumentationLevel() throws Exception {
		// Whole-tree query from the root with true; the path overload below always passes false.
		return (Object[]) this.pmiRegistryGetInstrumentationLevel.invoke(null, this.rootStatDescriptor, true);
	}

	public Object[] getInstrumentationLevel(final String[] path) throws Exception {
		final Object statDescriptor = this.statDescriptorConstructor.newInstance(new Object[] { path });
		return (Object[]) this.pmiRegistryGetInstrumentationLevel.invoke(null, statDescriptor, false);
	}

	public void setInstrumentationLevel(final String[] path, final int[] enabled) throws Exception {
		// A one-element array of the runtime StatLevelSpec type is needed to match the registry
		// method's parameter, so each call applies exactly one spec.
		final Object[] array = (Object[]) Array.newInstance(this.classStatLevelSpec, 1);
		// Two separate arguments are passed here, so no wrapping is needed: varargs receives the
		// path and the enabled ids as two elements.
		array[0] = this.statLevelSpecConstructor.newInstance(path, enabled);
		this.pmiRegistrySetInstrumentationLevel.invoke(null, array, true);
	}

	public Object getStatsObject(final Object statDescriptor) throws Exception {
		// Wraps a single descriptor in a correctly typed array so it can reuse the array-based
		// getStats call.
		final Object[] statDescriptorArray = (Object[]) Array.newInstance(this.classStatDescriptor, 1);
		statDescriptorArray[0] = statDescriptor;
		final Object[] statsArray = (Object[]) this.pmiRegistryGetStatsArray.invoke(null, statDescriptorArray, false);
		// Returns the stats object only when exactly one result comes back; a null result or any
		// other length yields null.
		if (statsArray != null && statsArray.length == 1) {
			return statsArray[0];
		}
		return null;
	}

	public int[] getEnabledFromStatLevelSpec(final Object statLevelSpec) throws Exception {
		return (int[]) this.statLevelSpecGetEnabled.invoke(statLevelSpec, Reflection.NO_ARGUMENTS);
	}

	/**
	 * Produces arrays that getStatsArray accepts; a length of zero gives an empty
	 * StatDescriptor[].
	 */
	public Object[] createStatDescriptorArray(final int length) {
		return (Object[]) Array.newInstance(this.classStatDescriptor, length);
	}

	public Object createStatDescriptor(final String[] path) throws Exception {
		return this.statDescriptorConstructor.newInstance(new Object[] { path });
	}

	public String[] getPathFromDescriptor(final Object statDescriptor) throws Exception {
		return (String[]) this.statDescriptorGetPath.invoke(statDescriptor, Reflection.NO_ARGUMENTS);
	}

	public String getNameFromStats(final Object stats) throws Exception {
		return (String) this.wsStatsGetName.invoke(stats, Reflection.NO_ARGUMENTS);
	}

	public String getStatsTypeFromStats(final Object stats) throws Exception {
		return (String) this.wsStatsGetStatsType.invoke(stats, Reflection.NO_ARGUMENTS);
	}

	public Object[] getStatisticsFromStats(final Object stats) throws Exception {
		return (Object[]) this.wsStatsGetStatistics.invoke(stats, Reflection.NO_ARGUMENTS);
	}

	public Object getStatisticByIdFromStats(final Object stats, final int statisticId) throws Exception {
		// The int id is boxed into the varargs array and unboxed by invoke to match the int
		// parameter of the getStatistic overload.
		return this.wsStatsGetStatisticById.invoke(stats, statisticId);
	}

	public Object getStatisticByNameFromStats(final Object stats, final String statisticName) throws Exception {
		return this.wsStatsGetStatisticByName.invoke(stats, statisticName);
	}

	public String getNameFromStatistic(final Object statistic) throws Exception {
		return (String) this.wsStatisticGetName.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public String getDescriptionFromStatistic(final Object statistic) throws Exception {
		return (String) this.wsStatisticGetDescription.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public String getUnitFromStatistic(final Object statistic) throws Exception {
		return (String) this.wsStatisticGetUnit.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public int getDataIdFromModuleInfo(final Object moduleConfig, final String statisticName) throws Exception {
		// The boxed result is cast and unboxed, so a null return would throw NullPointerException;
		// getStatisticId treats -1 as meaning the name is not defined in this config.
		return (Integer) this.pmiModuleConfigGetDataId.invoke(moduleConfig, statisticName);
	}

	public String getShortNameFromModuleInfo(final Object moduleConfig) throws Exception {
		return (String) this.pmiModuleConfigGetShortName.invoke(moduleConfig, Reflection.NO_ARGUMENTS);
	}

	public String getUidFromModuleInfo(final Object moduleConfig) throws Exception {
		return (String) this.pmiModuleConfigGetUID.invoke(moduleConfig, Reflection.NO_ARGUMENTS);
	}

	public String getDescriptionFromModuleInfo(final Object moduleConfig) throws Exception {
		return (String) this.pmiModuleConfigGetDescription.invoke(moduleConfig, Reflection.NO_ARGUMENTS);
	}

	public Object[] listAllDataFromModuleInfo(final Object moduleConfig) throws Exception {
		return (Object[]) this.pmiModuleConfigListAllData.invoke(moduleConfig, Reflection.NO_ARGUMENTS);
	}

	/**
	 * Name of the servlet stats group and the statistic ids that belong to it, for use with the
	 * id-based lookup.
	 */
	public interface ServletStats {
		public static final String NAME = "webAppModule.servlets";
		public static final int RequestCount = 11;
		public static final int ConcurrentRequests = 12;
		public static final int ServiceTime = 13;
		public static final int ErrorCount = 14;
	}

	/**
	 * The first group holds data type codes as returned by getTypeFromDataInfo and mapped to names
	 * by getTypeName; the second group holds node type codes.
	 */
	public interface PMIConstants {
		public final static int TYPE_UNDEFINED = -1;
		public final static int TYPE_INT = 1;
		public final static int TYPE_LONG = 2;
		public final static int TYPE_DOUBLE = 3;
		public final static int TYPE_STAT = 4;
		public final static int TYPE_LOAD = 5;
		public final static int TYPE_AVGSTAT = 6;
		public final static int TYPE_RANGE = 7;

		public final static int TYPE_INVALID = -1;
		public final static int TYPE_ROOT = 10;
		public final static int TYPE_NODE = 11;
		public final static int TYPE_SERVER = 12;
		public final static int TYPE_MODULE = 13;
		public final static int TYPE_INSTANCE = 14;
		public final static int TYPE_SUBMODULE = 15;
		public final static int TYPE_SUBINSTANCE = 16;
		public final static int TYPE_COLLECTION = 17;
		public final static int TYPE_DATA = 18;
		public final static int TYPE_CATEGORY = 19;
		public final static int TYPE_MODULEROOT = 24;
	}

	public int getTypeFromDataInfo(final Object dataInfo) throws Exception {
		return (Integer) this.pmiDataInfoGetType.invoke(dataInfo, Reflection.NO_ARGUMENTS);
	}

	public String getNameFromDataInfo(final Object dataInfo) throws Exception {
		return (String) this.pmiDataInfoGetName.invoke(dataInfo, Reflection.NO_ARGUMENTS);
	}

	public String getCommentFromDataInfo(final Object dataInfo) throws Exception {
		return (String) this.pmiDataInfoGetComment.invoke(dataInfo, Reflection.NO_ARGUMENTS);
	}

	public String getDescriptionFromDataInfo(final Object dataInfo) throws Exception {
		return (String) this.pmiDataInfoGetDescription.invoke(dataInfo, Reflection.NO_ARGUMENTS);
	}

	public String getSubModuleNameFromDataInfo(final Object dataInfo) throws Exception {
		return (String) this.pmiDataInfoGetSubmoduleName.invoke(dataInfo, Reflection.NO_ARGUMENTS);
	}

	/**
	 * Goes through the statistic's data info; when the statistic has none the result is
	 * TYPE_UNDEFINED (-1) instead of an exception, and getTypeName would reject that code.
	 */
	public int getTypeFromStatistic(final Object statistic) throws Exception {
		final Object dataInfo = this.wsStatisticGetDataInfo.invoke(statistic, Reflection.NO_ARGUMENTS);
		if (dataInfo == null) {
			return PMIConstants.TYPE_UNDEFINED;
		}
		return getTypeFromDataInfo(dataInfo);
	}

	public long getLastSampleTimeFromStatistic(final Object statistic) throws Exception {
		// The getter's boxed result is cast to Long before unboxing, so a statistic whose getter
		// returns another boxed type raises ClassCastException.
		return (Long) this.statisticGetLastSampleTime.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public long getCountForCountStatistic(final Object statistic) throws Exception {
		// This and the other typed readers below require the statistic to be an instance of the
		// class the handle was taken from; any other object makes invoke throw
		// IllegalArgumentException.
		return (Long) this.countStatisticGetCount.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public double getDoubleForDoubleStatistic(final Object statistic) throws Exception {
		return (Double) this.doubleStatisticGetDouble.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public long getLowerBoundForBoundaryStatistic(final Object statistic) throws Exception {
		return (Long) this.boundaryStatisticGetLowerBound.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public long getUpperBoundForBoundaryStatistic(final Object statistic) throws Exception {
		return (Long) this.boundaryStatisticGetUpperBound.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public long getMinTimeForTimeStatistic(final Object statistic) throws Exception {
		return (Long) this.timeStatisticGetMinTime.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public long getMaxTimeForTimeStatistic(final Object statistic) throws Exception {
		return (Long) this.timeStatisticGetMaxTime.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public long getTotalTimeForTimeStatistic(final Object statistic) throws Exception {
		return (Long) this.timeStatisticGetTotalTime.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public long getCurrentForRangeStatistic(final Object statistic) throws Exception {
		return (Long) this.rangeStatisticGetCurrent.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public double getMeanForRangeStatistic(final Object statistic) throws Exception {
		// Mean and integral are read as double, while the other range values are read as long.
		return (Double) this.rangeStatisticGetMean.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public double getIntegralForRangeStatistic(final Object statistic) throws Exception {
		return (Double) this.rangeStatisticGetIntegral.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public long getLowWaterMarkForRangeStatistic(final Object statistic) throws Exception {
		return (Long) this.rangeStatisticGetLowWaterMark.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public long getHighWaterMarkForRangeStatistic(final Object statistic) throws Exception {
		return (Long) this.rangeStatisticGetHighWaterMark.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public long getCountForAverageStatistic(final Object statistic) throws Exception {
		return (Long) this.averageStatisticGetCount.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public long getTotalForAverageStatistic(final Object statistic) throws Exception {
		return (Long) this.averageStatisticGetTotal.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public double getMeanForAverageStatistic(final Object statistic) throws Exception {
		// Mean and sum of squares come back as Double; the count, total, minimum and maximum come
		// back as Long.
		return (Double) this.averageStatisticGetMean.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public long getMinForAverageStatistic(final Object statistic) throws Exception {
		return (Long) this.averageStatisticGetMin.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public long getMaxForAverageStatistic(final Object statistic) throws Exception {
		return (Long) this.averageStatisticGetMax.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	public double getSumOfSquaresForAverageStatistic(final Object statistic) throws Exception {
		return (Double) this.averageStatisticGetSumOfSquares.invoke(statistic, Reflection.NO_ARGUMENTS);
	}

	/**
	 * Maps a data type code to the statistic type name that keys supportedStatisticValues, e.g.
	 * TYPE_LOAD (5) gives "BoundedRangeStatistic". Any code without a case, including TYPE_INT (1)
	 * and TYPE_UNDEFINED (-1), throws RuntimeException.
	 */
	public static String getTypeName(final int type) {
		switch (type) {
			case PMIConstants.TYPE_LONG:
				return "CountStatistic";
			case PMIConstants.TYPE_DOUBLE:
				return "DoubleStatistic";
			case PMIConstants.TYPE_STAT:
				return "TimeStatistic";
			case PMIConstants.TYPE_LOAD:
				return "BoundedRangeStatistic";
			case PMIConstants.TYPE_AVGSTAT:
				return "AverageStatistic";
			case PMIConstants.TYPE_RANGE:
				return "RangeStatistic";
			default:
				throw new RuntimeException("Unknown type " + type);
		}
	}

	/**
	 * Describes one readable value: either a known kind, read through a cached handle, or a raw
	 * value name with kind UnknownType, read through a getter looked up by name.
	 */
	public static class StatisticValue {
		private final StatisticValueKind kind;
		private final String valueName;

		/**
		 * A known kind carries no name; getValueName returns null.
		 */
		public StatisticValue(final StatisticValueKind kind) {
			this.kind = kind;
			this.valueName = null;
		}

		/**
		 * A name-only value is always tagged UnknownType, which sends getValue to the lookup by
		 * getter name.
		 */
		public StatisticValue(final String valueName) {
			this.valueName = valueName;
			this.kind = StatisticValueKind.UnknownType;
		}

		public StatisticValueKind getKind() {
			return this.kind;
		}

		public String getValueName() {
			return this.valueName;
		}
	}

	private static enum StatisticValueKind {
		CountStatistic_Count,
		DoubleStatistic_Double,
		BoundaryStatistic_LowerBound,
		BoundaryStatistic_UpperBound,
		TimeStatistic_MinTime,
		TimeStatistic_MaxTime,
		TimeStatistic_TotalTime,
		AverageStatistic_Count,
		AverageStatistic_Total,
		AverageStatistic_Mean,
		AverageStatistic_Min,
		AverageStatistic_Max,
		AverageStatistic_SumOfSquares,
		RangeStatistic_Current,
		RangeStatistic_Mean,
		RangeStatistic_Integral,
		RangeStatistic_LowWaterMark,
		RangeStatistic_HighWaterMark,
		UnknownType,
	}

	/**
	 * Two-level table: statistic type name, then value name, then kind. Keys are compared exactly,
	 * so case matters; the table is written only in the static initializer.
	 */
	private final static Map<String, Map<String, StatisticValueKind>> supportedStatisticValues = new HashMap<String, Map<String, StatisticValueKind>>();

	static {
		Map<String, StatisticValueKind> values;

		values = new HashMap<String, StatisticValueKind>();
		values.put("Count", StatisticValueKind.CountStatistic_Count);
		supportedStatisticValues.put("CountStatistic", values);

		values = new HashMap<String, StatisticValueKind>();
		values.put("Double", StatisticValueKind.DoubleStatistic_Double);
		supportedStatisticValues.put("DoubleStatistic", values);

		values = new HashMap<String, StatisticValueKind>();
		values.put("LowerBound", StatisticValueKind.BoundaryStatistic_LowerBound);
		values.put("UpperBound", StatisticValueKind.BoundaryStatistic_UpperBound);
		supportedStatisticValues.put("BoundaryStatistic", values);

		values = new HashMap<String, StatisticValueKind>();
		values.put("MinTime", StatisticValueKind.TimeStatistic_MinTime);
		values.put("MaxTime", StatisticValueKind.TimeStatistic_MaxTime);
		values.put("TotalTime", StatisticValueKind.TimeStatistic_TotalTime);
		supportedStatisticValues.put("TimeStatistic", values);

		values = new HashMap<String, StatisticValueKind>();
		values.put("Count", StatisticValueKind.AverageStatistic_Count);
		values.put("Total", StatisticValueKind.AverageStatistic_Total);
		values.put("Mean", StatisticValueKind.AverageStatistic_Mean);
		values.put("Min", StatisticValueKind.AverageStatistic_Min);
		values.put("Max", StatisticValueKind.AverageStatistic_Max);
		values.put("SumOfSquares", StatisticValueKind.AverageStatistic_SumOfSquares);
		supportedStatisticValues.put("AverageStatistic", values);

		values = new HashMap<String, StatisticValueKind>();
		values.put("Current", StatisticValueKind.RangeStatistic_Current);
		values.put("Mean", StatisticValueKind.RangeStatistic_Mean);
		values.put("Integral", StatisticValueKind.RangeStatistic_Integral);
		values.put("LowWaterMark", StatisticValueKind.RangeStatistic_LowWaterMark);
		values.put("HighWaterMark", StatisticValueKind.RangeStatistic_HighWaterMark);
		supportedStatisticValues.put("RangeStatistic", values);

		// BoundedRangeStatistic combines the boundary and range entries and reuses their kinds, so
		// "LowerBound" on such a statistic calls the boundary getter and "Mean" calls the range
		// getter.
		values = new HashMap<String, StatisticValueKind>();
		values.put("LowerBound", StatisticValueKind.BoundaryStatistic_LowerBound);
		values.put("UpperBound", StatisticValueKind.BoundaryStatistic_UpperBound);
		values.put("Current", StatisticValueKind.RangeStatistic_Current);
		values.put("Mean", StatisticValueKind.RangeStatistic_Mean);
		values.put("Integral", StatisticValueKind.RangeStatistic_Integral);
		values.put("LowWaterMark", StatisticValueKind.RangeStatistic_LowWaterMark);
		values.put("HighWaterMark", StatisticValueKind.RangeStatistic_HighWaterMark);
		supportedStatisticValues.put("BoundedRangeStatistic", values);
	}

	/**
	 * Three outcomes. A null or empty type gives a name-only value that is not checked against the
	 * table, e.g. ("", "Foo") gives UnknownType with name Foo. A known type with a known name
	 * gives its kind, e.g. ("TimeStatistic", "MaxTime") gives TimeStatistic_MaxTime. Any other
	 * pair, such as ("TimeStatistic", "Foo") or ("Timer", "MaxTime"), gives null.
	 */
	public static StatisticValue getStatisticValue(final String statisticType, final String valueName) {
		if (StringUtils.isNullOrEmpty(statisticType)) {
			return new StatisticValue(valueName);
		}

		final Map<String, StatisticValueKind> kinds = supportedStatisticValues.get(statisticType);
		if (kinds != null) {
			final StatisticValueKind kind = kinds.get(valueName);
			if (kind != null) {
				return new StatisticValue(kind);
			}
		}

		return null;
	}

	/**
	 * Dispatches on the kind to the matching typed reader and boxes its long or double into a
	 * Number. The kind must match the statistic's real class, since each reader invokes a handle
	 * bound to one statistic interface.
	 */
	public Number getValue(final Object statistic, final StatisticValue value) throws Exception {
		switch (value.getKind()) {
			case CountStatistic_Count:
				return getCountForCountStatistic(statistic);
			case DoubleStatistic_Double:
				return getDoubleForDoubleStatistic(statistic);
			case BoundaryStatistic_LowerBound:
				return getLowerBoundForBoundaryStatistic(statistic);
			case BoundaryStatistic_UpperBound:
				return getUpperBoundForBoundaryStatistic(statistic);
			case TimeStatistic_MinTime:
				return getMinTimeForTimeStatistic(statistic);
			case TimeStatistic_MaxTime:
				return getMaxTimeForTimeStatistic(statistic);
			case TimeStatistic_TotalTime:
				return getTotalTimeForTimeStatistic(statistic);
			case AverageStatistic_Count:
				return getCountForAverageStatistic(statistic);
			case AverageStatistic_Total:
				return getTotalForAverageStatistic(statistic);
			case AverageStatistic_Mean:
				return getMeanForAverageStatistic(statistic);
			case AverageStatistic_Min:
				return getMinForAverageStatistic(statistic);
			case AverageStatistic_Max:
				return getMaxForAverageStatistic(statistic);
			case AverageStatistic_SumOfSquares:
				return getSumOfSquaresForAverageStatistic(statistic);
			case RangeStatistic_Current:
				return getCurrentForRangeStatistic(statistic);
			case RangeStatistic_Mean:
				return getMeanForRangeStatistic(statistic);
			case RangeStatistic_Integral:
				return getIntegralForRangeStatistic(statistic);
			case RangeStatistic_LowWaterMark:
				return getLowWaterMarkForRangeStatistic(statistic);
			case RangeStatistic_HighWaterMark:
				return getHighWaterMarkForRangeStatistic(statistic);
			case UnknownType:
				// Name-only values skip the cached handles and go through a getter built from the
				// name.
				return getValueByName(statistic, value.getValueName());
			default:
				return null;
		}
	}

	/**
	 * Builds the getter name by prefixing "get", so "Foo" becomes "getFoo", and invokes it through
	 * the metrics sensor's reflective invoker; the result is returned only when it is a Number,
	 * otherwise null.
	 */
	private static Number getValueByName(final Object statistic, final String valueName) {
		final String getter = "get" + valueName;

		final Object result = MetricsSensor.get().getReflectiveInvoker().invokeGetter(Object.class, statistic, getter);
		if (result instanceof Number) {
			return (Number) result;
		}

		return null;
	}

	/**
	 * Resolves a statistic name to its numeric data id. The stats type string is split on commas
	 * and each part's module config is tried in order, and the first id other than -1 wins. A
	 * failure for one part is logged at WARNING and the next part is tried. If no part yields an
	 * id, the config named by the first path element is used, and -1 is returned when that config
	 * is missing or its lookup throws.
	 */
	public static int getStatisticId(final PmiHelper pmi,
		final String[] modulePath,
		final Object stats,
		final String statisticName) throws Exception {

		// This call is outside any try block, so a failure reading the stats type propagates to
		// the caller.
		final String statsTypeStr = pmi.getStatsTypeFromStats(stats);

		final String[] statsTypes = StringUtils.split(statsTypeStr, ',');

		for (final String statsType : statsTypes) {
			try {
				final Object moduleConfig = pmi.getConfig(statsType);
				if (moduleConfig == null) {
					continue;
				}

				final int statisticId = pmi.getDataIdFromModuleInfo(moduleConfig, statisticName);
				// -1 is treated as "not defined in this config", so the loop moves on to the next
				// type instead of returning it.
				if (statisticId == -1) {
					continue;
				}

				return statisticId;
			} catch (final Exception e) {
				MetricsSensor.get().logException(Logger.LogLevel.WARNING, "Could not get statistic id '" + statisticName + "' for type '" + statsType + "'", e);
			}
		}

		try {
			// modulePath must have at least one element; its first element names the fallback
			// config.
			final Object moduleConfig = pmi.getConfig(modulePath[0]);
			if (moduleConfig == null) {
				return -1;
			}

			// The fallback result is returned as it is, so it may itself be -1.
			return pmi.getDataIdFromModuleInfo(moduleConfig, statisticName);
		} catch (final Exception e) {
			MetricsSensor.get().logException(Logger.LogLevel.WARNING, "Could not get statistic id '" + statisticName + "' for fallback type '" + modulePath[0] + "'", e);
			return -1;
		}
	}

}
