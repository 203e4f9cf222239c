package com.dynatrace.agent.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public final class PropertyUtil {
	
	/***
	 * Obtains the value of a particular property from the content of a named file.
	 * @param haystack The file containing the properties.
	 * @param needle The name of the property to obtain the value of.
	 * @return the value of the property; <b>null</b> if the property is absent.
	 * @throws IOException the file could not be opened for reading.
	 */
	public static String readProperty(File haystack, String needle) throws IOException {
		// The FileReader uses the platform default charset, and the reader is closed by the
		// overload it is passed to.
		return readProperty(new FileReader(haystack), needle);
	}
	
	
	/***
	 * Obtains the value of a particular property from the content of a named reader.
	 * @param haystack The reader containing the properties.
	 * @param needle The name of the property to obtain the value of.
	 * @return the value of the property; <b>null</b> if the property is absent.
	 * @throws IOException the reader could not be read.
	 */
	public static String readProperty(Reader haystack, String needle) throws IOException {
		BufferedReader in = null;
		try {
			in = new BufferedReader(haystack);
			// The first line whose trimmed key equals needle wins, and its value is cut at the
			// first '='.
			for (String s = in.readLine(); s != null; s = in.readLine()) {
		    	int i = s.indexOf('=');
		    	// Lines with no '=' are skipped, and lines starting with '#' are not treated as
		    	// comments.
		    	if (i >= 0) {
		    		String name = s.substring(0, i).trim();
		    		if (name.equals(needle)) {
		    			return s.substring(i + 1, s.length()).trim();
		    		}
		    	}
		    }
		    return null; 
		} finally {
			// Closing the BufferedReader also closes the caller's haystack reader.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {}
			}
		} 

	}
	
	

}
