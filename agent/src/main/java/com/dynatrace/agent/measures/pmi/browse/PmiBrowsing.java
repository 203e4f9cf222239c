/*
 * Builds a catalogue of the PMI modules and statistics available in the running process for the
 * native agent. Module types are read from the PMI configs and keyed by uid, and types whose
 * statistics carry sub-module names are also split into "uid#" and "uid#sub" entries. Each stat
 * member is then matched to those types through its comma-separated type string. The result holds
 * the types actually seen, indexed by a dense id, plus the modules that refer to them by those
 * ids, truncated at maxModules.
 */
package com.dynatrace.agent.measures.pmi.browse;

import com.dynatrace.agent.CalledByNativeAgent;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.measures.pmi.AdaptContextClassLoader;
import com.dynatrace.agent.measures.pmi.PmiHelper;
import com.dynatrace.agent.measures.pmi.PmiHelper.PMIConstants;
import com.dynatrace.agent.measures.pmi.PmiMetricsProvider;
import com.dynatrace.agent.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used to retrieve the available statistics of the PMI subsystem for a live agent.
 *
 */
public final class PmiBrowsing {

	/**
	 * Returns a result with code 3 and null arrays when no PmiHelper is available. Otherwise the
	 * work runs between creating and closing an AdaptContextClassLoader, and the finally block
	 * closes it even when an exception propagates.
	 */
	@CalledByNativeAgent
	public static PmiBrowsingResult getModules(int maxModules) throws Exception {
		PmiHelper pmi = PmiMetricsProvider.getPmiHelper();
		if (pmi == null) {
			return new PmiBrowsingResult(3, null, null);
		}
		AdaptContextClassLoader adaptContextClassLoader = new AdaptContextClassLoader();
		try {
			return getModulesInternal(pmi, maxModules);
		} finally {
			adaptContextClassLoader.close();
		}
	}

	private static PmiBrowsingResult getModulesInternal(PmiHelper pmi, int maxModules) throws Exception {
		int errorCode = Constants.METRIC_BROWSING_ERROR_CODE_SUCCESS;
		Map<String, PmiModuleTypeDescriptor> availableModuleTypes = getAvailableModuleTypes(pmi);
		List<PmiModuleTypeDescriptor> seenModuleTypes = new ArrayList<PmiModuleTypeDescriptor>();
		List<PmiModuleDescriptor> seenModules = new ArrayList<PmiModuleDescriptor>();

		// Gives each module type name a dense id in first-seen order, using the map size as the
		// next id. seenModuleTypes is appended in the same step, so an id is the index of its type
		// in the returned array. For example, a module with "A,B" gives A=0 and B=1, and a later
		// module with "B,C" reuses 1 and gives C=2.
		Map<String, Integer> seenModuleMap = new HashMap<String, Integer>();
		Object[] statDescriptors = pmi.listAllStatMembers();
		for (Object statDescriptor : statDescriptors) {
			Object stats = pmi.getStatsObject(statDescriptor);
			if (stats == null) {
				continue;
			}
			String moduleTypeNamesStr = pmi.getStatsTypeFromStats(stats);
			if (moduleTypeNamesStr == null) {
				continue;
			}
			List<Integer> moduleTypeIds = new ArrayList<Integer>();
			// A stats object can belong to several module types, listed comma-separated.
			String[] moduleTypeNames = StringUtils.split(moduleTypeNamesStr, ',');
			for (String moduleTypeName : moduleTypeNames) {
				PmiModuleTypeDescriptor moduleType = availableModuleTypes.get(moduleTypeName);
				// Names absent from the available types (unsupported statistics only, or unknown
				// uid) are logged and skipped without using an id.
				if (moduleType == null) {
					Logger.logDebug("metrics   ", moduleTypeName + " not found");
					continue;
				}
				Integer moduleTypeId = seenModuleMap.get(moduleTypeName);
				if (moduleTypeId == null) {
					moduleTypeId = Integer.valueOf(seenModuleMap.size());
					seenModuleMap.put(moduleTypeName, moduleTypeId);
					seenModuleTypes.add(moduleType);
				}
				moduleTypeIds.add(moduleTypeId);
			}
			int[] moduleTypeIdsArr = new int[moduleTypeIds.size()];
			for (int i = 0; i < moduleTypeIdsArr.length; i++) {
				moduleTypeIdsArr[i] = moduleTypeIds.get(i).intValue();
			}
			// Modules with no known type are left out entirely, and only these additions count
			// toward maxModules.
			if (!moduleTypeIds.isEmpty()) {
				String[] path = pmi.getPathFromDescriptor(statDescriptor);
				seenModules.add(new PmiModuleDescriptor(path, moduleTypeIdsArr));
				// The scan stops and the code becomes truncated as soon as the list reaches
				// maxModules. With maxModules zero or negative the equality never holds, so no
				// limit applies.
				if (seenModules.size() == maxModules) {
					errorCode = Constants.METRIC_BROWSING_ERROR_CODE_DATA_TRUNCATED;
					break;
				}
			}
		}
		PmiModuleTypeDescriptor[] typeDescriptors = seenModuleTypes.toArray(new PmiModuleTypeDescriptor[seenModuleTypes.size()]);
		PmiModuleDescriptor[] moduleDescriptors = seenModules.toArray(new PmiModuleDescriptor[seenModules.size()]);
		return new PmiBrowsingResult(errorCode, typeDescriptors, moduleDescriptors);
	}

