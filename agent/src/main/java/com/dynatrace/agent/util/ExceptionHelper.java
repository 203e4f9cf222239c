package com.dynatrace.agent.util;

import com.dynatrace.agent.Agent;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Utility functions dealing with {@link Throwable} handling.
 *
 */
public final class ExceptionHelper {
	
	private ExceptionHelper() {
	}
	
	/**
	 * Dumps the hierarchy of the given exception in short format.
	 * 
	 * Only exceptions and causes (recursively) are considered. Suppressed exceptions are ignored.
	 * The maximum number of exceptions that are dumped is 5.
	 * 
	 * @param throwable the exception to format
	 * @return the string representation of the exception.
	 */
	public static String getMessage(Throwable throwable) {
		if (throwable == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int c = 0;
		// Stops after five throwables, which also bounds cyclic cause chains.
		while (throwable != null && c++ < 5) {
			if (sb.length() > 0) {		
				sb.append(" caused by ");
			}
			String msg = throwable.getMessage();
			String clazz = throwable.getClass().getName();
			if (msg == null) {
				sb.append(clazz);
			} else {
				sb.append(clazz).append("[").append(msg).append("]");
			}
			throwable = throwable.getCause();
		}
		return sb.toString();
	}
	
	/**
	 * Returns the same as dumping the stack trace to a string.
	 * 
	 * @param throwable the exception to dump
	 * @return the string representation of the provided exception
	 */
	public static String stackTraceToString(final Throwable throwable) {
		if (throwable == null) {
			return "";
		}
		try {
			StringWriter stringWriter = new StringWriter(1024);
			// Forces '\n' line ends instead of the platform separator.
			PrintWriter printWriter = new LFPrintWriter(stringWriter);
			throwable.printStackTrace(printWriter);
			printWriter.flush();
			return stringWriter.toString();
		} catch (Exception e) {
			return "Internal error in stackTraceToString";
		}
	}
	
	/**
	 * Throws NullPointerException for a null throwable, unlike the one-argument overload.
	 */
	public static String stackTraceToString(final Throwable t, final int maxNumFrames) {
		StringBuilder sb = new StringBuilder();
		sb.append("Exception Message: ").append(t.getMessage()).append("\n");
		StackTraceElement[] stack = t.getStackTrace();
		for (int i = 0; i < maxNumFrames && i < stack.length; ++i) {
			sb.append(stack[i]);
			sb.append('\n');
		}
		return sb.toString();
	}
	
	private static class DummyException extends Exception {}
	
	public static String getBacktrace() {
		return getBacktrace(1);
	}
	
	public static String getBacktrace(int skip) {
		final Exception e = new DummyException();
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stackTrace = e.getStackTrace();
		sb.append("Current backtrace:");
		if (stackTrace != null) {
			// Index 0 is this method, so skipping 1 + skip frames starts at the caller; the
			// no-argument overload also skips itself.
			for (int i = 1 + skip; i < stackTrace.length; i++) {
				sb.append("\n");
				sb.append("\tat ").append(stackTrace[i]);
			}
		} else {
			sb.append("\n");
			sb.append("Backtrace unavailable");
		}
		return sb.toString();		
	}
	
	public static String getBacktraceNonAgent() {
		return getBacktraceNonAgent(0);
	}
	
	public static String getBacktraceNonAgent(int skip) {
		final Exception e = new DummyException();
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stackTrace = e.getStackTrace();
		sb.append("Current backtrace:");
		if (stackTrace != null) {
			// The skip count applies only to non-agent frames.
			for (int i = 1; i < stackTrace.length; i++) {
				if (!Agent.isAgentClass(stackTrace[i].getClassName())) {
					if (skip-- > 0) {
						continue;
					}
					sb.append("\n");
					sb.append("\tat ").append(stackTrace[i]);
				}
			}
		} else {
			sb.append("\n");
			sb.append("Backtrace unavailable");
		}
		return sb.toString();		
	}
	
	private static final class LFPrintWriter extends PrintWriter {
		
		LFPrintWriter(Writer out) {
			super(out);
		}
		
		@Override
		public void println() {
			myNewLine();
		}
		
		private void myNewLine() {
			try {
				out.write('\n');
			} catch (IOException e) {
			}
		}
	}
}
