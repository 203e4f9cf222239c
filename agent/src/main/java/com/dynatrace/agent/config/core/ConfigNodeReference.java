/*
 * Addresses one spot in the config store as a hive handle, a node handle and a path, and reads
 * values and children there through ConfigSingleton. Instances are immutable. The two factories
 * root a reference at path "" of a hive's config or source node, and getChild and forEachChild
 * derive deeper references by combining paths with ConfigPath.combine. Hive and node never change
 * along the way. Each read queries the store at the time of the call, so a reference stays valid
 * across config changes and reads whatever the store holds then.
 */
package com.dynatrace.agent.config.core;

import com.dynatrace.agent.config.util.ConfigPath;
import com.dynatrace.agent.util.ArgUtils;

public class ConfigNodeReference {
	private final int hive;
	private final int node;
	private final String path;

	private ConfigNodeReference(int hive, int node, String path) {
		this.hive = hive;
		this.node = node;
		// Path must be non-null because every read and every combine uses it; the root is the
		// empty string, not null.
		this.path = ArgUtils.requireNonNull(path, "path");
	}

	static ConfigNodeReference createForCurrentConfig(ConfigHiveHandle hive) {
		return new ConfigNodeReference(hive.getHandle(), ConfigNodeHandle.Config.getHandle(), "");
	}

	static ConfigNodeReference createForCurrentSource(ConfigHiveHandle hive) {
		return new ConfigNodeReference(hive.getHandle(), ConfigNodeHandle.Source.getHandle(), "");
	}

	public int getHive() {
		return hive;
	}

	public int getNode() {
		return node;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Reads the value at the subpath relative to this reference without creating a child
	 * reference.
	 */
	public boolean getValueBool(String subpath) {
		String actualPath = ConfigPath.combine(path, subpath);
		return ConfigSingleton.get().getValueBool(hive, node, actualPath);
	}

	public boolean getValueBool() {
		return ConfigSingleton.get().getValueBool(hive, node, path);
	}

	public long getValueNumber(String subpath) {
		String actualPath = ConfigPath.combine(path, subpath);
		return ConfigSingleton.get().getValueNumber(hive, node, actualPath);
	}

	public long getValueNumber() {
		return ConfigSingleton.get().getValueNumber(hive, node, path);
	}

	public String getValueString(String subpath) {
		String actualPath = ConfigPath.combine(path, subpath);
		return ConfigSingleton.get().getValueString(hive, node, actualPath);
	}

	/**
	 * Builds the reference without asking the store, so it is returned even if no child of that
	 * name exists; use hasChild to test.
	 */
	public ConfigNodeReference getChild(String childName) {
		String childPath = ConfigPath.combine(path, childName);
		return new ConfigNodeReference(hive, node, childPath);
	}

	/**
	 * Takes the bare child name, as getChild does, and compares the combined paths.
	 */
	public boolean hasChild(String childName) {
		// Queries the store once for the count, then once per index for the name. A count of 0
		// skips the loop and returns false.
		long count = ConfigSingleton.get().getChildCount(hive, node, path);

		for (long i = 0; i < count; i++) {
			String candidateChildName = ConfigPath.combine(path, ConfigSingleton.get().getChildName(hive, node, path, i));
			if (candidateChildName.contentEquals(ConfigPath.combine(path, childName))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Each child is handed over with its bare name and a reference at the combined path, in the
	 * store's index order.
	 */
	public void forEachChild(ConfigNodeConsumer consumer) {
		long count = ConfigSingleton.get().getChildCount(hive, node, path);
		for (long i = 0; i < count; i++) {
			String name = ConfigSingleton.get().getChildName(hive, node, path, i);
			consumer.accept(name, new ConfigNodeReference(hive, node, ConfigPath.combine(path, name)));
		}
	}

	public String getValueString() {
		return ConfigSingleton.get().getValueString(hive, node, path);
	}

	/**
	 * Receives the bare child name alongside its reference, so callers need not split the combined
	 * path.
	 */
	public interface ConfigNodeConsumer {
		void accept(String name, ConfigNodeReference nodeReference);
	}
}
