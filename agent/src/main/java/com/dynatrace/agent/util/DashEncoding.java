package com.dynatrace.agent.util;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * DashEncoding - encodes a String into a Dash-Encoded String, or decodes a DashEncoded into String.
 * 
 * <p>
 * Auxiliary class for PageName obfuscation/deobfuscation.
 *
 */
public final class DashEncoding {

	/**
	 * DashEncoded symbol: The '-' character when introducing a DashEncoded sequence of two hex digits.
	 */
    private final static char DASH = '-';

    /**
     * Whitespace characters are normalized as being equal to space (' '), which is encoded as "-20".
     */
    private final static String WHITESPACE_ENCODED = "-20";

    /**
     * Used to bump up hex digit letters to upper case, instead of toUpperCase.
     */
    private static final int CASE_DIFF = ('a' - 'A'); 

    private DashEncoding() {
    	/* Nothing to do */
    }
    
	public static String encode(String given) {
		if (null == given)
			return null;
		byte[] bytes = null;
		try {
			bytes = given.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			bytes = null;
		}
		
		if (null == bytes)
			return null;
		
		StringBuilder ret = new StringBuilder();
		
		for (byte b : bytes) {
			// A negative byte gives a char above 0x7F, so every non-ASCII UTF-8 byte takes the
			// escape branch, but its hex digits come from the sign-extended value's low byte.
			final char ch = (char) b;
			if (isLetterOrDigit(ch)) {
				ret.append(ch);
			} else if (Character.isWhitespace(ch)) {
				// All whitespace is encoded as a space, so tabs and newlines decode to ' '.
				ret.append(WHITESPACE_ENCODED);
			} else {
				ret.append(DASH);
				char c;
				// Convert b into two upper case hex digits
				c = Character.forDigit((ch >> 4) & 0x0F, 16);
				// forDigit gives lowercase 'a'-'f'; subtracting the case difference gives 'A'-'F',
				// e.g. byte 0x2F becomes "-2F".
				if (Character.isLetter(c)) c -= CASE_DIFF;
				ret.append(c);

				c = Character.forDigit(ch & 0x0F, 16);
				if (Character.isLetter(c)) c -= CASE_DIFF;
				ret.append(c);
			}
		}
		
		if (DebugFlags.debugUemIntrospectionVerboseJava)
			Logger.logDebugF("uem       ", "DashEncoding.encode('%s') => '%s'", given, ret.toString());
		
		return ret.toString();
	}
	
	public static String decode(String encodedString) {
		if (null == encodedString)
			return null;

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(encodedString.length());

		for (int i = 0; i < encodedString.length();) {
			final char c = encodedString.charAt(i);
			
			if (c != DASH) {
				// Unescaped chars are written as single bytes, so only ASCII survives decoding
				// unchanged.
				byteArrayOutputStream.write(c);
				i++;
				
				continue;
			}

			// Requires a char after both hex digits, so an escape at the very end such as "a-41"
			// is dropped.
			if (i + 2 < encodedString.length()) {
				/* 'v' will hold value of the decoded character */
				int v = 0;
				
				final String substring = encodedString.substring(i + 1, i + 3);
				try {
					v = Integer.parseInt(substring, 16);
					// An escape of "-00" or an unparsable one yields no byte at all.
					if (v < 0) v = 0;
					
				} catch (NumberFormatException e) {
					if (DebugFlags.debugUemIntrospectionVerboseJava) {
						Logger.logDebugF("uem       ", "DashEncoder decode: Exception while parsing '%s': skipping character. %s", substring, e.getMessage());
					}
					v = 0;
				} finally {
					/* If 'v' is zero then the resulting character will be skipped */
					if (v > 0)
						byteArrayOutputStream.write((char)v);
				}
				
			} else {
				if (DebugFlags.debugUemIntrospectionVerboseJava) {
					Logger.logDebugF("uem       ", 
							"DashEncoder decode: incomplete trailing escape (-) pattern found in '%s'. Last character will be skipped.");
				}
			}
			
			// Skips the dash and two hex digits even for an incomplete trailing escape, which ends
			// the loop.
			i += 3;
		}
		
		try {
			String ret = byteArrayOutputStream.toString("UTF-8");
			if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ", "DashEncoding.decode('%s') => '%s'", encodedString, ret);
			return ret;
		} catch (UnsupportedEncodingException e) {
			if (DebugFlags.debugUemIntrospectionVerboseJava) {
				Logger.logException(
						Logger.LogLevel.DEBUG, 
						"uem       ", 
						"DashEncoder decode: Unexpected exception when trying to decode bytes into String using UTF-8, string to decode: " + encodedString,
						e);
			}
			return "";
		}
	}
    
    private static boolean isLetterOrDigit(char ch) {
		return isEnglish(ch) && Character.isLetterOrDigit(ch);
	}

	private static boolean isEnglish(char ch) {
		// Restricts Character.isLetterOrDigit to ASCII, so only [A-Za-z0-9] pass unencoded.
		return ch < 0x80;
	}

	
	// -[0-9a-fA-F][0-9a-fA-F]
}