	/**
	 * Returns a map with configured PMI modules as values and the module-uid as a key.
	 * 
	 * @param pmi
	 *            pmiHelper
	 * @return map of available modules
	 * @throws Exception
	 */
	private static Map<String, PmiModuleTypeDescriptor> getAvailableModuleTypes(PmiHelper pmi) throws Exception {
		// Statistics whose PMI type getStatisticType cannot map are dropped, and a config left
		// with no statistics gets no entry. The uid is the key that the stats type strings are
		// looked up against.
		Map<String, PmiModuleTypeDescriptor> allModuleTypes = new HashMap<String, PmiModuleTypeDescriptor>();

		Object[] configs = pmi.getConfigs();
		for (Object config : configs) {
			String moduleName = pmi.getShortNameFromModuleInfo(config);
			String moduleUid = pmi.getUidFromModuleInfo(config);
			List<PmiStatisticDescriptor> statisticsList = new ArrayList<PmiStatisticDescriptor>();
			Object[] statistics = pmi.listAllDataFromModuleInfo(config);
			for (Object statistic : statistics) {
				int type = pmi.getTypeFromDataInfo(statistic);
				PmiStatisticType statType = getStatisticType(type);
				if (statType == null) {
					continue;
				}
				String statisticName = pmi.getNameFromDataInfo(statistic);
				String statisticSubModuleName = pmi.getSubModuleNameFromDataInfo(statistic);
				statisticsList.add(new PmiStatisticDescriptor(statisticName, statisticSubModuleName, statType));
			}
			if (!statisticsList.isEmpty()) {
				allModuleTypes.put(moduleUid, new PmiModuleTypeDescriptor(moduleName, statisticsList.toArray(new PmiStatisticDescriptor[statisticsList.size()])));
			}
		}
		// Must run after all configs are collected, because it derives the sub-module entries from
		// the finished map.
		addSpecialModules(allModuleTypes);
		return allModuleTypes;
	}

	/**
	 * Adds modules for root and submodules.
	 * e.g ServletSessionsModule# for root statistics
	 * and ServletSessionsModule#MetricsModule for submodule statistics
	 *
	 * @param allModuleTypes
	 *            map of available modules
	 */
	private static void addSpecialModules(Map<String, PmiModuleTypeDescriptor> allModuleTypes) {
		// First store the entries in a temp list to be able to add to the map at the same time
		List<Map.Entry<String, PmiModuleTypeDescriptor>> entries = new ArrayList<Map.Entry<String, PmiModuleTypeDescriptor>>(allModuleTypes.entrySet());

		for (Map.Entry<String, PmiModuleTypeDescriptor> moduleEntry : entries) {
			String moduleUid = moduleEntry.getKey();
			PmiModuleTypeDescriptor module = moduleEntry.getValue();

			// Statistics with a sub-module name are grouped by that name, and those without go to
			// the root list.
			Map<String, List<PmiStatisticDescriptor>> subModules = new HashMap<String, List<PmiStatisticDescriptor>>();
			List<PmiStatisticDescriptor> rootModuleStatistics = new ArrayList<PmiStatisticDescriptor>();

			for (PmiStatisticDescriptor statistic : module.getStatistics()) {

				String subModuleName = statistic.getSubModuleName();
				if (subModuleName != null) {
					List<PmiStatisticDescriptor> subModuleStatistics = subModules.get(subModuleName);
					if (subModuleStatistics == null) {
						subModuleStatistics = new ArrayList<PmiStatisticDescriptor>();
						subModules.put(subModuleName, subModuleStatistics);
					}
					subModuleStatistics.add(statistic);
				} else {
					rootModuleStatistics.add(statistic);
				}
			}

			// Derived entries are added only when at least one sub-module exists. The "uid#"
			// collector is added only when root statistics exist as well. For example, uid X with
			// a (no sub-module) and b (sub-module M) gains "X#" [a] and "X#M" [b], while X keeps
			// both statistics.
			if (!subModules.isEmpty()) {
				if (!rootModuleStatistics.isEmpty()) {
					// add collector module for general statistics
					String rootModuleUid = moduleUid + "#";
					// An existing key is never overwritten, so a real config uid of that form
					// keeps its own descriptor.
					if (!allModuleTypes.containsKey(rootModuleUid)) {
						allModuleTypes.put(rootModuleUid, new PmiModuleTypeDescriptor(module.getName() + '#', rootModuleStatistics.toArray(new PmiStatisticDescriptor[rootModuleStatistics.size()])));
					}
				}
				for (Map.Entry<String, List<PmiStatisticDescriptor>> entry : subModules.entrySet()) {
					String subModuleName = entry.getKey();
					List<PmiStatisticDescriptor> subModuleStatistics = entry.getValue();
					String subModuleUid = moduleUid + '#' + subModuleName;
					if (!allModuleTypes.containsKey(subModuleUid)) {
						allModuleTypes.put(subModuleUid, new PmiModuleTypeDescriptor(module.getName() + '#' + subModuleName,
							subModuleStatistics.toArray(new PmiStatisticDescriptor[subModuleStatistics.size()])));
					}
				}
			}
		}

	}

	/**
	 * Converts a PMI data type constant to the browse enum. Any other constant returns null, which
	 * makes the caller drop the statistic, so Unknown never comes out of this mapping.
	 */
	private static PmiStatisticType getStatisticType(int type) {
		switch (type) {
			case PMIConstants.TYPE_LONG:
				return PmiStatisticType.CountStatistic;
			case PMIConstants.TYPE_DOUBLE:
				return PmiStatisticType.DoubleStatistic;
			case PMIConstants.TYPE_STAT:
				return PmiStatisticType.TimeStatistic;
			case PMIConstants.TYPE_LOAD:
				return PmiStatisticType.BoundedRangeStatistic;
			case PMIConstants.TYPE_AVGSTAT:
				return PmiStatisticType.AverageStatistic;
			case PMIConstants.TYPE_RANGE:
				return PmiStatisticType.RangeStatistic;
			default:
				return null;
		}
	}

}
