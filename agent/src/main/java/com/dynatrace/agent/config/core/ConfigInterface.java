/*
 * Declares the backing store that every config read and write goes through, installed via
 * ConfigSingleton. Reads address a value by hive handle, node handle and path. Children of a path
 * are listed by count and then by index. The set and map methods write into a destination path of
 * a hive.
 */
package com.dynatrace.agent.config.core;

public interface ConfigInterface {
	boolean getValueBool(int hive, int node, String path);

	long getValueNumber(int hive, int node, String path);

	String getValueString(int hive, int node, String path);

	long getChildCount(int hive, int node, String path);

	String getChildName(int hive, int node, String path, long index);

	void setComplex(int hive, String destPath, int sourceHive, int sourceNode, String sourcePath);

	void mapNumberWithDefault(int hive, String destPath, String sourcePath, long defaultValue);

	void mapBoolWithDefault(int hive, String destPath, String sourcePath, boolean defaultValue);

	void mapStringWithDefault(int hive, String destPath, String sourcePath, String defaultValue);

	void recycle();
}
