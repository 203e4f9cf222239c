/*
 * Keeps a static per-hive registry of config providers and listeners, and sends out the two
 * notifications that arrive as integer hive handles. notifyProviders gives each provider of the
 * hive a mapper that writes into that hive, plus a reference to the hive's current source.
 * notifyListeners gives each listener a reference to the hive's current config. An object takes
 * part only in notifications that happen after it registers. No code here removes entries, so
 * registered objects stay reachable for as long as this class is loaded.
 */
package com.dynatrace.agent.config.core;

import com.dynatrace.agent.CalledByNativeAgent;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@GraalNativeInitializeAtBuildTime
@SuppressWarnings({ "java:S1192", "java:S1244", "java:S3740" })
public class ConfigHub {
	private static class ConfigKeyData {
		private final List<ConfigProvider> providers;
		private final List<ConfigListener> listeners;

		private ConfigKeyData() {
			// Copy-on-write lists let registration run during a notification: the loop walks a
			// snapshot, so an object added mid-loop is first called on the next notification.
			this.providers = new CopyOnWriteArrayList<>();
			this.listeners = new CopyOnWriteArrayList<>();
		}
	}

	private static class ConfigData {
		private final Map<ConfigHiveHandle, ConfigKeyData> keyData;

		private ConfigData() {
			keyData = new EnumMap<>(ConfigHiveHandle.class);
			// Both hives are entered up front, so keyData.get never returns null for a
			// ConfigHiveHandle constant and registration needs no lazy creation.
			keyData.put(ConfigHiveHandle.RuntimeConfig, new ConfigKeyData());
			keyData.put(ConfigHiveHandle.UemConfig, new ConfigKeyData());
		}
	}

	private static final ConfigData DATA = new ConfigData();

	public static void registerProvider(ConfigHiveHandle hive, ConfigProvider provider) {
		DATA.keyData.get(hive).providers.add(provider);
	}

	public static void registerListener(ConfigHiveHandle hive, ConfigListener listener) {
		DATA.keyData.get(hive).listeners.add(listener);
	}

	@CalledByNativeAgent
	public static void notifyProviders(int hiveHandle) {
		ConfigHiveHandle hive = ConfigHiveHandle.from(hiveHandle);
		ConfigMapper mapper = new ConfigMapper(hive);
		// One mapper and one source reference, rooted at path "", are built per call and shared by
		// every provider in the loop.
		ConfigNodeReference currentSource = ConfigNodeReference.createForCurrentSource(hive);

		for (ConfigProvider provider : DATA.keyData.get(hive).providers) {
			provider.onCreateConfig(mapper, currentSource);
		}
	}

	@CalledByNativeAgent
	public static void notifyListeners(int hiveHandle) {
		ConfigHiveHandle hive = ConfigHiveHandle.from(hiveHandle);
		// Every listener receives the same root reference to the config node of this hive.
		ConfigNodeReference currentConfig = ConfigNodeReference.createForCurrentConfig(hive);

		for (ConfigListener listener : DATA.keyData.get(hive).listeners) {
			listener.onConfigChanged(currentConfig);
		}
	}
}
