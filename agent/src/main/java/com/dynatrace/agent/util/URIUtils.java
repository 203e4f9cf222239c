package com.dynatrace.agent.util;

import com.dynatrace.agent.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Helper class for URI handling. Used to decode/encode URLs as well as mask credentials and parameter values if
 * they are contained in URLs.
 */
public final class URIUtils {

	private URIUtils() {
	}

	/**
	 * This method masks the user info and the parameter values of the passed in URI.
	 * 
	 * @param uri
	 *            - the URI to be cleaned
	 * @param beginIndex
	 *            - the begin index from where to clean the passed in uri
	 * @param endIndex
	 *            - the index where to stop cleaning
	 * @param mask
	 *            - the mask used for replacing values
	 * @param result
	 *            - the {@link StringBuilder} used to concatenate the result parts together
	 */
	public static void maskParameters(String uri, int beginIndex, int endIndex, String mask, StringBuilder result) {
		int parametersStartIndex = uri.indexOf('?', beginIndex);

		if (parametersStartIndex == -1 || parametersStartIndex > endIndex) {
			// we do not have parameters in the passed in range
			maskUserPasswordFromAuthority(uri, beginIndex, endIndex, mask, result);
			return;
		}

		// The end index is one past '?', so the '?' is copied through unmasked before the
		// parameters.
		maskUserPasswordFromAuthority(uri, beginIndex, parametersStartIndex + 1, mask, result);
		
		int beginNextParameterIndex = parametersStartIndex + 1;
		for (int index = beginNextParameterIndex; index < endIndex; ++index) {
			// The last character closes the final parameter even when it is not '&'.
			boolean lastIndex = index == endIndex - 1;
			if (uri.charAt(index) == '&' || lastIndex) {
				// identified a new parameter, now process the parameter
				int parameterEndIndex = lastIndex ? endIndex : index;
				maskParameter(uri, beginNextParameterIndex, parameterEndIndex, mask, result);
				// The next parameter starts at the '&' itself, so maskParameter copies the '&' as
				// part of its name.
				beginNextParameterIndex = index;
			}
		}
	}

	private static void maskParameter(String string, int beginIndex, int endIndex, String mask,
			StringBuilder result) {
		int parameterValueSeparatorIndex = string.indexOf('=', beginIndex);

		if (parameterValueSeparatorIndex >= endIndex || parameterValueSeparatorIndex == -1) {
			// we don't have a value
			result.append(string, beginIndex, endIndex);
			return;
		}

		// in this case we have a value -> so replace it
		result.append(string, beginIndex, parameterValueSeparatorIndex);
		result.append('=');
		result.append(mask);
	}

	private static void maskUserPasswordFromAuthority(String string, int beginIndex, int endIndex, String mask,
			StringBuilder result) {
		String schemaAuthoritySeparator = "//";
		int schemaAuthoritySeparatorIndex = string.indexOf(schemaAuthoritySeparator, beginIndex);
		// If "//" is missing, -1 + 2 gives 1, so the '@' search starts at index 1 rather than at
		// beginIndex.
		schemaAuthoritySeparatorIndex += schemaAuthoritySeparator.length();

		int atIndex = string.indexOf('@', schemaAuthoritySeparatorIndex);

		if (atIndex == -1 || schemaAuthoritySeparatorIndex == atIndex || atIndex > endIndex) {
			// Either we didn't find an @, which probably means that we don't have a username password combination, or
			// the // can be found right after the @, but that is an illegal URI or we have an @ after our end index
			result.append(string, beginIndex, endIndex);
			return;
		}

		// if we are here, then we found an @, which can be assumed to be a username password combination
		result.append(string, beginIndex, schemaAuthoritySeparatorIndex);
		result.append(mask);

		char usernamePasswordSeparator = ':';
		int usernamePasswordSeparatorIndex = string.indexOf(usernamePasswordSeparator, schemaAuthoritySeparatorIndex);

		if (usernamePasswordSeparatorIndex != -1 && usernamePasswordSeparatorIndex < atIndex) {
			// if we found a : and it has a smaller index than the @, then we assume that it is the separator between
			// username and password
			result.append(usernamePasswordSeparator);
			result.append(mask);
		}

		result.append(string, atIndex, endIndex);
	}

	/**
	 * This method loops through a string and checks all http- and https-URLs for parameters.
	 * 
	 * @param string
	 *            - the string to check
	 * @param mask
	 *            - the mask used for replacing
	 * @return - an URL-parameter-masked string
	 */
	public static String maskParametersInsideString(String string, String mask) {
		if (string == null) {
			return string;
		}

		StringBuilder result = new StringBuilder(string.length());
		maskParametersInsideString(string, 0, string.length(), mask, result);

		return result.toString();
	}

