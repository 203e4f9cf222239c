package com.dynatrace.agent.util.memorydump;

import com.dynatrace.agent.Logger;

import java.io.File;

public abstract class HeapDumpHandler {

	/**
	 * Create a heapdump with the specified path.
	 *
	 * @param targetFilePath The path of the dump file.
	 * @param live Whether only live objects should be dumped.
	 * @throws MemoryDumpException If an error occurs while creating the dump file.
	 */
	public abstract void dumpHeap(String targetFilePath, boolean live) throws MemoryDumpException;

	/**
	 * Failures are only logged, so callers can rethrow their original exception without it being
	 * masked.
	 */
	static void silentlyDeleteFile(String fileName) {
		File toDelete = new File(fileName);

		if (!toDelete.exists()) {
			return;
		}

		try {
			if (!toDelete.delete()) {
				Logger.log(Logger.LogLevel.INFO, "agent     ",
						"Failed to delete file \"" + fileName + "\"");
			}
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.INFO,
					"agent     ",
					"Exception occured while trying to delete file \"" + fileName + "\", message=" + e.getMessage());
		}
	}

}
