package com.dynatrace.agent.util.memorydump;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

/**
 * Provides heap dump functionality.
 */
public final class HeapDumpUtil {

	/**
	 * Requests a memory dump.
	 *
	 * @param fileName The name of the memory dump file to create in targetDirectory.
	 * @return "OK" if asynchronous creation of memory dump was initiated, a failure message otherwise.
	 */
	public static String dumpHeapAsAsync(String targetDirectory, String fileName, boolean forceGC) {

		// The debug flag wins over any request, before the file name is even checked.
		if (DebugFlags.debugDisableMemoryDumpJava) {
			Logger.log(Logger.LogLevel.INFO, "agent     ",
					"Won't execute memory dump request, as disabled via debugflag.");

			return "Please disable debugDisableMemoryDumpJava to allow collecting memory dumps";
		}

		StringBuilder failureMessageBuilder = new StringBuilder();
		HeapDumpHandler handler = HeapDumpHandlerFactory.getHeapDumpHandler(failureMessageBuilder, fileName);
		if (handler == null) {
			return failureMessageBuilder.toString();
		}

		HeapDumpWriter writer = new HeapDumpWriter(handler, targetDirectory, fileName, forceGC);
		// The dump runs on its own thread; this method only reports whether it was started, the
		// outcome arrives through Agent.reportHeapDumpFinished.
		Thread workerThread = new Thread(writer, "oneagent memorydump");
		workerThread.start();

		return "OK";
	}

}
