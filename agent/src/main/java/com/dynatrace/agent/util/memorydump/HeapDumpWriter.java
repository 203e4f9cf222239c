/*
 * Writes one heap dump on a worker thread and reports how it went. run calls createHeapDump, which
 * checks the target directory and file, hands the canonical path to the HeapDumpHandler and turns
 * each outcome, including exceptions, into a message string. run then passes that message to
 * Agent.reportHeapDumpFinished in a finally block, so a report is made even when something
 * escapes.
 */
package com.dynatrace.agent.util.memorydump;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;

import java.io.File;

public final class HeapDumpWriter implements Runnable {

	private final HeapDumpHandler memoryDumpHandler;
	private final String targetDirectory;
	private final String targetFileName;

	private final boolean live;

	public HeapDumpWriter(HeapDumpHandler memoryDumpHandler,
						  String targetDirectory,
						  String targetFileName,
						  boolean live) {
		this.memoryDumpHandler = memoryDumpHandler;
		this.targetDirectory = targetDirectory;
		this.targetFileName = targetFileName;
		this.live = live;
	}

	@Override
	public void run() {
		// This value is reported only if createHeapDump throws rather than returns, since it
		// already catches Exception itself.
		String message = "FAILED";
		try {

			message = createHeapDump();
		} finally {
			Agent.reportHeapDumpFinished(message);
		}
	}

	private String createHeapDump() {
		if (targetDirectory == null) {
			String message = "Dumping heap into failed, as no targetDirectory specified.";
			Logger.log(Logger.LogLevel.INFO, "agent     ", message);
			return message;
		}

		File directory = new File(targetDirectory);
		if (!directory.exists()) {
			Logger.log(Logger.LogLevel.WARNING, "agent     ",
					"Destination directory " + targetDirectory + " does not exist.");

			return "Directory \"" + targetDirectory + "\" does not exist";
		}

		try {
			File targetFile = new File(directory, targetFileName);
			String dumpFileName = targetFile.getCanonicalPath();

			// An existing file ends the request with a message instead of being overwritten.
			if (targetFile.exists()) {
				String message = "Failed as target file " + dumpFileName + " exists.";
				Logger.log(Logger.LogLevel.INFO, "agent     ", message);
				return message;
			}

			Logger.log(Logger.LogLevel.INFO, "agent     ",
					"Dumping heap into " + dumpFileName + ", live=" + live);

			memoryDumpHandler.dumpHeap(dumpFileName, live);
			Logger.log(Logger.LogLevel.INFO, "agent     ",
					"Memory dump created bytes=" + targetFile.length());
			return "OK";
		} catch (Exception e) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "agent     ",
					"Exception occurred while creating heap dump", e);

			// Any exception, including a MemoryDumpException from the handler, becomes a failure
			// message here, so run never sees it.
			return "Failed by exception " + e.getMessage();
		}
	}
}
