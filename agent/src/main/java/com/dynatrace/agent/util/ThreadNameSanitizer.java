package com.dynatrace.agent.util;

/**
 * Class ThreadNameSanitizer provides methods to retrieve and "normalize" thread names
 */
public class ThreadNameSanitizer {
	/**
	 * maximum length of a "normalized" thread name
	 */
	private static final int MAX_LENGTH = 150;

	/**
	 * Retrieve "normalized" name of currently running thread.
	 * 
	 * @return "normalized" name of current thread
	 */
	public static String getCurrent() {
		return getName(Thread.currentThread());
	}
	
	/**
	 * Retrieve "normalized" name of the passed in thread.
	 * 
	 * @param thread -- thread to use for name extraction
	 * @return "normalized" name of passed in thread
	 */
	public static String getName(Thread thread) {
		String name = thread.getName();
		if(name.length() > MAX_LENGTH) {
			// Names longer than 150 chars keep the first 140 and last 10 chars joined by "...",
			// giving 153 chars in total.
			name = name.substring(0,  (MAX_LENGTH - 10)) + "..." + name.substring(name.length() - 10);
		}
		
		// replace new line feeds with underscore
		name = name.replace('\n', '_');
		// replace carriage return with underscore
		name = name.replace('\r', '_');
		return name;
	}
}
