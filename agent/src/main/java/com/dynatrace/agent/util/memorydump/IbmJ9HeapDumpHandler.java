/*
 * Creates a heap dump by invoking a reflected method with the target path; the live flag is not
 * passed on. Any failure deletes a partial file and is rethrown as MemoryDumpException.
 */
package com.dynatrace.agent.util.memorydump;

import com.dynatrace.agent.Logger;

import java.lang.reflect.Method;

public class IbmJ9HeapDumpHandler extends HeapDumpHandler {

	private final Method dumpMethod;

	public IbmJ9HeapDumpHandler(Method dumpMethod) {
		this.dumpMethod = dumpMethod;
	}

	@Override
	public void dumpHeap(String targetFilePath, boolean live) throws MemoryDumpException {

		try {
			// Invoked with a null target, so the method must be static; it returns the path it
			// actually wrote to.
			String actualTargetPath = (String) dumpMethod.invoke(null, targetFilePath);

			if (!targetFilePath.equals(actualTargetPath)) {
				Logger.log(Logger.LogLevel.INFO, "agent     ",
						"Actual dump target (" + actualTargetPath + ") differs from set target: " + targetFilePath);
			}

		} catch (Exception e) {

			silentlyDeleteFile(targetFilePath);
			throw new MemoryDumpException(e);
		}
	}

}
