/*
 * Gives providers a write interface bound to one hive. Each method checks its paths and forwards
 * them with the hive's integer handle to whatever ConfigSingleton holds at call time, so the
 * singleton must be set before providers are notified.
 */
package com.dynatrace.agent.config.core;

import com.dynatrace.agent.util.ArgUtils;

public class ConfigMapper {
	private final ConfigHiveHandle hive;

	/**
	 * Package-private, so mappers are created only inside this package, as
	 * ConfigHub.notifyProviders does per notification.
	 */
	ConfigMapper(ConfigHiveHandle hive) {
		this.hive = ArgUtils.requireNonNull(hive, "hive");
	}

	/**
	 * The source is given as a node reference, and its hive, node and path are forwarded, so the
	 * source may lie in another hive than the destination.
	 */
	public void setComplex(String destPath, ConfigNodeReference nodeRef) {
		ConfigSingleton.get().setComplex(
				hive.getHandle(), ArgUtils.requireNonNull(destPath, "destPath"),
				nodeRef.getHive(), nodeRef.getNode(), nodeRef.getPath());
	}

	public void mapNumberWithDefault(String destPath, String sourcePath, long defaultValue) {
		ConfigSingleton.get().mapNumberWithDefault(
				hive.getHandle(), ArgUtils.requireNonNull(destPath, "destPath"),
				ArgUtils.requireNonNull(sourcePath, "sourcePath"), defaultValue);
	}

	public void mapBoolWithDefault(String destPath, String sourcePath, boolean defaultValue) {
		ConfigSingleton.get().mapBoolWithDefault(
				hive.getHandle(), ArgUtils.requireNonNull(destPath, "destPath"),
				ArgUtils.requireNonNull(sourcePath, "sourcePath"), defaultValue);
	}

	/**
	 * Unlike the number and bool variants, whose defaults are primitives, the string default is
	 * checked as well.
	 */
	public void mapStringWithDefault(String destPath, String sourcePath, String defaultValue) {
		ConfigSingleton.get().mapStringWithDefault(
				hive.getHandle(), ArgUtils.requireNonNull(destPath, "destPath"),
				ArgUtils.requireNonNull(sourcePath, "sourcePath"),
				ArgUtils.requireNonNull(defaultValue, "defaultValue"));
	}

	/**
	 * Uses one path for source and destination: mapNumberWithDefault("a", 5) forwards destPath
	 * "a", sourcePath "a" and default 5.
	 */
	public void mapNumberWithDefault(String destPathAndSourcePath, long defaultValue) {
		mapNumberWithDefault(destPathAndSourcePath, destPathAndSourcePath, defaultValue);
	}

	public void mapBoolWithDefault(String destPathAndSourcePath, boolean defaultValue) {
		mapBoolWithDefault(destPathAndSourcePath, destPathAndSourcePath, defaultValue);
	}

	public void mapStringWithDefault(String destPathAndSourcePath, String defaultValue) {
		mapStringWithDefault(destPathAndSourcePath, destPathAndSourcePath, defaultValue);
	}
}