	private static void maskParametersInsideString(String string, int beginIndex, int endIndex, String mask,
			StringBuilder result) {
		int uriStartIndex = string.indexOf("http://", beginIndex);
		if (uriStartIndex == -1) {
			uriStartIndex = string.indexOf("https://", beginIndex);
		} else {
			int uriWithSSL = string.indexOf("https://", beginIndex);
			if (uriWithSSL != -1 && uriWithSSL < uriStartIndex) {
				uriStartIndex = uriWithSSL;
			}
		}

		if (uriStartIndex == -1 || uriStartIndex >= endIndex) {
			// we can copy the whole string
			result.append(string, beginIndex, endIndex);
			return;
		}

		// in this case we found an index and then we simply have to append everything before the next index
		result.append(string, beginIndex, uriStartIndex);
		int uriEndIndex = uriStartIndex;

		// A URI runs until the next whitespace character or endIndex.
		while (uriEndIndex < endIndex && !Character.isWhitespace(string.charAt(uriEndIndex))) {
			++uriEndIndex;
		}

		if (uriEndIndex == uriStartIndex) {
			// in this case we have a URI start and a whitespace directly after that...
			result.append(string, uriStartIndex, endIndex);
			return;
		}

		maskParameters(string, uriStartIndex, uriEndIndex, mask, result);
		// The rest of the string is processed by recursion, so recursion depth grows with the
		// number of URIs found.
		maskParametersInsideString(string, uriEndIndex, endIndex, mask, result);
	}

	private static final String CHARSET_UTF_8 = "UTF-8";

	/**
	 * URL decodes the passed in {@link String}. If the decode fails (for any reason other than an unsupported
	 * encoding), then an empty {@link String} is returned. Debug logging is disabled.
	 * 
	 *@throws UnsupportedEncodingException
	 */
	public static String decodeURL(String decodeableString) throws UnsupportedEncodingException {
		return decodeURL(decodeableString, false);
	}

	/**
	 * URL decodes the passed in {@link String}. If the decode fails (for any reason other than an unsupported
	 * encoding), then an empty {@link String} is returned.
	 * 
	 *@throws UnsupportedEncodingException
	 */
	public static String decodeURL(String decodeableString, boolean debug) throws UnsupportedEncodingException {

		// null is treated as empty and comes back as "".
		decodeableString = StringUtils.nullToEmpty(decodeableString);

		// Strings with no '%' and no '+' are returned as given, without calling the decoder.
		if (decodeableString.indexOf('%') != -1 || decodeableString.indexOf('+') != -1) {
			// only try to decode the string if it contains some encoded parts
			try {
				return URLDecoder.decode(decodeableString, CHARSET_UTF_8);
			} catch (UnsupportedEncodingException e) {
				// re-throw the original exception in order to make this visible to the caller
				if (debug) {
					Logger.logException(Logger.LogLevel.INFO, "agent     ",
							String.format("unable to decode '%s' with charset '%s'", decodeableString, CHARSET_UTF_8),
							e);
				}
				throw e;
			} catch (Exception ex) {
				if (debug) {
					Logger.logException(Logger.LogLevel.INFO, "agent     ",
							String.format("error during URL-decoding of '%s'. Will return EMPTY.", decodeableString), ex);
				}
				return "";
			}
		} else {
			return decodeableString;
		}
	}

	/**
	 * URL decodes the passed in {@link String}. If the {@link String} is <code>null</code> or the decoding fails, then <code>null</code>
	 * is returned. If the decoding fails, a debug message is written (if {@code logDebug} is <code>true</code>).
	 */
	public static String decodeURLOrNull(String input, boolean logDebug) {
		if (input == null) {
			return null;
		}
		
		try {
			return decodeURL(input, logDebug);
		} catch (UnsupportedEncodingException e) {
			// (i) do not log, since decodeURL() already did log
			return null;
		}
		
		
	}
	
	/**
	 * Encodes the passed in {@link String} using the {@link URLEncoder}. Debug logging is disabled.
	 * 
	 * @param encodeableString
	 *            - the string which needs to be encoded
	 * @return - the encoded String
	 * @throws UnsupportedEncodingException 
	 */
	public static String encodeURL(String encodeableString) throws UnsupportedEncodingException {
		return encodeURL(encodeableString, false);
	}

	/**
	 * Encodes the passed in {@link String} using the {@link URLEncoder}.
	 * 
	 * @param encodeableString
	 *            - the string which needs to be encoded
	 * @param isDebug
	 *            - flag that indicates whether the debug is on or off
	 * @return - the encoded String
	 * @throws UnsupportedEncodingException 
	 */
	public static String encodeURL(String encodeableString, boolean isDebug) throws UnsupportedEncodingException {
		encodeableString = StringUtils.nullToEmpty(encodeableString);

		try {
			return URLEncoder.encode(encodeableString, CHARSET_UTF_8);
		} catch (UnsupportedEncodingException e) {
			// re-throw the original exception in order to make this visible to the caller
			if (isDebug) {
				Logger.logException(Logger.LogLevel.INFO, "agent     ",
						String.format("unable to encode '%s' with charset '%s'", encodeableString, CHARSET_UTF_8), e);
			}
			throw e;
		}
	}

	/**
     * Encodes the passed in {@link String} using the {@link URLEncoder}. If the {@link String} is <code>null</code> or the encoding
     * fails, then <code>null</code> is returned. If the encoding fails, a debug message is written (if {@code logDebug} is <code>true</code>).
     * 
     * @param input
     *            - the string which needs to be encoded
     * @param logDebug
     *            - flag that indicates whether the debug logging is on or off
     * @return - the encoded String or <code>null</code> if the encoding fails
     */
    public static String encodeURLOrNull(String input, boolean logDebug) {
        if (input == null) {
            return null;
        }
        
        try {
            return encodeURL(input, logDebug);
        } catch (UnsupportedEncodingException e) {
            // (i) do not log, since encodeURL() already did log
            return null;
        }
    }
}
